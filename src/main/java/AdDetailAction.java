/**
 * Shows the banner's detail dialog, ignoring the message; AdBanner sets it as the ad pin's sender.
 */
final class AdDetailAction implements WaypointListener
{
	private AdBanner ad;
	AdDetailAction( AdBanner ad )
	{
		this.ad = ad;
	}
	
	public final void handle( MessageInfo msg )
	{
		ad.showDetail();
	}
}
