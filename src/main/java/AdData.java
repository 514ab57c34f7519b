/*
 * One ad's server fields plus its drawing state, and the scroll thread and pin AdBanner releases
 * when replacing it.
 */
import javax.microedition.lcdui.Image;

final class AdData
{
	int adId;
	int activeType = 0;
	int adType = 0;
	String title;
	String detail;
	Image image;
	byte[] imageData;
	String url;
	String phone;
	Waypoint coord = null;
	String[] lines = null;
	int scrollOffset = 0;
	MapPin marker;
	ScrollThread scrollThread;
	long lastTime = GameApp.startMillis;

	AdData( AdBanner banner )
	{
	}
}
