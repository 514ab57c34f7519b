/*
 * Loads INI-style text from a UTF-8 classpath resource or from a stored string and parses it into
 * section names mapped to key-value tables. Lookups then answer with defaults. All loading happens
 * in the constructor. isLoaded is false after clear, and also when loading fails before the table
 * is created.
 */
import java.io.InputStream;
import java.util.Hashtable;

public final class IniFile
{
	public String basePath = null;
	private Hashtable sections = null;

	public IniFile(String path)
	{
		this(path, true);
	}

	public IniFile(String path, boolean loadFromResource)
	{
		try
		{
			// Keeps everything up to and including the last slash; a path with no slash keeps
			// nothing.
			this.basePath = path.substring(0, path.lastIndexOf('/') + 1);

			String content;
			if (loadFromResource)
			{
				InputStream is = this.getClass().getResourceAsStream(path);
				byte[] buffer = Utils.readAll(is);
				is.close();
				content = new String(buffer, "UTF-8");
			}
			else
			{
				content = Utils.readStoreString(path);
			}

			this.sections = new Hashtable();
			this.parse(content);
		}
		catch (Exception e)
		{
			// Any load failure ends here. The message is built and discarded, and GameApp.hookStop
			// is called.
			StringBuffer sb = new StringBuffer();
			sb.append("init IniFile ").append(path).append(" end");
			sb.toString();
			GameApp.hookStop();
		}
	}

	public final void clear()
	{
		if (this.sections != null)
		{
			this.sections.clear();
		}

		this.sections = null;
	}

	public final boolean isLoaded()
	{
		return this.sections != null;
	}

	/**
	 * A character state machine. State 0 skips whitespace, 1 reads a section name up to ']', 2
	 * reads a key up to '=', and 4 reads a value up to a newline, where the trimmed pair is
	 * stored. Keys before any section go under the empty section name, and a later duplicate key
	 * overwrites the earlier one. A line lacking '=' merges into the next key. Example:
	 * "a=1\n[s]\nb = 2" gives a=1 in the unnamed section and b=2 in s.
	 */
	private void parse(String content)
	{
		// A value is stored only when a newline is reached, so one is appended if missing.
		if (!content.endsWith("\n"))
		{
			content = new StringBuffer(String.valueOf(content)).append("\n").toString();
		}

		int cursor = 0;
		int contentLength = content.length();
		int parseState = 0;
		String currentSection = "";
		String currentKey = "";
		Hashtable sectionData = null;
		StringBuffer buffer = new StringBuffer();

		while (cursor < contentLength)
		{
			char ch = content.charAt(cursor++);

			switch (parseState)
			{
				case 0:
					switch (ch)
					{
						case '\t':
						case '\n':
						case '\r':
						case ' ':
							break;
						case '[':
							parseState = 1;
							break;
						default:
							buffer.append(ch);
							parseState = 2;
							break;
					}

					break;
				case 2:
					switch (ch)
					{
						case '=':
							currentKey = buffer.toString().trim();
							buffer.setLength(0);
							parseState = 4;
							break;
						default:
							buffer.append(ch);
							break;
					}

					break;
				case 1:
					switch (ch)
					{
						case ']':
							currentSection = buffer.toString().trim();
							buffer.setLength(0);
							parseState = 0;
							break;
						default:
							buffer.append(ch);
							break;
					}

					break;
				case 4:
					switch (ch)
					{
						case '\n':
							String value = buffer.toString().trim();
							buffer.setLength(0);
							parseState = 0;

							if (!this.sections.containsKey(currentSection))
							{
								sectionData = new Hashtable();
								this.sections.put(currentSection, sectionData);
							}
							else
							{
								sectionData = (Hashtable) this.sections.get(currentSection);
							}

							sectionData.put(currentKey, value);
							break;
						default:
							buffer.append(ch);
							break;
					}
			}
		}
	}

	/**
	 * A known section with a missing key returns null, not the default.
	 */
	public final String getString(String section, String key, String defaultValue)
	{
		Hashtable entries = (Hashtable) this.sections.get(section);

		return entries != null ? (String)entries.get(key) : defaultValue;
	}

	/**
	 * A missing key, non-numeric text or an unloaded table all end in the catch and return the
	 * default.
	 */
	public final int getInt(String section, String key, int defaultValue)
	{
		try
		{
			Hashtable entries = (Hashtable) this.sections.get(section);
			return entries == null ? defaultValue : Integer.parseInt((String) entries.get(key));
		}
		catch (Exception exception)
		{
			return defaultValue;
		}
	}
}
