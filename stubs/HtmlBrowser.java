// Stand-in for the in-app browser's UI library: the HTML renderer, here a plain view of the text of the loaded page (tags dropped).
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;

public final class HtmlBrowser implements CommandHandler, LoadListener {

	/** The load running or last run; it keeps the cookie for the next one */
	public HttpResponse currentLoad = new HttpResponse(null, null);

	public CommandHandler commandHandler = null;

	public LoadListener loadListener = null;

	/** Waited on by a page refresh; a notify cancels the wait */
	public final Object lock = new Object();

	/** Receives the results of background loads */
	public final PageCallback callback = new PageCallback();

	private final BrowserDisplay display = BrowserDisplay.getInstance();

	/** Hands the result of a background load, a page or an error, to the load listener */
	final class PageCallback {

		public void handle(String url, String target, Hashtable headers, Object result) {
			if (result instanceof HttpResponse) {
				HtmlBrowser.this.loadListener.onLoadComplete(url, "GET", headers, (HttpResponse) result);
			} else {
				HtmlBrowser.this.loadListener.onLoadFailed(url, "GET", headers, (Throwable) result);
			}
		}
	}

	public static Object getRefreshLock(HtmlBrowser browser) {
		return browser.lock;
	}

	/** Loads the url and makes its text a page; a cancelled load comes back marked cancelled */
	public HttpResponse load(String url, String method, Hashtable headers, byte[] post) throws IOException {
		HttpResponse response = new HttpResponse(url, this.currentLoad.getCookie());
		this.currentLoad = response;
		String text;
		try {
			text = toText(response.read(method, headers, post));
		} catch (IOException e) {
			if (response.cancelled) {
				return response;
			}
			throw e;
		}
		Container content = new Container(new ContainerLayout(1));
		content.add(new StringItem(text, this.display.getWidth() - 4));
		response.page = content;
		return response;
	}

	public HttpResponse fetch(String url, String target, Hashtable headers, byte[] post) throws IOException {
		return load(url, post != null ? "POST" : "GET", headers, post);
	}

	/** Loads the url in the background; the load listener is told how it went */
	public void navigate(String url, String method, Hashtable headers, byte[] post) {
		this.loadListener.onLoadProgress(url, method, (byte) 0, 0);
		new LoadPageAsync(this, url, null, headers, post).start();
	}

	public void cancelLoading() {
		this.currentLoad.cancelled = true;
	}

	public void onLoadProgress(String url, String method, byte notificationKind, int statusCode) {
		this.display.setBusy(true);
	}

	/** The new page replaces the content of the page shown */
	public void onLoadComplete(String url, String method, Hashtable headers, HttpResponse response) {
		this.display.setBusy(false);
		BrowserWidget current = this.display.getCurrent();
		if (current instanceof DocumentParser) {
			((DocumentParser) current).setContent(response.getContent());
			this.display.repaint();
		}
	}

	public void onLoadFailed(String url, String method, Hashtable headers, Throwable error) {
		this.display.setBusy(false);
	}

	/** The text view offers no commands of its own */
	public void handleCommand(Command c, BrowserWidget w) {
	}

	/**
	 * The text of an HTML page: tags are dropped, script and style are skipped, block tags
	 * break the line, runs of white space become one space, and the common entities are
	 * replaced by their characters.
	 */
	static String toText(String html) {
		StringBuffer text = new StringBuffer();
		boolean space = false;
		int i = 0;
		int length = html.length();
		while (i < length) {
			char c = html.charAt(i);
			if (c == '<') {
				int end = html.indexOf('>', i);
				if (end < 0) {
					break;
				}
				String close = html.regionMatches(true, i, "<script", 0, 7) ? "</script"
						: html.regionMatches(true, i, "<style", 0, 6) ? "</style" : null;
				if (close != null) {
					while (end >= 0 && !html.regionMatches(true, end, close, 0, close.length())) {
						end = html.indexOf("</", end + 1);
					}
					end = end < 0 ? -1 : html.indexOf('>', end);
					if (end < 0) {
						break;
					}
				} else if (isBlockTag(html, i + 1) && text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
					text.append('\n');
					space = false;
				}
				i = end + 1;
			} else if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
				space = true;
				i++;
			} else {
				int next = i + 1;
				if (c == '&') {
					int semi = html.indexOf(';', i);
					if (semi > i + 1 && semi - i <= 8) {
						char decoded = entity(html.substring(i + 1, semi));
						if (decoded != 0) {
							c = decoded;
							next = semi + 1;
						}
					}
				}
				if (space && text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
					text.append(' ');
				}
				space = false;
				text.append(c);
				i = next;
			}
		}
		return text.toString();
	}

	/** True for br, p, div, li, tr, table, ul, ol, title and h1 to h6, opening or closing */
	private static boolean isBlockTag(String html, int start) {
		if (start < html.length() && html.charAt(start) == '/') {
			start++;
		}
		int end = start;
		char c;
		while (end < html.length() && ((c = Character.toLowerCase(html.charAt(end))) >= 'a' && c <= 'z' || c >= '0' && c <= '9')) {
			end++;
		}
		String name = html.substring(start, end).toLowerCase();
		return "|br|p|div|li|tr|table|ul|ol|title|h1|h2|h3|h4|h5|h6|".indexOf("|" + name + "|") >= 0;
	}

	/** The character of an entity name such as amp or #65; 0 for names not known here */
	private static char entity(String name) {
		if (name.equals("amp")) {
			return '&';
		} else if (name.equals("lt")) {
			return '<';
		} else if (name.equals("gt")) {
			return '>';
		} else if (name.equals("quot")) {
			return '"';
		} else if (name.equals("nbsp")) {
			return ' ';
		} else if (name.startsWith("#")) {
			try {
				return (char) Integer.parseInt(name.substring(1));
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}
}
