// Stand-in for a GPS receiver's output: the NMEA log named by -Dgps.nmea (default stubs/gps.nmea),
// played in a loop, one epoch (the sentences from one $GPRMC to the next) per second. It feeds the
// Location API stand-in, the comm: port and the emulated Bluetooth GPS.
package gpsdevice;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public final class NmeaLog extends InputStream {

	private final byte[][] epochs;
	private final long startTime = System.currentTimeMillis();
	private long epoch = 0;
	private int offset = 0;
	private boolean closed = false;

	public NmeaLog() {
		String[] text = load();
		epochs = new byte[text.length][];
		for (int i = 0; i < text.length; i++) {
			try {
				epochs[i] = text[i].getBytes("US-ASCII");
			} catch (IOException e) {
				epochs[i] = text[i].getBytes();
			}
		}
	}

	/**
	 * The log's epochs, each the text of its sentences ending in CR LF; none when there is no log.
	 */
	public static String[] load() {
		Vector epochs = new Vector();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					new FileInputStream(System.getProperty("gps.nmea", "stubs/gps.nmea")), "US-ASCII"));
			StringBuffer epoch = null;
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (!line.startsWith("$")) {
					continue;
				}
				if (line.startsWith("RMC", 3) || epoch == null) {
					if (epoch != null) {
						epochs.addElement(epoch.toString());
					}
					epoch = new StringBuffer();
				}
				epoch.append(line).append("\r\n");
			}
			in.close();
			if (epoch != null) {
				epochs.addElement(epoch.toString());
			}
		} catch (IOException e) {
			epochs.removeAllElements();
		}
		String[] result = new String[epochs.size()];
		epochs.copyInto(result);
		return result;
	}

	// epochs sent so far, counted over all loops
	private long due() {
		return (System.currentTimeMillis() - startTime) / 1000 + 1;
	}

	public synchronized int available() {
		if (closed || epochs.length == 0) {
			return 0;
		}
		long due = due();
		int count = 0;
		for (long e = epoch; e < due; e++) {
			count += epochs[(int) (e % epochs.length)].length;
		}
		return count - offset;
	}

	public int read() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
	}

	/**
	 * Blocks until the next epoch is due, then returns what has been sent so far.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		int n;
		while ((n = available()) == 0) {
			if (closed) {
				return -1;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new IOException(e.toString());
			}
		}
		synchronized (this) {
			n = Math.min(n, len);
			for (int i = 0; i < n; i++) {
				byte[] sentences = epochs[(int) (epoch % epochs.length)];
				b[off + i] = sentences[offset++];
				if (offset == sentences.length) {
					epoch++;
					offset = 0;
				}
			}
		}
		return n;
	}

	public void close() {
		closed = true;
	}
}
