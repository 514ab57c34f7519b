/*
 * Splits a URL-like string in one pass, with type as the state: 0 start text, 1 after "://", 2
 * port, 3 path, 4 query key, 5 query value, 6 fragment (ignored). Pairs go to params as
 * ObjectPair; queryText gathers key and value characters and '=' but not '&'.
 */
import java.util.Vector;

public final class UrlParser
{
	public String host = "";
	public String scheme = "";
	public String port = "";
	public String path = "";
	private StringBuffer queryText = new StringBuffer();
	public Vector params = new Vector();

	public UrlParser(String text) {
		int length = text.length();
		int type = 0;
		StringBuffer key = new StringBuffer();
		StringBuffer value = new StringBuffer();
		for (int index = 0; index < length; ++index)
		{
			char c = text.charAt(index);
			switch (type)
			{
			case 0:
				if (c == ':') {
					// A ':' as the last character is treated like a ':' not followed by "//".
					if (index + 1 >= length || text.charAt(index + 1) != '/')
					{
						// For example, "localhost:8080/a" gives scheme "localhost", port "8080"
						// and path "/a".
						scheme = host;
						host = "";
						type = 2;
						break;
					}

					if (text.charAt(index + 1) == '/') {
						type = 1;
						// This skips both slashes of "://"; the loop's own increment then moves
						// past the second one.
						index += 2;
					}

				}
				else if (c == '/') {
					scheme = host;
					path = "/";
					type = 3;
				} else {
					host = new StringBuffer(String.valueOf(host)).append(c)
							.toString();
				}

				break;
			case 1:
				if (c == ':')
					type = 2;
				else if (c == '/') {
					type = 3;
					path = new StringBuffer(String.valueOf(path)).append(c)
							.toString();
				} else {
					scheme = new StringBuffer(String.valueOf(scheme))
							.append(c).toString();
				}
				break;
			case 2:
				if (c == '/') {
					type = 3;
					path = new StringBuffer(String.valueOf(path)).append(c)
							.toString();
				} else {
					port = new StringBuffer(String.valueOf(port)).append(c)
							.toString();
				}

				break;
			case 3:
				if (c == '#')
					type = 6;
				else if (c == '?')
					type = 4;
				else {
					path = new StringBuffer(String.valueOf(path)).append(c)
							.toString();
				}
				break;
			case 4:
				if (c == '#') {
					type = 6;
				}
				else if (c == '=') {
					type = 5;
					queryText.append(c);
				} else {
					key.append(c);
					queryText.append(c);
				}
				break;
			case 5:
				if (c == '&') {
					type = 4;
					// '&' ends a pair: it is added to params and both buffers are reset for the
					// next key.
					params.addElement(new ObjectPair(key.toString(), value
							.toString()));
					key.setLength(0);
					value.setLength(0);
				} else if (c == '#') {
					type = 6;
					params.addElement(new ObjectPair(key.toString(), value
							.toString()));
					key.setLength(0);
					value.setLength(0);
				} else {
					value.append(c);
					queryText.append(c);
				}
			}

		}

		// A last pair without a trailing '&' is added here; a key with no '=' is kept too, with an
		// empty value.
		if (key.length() != 0)
			params.addElement(new ObjectPair(key.toString(), value
					.toString()));
	}
}
