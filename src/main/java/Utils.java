/*
 * Static helpers used across the app: loading packaged resources and store files, splitting,
 * escaping and joining strings, ISO 8601 and local date text, Base64, integer and double geometry,
 * and drawing on an MIDP Graphics (bordered text, translucent fills, balloons, arrows, block
 * digits, nearest-neighbour scaling). Resource lookups try the class of the path string first and
 * then Utils.class, and most failures end in GameApp.hookResume with a null or false result. Each
 * store helper gets a FileStorage from GameApp.createBuffer and opens and closes it within the
 * call. The two static arrays form a tile cache shared by every call to drawStringWithBorder.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Utils {

	/**
	 * One translucent background tile per font size, indexed 0 for small, 1 for medium and 2 for
	 * large, created lazily by drawStringWithBorder.
	 */
	private static Image[] imgCache = new Image[3];

	/**
	 * The background color each cached tile was built with.
	 */
	private static int[] imgCacheColor = new int[3];
	
	/**
	 * Returns null after printing the path when neither lookup finds it; otherwise the raw stream
	 * is wrapped in a BufferedReadStream.
	 */
	public static InputStream openResource(String path) {
		InputStream is;
		if ((is = path.getClass().getResourceAsStream(path)) == null) {
			is = Utils.class.getResourceAsStream(path);
		}
		if (is == null) {
			System.out.println("Open res failed :" + path);
			return null;
		}
		return new BufferedReadStream(is);
	}

	/**
	 * Any parse failure, including null or "12.5", yields dv; parseIntSafe("abc", 7) returns 7.
	 */
	public static int parseIntSafe(String value, int dv) {
		int result = dv;
		try {
			result = Integer.parseInt(value);
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Same fallback rule as parseIntSafe: null or text that Double.parseDouble rejects returns dv.
	 */
	public static double parseDoubleSafe(String value, double dv) {
		double result = dv;
		try {
			result = Double.parseDouble(value);
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * The flags argument does not affect the call; the progress box is owned by the display chosen
	 * by getActiveDisplay.
	 */
	public static MessageBox openPage(String title, int flags) {
		ItemCounter p = getActiveDisplay();
		return MessageBox.showProgress(p, title, 1, -1);
	}

	public static void showMessage(String message) {
		showDialog("", message, 5000);
	}

	public static void showMessageTimed(String message, int time) {
		showDialog("", message, time);
	}

	/**
	 * Every negative time ends up as -1 before it reaches MessageBox.showAsync; zero and positive
	 * values pass through unchanged.
	 */
	public static void showDialog(String title, String message, int time) {
		if (time == -2 || time < 0)
			time = -1;
		MessageBox.showAsync(null, title, message, 1, time);
	}

	/**
	 * If the current page is exactly a MessageBox (class names are compared, so subclasses do not
	 * match), that box is asked to close and its owner is returned instead, so a new box is not
	 * parented to a closing one.
	 */
	private static ItemCounter getActiveDisplay() {
		ItemCounter p = GameApp.getCurrentPage();
		String pn = p.getClass().getName();
		if (pn.equals(MessageBox.class.getName())) {
			((MessageBox) p).requestClose();
			return ((MessageBox) p).getOwner();
		}
		return p;
	}

	/**
	 * A null source gives an empty vector and a source without the separator gives a one-element
	 * vector. Leading and inner empty pieces are kept but a trailing one is not: ",a" gives ["",
	 * "a"], while "a,b," gives ["a", "b"].
	 */
	public static Vector splitString(String source, String separator) {
		Vector vec = new Vector();
		if (source != null) {
			int index = source.indexOf(separator);
			if (index >= 0) {
				int last = 0;
				while (index >= 0) {
					vec.addElement(source.substring(last, index));
					last = index + 1;
					index = source.indexOf(separator, last);
				}
				if (last != source.length())
					vec.addElement(source.substring(last, source.length()));
			} else
				vec.addElement(source);
		}
		return vec;
	}

	/**
	 * Unlike splitString, the last piece is always added, even when empty: "a,b," gives ["a", "b",
	 * ""] and "" gives [""].
	 */
	public static String[] splitByChar(String src, char slipter) {
		Vector v = new Vector();
		int last = 0, len = src.length();
		for (int i = 0; i < len; ++i) {
			if (src.charAt(i) == slipter) {
				v.addElement(new String(src.substring(last, i)));
				last = i + 1;
			}
		}
		v.addElement(new String(src.substring(last, len)));
		String s[] = new String[v.size()];
		v.copyInto(s);
		v.removeAllElements();
		return s;
	}

	// consecutive separators are treated as one
	public static String[] splitByChars(String src, char[] slipters) {
		// A leading separator still produces a leading empty token, and a separator at the very
		// end leaves a trailing empty token: "05Z" gives ["05", ""].
		Vector v = new Vector();
		int last = 0, len = src.length();
		for (int i = 0; i < len; ++i)
			for (int c = 0; c < slipters.length; ++c) {
				char ci;
				if ((ci = src.charAt(i)) == slipters[c]) {
					v.addElement(new String(src.substring(last, i)));
					last = i + 1;
					// Look ahead past any further separators so last lands on the first
					// non-separator character and no empty tokens appear between them.
					while (i < (len - 1)) {
						boolean mark = false;
						char sc;
						for (int s = 0; s < slipters.length; ++s)
							if ((sc = src.charAt(i + 1)) == slipters[s]) {
								mark = true;
								break;
							}
						if (!mark) {
							last = i + 1;
							break;
						}
						++i;
					}
					break;
				}
			}
		v.addElement(new String(src.substring(last, len)));
		
		String s[] = new String[v.size()];
		v.copyInto(s);
		v.removeAllElements();
		return s;
	}

	/**
	 * Each character is mapped once, so text that is already escaped is escaped again. "&amp;"
	 * becomes "&amp;amp;".
	 */
	public static String escapeXml(String v) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < v.length(); ++i) {
			char c;
			switch (c = v.charAt(i)) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Formats in GMT as year-MM-ddTHH:mm:ssZ with milliseconds dropped; 0 gives
	 * "1970-01-01T00:00:00Z". The year is not zero-padded.
	 */
	public static String formatIso8601(long time) {
		Calendar cal;
		(cal = Calendar.getInstance()).setTimeZone(TimeZone.getTimeZone("GMT"));
		cal.setTime(new Date(time));
		StringBuffer sb = new StringBuffer();
		int days = cal.get(Calendar.DAY_OF_MONTH);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		sb.append(year).append('-');
		if (month < 10)
			sb.append(0);
		sb.append(month).append('-');
		if (days < 10)
			sb.append(0);
		sb.append(days).append('T');
		int hours = cal.get(Calendar.HOUR_OF_DAY);
		int minutes = cal.get(Calendar.MINUTE);
		int seconds = cal.get(Calendar.SECOND);
		if (hours < 10)
			sb.append(0);
		sb.append(hours).append(':');
		if (minutes < 10)
			sb.append(0);
		sb.append(minutes).append(':');
		if (seconds < 10)
			sb.append(0);
		sb.append(seconds).append('Z');
		return sb.toString();
	}

	/**
	 * Only the first six tokens are read, so anything after the seconds, including an offset, does
	 * not change the result. Fields absent from the string keep the values from
	 * Calendar.getInstance(), except milliseconds, which are set to 0.
	 */
	public static long parseIso8601(String time) {
		// Both '-' and 'T', ':' and 'Z' separate fields and runs collapse, so
		// "2021-03-04T05:06:07.5Z" yields 2021, 03, 04, 05, 06 and "07.5". A token that is not a
		// number throws out of this method.
		String tokens[] = Utils.splitByChars(time, new char[] {
				'-', 'T', ':', 'Z', '+', '-'
		});
		Calendar cal;
		(cal = Calendar.getInstance()).setTimeZone(TimeZone.getTimeZone("GMT"));
		cal.set(Calendar.MILLISECOND, 0);
		if (tokens.length > 0)
			cal.set(Calendar.YEAR, Integer.parseInt(tokens[0]));
		if (tokens.length > 1)
			cal.set(Calendar.MONTH, Integer.parseInt(tokens[1]) - 1);
		if (tokens.length > 2)
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(tokens[2]));
		if (tokens.length > 3)
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tokens[3]));
		if (tokens.length > 4)
			cal.set(Calendar.MINUTE, Integer.parseInt(tokens[4]));
		if (tokens.length > 5)
			cal.set(Calendar.SECOND, (int) Float.parseFloat(tokens[5]));
		return cal.getTime().getTime();
	}

	/**
	 * Both the getBytes call and the String built from the result use the platform default
	 * charset.
	 */
	public static String encodeBase64(String source) {
		byte bs[];
		return new String(Base64Codec.encode(bs = source.getBytes(), 0, bs.length));
	}

	/**
	 * Any decoding failure returns null instead of throwing.
	 */
	public static String decodeBase64(String encoded) {
		try {
			return new String(Base64Codec.decode(encoded));
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Both parts are truncated toward zero, and the fraction is zero-padded. 3.256 with 2
	 * decimals gives "3.25".
	 */
	public static String formatDecimal(double value, int decimal) {
		String sign = value < 0 ? "-" : "";
		value = Math.abs(value);
		String sn = new StringBuffer(sign).append(String.valueOf((int) value)).append(
				".").toString();
		// The fraction is scaled and truncated: -2.5 with 1 decimal gives sign "-", integer part
		// "2." and factor 5, so "-2.5". With 0 decimals the factor is 0 and the text becomes
		// "3.0".
		int factor = (int) ((value - (int) value) * GeoUtil.pow(10.0, decimal));
		String fs = String.valueOf(factor);
		// Leading zeros keep the fraction's position: 3.0625 with 2 decimals gives factor 6,
		// padded to "06", so "3.06".
		while (fs.length() < decimal)
			fs = "0" + fs;
		return new StringBuffer(String.valueOf(sn)).append(fs).toString();
	}

	public static String transformText(String text) {
		String getfromdot = null;
		String getfrominter = text;
		int point;
		// Only a dot after the first character splits the text; a leading dot as in ".5" leaves
		// the whole text as the integer part and no fractional part.
		if (text.indexOf(".") > 0) {
			getfrominter = text.substring(0, text.indexOf("."));
			getfromdot = text.substring(text.indexOf(".") + 1,
					text.length());
		}
		String putout = new String();
		String p = new String();
		String q = new String();
		
		Object m = null;
		
		// The integer part is mapped digit by digit and then consumed from the right, so i counts
		// positions from the last digit.
		String h = mapChars(getfrominter.toCharArray());
		int i = 0;
		point = h.length();
		while (point > 0) {
			p = h.substring(point - 1, point);
			// The position modulo 4 picks a suffix appended after the digit, and positions 4, 8
			// and 12 get an extra suffix; each piece is prepended, so putout is built right to
			// left.
			switch (i % 4) {
			case 1:
				p = new StringBuffer(String.valueOf(p)).append("\u02b0").toString();
				break;
			case 2:
				p = new StringBuffer(String.valueOf(p)).append("\uFFFD\uFFFD").toString();
				break;
			case 3:
				p = new StringBuffer(String.valueOf(p)).append("\u01ea").toString();
				break;
			}
			if (i == 4 || i == 12) {
				p = new StringBuffer(String.valueOf(p)).append("\uFFFD\uFFFD").toString();
			}
			if (i == 8) {
				p = new StringBuffer(String.valueOf(p)).append("\uFFFD\uFFFD").toString();
			}
			putout = new StringBuffer(String.valueOf(p)).append(putout)
					.toString();
			i++;
			point--;
		}
		String result = "";
		// Nine spaces of padding let the two-character scan below read past the last real
		// character without going out of range.
		putout = new StringBuffer(String.valueOf(putout)).append(
				"         ").toString();
		for (int a = 0; a <= putout.length() - 3;) {
			if (putout.substring(a, a + 1).equals("\uFFFD\uFFFD")) {
				if (putout.substring(a + 1, a + 2).equals(
						"\uFFFD\uFFFD")
						|| putout.substring(a + 1, a + 2).equals(
								"\uFFFD\uFFFD")) {
					if (!result.substring(result.length() - 1, result
							.length()).equals("\uFFFD\uFFFD")) {
						result = new StringBuffer(String.valueOf(result))
								.append(putout.substring(a + 1, a + 2))
								.toString();
					} else {
						a += 2;
						continue;
					}
				} else if (putout.substring(a + 2, a + 3).equals(
						"\uFFFD\uFFFD")) {
				} else {
					result = new StringBuffer(String.valueOf(result)).append(
							putout.substring(a, a + 1)).toString();
				}
			} else {
				result = new StringBuffer(String.valueOf(result)).append(
						putout.substring(a, a + 2)).toString();
			}
			a += 2;
		}
		// The trim removes the padding added before the scan.
		putout = result.trim();
		if (putout.substring(putout.length() - 1, putout.length()).equals(
				"\uFFFD\uFFFD")) {
			putout = putout.substring(0, putout.length() - 1);
		}
		// A fractional part is mapped the same way and appended after a fixed separator string,
		// with no positional suffixes.
		if (getfromdot != null) {
			putout = new StringBuffer(String.valueOf(putout)).append(
					"\uFFFD\uFFFD").append(mapChars(getfromdot.toCharArray()))
					.toString();
		}
		result = "";
		// Every character is separated by one space in the output: "abc" becomes "a b c".
		for (int a = 0; a < putout.length(); a++) {
			if (a == 0) {
				result = new StringBuffer(String.valueOf(result)).append(
						putout.charAt(a)).toString();
			} else {
				result = new StringBuffer(String.valueOf(result)).append(
						" ").append(putout.charAt(a)).toString();
			}
		}
		return result;
	}
	
	/**
	 * Each digit is replaced by its fixed string. A character outside 0 to 9 leaves p unchanged,
	 * so it repeats the previous digit's string, or adds nothing when it comes first.
	 */
	private static String mapChars(char[] gets) {
		String p = new String();
		String h = new String();
		for (int i = 0; i < gets.length; i++) {
			switch (gets[i]) {
			case '0':
				p = "\uFFFD\uFFFD";
				break;
			case '1':
				p = "\u04BC";
				break;
			case '2':
				p = "\uFFFD\uFFFD";
				break;
			case '3':
				p = "\uFFFD\uFFFD";
				break;
			case '4':
				p = "\uFFFD\uFFFD";
				break;
			case '5':
				p = "\uFFFD\uFFFD";
				break;
			case '6':
				p = "\u00bd";
				break;
			case '7':
				p = "\uFFFD\uFFFD";
				break;
			case '8':
				p = "\uFFFD\uFFFD";
				break;
			case '9':
				p = "\uFFFD\uFFFD";
				break;
			}
			h = new StringBuffer(String.valueOf(h)).append(p).toString();
		}
		return h;
	}

	/**
	 * When storeFirst is set, bytes saved in the store take precedence over the packaged resource
	 * of the same name.
	 */
	public static byte[] loadBytes(String rc, boolean storeFirst) {
		Object ctx = null;
		byte data[] = null;
		// The store is read only when storeFirst is true, and a null result from it falls back to
		// the packaged resource.
		if (!storeFirst || (data = readStoreBytes(rc)) == null)
			data = readBinaryResource(rc);
		return data;
	}

	/**
	 * Decodes the resource as UTF-8. A missing resource prints a message, and the close on the
	 * null stream then lands in the catch block, so the caller gets null.
	 */
	public static String readTextResource(String rc) {
		try {
			InputStream src;
			if ((src = rc.getClass().getResourceAsStream(rc)) == null) {
				src = Utils.class.getResourceAsStream(rc);
			}
			if (src == null)
				System.out.println("Cann't find file " + rc);
			byte data[] = readAll(src);
			src.close();
			return new String(data, "UTF-8");
		} catch (Exception ex) {
			GameApp.hookResume();
		}
		return null;
	}

	/**
	 * Same lookup and failure path as readTextResource, but returns the raw bytes.
	 */
	private static byte[] readBinaryResource(String rc) {
		try {
			InputStream src;
			if ((src = rc.getClass().getResourceAsStream(rc)) == null) {
				src = Utils.class.getResourceAsStream(rc);
			}
			if (src == null)
				System.out.println("Cann't find file " + rc);
			byte data[] = readAll(src);
			src.close();
			return data;
		} catch (Exception ex) {
			GameApp.hookResume();
		}
		return null;
	}

	/**
	 * Reads the whole file into an array sized by rs.size(), or returns null when the path does
	 * not exist.
	 */
	public static byte[] readStoreBytes(String path) {
		FileStorage rs;
		if ((rs = GameApp.createBuffer()).fileExists(path)) {
			rs.open(path);
			byte data[] = new byte[rs.size()];
			rs.read(data, 0, data.length);
			rs.closeFile();
			return data;
		} else
			return null;
	}

	/**
	 * Returns null both when the file is absent and when UTF-8 decoding fails.
	 */
	public static String readStoreString(String path) {
		String content = null;
		FileStorage rs;
		if ((rs = GameApp.createBuffer()).fileExists(path)) {
			rs.open(path);
			byte data[] = new byte[rs.size()];
			rs.read(data, 0, data.length);
			rs.closeFile();
			try {
				content = new String(data, "UTF-8");
			} catch (Exception ex) {
				GameApp.hookResume();
			}
		}
		return content;
	}

	/**
	 * Encodes as UTF-8; an encoding failure returns false without touching the store.
	 */
	public static boolean saveStoreString(String path, String content) {
		try {
			return saveStoreBytes(path, content.getBytes("UTF-8"));
		} catch (Exception ex) {
			GameApp.hookResume();
		}
		return false;
	}

	/**
	 * The file is cut to length 0 and the position reset before writing, so the stored content is
	 * replaced rather than overwritten from the start. Returns false only when open fails.
	 */
	public static boolean saveStoreBytes(String path, byte data[]) {
		FileStorage rs;
		if ((rs = GameApp.createBuffer()).open(path)) {
			rs.truncate(0);
			rs.seek(0);
			rs.writeBytes(data, 0, data.length);
			rs.closeFile();
			return true;
		} else
			return false;
	}

	/**
	 * Rotates p in place about base with the standard 2D rotation matrix; rotating (10,0) about
	 * (0,0) by 90 gives (0,10) after rounding. An integer magnitude below 1 means 0, so p is left
	 * untouched.
	 */
	public static void rotatePointDegrees(IntPoint p, IntPoint base,
			int rotate) {
		if (Math.abs(rotate) < 1)
			return;
		double r = rotate * Math.PI / 180;
		double cosx = Math.cos(r), sinx = Math.sin(r);
		double x0 = base.x, y0 = base.y;
		double x1 = p.x;
		double y1 = p.y;
		p.x = GeoUtil.round(x0 + (x1 - x0) * cosx - (y1 - y0) * sinx);
		p.y = GeoUtil.round(y0 + (x1 - x0) * sinx + (y1 - y0) * cosx);
	}

	/**
	 * Angles smaller in magnitude than 0.015 radians are skipped and p is left as is.
	 */
	public static void rotatePointRadians(IntPoint p, IntPoint base,
			double rotate) {
		if (Math.abs(rotate) < 0.015)
			return;
		double cosx = Math.cos(rotate), sinx = Math.sin(rotate);
		double x0 = base.x, y0 = base.y;
		double x1 = p.x;
		double y1 = p.y;
		p.x = GeoUtil.round(x0 + (x1 - x0) * cosx - (y1 - y0) * sinx);
		p.y = GeoUtil.round(y0 + (x1 - x0) * sinx + (y1 - y0) * cosx);
	}

	public static boolean isPng(byte data[], final int offset, int len) {
		boolean result = false;
		try {
			Crc32 crc = Crc32.getInstance();
			int ioft = 0;
			// The first eight bytes must match the fixed PNG signature before any chunk is
			// examined.
			if ((data[ioft++] & 0xFF) == 0x89
					&& (data[ioft++] & 0xFF) == 0x50
					&& (data[ioft++] & 0xFF) == 0x4E
					&& (data[ioft++] & 0xFF) == 0x47
					&& (data[ioft++] & 0xFF) == 0xD
					&& (data[ioft++] & 0xFF) == 0xA
					&& (data[ioft++] & 0xFF) == 0x1A
					&& (data[ioft++] & 0xFF) == 0xA) {
				// Each chunk is a 4-byte big-endian length, then type and data covered by a CRC
				// over 4 + length bytes, then the stored CRC. A zero-length chunk ends the walk,
				// and a mismatch returns false at once.
				while (ioft < len) {
					int blen = readInt(data, ioft);
					ioft += 4;
					if (blen == 0x0)
						break;
					int bcrc = crc.update(data, ioft, 4 + blen);
					ioft += 4 + blen;
					if ((bcrc != (readInt(data, ioft)))) {
						new StringBuffer("CRC Check failed! ").append(ioft).toString();
						GameApp.hookStop();
						return false;
					}
					ioft += 4;
				}
				result = true;
			}
		} catch (Exception ex) {
			GameApp.hookResume();
		}
		return result;
	}

	/**
	 * A backslash makes the next character literal, so with '-' the text "a\-b-c" gives ["a-b",
	 * "c"]. A trailing empty item is dropped ("a-" gives ["a"]), and a backslash as the final
	 * character throws.
	 */
	public static Vector parseEscapedList(char spliter, String text) {
		Vector l = new Vector();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); ++i) {
			char token;
			if ((token = text.charAt(i)) == spliter) {
				l.addElement(sb.toString());
				sb.setLength(0);
			} else {
				if (token == '\\')
					sb.append(text.charAt(++i));
				else
					sb.append(token);
			}
		}
		if (sb.length() > 0)
			l.addElement(sb.toString());
		return l;
	}

	/**
	 * Inverse of parseEscapedList: each item is followed by the separator, including the last, so
	 * ["a-b", "c"] becomes "a\-b-c-" and parses back to the same two items.
	 */
	public static String joinEscaped(char spliter, Vector l) {
		return joinEscapedRange(spliter, l, 0, l.size());
	}

	public static String joinEscapedFrom(char spliter, Vector l, int start) {
		return joinEscapedRange(spliter, l, start, l.size());
	}

	/**
	 * The loop stops at the smaller of l.size() and start + end. Backslashes and separators inside
	 * items are prefixed with a backslash.
	 */
	public static String joinEscapedRange(char spliter, Vector l, int start,
			int end) {
		StringBuffer sb = new StringBuffer();
		for (int i = start; i < l.size() && i < start + end; ++i) {
			String item;
			if ((item = l.elementAt(i).toString()) == null)
				item = "";
			for (int j = 0; j < item.length(); ++j) {
				char c;
				if ((c = item.charAt(j)) == spliter || c == '\\')
					sb.append('\\');
				sb.append(c);
			}
			sb.append(spliter);
		}
		return sb.toString();
	}

	/**
	 * Anchor bits move (x, y) to the text's top-left corner: BOTTOM subtracts the full font height
	 * and VCENTER half of it, then RIGHT or HCENTER adjusts x the same way.
	 */
	public static void drawStringWithBorder(Graphics g, String text, int x,
			int y, int anchor, int bgColor, int textColor, int borderColor) {
		Font font = g.getFont();
		int width = 0, height = 0;
		width = font.stringWidth(text);
		height = font.getHeight();
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= height / 2;
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		}
		// draw bg
		int alpha;
		// An alpha byte of 0 skips the background entirely.
		if ((alpha = bgColor >>> 24) > 0) {
			// A translucent color needs alpha blending, more than two alpha levels and a
			// non-Android target. Otherwise fillRect is used, which drops the alpha byte.
			if (GameApp.useAlphaBlend && alpha != 255
					&& GameApp.alphaLevels > 2 && !GameApp.isAndroid()) {
				int chWidth;
				chWidth = font.charWidth('H');
				int id = 0;
				switch (font.getSize()) {
				case Font.SIZE_SMALL:
					id = 0;
					break;
				case Font.SIZE_MEDIUM:
					id = 1;
					break;
				case Font.SIZE_LARGE:
					id = 2;
					break;
				}
				// One tile is cached per font size. It is rebuilt when bgColor differs from the
				// color it was built with.
				if (imgCache[id] == null || imgCacheColor[id] != bgColor) {
					imgCacheColor[id] = bgColor;
					// The tile is one 'H' wide and one line high, every pixel set to the ARGB
					// background.
					int pixels[] = new int[chWidth * height];
					for (int i = 0; i < pixels.length; ++i) {
						pixels[i] = bgColor;
					}
					imgCache[id] = Image.createRGBImage(pixels,
							chWidth, height, true);
				}
				int clipX, clipY, clipWidth, clipHeight;
				// store the clip
				clipX = g.getClipX();
				clipY = g.getClipY();
				clipWidth = g.getClipWidth();
				clipHeight = g.getClipHeight();
				// The clip limits tiles to the text box. A 50-pixel-wide text with 7-pixel tiles
				// draws 8 tiles, and the clip trims the last one; the caller's clip is restored
				// afterwards.
				g.setClip(x, y, width, height);
				for (int i = 0; i < Math.ceil((double) width
						/ (double) chWidth); ++i) {
					g.drawImage(imgCache[id], x + i * chWidth,
							y, Graphics.TOP | Graphics.LEFT);
				}
				// reset clip
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			} else {
				g.setColor(bgColor);
				g.fillRect(x, y, width, height);
			}
		}
		// A border draws a white outer rectangle one pixel outside the colored one; -1 skips both.
		if (borderColor != -1) {
			g.setColor(0xFFFFFF);
			g.drawRect(x - 2, y - 2, width + 3, height + 3);
			g.setColor(borderColor);
			g.drawRect(x - 1, y - 1, width + 1, height + 1);
		}
		// draw text
		g.setColor(textColor);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void fillArea(Graphics g, IntRect r, int color) {
		try {
			// the area is always shaded with translucent black, whatever color is given
			int x = r.left, y = r.top, w = r.width, h = r.height, shade = 0x80000000;
			// The shade's alpha is 128, so the tiled path depends only on the GameApp blending
			// flags.
			if (GameApp.useAlphaBlend && shade >>> 24 != 255
					&& GameApp.alphaLevels > 2) {
				// A 5 by 10 tile of the shade is built on every call and not cached.
				int pixels[] = new int[50];
				for (int i = 0; i < pixels.length; ++i)
					pixels[i] = shade;
				tileImage(g, x, y, w, h, Image.createRGBImage(pixels,
						5, 10, true));
			} else {
				g.setColor(shade);
				g.fillRect(x, y, w, h);
			}
		} catch (Exception ex) {
			GameApp.hookResume();
		}
	}

	/**
	 * Draws enough copies to cover w by h, with the clip trimming the overshoot, then restores the
	 * caller's clip. For w 12 and a 5-pixel image, ceil gives 3 columns.
	 */
	private static void tileImage(Graphics g, int x, int y, int w, int h,
			Image img) {
		try {
			int clipX, clipY, clipWidth, clipHeight;
			// store the clip
			clipX = g.getClipX();
			clipY = g.getClipY();
			clipWidth = g.getClipWidth();
			clipHeight = g.getClipHeight();
			g.setClip(x, y, w, h);
			int iw = img.getWidth();
			int ih = img.getHeight();
			int ix = (int) Math.ceil((double) w / (double) iw);
			int iy = (int) Math.ceil((double) h / (double) ih);
			for (int y0 = 0; y0 < iy; ++y0) {
				for (int x0 = 0; x0 < ix; ++x0) {
					g.drawImage(img, x + x0 * iw, y + y0
							* ih, Graphics.TOP | Graphics.LEFT);
				}
			}
			// reset clip
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		} catch (Exception ex) {
			GameApp.hookResume();
		}
	}

	/**
	 * Returns the signed shortest turn from start to end. From 350 to 10 the raw -340 becomes 20,
	 * and from 10 to 350 it becomes -20. Exactly 180 or -180 is returned unchanged, and the result
	 * is only kept within that range when the raw difference lies between -540 and 540.
	 */
	public static int angleDifference(int startAngle0, int endAngle0) {
		int diff = endAngle0 - startAngle0;
		if (diff > 180) {
			diff -= 360;
		} else if (diff < -180) {
			diff += 360;
		}
		return diff;
	}

	/**
	 * Big-endian: bytes 00 00 01 02 read as 258. writeInt stores the same layout.
	 */
	public static int readInt(byte src[], final int offset) {
		return ((src[offset] & 0xFF) << 24) + ((src[offset + 1] & 0xFF) << 16) + ((src[offset + 2] & 0xFF) << 8) + ((src[offset + 3] & 0xFF));
	}

	public static void writeInt(byte src[], final int offset, final int intval) {
		src[offset] = (byte) (intval >> 24);
		src[1 + offset] = (byte) (intval >> 16);
		src[2 + offset] = (byte) (intval >> 8);
		src[3 + offset] = (byte) (intval);
	}

	/**
	 * Lines break at any character, not at word boundaries. '\r' is ignored, and '\n' ends the
	 * line, so "\n\n" yields two empty lines. A character that alone exceeds width starts a new
	 * line, and if it is the first character an empty line comes before it. A trailing empty line
	 * is not added.
	 */
	public static Vector wrapText(String text, Font font, int width) {
		int wi = 0, tw = 0;
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < text.length(); ++i) {
			char c;
			wi = font.charWidth(c = text.charAt(i));
			if (c == '\r')
				continue;
			if (c == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
				tw = 0;
			} else if (tw + wi > width) {
				lines.addElement(line.toString());
				line.setLength(0);
				line.append(c);
				tw = wi;
			} else {
				line.append(c);
				tw += wi;
			}
		}
		if (line.length() > 0)
			lines.addElement(line.toString());
		return lines;
	}

	public static void drawBalloon(Graphics g, IntRect r, int pointX,
			int pointY, String hint) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		Font normalFont = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(normalFont);
		// Only as many lines as fit above the point are kept: with pointY 100 and a 16-pixel font,
		// (100 - 8) / 16 gives 5.
		int maxline = (pointY - font.getHeight() / 2) / font.getHeight();
		int exth = 0;
		Vector lines = new Vector();
		Counter line = new Counter();
		for (int i = 0; i < hint.length(); ++i) {
			char c;
			int w = normalFont.charWidth(c = hint.charAt(i));
			// Lines wrap at the rect width minus 32 pixels of margin, and '\r' forces a break
			// without being drawn.
			if (c != '\r' && line.width + w <= (r.width - 16 * 2)) {
				line.text = new StringBuffer(String.valueOf(line.text)).append(c).toString();
				line.width += w;
			} else {
				if (line.width > exth) {
					exth = line.width;
				}
				lines.addElement(line);
				// After maxline lines the rest of the hint is discarded, and line is cleared so it
				// is not added again below.
				if (lines.size() == maxline) {
					line = null;
					break;
				}
				line = new Counter();
				if (c != '\r') {
					line.text = new StringBuffer(String.valueOf(line.text)).append(c).toString();
					line.width = w;
				}
			}
		}
		if (line != null) {
			if (line.width > exth) {
				exth = line.width;
			}
			lines.addElement(line);
		}
		// The body is the widest line plus 4 pixels, centered horizontally in r.
		exth += 4;
		// draw
		int x = 0, y = 0, h = 0;
		x = r.left + (r.width - exth) / 2;
		// The body's bottom edge sits half a line above the point: with 2 lines, 16-pixel lines
		// and pointY 100, y is 58 and h is 92.
		y = (pointY - (int) ((lines.size() + 0.5) * (font.getHeight()))) - 2;
		// bottom edge of the balloon body
		h = y + font.getHeight() * lines.size() + 2;
		g.setColor(0xC0FFC0);
		g.fillRect(x, y, exth, font.getHeight() * lines.size()
				+ 2);
		g.fillTriangle(pointX, pointY, pointX - font.getHeight()
				/ 2, h, pointX + font.getHeight() / 2, h);
		g.setColor(0);
		g.drawRect(x, y, exth, font.getHeight() * lines.size()
				+ 2);
		g.drawLine(pointX, pointY, pointX - font.getHeight() / 2, h);
		g.drawLine(pointX, pointY, pointX + font.getHeight() / 2, h);
		// draw cover
		g.setColor(0xC0FFC0);
		// Repaints the pointer's base in the fill color so the body outline does not separate it
		// from the pointer.
		g.drawLine(pointX - font.getHeight() / 2 + 1, h, pointX
				+ font.getHeight() / 2 - 1, h);
		g.setColor(0);
		for (int i = 0; i < lines.size(); ++i) {
			// The first line is drawn in red and the rest in black.
			if (i == 0) {
				g.setColor(0xFF0000);
				g.setFont(normalFont);
			} else {
				g.setColor(0);
				g.setFont(font);
			}
			g.drawString(((Counter) lines.elementAt(i)).text, x + 2, y
					+ font.getHeight() * i + 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void drawArrow(Graphics g, int x0, int y0, int x2, int y2,
			final int TAIL, boolean drawTarget) {
		// TAIL is the shaft width; a width of 1 draws only a line.
		if (TAIL == 1) {
			g.drawLine(x0, y0, x2, y2);
			return;
		}
		double distance = Math.sqrt((x2 - x0) * (x2 - x0) + (y2 - y0)
				* (y2 - y0));
		// unit vector from (x2,y2) towards (x0,y0) and its perpendicular
		double dx = (x0 - x2) / distance, dy = (y0 - y2) / distance;
		double cx = -dy, cy = dx;
		// x1 and y1 represent a position on the line from (x0,y0) to (x2,y2)
		int x1 = x2 + (int) (dx * TAIL), y1 = y2 + (int) (dy * TAIL);
		int x = GeoUtil.round(cx * TAIL / 2.0);
		int y = GeoUtil.round(cy * TAIL / 2.0);
		// When the two rounded half-width offsets together lose more than half a pixel, y is
		// pushed one pixel outward so the shaft does not come out thinner.
		double dlx = Math.abs(cx * TAIL / 2.0) - Math.abs(x)
				+ Math.abs(cy * TAIL / 2.0) - Math.abs(y);
		if (dlx > 0.5) {
			if (y < 0)
				--y;
			else
				++y;
		}
		// Two triangles make up the quadrilateral shaft from the start point to (x1,y1).
		g.fillTriangle(x0 + x, y0 + y, x1 + x, y1 + y, x1 - x, y1 - y);
		g.fillTriangle(x0 - x, y0 - y, x0 + x, y0 + y, x1 - x, y1 - y);
		if (drawTarget) {
			// arrow head
			double tx = cx * TAIL * 1.2, ty = cy * TAIL * 1.2;
			// The head's base is centered 2.16 times TAIL back from (x2,y2) along the shaft and
			// spans 1.2 times TAIL on each side.
			double x_3 = x2 + ty * 1.8, y_3 = y2 - tx * 1.8;
			g.fillTriangle(x2, y2, (int) (x_3 - tx), (int) (y_3 - ty),
					(int) (x_3 + tx), (int) (y_3 + ty));
		}
	}

	private static double distance(double x0, double y0, double x2, double y2) {
		final double dx = x0 - x2;
		final double dy = y0 - y2;
		final double d = Math.sqrt(dx * dx + dy * dy);
		return d;
	}

	/**
	 * The squares are taken as long, and the result is truncated to an int.
	 */
	private static int distanceInt(int x0, int y0, int x2, int y2) {
		final long dx = x0 - x2;
		final long dy = y0 - y2;
		final int d = (int) Math.sqrt(dx * dx + dy * dy);
		return d;
	}

	/**
	 * Perpendicular distance from (x,y) to the infinite line through (a,b) and (e,f), using the
	 * cross product over the segment length and integer division. For the line (0,0)-(10,0) and
	 * the point (5,3), the result is |-30| / 10 = 3. A zero-length segment gives the distance to
	 * (a,b).
	 */
	public static int distanceToLine(int x, int y, int a, int b, int e, int f) {
		int d = distanceInt(a, b, e, f);
		if (d == 0) {
			return distanceInt(a, b, x, y);
		}
		return Math.abs(((b - y) * (e - a) - (a - x) * (f - b)) / d);
	}

	public static DoublePoint closestPoint(double x, double y, double a,
			double b, double c, double d) {
		final double distance = distance(a, b, c, d);
		if (distance == 0)
			return new DoublePoint(a, b);
		// Consider the line extending the segment, parameterized as A + t (B - A).
		// The projection of the point onto the line falls at t = [(p-A) . (B-A)]/|B-A|^2
		final double t = ((b - y) * (b - d) - (a - x) * (c - a))
				/ (distance * distance);
		// A parameter outside 0 to 1 returns the nearer endpoint, with ties going to (c,d).
		// Otherwise the projection is used: for the segment (0,0)-(10,0) and the point (4,5), t
		// and proj are both 0.4, giving (4,0).
		if 	(t > 1
				|| t < 0) {
			final double dx1 = distance(x, y, c, d);
			final double dx2 = distance(x, y, a, b);
			if (dx2 < dx1) {
				return new DoublePoint(a, b);
			} else {
				return new DoublePoint(c, d);
			}
		} else {
			final double proj = ((y - b) * (d - b) + (x - a) * (c - a))
					/ (distance * distance);
			final double xp = a + (c - a) * proj;
			final double yp = b + (d - b) * proj;
			return new DoublePoint(xp, yp);
		}
	}

	/**
	 * Integer version of closestPoint. The length is the truncated distanceInt, the first products
	 * are widened to long, and the projected coordinates are rounded by adding 0.5 before
	 * truncation.
	 */
	public static IntPoint closestPointInt(int x, int y, int a, int b, int c, int d) {
		final double distance = distanceInt(a, b, c, d);
		if (distance == 0.0)
			return new IntPoint(a, b);
		final double t = (((long) b - y) * (b - d) - (a - x) * (c - a))
				/ (distance * distance);
		if 	(t > 1
				|| t < 0) {
			final double dx1 = distanceInt(x, y, c, d);
			final double dx2 = distanceInt(x, y, a, b);
			if (dx2 < dx1) {
				return new IntPoint(a, b);
			} else {
				return new IntPoint(c, d);
			}
		} else {
			final double proj = (((long) y - b) * (d - b) + (x - a) * (c - a))
					/ (distance * distance);
			return new IntPoint((int) (a + (c - a) * proj + .5), (int) (b + (d - b) * proj + .5));
		}
	}

	/**
	 * Draws the digit in the current color from 6-pixel-thick filled bars. nw = h - 6 is the
	 * vertical span and nhf its half, and the glyph starts 2 pixels right of x. The returned
	 * advance is nhf + 10, so h 26 gives 20. Characters other than digits and '.' draw nothing but
	 * still return the advance.
	 */
	public static int drawDigit(Graphics g, char c, int x, int y, int h, int color) {
		final int nw = h - 6, nhf = (nw / 2);
		switch (c) {
		case '0':
			g.fillRect(x + 2, y, nhf, 6);
			g.fillRect(x + 2, y, 6, nw);
			g.fillRect(x + 2 + nhf, y, 6, nw + 6);
			g.fillRect(x + 2, y + nw, nhf, 6);
			break;
		case '1':
			g.fillRect(x + 2 + nw / 4, y, 6, nw + 6);
			break;
		case '2':
			g.fillRect(x + 2, y, nhf, 6);
			g.fillRect(x + 2 + nhf, y, 6, nhf + 6);
			g.fillRect(x + 2, y + nhf, nhf, 6);
			g.fillRect(x + 2, y + nhf, 6, nhf);
			g.fillRect(x + 2, y + nw, nhf + 6, 6);
			break;
		case '3':
			g.fillRect(x + 2, y, nhf, 6);
			g.fillRect(x + 2, y + nhf, nhf, 6);
			g.fillRect(x + 2, y + nw, nhf, 6);
			g.fillRect(x + 2 + nhf, y, 6, nw + 6);
			break;
		case '4':
			g.fillRect(x + 2, y, 6, nhf);
			g.fillRect(x + 2, y + nhf, nhf, 6);
			g.fillRect(x + 2 + nhf, y, 6, nw + 6);
			break;
		case '5':
			g.fillRect(x + 2, y, nhf + 6, 6);
			g.fillRect(x + 2, y, 6, nhf);
			g.fillRect(x + 2, y + nhf, nhf, 6);
			g.fillRect(x + 2 + nhf, y + nhf, 6, nhf + 6);
			g.fillRect(x + 2, y + nw, nhf, 6);
			break;
		case '6':
			g.fillRect(x + 2, y, nhf + 6, 6);
			g.fillRect(x + 2, y, 6, nw);
			g.fillRect(x + 2, y + nhf, nhf, 6);
			g.fillRect(x + 2 + nhf, y + nhf, 6, nhf + 6);
			g.fillRect(x + 2, y + nw, nhf, 6);
			break;
		case '7':
			g.fillRect(x + 2, y, nhf, 6);
			g.fillRect(x + 2 + nhf, y, 6, nw + 6);
			break;
		case '8':
			g.fillRect(x + 2, y, nhf, 6);
			g.fillRect(x + 2, y, 6, nw);
			g.fillRect(x + 2 + nhf, y, 6, nw + 6);
			g.fillRect(x + 2, y + nw, nhf, 6);
			g.fillRect(x + 2, y + nhf, nhf, 6);
			break;
		case '9':
			g.fillRect(x + 2, y, nhf, 6);
			g.fillRect(x + 2, y, 6, nhf);
			g.fillRect(x + 2, y + nhf, nhf, 6);
			g.fillRect(x + 2 + nhf, y, 6, nw + 6);
			g.fillRect(x + 2, y + nw, nhf, 6);
			break;
		case '.':
			g.fillRect(x + 2 + nw / 4 - 1, y + nw - 1, 7, 7);
			break;
		default:
			break;
		}
		return nw / 2 + 4 + 6;
	}

	/**
	 * Splits on unescaped '-' and returns the first piece that ends with one of the fixed
	 * suffixes, or the whole input when none matches.
	 */
	public static String pickPart(String part) {
		Vector l = parseEscapedList('-', part);
		String s;
		for (int i = 0; i < l.size(); ++i) {
			s = (String) l.elementAt(i);
			if (s.endsWith("\uFFFD\uFFFD") || s.endsWith("\uFFFD\uFFFD")
					|| s.endsWith("\uFFFD\uFFFD") || s.endsWith("\uFFFD\uFFFD\uFFFD\uFFFD")) {
				return s;
			}
		}
		return part;
	}

	/**
	 * Reads one byte at a time until end of stream; available() only sizes the initial buffer. Any
	 * exception prints a stack trace and returns null.
	 */
	public static byte[] readAll(InputStream src) {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream(
					src.available());
			for (int b = src.read(); b >= 0; b = src.read()) {
				os.write(b);
			}
			byte buf[] = os.toByteArray();
			os.close();
			return buf;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the number of bytes actually read, which is less than length when the stream ends or
	 * a read throws: asking for 100 from a stream holding 60 returns 60.
	 */
	public static int readFully(InputStream src, byte buf[], int start, int length) {
		int read = 0;
		try {
			for (int r = 0; read < length && (r = src.read(buf, read + start, length - read)) >= 0;) {
				read += r;
			}
		} catch (Exception ex) {
			GameApp.hookResume();
			new StringBuffer("safeRead -> Cann't read ").append(length).append(" bytes get ").append(read).append(" buf:").append(buf.length).toString();
			GameApp.hookStop();
		}
		return read;
	}

	/**
	 * This compares fixed-length prefixes with the same format of GameApp.startMillis. A shared
	 * date prefix is cut; otherwise a shared 5-character prefix (year and dot) is cut.
	 */
	public static String formatTimeRelative(long time) {
		// Both texts use the date-with-time form. When the date part before the first space
		// matches, the result keeps only the leading space and the time; when only the first five
		// characters match, those five are dropped.
		String timestamp = formatDateFlags(time, true, true, true, false);
		String today = Utils.formatDateFlags(GameApp.startMillis, true, true, true, false);
		int sp = timestamp.indexOf(' ');
		if (timestamp.substring(0, sp).equals(today.substring(0, today.indexOf(' ')))) {
			timestamp = timestamp.substring(sp);
		} else if (timestamp.substring(0, 5).equals(today.substring(0, 5))) {
			timestamp = timestamp.substring(5);
		}
		return timestamp;
	}

	/**
	 * Rejects a name containing any of \ * / : < > ? " or |. An empty name is accepted.
	 */
	public static boolean isValidFileName(String filename) {
		for (int i = 0; i < filename.length(); ++i) {
			char c;
			switch (c = filename.charAt(i)) {
			case '\\':
			case '*':
			case '/':
			case ':':
			case '<':
			case '>':
			case '?':
			case '"':
			case '|':
				return false;
			}
		}
		return true;
	}

	/**
	 * Pattern letters Y, m, d, H, i and s become year, month, day, hour, minute and second, all
	 * except Y zero-padded to two digits. Every other character is copied as is, and
	 * GameApp.timeZone is applied when set.
	 */
	public static String formatDatePattern(long millis, String pattern) {
		Date d = new Date(millis);
		Calendar cal;
		(cal = Calendar.getInstance()).setTime(d);
		if (GameApp.timeZone != null)
			cal.setTimeZone(GameApp.timeZone);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < pattern.length(); ++i) {
			switch (pattern.charAt(i)) {
			case 'Y':
				sb.append(cal.get(Calendar.YEAR));
				break;
			case 'm':
				if ((cal.get(Calendar.MONTH) + 1) < 10)
					sb.append('0');
				sb.append(cal.get(Calendar.MONTH) + 1);
				break;
			case 'd':
				if (cal.get(Calendar.DAY_OF_MONTH) < 10)
					sb.append('0');
				sb.append(cal.get(Calendar.DAY_OF_MONTH));
				break;
			case 'H':
				if (cal.get(Calendar.HOUR_OF_DAY) < 10)
					sb.append('0');
				sb.append(cal.get(Calendar.HOUR_OF_DAY));
				break;
			case 'i':
				if (cal.get(Calendar.MINUTE) < 10)
					sb.append('0');
				sb.append(cal.get(Calendar.MINUTE));
				break;
			case 's':
				if (cal.get(Calendar.SECOND) < 10)
					sb.append('0');
				sb.append(cal.get(Calendar.SECOND));
				break;
			default:
				sb.append(pattern.charAt(i));
			}
		}
		return sb.toString();
	}

	/**
	 * Fixed layout year-MM-dd HH:mm:ss with two-digit padding except the year, in GameApp.timeZone
	 * when set.
	 */
	public static String formatDateTime(long millis) {
		Date d = new Date(millis);
		Calendar cal;
		(cal = Calendar.getInstance()).setTime(d);
		if (GameApp.timeZone != null)
			cal.setTimeZone(GameApp.timeZone);
		StringBuffer sb = new StringBuffer();
		sb.append(cal.get(Calendar.YEAR)).append('-');
		if ((cal.get(Calendar.MONTH) + 1) < 10)
			sb.append('0');
		sb.append(cal.get(Calendar.MONTH) + 1).append('-');
		if (cal.get(Calendar.DAY_OF_MONTH) < 10)
			sb.append('0');
		sb.append(cal.get(Calendar.DAY_OF_MONTH)).append(' ');
		if (cal.get(Calendar.HOUR_OF_DAY) < 10)
			sb.append('0');
		sb.append(cal.get(Calendar.HOUR_OF_DAY)).append(':');
		if (cal.get(Calendar.MINUTE) < 10)
			sb.append('0');
		sb.append(cal.get(Calendar.MINUTE)).append(':');
		if (cal.get(Calendar.SECOND) < 10)
			sb.append('0');
		sb.append(cal.get(Calendar.SECOND));
		return sb.toString();
	}

	/**
	 * The date part is year.month.day without padding. The hour is unpadded, minutes are always
	 * two digits, and seconds are added only when sec is set.
	 */
	public static String formatDateFlags(long millis, boolean date,
			boolean dash, boolean timezone, boolean sec) {
		Date d = new Date(millis);
		Calendar cal;
		(cal = Calendar.getInstance()).setTime(d);
		if (GameApp.timeZone != null)
			cal.setTimeZone(GameApp.timeZone);
		StringBuffer sb = new StringBuffer();
		if (date) {
			sb.append(cal.get(Calendar.YEAR));
			sb.append('.');
			sb.append(cal.get(Calendar.MONTH) + 1);
			sb.append('.');
			sb.append(cal.get(Calendar.DAY_OF_MONTH));
		}
		if (date) {
			sb.append(' ');
		}
		sb.append(cal.get(Calendar.HOUR_OF_DAY));
		sb.append(':');
		int minute = cal.get(Calendar.MINUTE);
		if (minute < 10)
			sb.append('0');
		sb.append(minute);
		if (sec) {
			sb.append(':');
			int second = cal.get(Calendar.SECOND);
			if (second < 10)
				sb.append('0');
			sb.append(second);
		}
		return sb.toString();
	}

	public static void drawImageOrPlaceholder(Graphics g, Image image,
			int x, int y, int anchor) {
		// A null image draws placeholder text at (x, y) instead.
		if (image == null) {
			g.drawString("Image Missed!", x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Nearest-neighbour resize: each target row and column is mapped to a source index, and target
	 * rows that repeat the same source row are copied from the row above.
	 */
	public static Image scaleImage(Image source, int width, int heigth) {
		final int Sww = source.getWidth();
		final int Shh = source.getHeight();

		final int[] sourceRGB = new int[Sww * Shh];
		source.getRGB(sourceRGB, 0, Sww, 0, 0, Sww, Shh);

		// source row / column index for every target row / column
		final int hh[] = new int[heigth];
		final int ww[] = new int[width];

		int Si = 0, Di = 0;
		int Sc = 0, Dc = 0;
		int maxH = (Shh > heigth ? Shh : heigth);
		// Two accumulators step over the larger of the two heights: Sc advances the source row and
		// Dc the target row. Shrinking 4 rows to 2 gives hh = [1, 3].
		for (int i = 0; i <= maxH; ++i) {
			hh[Di] = Si;

			Sc += Shh;
			if (Sc > maxH) {
				++Si;
				Sc -= maxH;
			}

			Dc += heigth;
			if (Dc > maxH) {
				++Di;
				Dc -= maxH;
			}
		}

		Si = 0; Di = 0; Sc = 0; Dc = 0;
		int maxW = (Sww > width ? Sww : width);
		for (int i = 0; i <= maxW; ++i) {
			ww[Di] = (short) Si;

			Sc += Sww;
			if (Sc > maxW) {
				++Si;
				Sc -= maxW;
			}

			Dc += width;
			if (Dc > maxW) {
				++Di;
				Dc -= maxW;
			}
		}

		final int[] scaledPixels = new int[width * heigth];
		for (int iTrgOffset = 0, iSrcOffset = 0, scanLine = 0, iLastSrcOffset = -1; scanLine < heigth;
				++scanLine) {
			// A new source row is sampled column by column; a repeated one copies the previous
			// target row.
			if (iLastSrcOffset != hh[scanLine]) {
				iSrcOffset = hh[scanLine] * Sww;
				for (int x = 0, scaledX = 0; x < width; ++x) {
					scaledPixels[iTrgOffset + scaledX++] = sourceRGB[iSrcOffset
							+ ww[x]];
				}
			} else {
				System.arraycopy(scaledPixels, iTrgOffset - width,
						scaledPixels, iTrgOffset, width);
			}

			iLastSrcOffset = hh[scanLine];
			iTrgOffset += width;
		}
		
		Image resized = Image.createRGBImage(scaledPixels, width, heigth, false);
		System.gc();
		return resized;
	}

	/**
	 * Backslashes become '/', and the path is split into directory, base name and extension at the
	 * last '/' and last '.': "a\b\c.txt" gives ["a/b", "c", "txt"]. The path must contain a '/'
	 * with a '.' after it, otherwise substring throws.
	 */
	public static String[] splitPath(String path) {
		path = path.replace('\\', '/');
		final int dotIdx = path.lastIndexOf('.');
		final int slashIdx = path.lastIndexOf('/');
		return new String[] {
				path.substring(0, slashIdx), 
				path.substring(slashIdx + 1, dotIdx), 
				path.substring(dotIdx + 1),
		};
	}
}
