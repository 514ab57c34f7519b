/*
 * Static helpers for a MIDP application: number parsing with fallbacks, string splitting and
 * escaped joining, URL encoding, conversion of digit strings to Chinese numeral text, UTF-8 text
 * I/O through resources and the AppController file store, parsing of length-prefixed server
 * replies, point rotation and segment projection, and lcdui drawing of shadowed text, speech
 * bubbles, thick arrows and seven-segment digits. Nothing is instantiated; the only state kept
 * here is the shadowImages tile cache, while AppController's static fields decide where notices
 * and login forms go. joinVectorRange and splitEscaped use the same backslash escaping, so a
 * joined string splits back into its elements when '|' is the separator.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommonUtils {
	
	/**
	 * Any parse failure, including a null string, is logged and yields v unchanged, so "12" gives
	 * 12 and "12a" gives the default.
	 */
	public static int parseIntOrDefault(String s, int v) {
		int intValue = v;
		try {
			intValue = Integer.parseInt(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return intValue;
	}
	
	public static double parseDoubleOrDefault(String s, double v) {
		double doubleValue = v;
		try {
			doubleValue = Double.parseDouble(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return doubleValue;
	}
	
	/**
	 * Blocks the calling thread for one second after raising a notice that is given a 2000 ms
	 * delay, so the caller resumes while the notice may still be showing.
	 */
	public static void showTipAndWait(String title) {
		showNotice("", title, 2000);
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void showTip(String title, int delay) {
		showNotice(/*title*/"", title /*contents*/, delay);
	}
	
	public static void showNotice(String title, String contents, int delay) {
		// Every negative delay is normalised to -1 before it reaches TextDialog.
		if (delay == -2 || delay < 0)
			delay = -1;
		TextDialog.showTextDialog(AppController.currentScreen(),
				title, contents, 1,
				delay);
	}
	
	/**
	 * 使用字符串分割字符串
	 * @param src 源字符串
	 * @param divName 使用的分割字符串
	 * @return 分割后的字符串数组
	 */
	public static Vector splitByString(String src, String divName) {
		Vector value = new Vector();
		if (src != null) {
			// Single-character example: "a,b," gives ["a","b"], since no trailing empty piece is
			// added, and a source without the delimiter comes back as a one-element vector; null
			// gives an empty vector.
			int id = src.indexOf(divName);
			if (id >= 0) {
				int religiousName = 0;
				while (id >= 0) {
					value.addElement(src.substring(religiousName, id));
					religiousName = id + divName.length();
					id = src.indexOf(divName, religiousName);
				}
				if (religiousName != src.length())
					value.addElement(src.substring(religiousName,
							src.length()));
			} else
				value.addElement(src);
		}
		return value;
	}
	
	/**
	 * Always returns at least one element: "" gives [""], "a,,b" gives ["a","","b"] and "a," gives
	 * ["a",""], because the text after the last delimiter is always added.
	 */
	public static String[] splitByChar(String ln, char delimiter) {
	    Vector results = new Vector();
	    int cStart = 0;
	    int indexTrack = 0;
	    int lineLength = ln.length();
	    while (indexTrack < lineLength) {
	        char t = ln.charAt(indexTrack);	        
	        if (t == delimiter) {	           
	            results.addElement(new String(ln.substring(cStart, indexTrack)));
	            cStart = indexTrack + 1;	            
	        }
	        indexTrack++;
	    }
	    results.addElement(new String(ln.substring(cStart, lineLength)));
	    String[] rs = new String[results.size()];
	    results.copyInto(rs);
	    results.removeAllElements();
	    return rs;
	}
	
	public static String urlEncode(String value) {
		String v = new String();
		try {
			byte[] ba = value.getBytes("UTF-8");
			for (int j = 0; j < ba.length; j++) {
				// Only ASCII letters and digits pass through; every other UTF-8 byte becomes '%'
				// plus lowercase hex, so a space gives "%20" and each byte of a multi-byte
				// character is escaped separately. Any exception makes the method return null.
				if (ba[j] >= 'A' && ba[j] <= 'Z' || 'a' <= ba[j] && ba[j] <= 'z'
						|| '0' <= ba[j] && ba[j] <= '9') {
					v += (char) ba[j];
				} else {
					v += '%';
					// Integer.toHexString drops leading zeros, so bytes below 16 get an explicit
					// '0' to keep two hex digits, e.g. 0x0A gives "%0a".
					if ((ba[j] & 0xff) < 16 )
						v += '0';
					v += toHexDecimal(ba[j] & 0xff);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return v;
	}

	private static String toHexDecimal(int value) {
		if (value < 0) {
			return "";
		}
		return Integer.toHexString(value);
	}
	
	/**
	 * The fraction is truncated, not rounded: formatDecimal(3.25, 1) builds "3." then appends
	 * (int)(0.25 * 10) = 2, giving "3.2".
	 */
	public static String formatDecimal(double v, int decCount) {
		String deciPoint = new StringBuffer(v < 0 && (int)v == 0 ? "-0" : String.valueOf((int)v)).append(".")
			.toString();
		String frac = String.valueOf((int)(Math.abs(v - (int)v) * MathUtils.pow(10.0,decCount)));
		while (frac.length() < decCount)
			frac = "0" + frac;
		deciPoint = new StringBuffer(String.valueOf(deciPoint)).append(frac)
			.toString();
		return deciPoint;
	}
	
	/**
	 * 将数字转换为金额的方式
	 * @param p 要被转换的数字
	 * @return 转换为大写的字符串
	 */
	public static String toChineseCurrency(String p) {
		String d = null;
		// Only the first '.' splits off the fractional digits, and only when it is not the first
		// character.
		if (p.indexOf(".") > 0) {
			d = p.substring(p.indexOf(".") + 1, p.length());
			p = p.substring(0, p.indexOf("."));
		}
		
		String e = new String();
		String t = new String();
		int index;
		int k;
		String part = null;
		// First pass walks the numeral characters from the rightmost digit, index being the
		// position from the units place; positions 1 to 3 of each group of four get their unit
		// character, and positions 4, 12 and 8 also get a group marker.
		String temp = digitsToChinese(p.toCharArray());
		
		index = 0;
		k = temp.length();
		while (k > 0) {
			part = temp.substring(k - 1, k);
			switch (index % 4) {
				case 1:
					part += "\u62FE";
					break;
					
				case 2:
					part += "\u4F70";
					break;
					
				case 3:
					part += "\u4EDF";
					break;
					
				default:
					break;
			}
			
			// A digit at a group position gets no unit from the switch, so it is paired with its
			// marker; only the units digit stays a single character. For "120" the pieces are
			// digit-one plus the position-2 unit, digit-two plus the position-1 unit, and a lone
			// zero.
			if (index == 4 || index == 12)
				part += "\u4E07";
			
			if (index == 8)
				part += "\u4EBF";
			
			e = part + e;
			k--;
			index++;
		}
		
		// The nine trailing spaces let the second pass read two characters past the last pair
		// without running off the end.
		part = e + "         ";
		k = 0;
		e = "";
		// Second pass reads two characters at a time: a non-zero digit keeps its pair, a zero
		// before a group marker keeps only the marker, and a zero is written only when the next
		// digit is not zero, so a run of zeros collapses to one.
		while (k <= part.length() - 3) {
			if (!part.substring(k, k + 1).equals("\u96F6")) {
				e += part.substring(k, k + 2);
			} else if (part.substring(k + 1, k + 2).equals("\u4EBF") ||
					part.substring(k + 1, k + 2).equals("\u4E07")) {
				// A marker whose group is all zeros is skipped when the text already ends with the
				// position-8 marker, so the two markers never stand side by side.
				if (e.substring(e.length() - 1, e.length())
						.equals("\u4EBF")) {
					k += 2;
					continue;
				}
				e += part.substring(k + 1, k + 2);
			} else if (!part.substring(k + 2, k + 3).equals("\u96F6")) {
				e += part.substring(k, k + 1);
			}
			k += 2;
		}
		e = e.trim();
		// A trailing zero character is dropped, which turns the "120" example into four
		// characters.
		if (e.substring(e.length() - 1, e.length()).equals("\u96F6")) {
			e = e.substring(0, e.length() - 1);
		}
		
		// Fractional digits are appended one by one after the point character, with no units.
		if (d != null)
			e += "\u70B9" + digitsToChinese(d.toCharArray());
		
		// The result puts one space between every pair of characters.
		for (t = "", k = 0; k < e.length(); k++) {
			if (k != 0) {
				t += " ";
			}
			t += e.charAt(k);
		}
		return t;
	}
	/**
	 * 忽略档次,将每个数字都作为一个大写字母对待,一个个的使用字符串转换.<br/>
	 * @param numArray 需要转换的数字一个个放在数组中,最左边的是最高位(也就是大的)
	 */
	private static String digitsToChinese(char numArray[])
	{
		String e = new String();
		String t = new String();
		for(int k = 0; k < numArray.length; k++)
		{
			switch(numArray[k])
			{
			case 48: // '0'
				e = "\u96F6";
				break;

			case 49: // '1'
				e = "\u58F9";
				break;

			case 50: // '2'
				e = "\u8D30";
				break;

			case 51: // '3'
				e = "\u53C1";
				break;

			case 52: // '4'
				e = "\u8086";
				break;

			case 53: // '5'
				e = "\u4F0D";
				break;

			case 54: // '6'
				e = "\u9646";
				break;

			case 55: // '7'
				e = "\u67D2";
				break;

			case 56: // '8'
				e = "\u634C";
				break;

			case 57: // '9'
				e = "\u7396";
				break;
			}
			t += e;
		}

		return t;
	}

	/**
	 * 查找资源文件中的对应的字符串,并以UTF-8的方式转换之,发生任何的问题,就返回<code>null</code>
	 * @param resName 资源文件名称,注意需要在路径之前添加"/"!
	 * @return 转换后的字符串,<code>null</code>,发生任何的问题
	 */
	public static String readResourceText(String resName) {
		try {
			// getResourceAsStream on String's class resolves the path, so a missing resource gives
			// a null stream and the resulting exception makes the method return null.
			InputStream is = resName.getClass().getResourceAsStream(resName);
			byte[] buf = new byte[is.available()];
			is.read(buf);
			is.close();
			return new String(buf, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * 根据CacheFile的名称,用UTF8的格式读取其中的内容
	 * @param fileName 文件名称
	 * @return 读取到的字符串,失败就是null;
	 */
	public static String readRecordString(String fileName) {
		// Opens, sizes, reads the whole record and closes it before decoding; a name the store
		// reports absent, or a failed decode, yields null.
		CacheFile file = AppController.getFileStore();
		String r = null;
		if (file.fileExists(fileName)) {
			file.openFor(fileName);
			int size = file.getSize();
			byte[] temp = new byte[size];
			file.read(temp, 0, size);
			file.closeFile();
			try {
				r = new String(temp, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return r;
	}
	
	public static boolean writeRecordString(String fileName, String c) {
		try {
			byte[] b = c.getBytes("UTF-8");
			return writeRecordBytes(fileName, b);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * 将byte[]数组中的内容写入CacheFile中,失败就不报错,返回false<br/>
	 * 如果已经存在这样的文件,先清空,然后将全部内容写入
	 * @param fileName 待写入的CacheFile文件的名称
	 * @param b 待写入的内容
	 * @return 成功或这失败
	 */
	private static boolean writeRecordBytes(String fileName, byte[] b) {
		CacheFile file = AppController.getFileStore();
		// Returns false without writing when the store cannot open the name; otherwise the record
		// is cut to zero length before the new bytes go in.
		if (!file.openFor(fileName))
			return false;
		file.truncateTo(0);
		file.write(b, 0, b.length);
		file.closeFile();
		return true;
	}
	
	/**
	 * 根据一个中心点,将另一个点围绕着该中心点旋转一个角度<br/>
	 * @param p 待旋转的点
	 * @param centre 中心点
	 * @param degrees 旋转角度
	 */
	public static void rotatePointDegrees(PixelPoint p, final PixelPoint centre,
			int degrees) {
		// Because degrees is an int, only zero is skipped. Example: rotating (10,0) by 90 about
		// (0,0) gives cos 0 and sin 1, so the point becomes (0,10); with y pointing down on screen
		// that turns clockwise.
		if (Math.abs(degrees) < 1)
			return;
		final double homePi = 180;
		double angle = degrees * Math.PI / homePi;
		final double cosA = Math.cos(angle);
		final double sinA = Math.sin(angle);
		final double centreX = centre.pixelX;
		final double centreY = centre.pixelY;
		final double pX = p.pixelX;
		final double pY = p.pixelY;
		double ansX = centreX + (pX - centreX) * cosA - (pY - centreY) * sinA;
		double ansY = centreY + (pX - centreX) * sinA + (pY - centreY) * cosA;
		p.pixelX = MathUtils.round(ansX);
		p.pixelY = MathUtils.round(ansY);
	}
	
	/**
	 * 根据一个中心点,将另一个点围绕着该中心点旋转一个角度<br/>
	 * @param p 待旋转的点
	 * @param centre 中心点
	 * @param angle 旋转角度(弧度)
	 */
	public static void rotatePointRadians(PixelPoint p, final PixelPoint centre,
			double angle) {
		// Angles below 0.015 radians, under one degree, leave the point untouched.
		if (Math.abs(angle) < 0.015)
			return;
		final double cosA = Math.cos(angle);
		final double sinA = Math.sin(angle);
		final double centreX = centre.pixelX;
		final double centreY = centre.pixelY;
		final double pX = p.pixelX;
		final double pY = p.pixelY;
		double ansX = centreX + (pX - centreX) * cosA - (pY - centreY) * sinA;
		double ansY = centreY + (pX - centreX) * sinA + (pY - centreY) * cosA;
		p.pixelX = MathUtils.round(ansX);
		p.pixelY = MathUtils.round(ansY);
	}
	/**
	 * 检查PNG文件头及各块的CRC循环校验码
	 * @return 验证结束,正确的话返回true
	 */
	public static boolean isValidPng(byte[] targetArray, int dataStart, int tLength) {
		int dataIndex = dataStart;
		try {
			final Crc32 cal = Crc32.getInstance();
			// Compares the eight-byte PNG signature one byte at a time; the first mismatch returns
			// false.
			if ((targetArray[dataIndex++] & 0xff) == 137
					&& (targetArray[dataIndex++] & 0xff) == 80
					&& (targetArray[dataIndex++] & 0xff) == 78
					&& (targetArray[dataIndex++] & 0xff) == 71
					&& (targetArray[dataIndex++] & 0xff) == 13
					&& (targetArray[dataIndex++] & 0xff) == 10
					&& (targetArray[dataIndex++] & 0xff) == 26
					&& (targetArray[dataIndex++] & 0xff) == 10) {
				// Each chunk is a 4-byte big-endian length, a 4-byte type, the data and a 4-byte
				// CRC. A zero-length chunk ends the scan with success before its own CRC is read.
				while (dataIndex - dataStart < tLength) {
					final int length = readBigEndianInt(
							targetArray, dataIndex);
					dataIndex += 4;
					if (length == 0)
						break;
					// The CRC covers the type and data, 4 + length bytes, starting just after the
					// length field.
					int calculatecrc32 = cal.checksum(targetArray, dataIndex,
							4 + length);
					dataIndex += 4 + length;
					int readcrc32 = readBigEndianInt(targetArray, dataIndex);
					//跳过CRC
					dataIndex += 4;
					if (calculatecrc32 != readcrc32) {
						new StringBuffer("CRC Check failed! ").append(dataIndex)
								.toString();
						return false;
					}
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Reply format is a run of entries, each a 2-byte big-endian length followed by that many
	 * UTF-8 bytes; for example 00 02 'o' 'k' 00 01 'x' gives ["ok","x"].
	 */
	public static Vector parseStringList(byte[] rspData) {
		Vector channelsData = new Vector();
		try {
			boolean checked = false;
			int m = 0;
			final int e = rspData.length;
			while (m < e) {
				// The high byte is taken signed, so lengths are only meaningful up to 0x7FFF.
				final int len = (rspData[m] << 8)
						+ (rspData[m + 1] & 0xff);
				m += 2;
				// Only the first length is checked: above 255 the whole reply is rejected and the
				// fallback pair below is returned.
				if (!checked) {
					if (len > 255)
						break;
					checked = true;
				}
				String channel = new String(rspData, m, len, "UTF-8");
				m += len;
				channelsData.addElement(channel);
			}
		} catch (Exception e) {
			// A truncated entry or a null reply ends parsing here, keeping the strings already
			// read.
			e.printStackTrace();
		}
		// An empty result is replaced by the code "-1000" and an error text, so callers always get
		// at least two elements.
		if (channelsData.size() == 0) {
			channelsData.addElement("-1000");
			channelsData.addElement("网络异常！");
		} else  if (channelsData.elementAt(0).equals("-100")
					&& AppController.canvas != null
					&& AppController.canvas.canShowLogin()) {
			// 首项为-100时弹出登录框
			AppController.pushScreen(new LoginForm(AppController.currentScreen()));
		} 
		
		return channelsData;
	}
	
	/**
	 * Same entry format and first-length check as parseStringList, but each entry stays raw bytes.
	 * A null reply returns an empty vector with no fallback, and the login form also requires
	 * AppController.running to be false.
	 */
	public static Vector parseByteArrayList(byte[] rspData) {
		Vector channelsData = new Vector();
		try {	
			if (rspData != null) {
				boolean checked = false;
				for (int m = 0, e = rspData.length; m < e;) {
					final int len = (rspData[m] << 8)
							+ (rspData[m + 1] & 0xff);
					m += 2;
					if (!checked) {
						if (len > 255)
							break;
						checked = true;
					}
					byte[] channel = new byte[len];
					System.arraycopy(rspData, m, channel, 0, len);
					m += len;
					channelsData.addElement(channel);
				}
				if (channelsData.size() == 0) {
					channelsData.addElement("-1000".getBytes("UTF-8"));
					channelsData.addElement("网络数据格式错误！".getBytes("UTF-8"));
				} else if (new String((byte[]) channelsData.elementAt(0),"UTF-8").equals("-100")
							&& AppController.canvas != null
							&& AppController.canvas.canShowLogin() && !AppController.running) {
					// 首项为-100且不在运行状态时弹出登录框
					AppController.pushScreen(new LoginForm(AppController.currentScreen()));
				} 			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return channelsData;
	}
	
	public static Vector splitEscaped( char split, String strVal )
	{
		Vector v = new Vector();

		// fSplit - buffer we are using to store characters until we see a
		// split character
		StringBuffer fSplit = new StringBuffer();

		// Fields end at each separator and a trailing empty field is not added, so "a|b|" gives
		// ["a","b"] while "a||b" gives ["a","","b"].
		for ( int iIndex = 0; iIndex < strVal.length(); ++iIndex )
		{
			char ch = strVal.charAt(iIndex);

			if ( ch == split )
			{
				// split character form the buffer
				v.addElement(fSplit.toString());
				fSplit.setLength(0);
			}
			else if (ch=='\\')
				/* the next character gets placed as is,
				 * no matter what the value is at that place.
				 */
			{
				//skip the backslash
				iIndex++;
				// append next character to current buffer.
				fSplit.append(strVal.charAt(iIndex));
			}
			else	//neither escape character nor the separator.
			{
				fSplit.append( ch );
			}
		}
		// if we have anything in the buffer place as it is
		if( fSplit.length() > 0 )
		{
			v.addElement(fSplit.toString());
		}
		return v;
	}

	/**
	 * Creates a string of vector elements delimited by a special delimiter.
	 * Pipe and backslash characters in the values are escaped with a backslash.
	 * <b> Every vector value in the list
	 * (including the last one) will have a delimiter appended to it. </b>
	 * @param chSeparator the separator character
	 * @param v java.util.Vector instance containing the data to dump
	 * @return the joined string
	 */
	public static String joinVector( char chSeparator, Vector v )
	{
		// Example: ["a","b|c"] with '|' gives "a|b\|c|", which splitEscaped('|', ...) turns back
		// into the two original values.
		return joinVectorRange(chSeparator, v, 0, v.size());
	}

	/**
	 * Returns a formated list of elements.
	 * Follows same rules as joinVector, just that start index (first valid index) is defined.
	 * @param fromIndex the index of the element which is the first to be included.
	 * @return formated string as desired.
	 * @see CommonUtils#joinVector
	 */
	public static String joinVectorFrom( char chSeparator, Vector v, int fromIndex )
	{
		// Covers every element from fromIndex to the end.
		return joinVectorRange(chSeparator, v, fromIndex, v.size() - fromIndex);
	}

	/**
	 * joins elements of a vector into one string.
	 * Format rules are same as joinVector, just that first and maximum valid elements are
	 * defined.
	 * @param maxElements max number of elements from vector to include for joins,
	 * including the element at fromIndex.
	 * Note that elements starting from 'fromIndex + maxElements' if they exist will
	 * not be considered for join.
	 * @return formated string as desired.
	 * @see CommonUtils#joinVector
	 */
	public static String joinVectorRange( char chSeparator, Vector v, int fromIndex, int maxElements )
	{
		String retval = "";

		int index = fromIndex;
		// Stops at whichever comes first, the vector's end or fromIndex + maxElements; null
		// elements are written as empty fields, and non-String elements throw ClassCastException.
		while (index < v.size() && index < (fromIndex+maxElements))
		{
			String val = (String)v.elementAt(index);
			if (val==null)
				val = "";

			for ( int iCharIndex = 0; iCharIndex < val.length(); iCharIndex++ )
			{
				char ch = val.charAt(iCharIndex);
				/* the charcters that are escaped are backslash(\) and pipe(|) */
				if( ch == '|' || ch == '\\' )
				{
					retval += '\\';
				}
				retval += ch;
			}
			retval += (chSeparator);
			++index;
		}
		return retval;
	}
	/**
	 * Draws str over a filled shadow box exactly the size of the string in the current font.
	 */
	public static void drawShadowedText(Graphics g, String str,
			int x, int y, int anchor,
			int shadowARGB, int textARGB) {
		Font f = g.getFont();
        int W = f.stringWidth(str);
        int H = f.getHeight();
        // The anchor is turned into a top-left corner by hand because both the shadow and the text
        // are drawn with LEFT|TOP.
        if ((anchor & Graphics.BOTTOM) != 0)         
            y -= H;
        else if ((anchor & Graphics.VCENTER) != 0)
        	y -= H/ 2;
        if ((anchor & Graphics.RIGHT) != 0)        
            x -= W; 
        else if ((anchor & Graphics.HCENTER) != 0)
            x -= W / 2;
        // 绘制阴影
        final int alpha = (shadowARGB >> 24) & 0xff;
        // A fully transparent shadow colour draws no box at all.
        if (alpha > 0) {
	        // setColor ignores the alpha byte, so this branch paints an opaque box; it is used
	        // when blending is off, the shadow is already opaque, or the display has two or fewer
	        // alpha levels.
	        if (!AppController.alphaBlend || alpha == 255 || AppController.alphaLevels <= 2) {			
				g.setColor(shadowARGB);
				g.fillRect(x, y, W, H);
	        } else {   
				//如果需要平滑显示,利用缓存的图像进行绘制!
				final int tileHeight = H;
				final int tileWidth = f.charWidth('H');
				int indexByFontSize = 0;
				switch (f.getSize()) {
				case Font.SIZE_MEDIUM:
					indexByFontSize = 1;
					break;
				case Font.SIZE_SMALL:
					indexByFontSize = 0;
					break;
				case Font.SIZE_LARGE:
					indexByFontSize = 2;
					break;
				}
				
				// Each size slot is filled once from the shadowARGB of the first call that needs
				// it; later calls with the same font size reuse that tile whatever colour they
				// pass.
				if (shadowImages[indexByFontSize] == null) {
					final int length = tileWidth * tileHeight;
					final int[] pixels = new int[length];
					for (int index = 0; index < length; index++)
						pixels[index] = shadowARGB;
					shadowImages[indexByFontSize] = 
						Image.createRGBImage(pixels, tileWidth, tileHeight, true);
				}
				
				// The tile count is rounded up, so the box may extend past the text: W = 50 with
				// 8-pixel tiles draws 7 tiles covering 56 pixels.
				final int shadowRepeat = (int) Math.ceil((double) W / tileWidth);
				for (int repeat = 0; repeat < shadowRepeat; repeat++) {
					g.drawImage(shadowImages[indexByFontSize], x + repeat * tileWidth,
							y, Graphics.LEFT | Graphics.TOP);	        	        	
				}
	        }
        }
        // 绘制字符串
        g.setColor(textARGB);
        g.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);		
	}
	
	/**
	 * Semi-transparent shadow tiles, indexed 0 for small, 1 for medium and 2 for large fonts.
	 */
	public static Image[] shadowImages = new Image[3];


	
	/**
	* 工具方法：从字节数组的指定位置读取32位整数。
	* @param buffer 字节数组
	* @param start 起始位置
	* @return 32位integer数值
	*/
	public static int readBigEndianInt(byte[] buffer, int start) {
	    // Bytes 00 00 01 02 give 258; each byte is masked first so a negative byte does not spread
	    // its sign bits.
	    return ((buffer[start + 0] & 0x00ff) << 24)
	         + ((buffer[start + 1] & 0x00ff) << 16)
	         + ((buffer[start + 2] & 0x00ff) << 8)
	         + (buffer[start + 3] & 0x00ff);
	}

	/**
	 * Combines the bytes at start and start + 1, high byte first.
	 */
	public static int readBigEndianShort(byte[] buffer, int start) {
		if ((buffer[start] & 0x80) > 0)
			return (buffer[start] << 8)
				+ (buffer[start + 1] & 0xff);
		else
			return ((buffer[start] & 0xff) << 8)
				+ (buffer[start + 1] & 0xff);
	}

	/**
	 * Inverse of readBigEndianInt: 258 is written as 00 00 01 02.
	 */
	public static void writeBigEndianInt(byte[] buffer, int start, int v) {
		buffer[start] = (byte) (v >> 24);
		buffer[start + 1] = (byte) (v >> 16);
		buffer[start + 2] = (byte) (v >> 8);
		buffer[start + 3] = (byte) v;
	}
	
	public static void clearBytes(byte[] buffer) {
		for (int index = 0; index < buffer.length; ++index)
			buffer[index] = 0;
	}
	/**
	 * 对于给定的最大的允许宽度将文本进行换行.
	 * @param text 待进行换行的文本
	 * @param font 渲染到Graphics中的字体,用于提供FontMetrics
	 * @param maxWidth 期望的最大宽度
	 * @return 处理后的文本行的集合
	 */
	public static Vector wrapTextToWidth(String text, Font font,
			int maxWidth) {
		// Greedy wrap one character at a time: with maxWidth 10 and every character 4 wide, "abcd"
		// gives ["ab","cd"]. A character wider than maxWidth on an empty line pushes an empty line
		// first.
		Vector lines = new Vector();
		int lineWidth = 0;
		String line = "";
		//对于每一行处理,一直处理到不能再添加字符
		for (int charIndex = 0; charIndex < text.length(); ++charIndex) {
			char currLetter = text.charAt(charIndex);
			int currLetterWidth = font.charWidth(currLetter);
			// Both '\r' and '\n' end a line, so "\r\n" produces an extra empty line.
			if (currLetter == '\r' 
					|| currLetter == '\n') {
				lines.addElement(line);
				line = "";
				lineWidth = 0;
			} else if (lineWidth + currLetterWidth > maxWidth) {
				lines.addElement(line);
				line = new StringBuffer().append(currLetter).toString();
				lineWidth = currLetterWidth;
			} else {
				line += currLetter;
				lineWidth += currLetterWidth;
			}
		}
		// A trailing empty line is not added, so text ending in a newline yields no blank last
		// line.
		if (!line.equals(""))
			lines.addElement(line);
		return lines;
	}
	/**
	 * 绘制气泡
	 * @param g Graphics 不可以为null
	 * @param bound 边界,气泡可以绘制的范围.
	 * @param x 箭头的X坐标,绝对值,<b>仍然要包含偏移量!</b>
	 * @param y 箭头的Y坐标,绝对值,要包含偏移量
	 * @param string 气泡中的文字
	 */
	public static void drawSpeechBubble(Graphics g, Rect bound, int x, int y,
			String string) {
		final Font fnt = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL); // SMALL
		final Font emphasisFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL); 		 // SMALL
		g.setFont(emphasisFont);
		// Number of lines that fit above the arrow tip after half a line of margin: with y = 100
		// and a 12-pixel font, (100 - 6) / 12 = 7.
		final int availableLines = (y - fnt.getHeight() / 2) / fnt
				.getHeight();
		int maxWidth = 0;
		Vector lines = new Vector();
		class TextLine
		{
			public int width = 0;
			public String text = "";
		}
		TextLine line = new TextLine(); //current line
		int charIndex = 0;		
		while (charIndex < string.length()) {
			final char currLetter = string.charAt(charIndex);
			final int currLetterWidth = emphasisFont.charWidth(currLetter);
			
			// Lines wrap 32 pixels narrower than the bound; only '\r' forces a break, and it is
			// not drawn.
			if (currLetter == '\r' 
							|| line.width + currLetterWidth > bound.width - 32) {
				if (line.width > maxWidth)
					maxWidth = line.width;
				lines.addElement(line);
				// Once the line limit is reached the rest of the text is dropped, and line is
				// nulled so the partial line is not added again below.
				if (lines.size() == availableLines) {
					line = null;
					break;
				}
				line = new TextLine();
				if (currLetter != '\r') 
				{
					line.text += currLetter;
					line.width = currLetterWidth;
				}
			} else {
				line.text += currLetter;
				line.width += currLetterWidth;
			}
			++charIndex;
		}
				
		if (line != null) {
			if (line.width > maxWidth)
				maxWidth = line.width;
			lines.addElement(line);
		}
		final int lineCount = lines.size();
		// Adds two pixels of padding on each side of the widest line.
		maxWidth += 4;
		final int bubbleX = bound.x + (bound.width - maxWidth) / 2;
		// The bubble ends half a line above the tip, leaving room for the tail triangle.
		final int bubbleY = y - (int) ((lineCount + 0.5) * fnt.getHeight()) - 2;
		final int bubbleHeight = lineCount * fnt.getHeight() + 2;
		//底色
		g.setColor(0xc0ffc0);
		g.fillRect(bubbleX, bubbleY, maxWidth, bubbleHeight);
		// The tail is a triangle from the tip to a base one font height wide, centred on x on the
		// bubble's bottom edge.
		g.fillTriangle(x, y, x - fnt.getHeight() / 2,
				bubbleY + bubbleHeight, x + fnt.getHeight() / 2,
				bubbleY + bubbleHeight);
		
		//边框
		g.setColor(0);
		g.drawRect(bubbleX, bubbleY, maxWidth, bubbleHeight);
		g.drawLine(x, y, x - fnt.getHeight() / 2,
				bubbleY + bubbleHeight);
		g.drawLine(x, y, x + fnt.getHeight() / 2,
				bubbleY + bubbleHeight);
				
		//擦除下边线
		g.setColor(0xc0ffc0);
		// Repaints the bottom border between the tail's edges so the tail opens into the bubble.
		g.drawLine(x - fnt.getHeight() / 2 + 1, bubbleY + bubbleHeight, x
				+ fnt.getHeight() / 2 - 1, bubbleY + bubbleHeight);

		//字,高亮显示气泡的第一行
		g.setColor(0x000000);
		for (int index = 0; index < lines.size(); ++index) {
			if (index == 0) {
				g.setColor(0xff0000);
				g.setFont(emphasisFont);
			} else {
				g.setColor(0x000000);
				g.setFont(fnt);
			}
			g.drawString(((TextLine) lines.elementAt(index)).text,
					bubbleX + 2, bubbleY + fnt.getHeight() * index + 2, Graphics.LEFT | Graphics.TOP);
		}
	}
	/**
	 * 方向箭头,由箭头终点,与起端想着,向起点处绘制
	 * @param doubleSide 是否在终点绘制箭头
	 */
	public static void drawThickArrow(Graphics g, int x1, int y1, int x2, int y2,
			int width, boolean doubleSide) {
		// A width of 1 draws a plain line with no arrowhead, even when doubleSide is set.
		if (width ==1) {
			g.drawLine(x1, y1, x2, y2);
			return;
		}
		final double l = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1)
				* (y2 - y1));
		// Unit vector pointing from the end point (x2,y2) back toward the start.
		final double cosFi = (x1 - x2) / l;
		final double sinFi = (y1 - y2) / l;
		final double sinFi1 = -sinFi;
		final double cosFi1 = cosFi;
		
		// The body stops width pixels short of the end point, leaving room for the head.
		final int nX1 = x2 + (int) (cosFi * width);
		final int nY1 = y2 + (int) (sinFi * width);

		// (opposite, midleearX1) is the half-width offset perpendicular to the shaft.
		int opposite = MathUtils.round(sinFi1 * width / 2.0);
		
		int midleearX1 = MathUtils.round(cosFi1 * width / 2.0);
		// When rounding both offsets loses more than half a pixel in total, the second offset is
		// pushed one pixel away from zero so the shaft does not come out thinner.
		if (Math.abs(sinFi1 * width / 2.0) - Math.abs(opposite) + 
				Math.abs(cosFi1 * width / 2.0) - Math.abs(midleearX1) > 0.5) {
			if (midleearX1 < 0)
				--midleearX1;
			else
				++midleearX1;	
		}

		// Two triangles together fill the quadrilateral from (x1,y1) to (nX1,nY1).
		g.fillTriangle(x1 + opposite, y1 + midleearX1,
				nX1 + opposite, nY1 + midleearX1,
				nX1 - opposite, nY1 - midleearX1
		);
		g.fillTriangle(
				x1 - opposite, y1 - midleearX1,
				x1 + opposite, y1 + midleearX1,
				nX1 - opposite, nY1 - midleearX1
		);
		// Example: from (0,0) to (10,0) with width 4 the body spans x 0 to 6 and y -2 to 2, and
		// the head is (10,0), (1,4), (1,-4): its base is 2.16 widths back from the tip and 2.4
		// widths wide.
		if (doubleSide) {
			final double e1 = sinFi1 * width * 1.2;
			final double e2 = cosFi1 * width * 1.2;
			
			final double e3 = x2 + e2 * 1.8;
			final double e4 = y2 - e1 * 1.8;
			g.fillTriangle(x2, y2,
					(int) (e3 - e1),
					(int) (e4 - e2),
					(int) (e3 + e1),
					(int) (e4 + e2)
					);
		}
	}
	private static double distance(double x1, double y1, double x2, double y2) {
		return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}
	/**
	 * 返回采样点在线段上最近的点
	 * @param pX 采样点X
	 * @param pY 采样点Y
	 * @param v1X 线段顶点X
	 * @param v1Y 线段顶点Y
	 * @param v2X 线段顶点X
	 * @param v2Y 线段顶点Y
	 * @return 投影落在线段上时为垂足,否则为离采样点更近的端点.
	 */	
	public static Vec2 closestPointOnSegment(double pX, double pY,
	                   	 double v1X, double v1Y, double v2X, double v2Y) 
	{
		// A zero-length segment has no direction, so its single point is the answer.
		final double length = distance(v1X, v1Y, v2X, v2Y);
		if (length == 0.0)
		// v and w are the same point
		return new Vec2(v1X, v1Y);
		
		// Consider the line extending the segment, parameterized as v + t (w - v).
		// We find projection of point p onto the line
		// It falls where t = [(p-v) . (w-v)] / |w-v|^2
		final double t = ((v1Y - pY) * (v1Y - v2Y) - (v1X - pX) * (v2X - v1X))
		/ (length * length);
		// Outside the segment the nearer endpoint is returned, with ties going to (v2X,v2Y); for
		// the segment (0,0)-(10,0), p = (-2,1) gives t = -0.2 and returns (0,0).
		if (t > 1.0||t < 0.0)
		{
			final double length1 = distance(pX, pY, v2X, v2Y);
			final double length2 = distance(pX, pY, v1X, v1Y);
			//离两端更近,.
			if (length2 < length1)
			{
				return  new Vec2(v1X, v1Y);
			}				
			else
			{
				return new Vec2(v2X, v2Y);
			}				
		}
		
		// Projection falls on the segment
		final double a = ((pY - v1Y) * (v2Y - v1Y) + (pX - v1X) * (v2X - v1X))
		/ (length * length);
		final double projectionX = v1X + a * (v2X - v1X);
		final double projectionY = v1Y + a * (v2Y - v1Y);     	
		return new Vec2(projectionX, projectionY);
	}
	/**
	 * Draws one character as filled bars in the current colour and returns the horizontal advance;
	 * characters other than digits and '.' draw nothing but still advance.
	 */
	public static int drawSevenSegmentDigit(Graphics g, char ch, int x, int y, int h, int widthSegment) {
		// h is reduced by the bar thickness so the bottom bar, drawn at y + h, stays inside the
		// requested height. With h = 20 and widthSegment = 2, bars sit at y 0, 9 and 18 and span 9
		// pixels.
		h -= widthSegment;
		switch (ch) {
		case '0':
			g.fillRect(x + 2 + 0, y + 0,
					h / 2, widthSegment);
			g.fillRect(x + 2 + 0, y + 0,
					widthSegment, h);
			g.fillRect(x + 2 + h / 2, y + 0,
					widthSegment, h + widthSegment);
			g.fillRect(x + 2 + 0, y + h,
					h / 2, widthSegment);
			break;
		case '1':
			g.fillRect(x + 2 + h / 4, y + 0,
					widthSegment, h + widthSegment);
			break;
		case '2':
			g.fillRect(x + 2 + 0, y + 0,
					h / 2, widthSegment);
			g.fillRect(x + 2 + h / 2, y + 0,
					widthSegment, h / 2 + widthSegment);
			g.fillRect(x + 2 + 0, y + h / 2,
					h / 2, widthSegment);
			g.fillRect(x + 2 + 0, y + h / 2,
					widthSegment, h / 2);
			g.fillRect(x + 2 + 0, y + h,
					h / 2 + widthSegment, widthSegment);
			break;
		case '3':
			g.fillRect(x + 2 + 0, y + 0,
					h / 2, widthSegment);
			g.fillRect(x + 2 + 0, y + h / 2,
					h / 2, widthSegment);
			g.fillRect(x + 2 + 0, y + h,
					h / 2, widthSegment);
			g.fillRect(x + 2 + h / 2, y + 0,
					widthSegment, h + widthSegment);
			break;
		case '4':
			g.fillRect(x + 2 + 0, y + 0,
					widthSegment, h / 2);
			g.fillRect(x + 2 + 0, y + h / 2,
					h / 2, widthSegment);
			g.fillRect(x + 2 + h / 2, y + 0,
					widthSegment, h + widthSegment);
			break;
		case '5':
			g.fillRect(x + 2 + 0, y + 0,
					h / 2 + widthSegment, widthSegment);
			g.fillRect(x + 2 + 0, y + 0,
					widthSegment, h / 2);
			g.fillRect(x + 2 + 0, y + h / 2,
					h / 2, widthSegment);
			g.fillRect(x + 2 + h / 2, y + h / 2,
					widthSegment, h / 2 + widthSegment);
			g.fillRect(x + 2 + 0, y + h,
					h / 2, widthSegment);
			break;
		case '6':
			g.fillRect(x + 2 + 0, y + 0,
					h / 2 + widthSegment, widthSegment);
			g.fillRect(x + 2 + 0, y + 0,
					widthSegment, h);
			g.fillRect(x + 2 + 0, y + h / 2,
					h / 2, widthSegment);
			g.fillRect(x + 2 + h / 2, y + h / 2,
					widthSegment, h / 2 + widthSegment);
			g.fillRect(x + 2 + 0, y + h,
					h / 2, widthSegment);
			break;
		case '7':
			g.fillRect(x + 2 + 0, y + 0,
					h / 2, widthSegment);
			g.fillRect(x + 2 + h / 2, y + 0,
					widthSegment, h + widthSegment);
			break;
		case '8':
			g.fillRect(x + 2 + 0, y + 0,
					h / 2, widthSegment);
			g.fillRect(x + 2 + 0, y + 0,
					widthSegment, h);
			g.fillRect(x + 2 + h / 2, y + 0,
					widthSegment, h + widthSegment);
			g.fillRect(x + 2 + 0, y + h,
					h / 2, widthSegment);
			g.fillRect(x + 2 + 0, y + h / 2,
					h / 2, widthSegment);
			break;
		case '9':
			g.fillRect(x + 2 + 0, y + 0,
					h / 2, widthSegment);
			g.fillRect(x + 2 + 0, y + 0,
					widthSegment, h / 2);
			g.fillRect(x + 2 + 0, y + h / 2,
					h / 2, widthSegment);
			g.fillRect(x + 2 + h / 2, y + 0,
					widthSegment, h + widthSegment);
			g.fillRect(x + 2 + 0, y + h,
					h / 2, widthSegment);
			break;
		case '.':
			g.fillRect(x + 2 + h / 4 - 1, y + h - 1,
					widthSegment + 1, widthSegment + 1);
			break;
		default:
			break;
		}
		// Advance is the digit width plus two pixels of margin on each side; the example above
		// returns 9 + 4 + 2 = 15.
		return (h / 2) + 4 + widthSegment;
	}
	
	
	public static String extractCityName(String addr) {
		// Pieces are split on '-' with backslash escapes; the first piece ending in one of the
		// listed suffixes is returned, otherwise the whole address.
		final Vector vAddr = splitEscaped('-', addr);
		for (int i = 0; i < vAddr.size(); ++i) {
			final String str = (String) vAddr.elementAt(i);
			if (str.endsWith("市") || str.endsWith("州")
				|| str.endsWith("盟") || str.endsWith("地区"))
			return str; 
		}
		return addr;
	}
	
	public static int readFully(InputStream is,  byte[] b, int off, int len)
	{
		int bytesRead = 0;
		try
		{
			int read;
			// InputStream.read may return fewer bytes than asked, so it is called again for the
			// remainder until len bytes have arrived; an exception returns the count read so far.
			while (bytesRead < len)
			{
				read = is.read(b, off + bytesRead, len - bytesRead);
				if (read < 0)
					break;
				bytesRead += read;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			new StringBuffer().append("safeRead -> Cann't read ").append(len).
			      append(" bytes get ").append(bytesRead).toString();
		}
		return bytesRead;		
	}
}
