/**
 * Holds a link target and opens it on launch: mode 1 loads the url as the start page of a new
 * BrowserMidlet, while any other mode passes it to platformRequest, and any exception is
 * swallowed.
 */
public class LinkAction {
	final int mode;
	final String url;

	public void launch() {
		try {
			if (mode == 1) {
				BrowserMidlet bm = new BrowserMidlet(GameApp.midlet);
				bm.loadStartPage(url);
			} else {
				GameApp.midlet.platformRequest(url);
			}
		} catch (Exception e) {
		}
	}

	LinkAction(MessageReceiver messageReceiver, int mode, String action) {
		this.mode = mode;
		this.url = action;
	}
}
