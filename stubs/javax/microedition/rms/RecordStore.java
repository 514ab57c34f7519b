// Stands in for MIDP's javax.microedition.rms.RecordStore as MicroEmulator 2.0.4 gives it, with
// the sharing MIDP asks for: openRecordStore hands back the same object while a store is open in
// the MIDlet, and closeRecordStore closes it (and drops its listeners) only when called as many
// times as it was opened. The emulator's own stores (its RecordStoreManager) do the storing; its
// file manager reads a new copy of the store on every open and its close always closes, so a
// record added through one open went unseen by (and was later overwritten from) another.
package javax.microedition.rms;

import java.util.Hashtable;

import org.microemu.MIDletBridge;

public class RecordStore {
	public static final int AUTHMODE_PRIVATE = 0;
	public static final int AUTHMODE_ANY = 1;

	private static final Hashtable open = new Hashtable(); // name -> Shared

	public static void deleteRecordStore(String name) throws RecordStoreException {
		MIDletBridge.getRecordStoreManager().deleteRecordStore(name);
	}

	public static String[] listRecordStores() {
		return MIDletBridge.getRecordStoreManager().listRecordStores();
	}

	public static RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
		synchronized (open) {
			Shared store = (Shared) open.get(name);
			if (store == null) {
				store = new Shared(name, MIDletBridge.getRecordStoreManager().openRecordStore(name, create));
				open.put(name, store);
			}
			store.opens++;
			return store;
		}
	}

	public static RecordStore openRecordStore(String name, boolean create, int mode, boolean writable)
			throws RecordStoreException {
		return openRecordStore(name, create);
	}

	public static RecordStore openRecordStore(String name, String vendor, String suite) throws RecordStoreException {
		return openRecordStore(name, false);
	}

	/** The store the emulator opened, shared by every open of its name. */
	private static final class Shared extends RecordStore {
		private final String name;
		private final RecordStore store;
		int opens;

		Shared(String name, RecordStore store) {
			this.name = name;
			this.store = store;
		}

		public void closeRecordStore() throws RecordStoreException {
			synchronized (open) {
				if (opens == 0) {
					throw new RecordStoreNotOpenException();
				}
				if (--opens == 0) {
					open.remove(name);
					store.closeRecordStore();
				}
			}
		}

		public String getName() throws RecordStoreNotOpenException {
			return store.getName();
		}

		public int getVersion() throws RecordStoreNotOpenException {
			return store.getVersion();
		}

		public int getNumRecords() throws RecordStoreNotOpenException {
			return store.getNumRecords();
		}

		public int getSize() throws RecordStoreNotOpenException {
			return store.getSize();
		}

		public int getSizeAvailable() throws RecordStoreNotOpenException {
			return store.getSizeAvailable();
		}

		public long getLastModified() throws RecordStoreNotOpenException {
			return store.getLastModified();
		}

		public void addRecordListener(RecordListener listener) {
			store.addRecordListener(listener);
		}

		public void removeRecordListener(RecordListener listener) {
			store.removeRecordListener(listener);
		}

		public int getNextRecordID() throws RecordStoreException {
			return store.getNextRecordID();
		}

		public int addRecord(byte[] data, int offset, int length) throws RecordStoreException {
			return store.addRecord(data, offset, length);
		}

		public void deleteRecord(int id) throws RecordStoreException {
			store.deleteRecord(id);
		}

		public int getRecordSize(int id) throws RecordStoreException {
			return store.getRecordSize(id);
		}

		public int getRecord(int id, byte[] buffer, int offset) throws RecordStoreException {
			return store.getRecord(id, buffer, offset);
		}

		public byte[] getRecord(int id) throws RecordStoreException {
			return store.getRecord(id);
		}

		public void setMode(int mode, boolean writable) throws RecordStoreException {
			store.setMode(mode, writable);
		}

		public void setRecord(int id, byte[] data, int offset, int length) throws RecordStoreException {
			store.setRecord(id, data, offset, length);
		}

		public RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator, boolean keepUpdated)
				throws RecordStoreNotOpenException {
			return store.enumerateRecords(filter, comparator, keepUpdated);
		}
	}

	// what the emulator's store overrides

	public void closeRecordStore() throws RecordStoreNotOpenException, RecordStoreException {
	}

	public String getName() throws RecordStoreNotOpenException {
		return null;
	}

	public int getVersion() throws RecordStoreNotOpenException {
		return -1;
	}

	public int getNumRecords() throws RecordStoreNotOpenException {
		return -1;
	}

	public int getSize() throws RecordStoreNotOpenException {
		return -1;
	}

	public int getSizeAvailable() throws RecordStoreNotOpenException {
		return -1;
	}

	public long getLastModified() throws RecordStoreNotOpenException {
		return -1;
	}

	public void addRecordListener(RecordListener listener) {
	}

	public void removeRecordListener(RecordListener listener) {
	}

	public int getNextRecordID() throws RecordStoreNotOpenException, RecordStoreException {
		return -1;
	}

	public int addRecord(byte[] data, int offset, int length)
			throws RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException {
		return -1;
	}

	public void deleteRecord(int id) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
	}

	public int getRecordSize(int id) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		return -1;
	}

	public int getRecord(int id, byte[] buffer, int offset)
			throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		return -1;
	}

	public byte[] getRecord(int id) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		return null;
	}

	public void setMode(int mode, boolean writable) throws RecordStoreException {
	}

	public void setRecord(int id, byte[] data, int offset, int length) throws RecordStoreNotOpenException,
			InvalidRecordIDException, RecordStoreException, RecordStoreFullException {
	}

	public RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator, boolean keepUpdated)
			throws RecordStoreNotOpenException {
		return null;
	}
}
