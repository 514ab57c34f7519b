// Stand-in for the in-app browser's UI library: its text lookup, which has no translation table here.
public final class Localizer {

	/** Returns the key itself, as there is no table to look it up in */
	public static String translate(String key) {
		return key;
	}
}
