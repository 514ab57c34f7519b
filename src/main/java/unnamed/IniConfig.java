/*
 * Loads a UTF-8 text resource from the classpath and parses it into a two-level table that maps
 * each section name to a table of key-to-value strings. The constructor reads the whole resource
 * and passes the text to parse, a character-by-character state machine. getString and getInt then
 * look values up and fall back to the caller's default. If reading or decoding throws before
 * parsing starts, sections stays null, and isLoaded reports exactly that.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

public final class IniConfig {
    /**
     * Holds everything up to and including the last '/' of the resource path: "/res/app.ini" gives
     * "/res/", and a path with no '/' gives "" because lastIndexOf returns -1.
     */
    public String basePath = null;

    /**
     * Maps each section name to a Hashtable of its keys and values; keys that come before any
     * "[...]" header are stored under the section "".
     */
    public Hashtable sections = null;

    public IniConfig(String iniFile) {
        try {
            basePath = iniFile.substring(0, iniFile.lastIndexOf('/') + 1);
            InputStream is = getClass().getResourceAsStream(iniFile);
            // The buffer is sized from available(), and the loop repeats because one read may
            // return fewer bytes than asked.
            byte[] buff = new byte[is.available()];
            for (int len = 0; len < buff.length;) {
                len += is.read(buff, len, buff.length - len);
            }

            is.close();
            String sz = new String(buff, "UTF-8");
            sections = new Hashtable();
            parse(sz);
            return;
        }

        catch (Exception _ex) {
            // Failures are swallowed here; callers must check isLoaded to learn whether the
            // resource was read.
            return;
        }
    }

    public final boolean isLoaded() {
        if (sections != null) {
            return true;
        } else {
            return false;
        }
    }

    // Reads "[section]" headers and "key=value" lines into nested tables.
    private void parse(String ts) {
        int len = ts.length();
        int ptr = 0;
        // Parser states: 0 is between entries, 1 is inside a "[...]" header, 2 is reading a key,
        // and 4 is reading a value up to the end of the line.
        int state = 0;
        String section = "";
        String key = "";
        String value = null;
        Hashtable table = null;
        StringBuffer w = new StringBuffer();
        do {
            // ptr runs one step past the end so that the last pass sees the synthetic '\n' below.
            if (ptr > len)
                break;
            // Past the last character a '\n' is fed in, so a final "key=value" line with no
            // trailing newline is still stored.
            char ch = ptr < len ? ts.charAt(ptr) : '\n';
            ptr++;
            switch (state) {
                default:
                    switch (ch) {
                        // Tab, line feed, carriage return and space between entries are skipped.
                        case 9:
                        case 10:
                        case 13:
                        case 32:
                            break;

                        case 91:
                            state = 1;
                            break;

                        // Any other character starts a key; it is kept in w and scanning moves to
                        // state 2.
                        default:
                            w.append(ch);
                            state = 2;
                            break;
                    }
                    break;

                case 1:
                    switch (ch) {
                        case 93:
                            // Header text is trimmed, so "[ net ]" names the section "net"; that
                            // section stays current until the next header.
                            section = w.toString().trim();
                            w.setLength(0);
                            state = 0;
                            break;

                        default:
                            w.append(ch);
                            break;
                    }
                    break;

                case 2:
                    switch (ch) {
                        case 61:
                            // Spaces around the key are trimmed; only the first '=' splits the
                            // line, because any later '=' falls into the value in state 4.
                            key = w.toString().trim();
                            w.setLength(0);
                            state = 4;
                            break;

                        default:
                            w.append(ch);
                            break;
                    }
                    break;

                case 4:
                    switch (ch) {
                        // A value ends only at a line feed; a '\r' before it is removed by trim.
                        case 10:
                            value = w.toString().trim();
                            w.setLength(0);
                            state = 0;
                            // Section tables are created on the first value, and a repeated key
                            // replaces the earlier value; for example "[a]\nk = 1\nk=2" ends with
                            // a -> {k=2}.
                            if (!sections.containsKey(section)) {
                                table = new Hashtable();
                                sections.put(section, table);
                            } else {
                                table = (Hashtable) sections.get(section);
                            }
                            table.put(key, value);
                            break;

                        default:
                            w.append(ch);
                            break;
                    }
                    break;
            }
        } while (true);
    }

    /**
     * Returns the stored string as is, or defaultValue when either the section or the key is
     * absent.
     */
    public final String getString(String section, String ikey,
            String defaultValue) {
        Hashtable section1;
        if ((section1 = (Hashtable) sections.get(section)) != null) {
            String value = (String) section1.get(ikey);
            return value != null ? value : defaultValue;
        } else {
            return defaultValue;
        }
    }

    public final int getInt(String section, String ikey, int defaultValue) {
        int value = defaultValue;
        try {
            Hashtable item;
            String v;
            if ((item = (Hashtable) sections.get(section)) == null) {
                return value;
            }
            if ((v = (String) item.get(ikey)) != null) {
                // A value that is not a decimal int, such as "12px", makes parseInt throw, and the
                // default is returned.
                value = Integer.parseInt(v);
            }
        } catch (Exception _ex) {
            ;
        }
        return value;
    }

}
