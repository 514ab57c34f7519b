// Stand-in for the in-app browser's UI library: its theme, read from key=value lines.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public final class ConfigStore {

	private final Hashtable values = new Hashtable();

	/** Reads UTF-8 key=value lines; lines without '=' and lines starting with '#' are skipped */
	void load(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[256];
		int n;
		while ((n = in.read(chunk)) > 0) {
			buffer.write(chunk, 0, n);
		}
		String text = new String(buffer.toByteArray(), "UTF-8");
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			int eq = line.indexOf('=');
			if (eq > 0 && !line.startsWith("#")) {
				this.values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
			start = end + 1;
		}
	}

	/** A decimal number, or a hex one written 0x...; 0 when the key is not set */
	public int getInt(String key) {
		String value = (String) this.values.get(key);
		if (value == null) {
			return 0;
		}
		if (value.startsWith("0x")) {
			return Integer.parseInt(value.substring(2), 16);
		}
		return Integer.parseInt(value);
	}

	/** A colour 0xRRGGBB */
	public int getColor(String key) {
		return getInt(key);
	}

	/** A font written face,style,size with the values of the Font constants; the default font when not set */
	public Font getFont(String key) {
		String value = (String) this.values.get(key);
		if (value == null) {
			return Font.getDefaultFont();
		}
		int comma1 = value.indexOf(',');
		int comma2 = value.indexOf(',', comma1 + 1);
		return Font.getFont(Integer.parseInt(value.substring(0, comma1).trim()),
				Integer.parseInt(value.substring(comma1 + 1, comma2).trim()),
				Integer.parseInt(value.substring(comma2 + 1).trim()));
	}
}
