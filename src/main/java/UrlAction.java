/*
 * Opens the current ad's URL in the in-app browser when activeType is 1, otherwise through a
 * platform request; a ConnectionNotFoundException is only printed.
 */
import javax.microedition.io.ConnectionNotFoundException;

final class UrlAction implements WaypointListener
{
	private AdBanner ad;
	UrlAction( AdBanner ad )
	{
		this.ad = ad;
	}
	
	public final void handle( MessageInfo msg )
	{
		try
		{
			if ( ad.adData.activeType == 1 )
			{

				BrowserMidlet browser = new BrowserMidlet( GameApp.midlet );
				browser.loadStartPage( ad.adData.url );

			}
			else
			{
				GameApp.midlet.platformRequest( ad.adData.url );
			}		
		}
		catch ( ConnectionNotFoundException ex )
		{
			ex.printStackTrace();
		}
	}
}
