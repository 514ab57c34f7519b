/*
 * Keeps string settings in a static Hashtable backed by the RMS record store key_data. load must
 * run first; until then getters return null or their defaults and putString returns false. Every
 * put sets dirty. save then writes all pairs as a single UTF-8 record, with keys and values joined
 * by '|'.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * 一个简单数据存储, 用于保存一些key-value数据
 */
public final class StoreData {
	public static Hashtable cache = null;
	public static boolean dirty = false;

	public static void clear() {
		cache.clear();
	}

	public static void load() {
		if (cache == null) {
			cache = new Hashtable();
			try {
				RecordStore rs = RecordStore.openRecordStore("key_data", true);
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				Object k;
				Object v;
				while (re.hasNextElement()) {
					Vector strs = CommonUtils.splitEscaped('|', new String(re.nextRecord(), "UTF-8"));
					// Fields alternate key and value, and an odd trailing field is dropped; for
					// example, 5 fields give 2 pairs.
					for (int i = 0; i < strs.size() / 2; i++) {
						k = strs.elementAt(i * 2);
						v = strs.elementAt(i * 2 + 1);
						cache.put(k, v);
					}
				}
				rs.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void save() {

		// Nothing is written unless a put has set dirty, and this method does not reset the flag.
		if (dirty) {
			try {
				String key;
				String value;
				Enumeration keys = cache.keys();
				Vector strs = new Vector();
				while (keys.hasMoreElements()) {
					key = keys.nextElement().toString();
					value = cache.get(key).toString();
					strs.addElement(key);
					strs.addElement(value);
				}
				String temps = CommonUtils.joinVector('|', strs);
				byte[] buffers = temps.getBytes("UTF-8");
				RecordStore rs = RecordStore.openRecordStore("key_data", true);
				try {
					RecordEnumeration re = rs.enumerateRecords(null, null, false);
					// The first existing record is overwritten and every other record is deleted,
					// which leaves one record; an empty store gets a new record instead.
					if (re.hasNextElement()) {
						rs.setRecord(re.nextRecordId(), buffers, 0, buffers.length);
						while (re.hasNextElement()) {
							rs.deleteRecord(re.nextRecordId());
						}
					} else {
						rs.addRecord(buffers, 0, buffers.length);
					}
				} finally {
					try {
						rs.closeRecordStore();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (RecordStoreFullException e) {
				CommonUtils.showTipAndWait("RMS存储已满");
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static String getString(String k) {
		String v = null;
		if (cache == null) {
			System.out.println("StoreData mCache is null ");
			return null;
		}
		if (cache.containsKey(k)) {
			v = (String) cache.get(k);
		}
		return v;
	}

	public static boolean putString(String k, String v) {
		if (cache == null) {
			return false;
		}
		cache.put(k, v);
		dirty = true;
		return true;
	}

	/**
	 * A missing key reads as 0, and a stored value that is not a number makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	public static int getInt(String k) {
		int result = 0;
		String v = null;
		v = getString(k);
		if (v == null) {
			result = 0;
		} else {
			result = Integer.parseInt(v);
		}
		return result;
	}

	public static int getIntOrDefault(String k, int defaultValue) {
		int result = 0;
		String v = null;
		v = getString(k);
		if (v == null) {
			result = defaultValue;
		} else {
			result = Integer.parseInt(v);
		}
		return result;
	}

	public static void putInt(String k, int value) {
		putString(k, String.valueOf(value));
	}

	/**
	 * Only a missing key or the exact text "0" reads false; any other stored text reads true.
	 */
	public static boolean getBoolean(String k) {
		boolean result = false;
		String v = null;
		v = getString(k);
		if (v == null || v.equals("0")) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	public static void putBoolean(String k, boolean value) {
		if (value) {
			putString(k, "1");
		} else {
			putString(k, "0");
		}
	}
}
