/*
 * Mutable state for one HTTP request: its URL, timestamp, the listener to notify, retry counters,
 * a 60-second timeout and the response fields. It is handed to the dispatcher through the
 * AppController submit methods, and isDone reports state 1 as finished.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public final class HttpRequest {
	public int retryCount = 0;
	public int timeout = 60 * 1000;
	public int retries = 2;
	public int mode = 1;
	public int state; 
	public NetworkListener listener;
	public boolean compressed = false;
	public int responseCode = -1;
	public String url; 
	public long timestamp;
	public boolean success = false;
	public byte[] data;
	public ByteArrayOutputStream buffer = null;
	public HttpRequestThread connection = null;
	public boolean multipartDone = false;
	public Object tag = null;

	public Vector headers = new Vector();

	public HttpRequest(long timestamp, String url, NetworkListener listener) {
		this.timestamp = timestamp;
		this.url = url;
		this.state = 0;
		this.listener = listener;
		this.data = null;
	}

	public HttpRequest(long timestamp, String url, int mode,
			NetworkListener listener) {
		this.mode = mode;
		this.timestamp = timestamp;
		this.url = url;
		this.state = 0;
		this.listener = listener;
	}

	/**
	 * Writes the closing multipart line of "--", the fixed boundary and "--\r\n"; buffer must
	 * already exist, otherwise the exception is only printed.
	 */
	public final void writeBoundary() {
		try {
			buffer.write("--".getBytes());
			buffer.write("---------------------------7d4a6d158c9"
					.getBytes());
			buffer.write("--\r\n".getBytes());
			multipartDone = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Clears per-attempt data and restores two retries, but keeps url, listener, state and
	 * timestamp, so the same object can be sent again.
	 */
	public final void reset() {
		retries = 2;
		data = null;
		connection = null;
		retryCount = 0;
	}

	public final boolean isDone() {
		if (state == 1)
			return true;
		return false;
	}
}
