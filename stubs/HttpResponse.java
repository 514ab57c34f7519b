// Stand-in for the in-app browser's UI library: one page load, its connection and the page it gave.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpResponse {

	/** Set when the load was cancelled; the page is then not set */
	public boolean cancelled = false;

	/** A page to load after refreshSeconds; this plain loader sets none */
	public String redirectUrl = null;
	public int refreshSeconds = 0;

	/** The loaded page, a Container */
	public BrowserWidget page = null;

	private final String url;

	private String cookie;

	private HttpConnection connection = null;

	HttpResponse(String url, String cookie) {
		this.url = url;
		this.cookie = cookie;
	}

	/** The cookie sent with the request, and with the loads that follow this one */
	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	String getCookie() {
		return this.cookie;
	}

	public String getUrl() {
		return this.url;
	}

	public Container getContent() {
		return (Container) this.page;
	}

	/** Closes the connection of a load that is still running */
	public void close() throws IOException {
		HttpConnection c = this.connection;
		this.connection = null;
		if (c != null) {
			c.close();
		}
	}

	/**
	 * Reads the body of the url as text: "file://res/x" from the bundled resources, any other url
	 * over HTTP with the cookie and the headers, posting the data if there is any.
	 */
	String read(String method, Hashtable headers, byte[] post) throws IOException {
		InputStream in;
		String charset = "UTF-8";
		if (this.url.startsWith("file://")) {
			in = new ResourceUrl(this.url).openStream();
		} else {
			HttpConnection c = (HttpConnection) Connector.open(this.url);
			this.connection = c;
			c.setRequestMethod(method);
			if (this.cookie != null) {
				c.setRequestProperty("Cookie", this.cookie);
			}
			if (headers != null) {
				for (Enumeration e = headers.keys(); e.hasMoreElements();) {
					String key = (String) e.nextElement();
					c.setRequestProperty(key, (String) headers.get(key));
				}
			}
			if (post != null) {
				OutputStream out = c.openOutputStream();
				out.write(post);
				out.close();
			}
			String type = c.getType();
			int at = type != null ? type.toLowerCase().indexOf("charset=") : -1;
			if (at >= 0) {
				charset = type.substring(at + 8);
				if (charset.indexOf(';') >= 0) {
					charset = charset.substring(0, charset.indexOf(';'));
				}
				charset = charset.trim();
			}
			in = c.openInputStream();
		}
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int n;
			while ((n = in.read(chunk)) > 0) {
				buffer.write(chunk, 0, n);
			}
			return new String(buffer.toByteArray(), charset);
		} finally {
			in.close();
			close();
		}
	}
}
