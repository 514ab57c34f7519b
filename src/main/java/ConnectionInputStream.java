/*
 * Pulls raw bytes from a stream connection that the Connector opens for the url given at
 * construction. open() creates the connection and its input stream, register() closes both, and
 * read() returns only bytes already available, so it does not wait for data. start() closes the
 * connection and sets the stopped flag; stop() reopens it only when that flag is set and then
 * clears it; isRunning() reports the flag.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class ConnectionInputStream implements LocationSource {
	private StreamConnection connection = null;
	private String url = null;
	private InputStream inputStream = null;
	private boolean stopped = false;

	public ConnectionInputStream(String url) {
		this.url = url;
	}

	public final void setOutput(GpsFix output) {
	}

	public final int getType() {
		return 0;
	}

	public final int getPriority() {
		return 60000;
	}

	public final void register() {
		try {
      if (inputStream != null) {
        // The field is nulled before close(), so a close() that throws still leaves no stream
        // behind. The connection below stays set if its close() throws, because the catch skips
        // the reset.
        InputStream iStream=inputStream;
        inputStream = null;
        iStream.close();
      }
      inputStream = null;
		} catch (Exception ex) {
		}
		try {
			if (connection != null) {
				connection.close();
      }
      connection = null;
		} catch (Exception ex) {
		}
	}

	public final GpsFix fillState(GpsFix fix) {
		return null;
	}

	public final boolean isReady() {
		return false;
	}

	public final boolean hasFix() {
		return true;
	}

	public final boolean open() {
		StringBuffer buffer;
		try {
			connection = (StreamConnection) Connector.open(url);
			inputStream = connection.openInputStream();

			return true;
		} catch (IOException ex) {
			// Both catch branches behave the same: a timed message naming the url and exception,
			// then GameApp.hookStop(), then a false result.
			Utils.showMessageTimed("Note: can't connect to: " + url + " Ex:"
					+ ex.toString(), -2);
			buffer = new StringBuffer("Note: can't connect to: ").append(url).append(
					" Ex:");
			buffer.append(ex.toString());
			buffer.append("\n");
			GameApp.hookStop();
		} catch (Exception ex) {
			Utils.showMessageTimed("Note: can't connect to: " + url + " Ex:"
					+ ex.toString(), -2);
			buffer = new StringBuffer("Note: can't connect to: ").append(url).append(
					" Ex:");
			buffer.append(ex.toString());
			buffer.append("\n");
			GameApp.hookStop();
		}
		return false;
	}

	public final int read(byte[] buffer, int offset, int length) {
		try {
			if (inputStream == null) {
				return 0;
			}
			int available;

			// Asks for at most min(available, length): with 500 bytes waiting and length 256 it
			// reads up to 256, and with nothing waiting it returns 0. An interrupted read also
			// returns 0; any other exception calls GameApp.hookResume() and returns 0.
			if ((available = inputStream.available()) > 0) {
				return inputStream.read(buffer, offset,
						available > length ? length : available);
			}
		} catch (InterruptedIOException ieox) {
			return 0;
		} catch (Exception ex) {
			GameApp.hookResume();
		}
		return 0;
	}

	public final void start() {
		if (stopped) {
			return;
		}

		register();
		stopped = true;
	}

	public final void stop() {
		if (!stopped) {
			return;
		}

		// The flag is cleared whether or not open() succeeds.
		open();
		stopped = false;
	}

	public final boolean isRunning() {
		return stopped;
	}

}
