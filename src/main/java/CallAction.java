/*
 * Dials the current ad's phone through a tel: platform request and shows a notice when the device
 * cannot place the call.
 */
import javax.microedition.io.ConnectionNotFoundException;

final class CallAction implements WaypointListener
{
	private AdBanner ad;
	CallAction( AdBanner ad )
	{
		this.ad = ad;
	}
	
	public final void handle( MessageInfo msg )
	{
		try
		{
			GameApp.midlet.platformRequest( "tel:" + ad.adData.phone );
		}
		catch ( ConnectionNotFoundException ex )
		{
			Utils.showMessage( "不支持该功能！" );
		}
	}
}
