import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/**
 * Ads: the login's map_ad flag puts the ad callout on the map, which shows the stand-in's text ad
 * and its pin; a tap reports the click and opens the ad's page in the in-app browser
 * (BrowserMidlet), whose cancel returns to the map; the pin's info dialog of an ad without a link
 * dials. A system message with a link opens it in the browser after its OK.
 */
public class AdsBrowserTest {
	@Test
	public void theMapAdShowsTheStandInsAdAndATapReportsItsClickAndOpensItsPage() throws Exception {
		final AdBanner ad = mapAd("adsmap");
		final AdData[] shown = new AdData[1];
		final int[] clicked = {0, 0};
		Phone.onLoop(new Runnable() {
			public void run() {
				// in one turn of the loop, which also brings the next ad every 30 s
				shown[0] = ad.adData;
				// the page action, whatever kind of place the ad in view is made from
				ad.adData.activeType = 1;
				clicked[1] = ((MarkerOverlay) Phone.field(GameApp.getSkinModel(), "markLayer")).markers.indexOf(ad.adData.marker);
				((AdCanvas) Phone.field(GameApp.mainScreen, "calloutView")).isActive();
				// still queued: the loop's own tick hands it to the fetch threads
				for (int i = 0; i < GameApp.getMediaPlayer().queues.length; i++) {
					for (int j = 0; j < GameApp.getMediaPlayer().queues[i].size(); j++) {
						JsonItem request = (JsonItem) Phone.field(GameApp.getMediaPlayer().queues[i].elementAt(j), "root");
						if ("ad.click".equals(request.getStringByKey("rs"))) {
							clicked[0] = request.getIntByKey("id");
						}
					}
				}
			}
		});
		AdData data = shown[0];
		assertEquals(data.title, data.lines[0]);
		assertTrue(clicked[1] >= 0);
		assertEquals(data.adId, clicked[0]);
		assertTrue(page(), page().startsWith(data.title + "\n" + data.title + "\n"));
		cancel();
	}

	@Test
	public void aSystemMessageWithALinkOpensItInTheBrowserAfterItsOk() throws Exception {
		Phone.logIn("adsmsg", "secret1");
		Phone.sendToMe("{\"action\":\"message\",\"message\":\"新店开业\",\"url\":\"http://" + PrefsCache.get("SERVER_HOST")
				+ "/ad/3\",\"internal\":1}", "cmd");
		assertEquals("新店开业", Phone.field(Phone.shown(MessageBox.class), "message"));
		// the box waits on the loop thread, where the keys still reach it
		Phone.key(KeyMap.enterKey);
		assertTrue(page(), page().startsWith("北京站\n"));
		cancel();
	}

	@Test
	public void theInfoDialogOfAnAdWithoutALinkDials() throws Exception {
		final AdBanner ad = mapAd("adsdial");
		final ByteArrayOutputStream radio = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(radio, true, "UTF-8"));
		final String[] phone = new String[1];
		try {
			Phone.onLoop(new Runnable() {
				public void run() {
					String url = ad.adData.url;
					ad.adData.url = null;
					phone[0] = ad.adData.phone;
					MapPin pin = ad.adData.marker;
					pin.onKeyUp(pin.x + 1, pin.y + 1);
					// its one item stands on the left soft key
					((OptionDialog) GameApp.getCurrentPage()).isKeyHeld(KeyMap.leftMenuKey);
					ad.adData.url = url;
				}
			});
			Phone.waitFor("the call", new Phone.Check() {
				public boolean holds() throws Exception {
					return radio.toString("UTF-8").indexOf("the following URL: tel:" + phone[0]) >= 0;
				}
			});
		} finally {
			System.setOut(out);
		}
		Phone.press((OptionDialog) GameApp.getCurrentPage(), " 取消 ");
		assertTrue(GameApp.getCurrentPage() instanceof MapScreen);
	}

	/** Logs in (the stand-in's login sets map_ad) and waits for the callout's ad. */
	private static AdBanner mapAd(String account) throws Exception {
		Phone.logIn(account, "secret1");
		Phone.onLoop(new Runnable() {
			public void run() {
				// a key or touch, as the ads stop after 5 idle minutes
				GameApp.markStart();
			}
		});
		Phone.waitFor("the ad", new Phone.Check() {
			public boolean holds() {
				AdBanner ad = (AdBanner) Phone.field(Phone.field(GameApp.mainScreen, "calloutView"), "adView");
				// the pin is the last part of the reply it takes
				return ad != null && ad.adData != null && ad.adData.marker != null;
			}
		});
		return (AdBanner) Phone.field(Phone.field(GameApp.mainScreen, "calloutView"), "adView");
	}

	/** The text of the page the browser shows. */
	private static String page() throws Exception {
		Phone.waitFor("the browser", new Phone.Check() {
			public boolean holds() {
				return Display.getDisplay(GameApp.midlet).getCurrent() instanceof BrowserDisplay;
			}
		});
		DocumentParser page = (DocumentParser) BrowserDisplay.getInstance().getCurrent();
		return (String) Phone.field(((Container) page.getItem(0)).children.elementAt(0), "text");
	}

	/** The browser's cancel, on the left soft key, brings back the program's canvas. */
	private static void cancel() throws Exception {
		BrowserDisplay.getInstance().keyPressed(BrowserDisplay.leftMenuKey);
		Phone.waitFor("the map again", new Phone.Check() {
			public boolean holds() {
				return Display.getDisplay(GameApp.midlet).getCurrent() == GameApp.canvas
						&& GameApp.getCurrentPage() instanceof MapScreen;
			}
		});
	}
}
