/*
 * Keeps string preferences in one static Hashtable, filled once by load from the "key_data"
 * record, an escaped '|' list of alternating keys and values. The put methods mark the table dirty
 * only when a value changes, and save writes the list back only when dirty; for editions other
 * than "gen" save also rewrites an ini file through FileStorage. load must run first: before it
 * get returns null, putIfChanged does nothing and clearAll fails on the null table.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PrefsCache {
	public static void clearAll() {
		mCache.clear();
		dirty = true;
		save();
	}

	public static void load() {
		if( mCache == null ) {
			mCache = new Hashtable();
			String key_data = GeoUtil.readRecord( "key_data" );
			if( key_data != null ) {
				Vector keysAndValues = Utils.parseEscapedList( '|', key_data );
				// Reads whole pairs only, so 5 elements give 2 entries and the odd last one is
				// dropped.
				for( int i = 0; i < keysAndValues.size() / 2; i++ ) {
					mCache.put( keysAndValues.elementAt( i * 2 ), keysAndValues.elementAt( i * 2 + 1 ) );
				}
			}
		}
	}

	public static void save() {
		try {
			if( !GeoUtil.getEdition().equals( "gen" ) ) {
				String out = "[conf]\nversion=5.3 R1\n";
				out = out + "type=" + GeoUtil.getEdition() + "\n";
				out = out + "cache_dir=" + GameApp.getStringSetting( "ImageCacheDir", "" ) + "\n";
				out = out + "cache_mode=" + GameApp.getStringSetting( "ImageCacheSize", "0" ) + "\n";
				FileStorage iniFile = new FileStorage();
				// Rewrites the ini file when settings changed or the file is missing, emptying it
				// first so no older, longer text remains.
				if( ( dirty || !iniFile.fileExists( "GpsMaps_Cache.ini" ) ) && iniFile.open( "GpsMaps_Cache.ini" ) ) {
					iniFile.truncate( 0 );
					iniFile.seek( 0 );
					iniFile.writeString( out );
					iniFile.closeFile();
				}
			}
		} catch( Exception exception ) {
			GameApp.hookResume();
		}

		if( dirty ) {
			try {
				Enumeration keys = mCache.keys();
				Vector table = new Vector();
				while( keys.hasMoreElements() ) {
					String key = keys.nextElement().toString();
					String value = mCache.get( key ).toString();
					table.addElement( key );
					table.addElement( value );
				}
				GeoUtil.writeRecord( "key_data", Utils.joinEscaped( '|', table ) );
			} catch( Exception exception ) {
				GameApp.hookResume();
			}
		}
	}

	public static String get( String key ) {
		String value = null;
		if( mCache == null ) {
			System.out.println( "StoreData mCache is null " );
			return null;
		}
		if( mCache.containsKey( key ) ) {
			value = ( String )mCache.get( key );
		}
		return value;
	}

	public static boolean putIfChanged( String key, String value ) {
		boolean ret_val = false;
		// A null value throws NullPointerException; an equal value leaves the table and dirty
		// untouched.
		if( mCache != null && !value.equals( mCache.get( key ) ) ) {
			mCache.put( key, value );
			dirty = true;
			ret_val = true;
		}
		return ret_val;
	}

	public static int getInt( String key ) {
		String value = get( key );
		if( value == null ) {
			return 0;
		}
		// Throws NumberFormatException when the stored text is not an integer.
		return Integer.parseInt( value );
	}

	public static int getIntOrDefault( String key, int default_value ) {
		String value = get( key );
		if( value == null ) {
			return default_value;
		}
		return Integer.parseInt( value );
	}

	public static void putInt( String key, int value ) {
		putIfChanged( key, String.valueOf( value ) );
	}

	public static boolean getBool( String key ) {
		String value = get( key );
		// Any stored value other than "0" counts as true, and a missing key counts as false.
		return value != null && !value.equals( "0" );
	}

	public static void putBool( String key, boolean value ) {
		if( value ) {
			putIfChanged( key, "1" );
			return;
		}
		putIfChanged( key, "0" );
	}

	private static Hashtable mCache = null;
	private static boolean dirty = false;
}
