/*
 * Keeps one lazily created in-memory map from user id to Friend, mirrored in the "contacts" record
 * store. Each record holds "id`account`displayName" in UTF-8. The constructor loads all of them;
 * findEntry adds or overwrites a record together with its map entry, and removeEntry deletes both.
 * Every operation opens the store and closes it in a finally block, so it is not held open between
 * calls.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordContactStore implements EntrySource {
    private Hashtable contacts = new Hashtable();
    private static EntrySource instance = null;

    public static EntrySource getInstance() {
        if (instance == null) {
            instance = new RecordContactStore();
        }
        return instance;
    }

    private RecordContactStore() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("contacts",
                    true);
            try {
            RecordEnumeration re = recordStore.enumerateRecords(null, null,
                    false);
            while (re.hasNextElement()) {
                int id = re.nextRecordId();
                byte[] data = recordStore.getRecord(id);
                String contactStr = new String(data, "UTF-8");
                // A record ending in the separator gets "?" appended, so "42`acc`" is parsed as
                // "42`acc`?" and its display name becomes "?".
                if (contactStr.endsWith("`")) {
                    contactStr += "?";
                }
                Vector items = Utils.parseEscapedList('`', contactStr);
                int contactId = Integer.parseInt(items.elementAt(0).toString());
                Friend contact = new Friend(contactId, items.elementAt(1)
                        .toString(), items.elementAt(2).toString(), id);
                // A later record with the same id replaces the earlier one in the map.
                contacts.put(new Integer(contactId), contact);
            }
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (Exception ex) {
            // On failure the map keeps whatever was read before the error.
            GameApp.hookStop();
            GameApp.hookResume();
        }
    }

    /**
     * Returns a new Vector that callers can change without touching the map; its order follows the
     * Hashtable.
     */
    public final Vector getEntries() {
        Enumeration en = contacts.elements();
        Vector result = new Vector(contacts.size());
        while (en.hasMoreElements()) {
            result.addElement(en.nextElement());
        }
        return result;
    }

    public final Friend getEntry(int userId) {
        Friend contact = (Friend) contacts.get(new Integer(userId));
        return contact;
    }

    /**
     * Inserts or updates, then returns the Friend. An empty display name is stored as the id in
     * text form; a null one throws inside the try, which shows the error message and returns null.
     */
    public final Friend findEntry(int userId, String account,
            String displayName) {
        try {
            if (displayName.equals("")) {
                displayName = String.valueOf(userId);
            }
            Friend contact = (Friend) contacts.get(new Integer(userId));
            String str = userId + "`" + account + "`" + displayName;

            byte[] recordData = str.getBytes("UTF-8");
            RecordStore recordStore = RecordStore.openRecordStore("contacts",
                    true);
            try {
            // For a new id the record is added and its record id kept in the Friend for later
            // updates and deletes; for a known id the record is overwritten and the existing
            // Friend's phone and nickname are changed in place.
            if (contact == null) {
                int recordId = recordStore.addRecord(recordData, 0,
                        recordData.length);
                contact = new Friend(userId, account, displayName, recordId);
                contacts.put(new Integer(userId), contact);
            } else {
                int id = contact.recordId;

                recordStore.setRecord(id, recordData, 0, recordData.length);
                contact.phone = account;
                contact.nickname = displayName;
            }
            } finally {
                recordStore.closeRecordStore();
            }
            return contact;
        } catch (Exception ex) {
            GameApp.hookResume();
            Utils.showMessage("存储联系人失败!" + ex.toString());
        }
        return null;
    }

    /**
     * Unknown ids do nothing; the map entry is removed only after the record delete succeeds, and
     * otherwise a message is shown.
     */
    public final void removeEntry(int userId) {
        try {
            Friend contact = (Friend) contacts.get(new Integer(userId));
            if (contact != null) {
                RecordStore recordStore = RecordStore.openRecordStore(
                        "contacts", true);
                try {
                    recordStore.deleteRecord(contact.recordId);
                } finally {
                    recordStore.closeRecordStore();
                }
                contacts.remove(new Integer(userId));
            }
        } catch (Exception ex) {
            GameApp.hookResume();
            Utils.showMessage("删除联系人失败！");
        }
    }
}
