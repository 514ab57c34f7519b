/*
 * Keeps contacts in a Hashtable keyed by contact id and mirrors them in the RMS record store
 * "contacts". Each contact is one UTF-8 record of the form id`phone`name. The constructor runs
 * once through getInstance and loads every record. saveContact and deleteContact change the store
 * before the table, and each UserEntry keeps its RMS record id so later updates and deletes reach
 * the same record.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ContactStore {
	public Hashtable contacts;
	public static ContactStore instance = null;

	/**
	 * Creates the single instance on the first call, which loads the store; later calls return
	 * that same object.
	 */
	public static ContactStore getInstance() {
		if (instance == null)
			instance = new ContactStore();

		return instance;
	}

	private ContactStore() {
		this.contacts = new Hashtable();
		try {
			RecordStore store = RecordStore.openRecordStore("contacts",
					true);
			RecordEnumeration enumerator = store.enumerateRecords(null,
					null, false);
			while (enumerator.hasNextElement()) {
				int id = enumerator.nextRecordId();
				byte[] data = store.getRecord(id);
				String tmp = new String(data, "UTF-8");
				// A record that ends with the separator, meaning an empty name, gets "?" appended
				// before splitting, so the name is read as "?".
				if (tmp.endsWith("`")) {
					tmp = new StringBuffer(String.valueOf(tmp))
							.append("?").toString();
				}
				// The tokens are contact id, phone and name; the RMS record id is passed
				// separately into the entry.
				Vector tokens = CommonUtils.splitEscaped('`', tmp);
				int contactId = Integer.parseInt(tokens
						.elementAt(0).toString());
				UserEntry u = new UserEntry(contactId, tokens
						.elementAt(1).toString(), tokens.elementAt(2)
						.toString(), id);
				this.contacts.put(new Integer(contactId), u);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns a new Vector of the entries in the Hashtable's unspecified order.
	 */
	public final Vector listContacts() {
		Enumeration items = this.contacts.elements();
		Vector result = new Vector(this.contacts.size());
		while (items.hasMoreElements()) {
			result.addElement(items.nextElement());
		}
		return result;
	}

	public final UserEntry findContact(int contactId) {
		Integer key = new Integer(contactId);
		UserEntry contact = (UserEntry) this.contacts.get(key);
		return contact;
	}

	/**
	 * An empty name is replaced by the index, so index 7 is saved with the name "7". An unknown
	 * index gets a new record; a known one overwrites its own record and is updated in place. On
	 * any exception, including a null name, this shows a tip and returns null.
	 */
	public final UserEntry saveContact(int index, String phone, String name) {
		UserEntry u = null;
		try {
			if (name.equals("")) {
				name = new StringBuffer().append(index).toString();
			}
			u = (UserEntry) this.contacts.get(new Integer(index));
			int recordId = 0;
			String tmp = new StringBuffer(String.valueOf(index))
					.append("`").append(phone).append("`").append(name)
					.toString();
			byte[] content = tmp.getBytes("UTF-8");
			RecordStore store = RecordStore.openRecordStore("contacts",
					true);
			try {
				if (u == null) {
					recordId = store.addRecord(content, 0, content.length);
					u = new UserEntry(index, phone, name, recordId);
					this.contacts.put(new Integer(index), u);
				} else {
					store.setRecord(u.recordId, content, 0, content.length);
					u.number = phone;
					u.name = name;
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			CommonUtils.showTipAndWait(new StringBuffer("存储联系人失败!")
					.append(ex.toString()).toString());
			return null;
		}
		return u;
	}

	/**
	 * Does nothing for an unknown index. The table entry is removed only after deleteRecord
	 * succeeds, so a contact whose record fails to delete stays listed.
	 */
	public final void deleteContact(int index) {
		try {
			UserEntry entry = (UserEntry) this.contacts.get(new Integer(
					index));
			if (entry != null) {
				RecordStore store = RecordStore.openRecordStore("contacts",
						true);
				store.deleteRecord(entry.recordId);
				store.closeRecordStore();
				this.contacts.remove(new Integer(index));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			CommonUtils.showTipAndWait("删除联系人失败！");
		}
	}
}
