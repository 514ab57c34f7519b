// Stand-in for the in-app browser's UI library: a url it reads a resource from.
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

public final class ResourceUrl {

	private final String url;

	public ResourceUrl(String url) {
		this.url = url;
	}

	/** "file://res/x" opens the bundled resource /res/x; any other url is opened by Connector */
	InputStream openStream() throws IOException {
		if (this.url.startsWith("file://")) {
			InputStream in = getClass().getResourceAsStream("/" + this.url.substring(7));
			if (in == null) {
				throw new IOException("Not found: " + this.url);
			}
			return in;
		}
		return Connector.openInputStream(this.url);
	}
}
