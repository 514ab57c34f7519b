/*
 * Caches strings in a device record store, one record per string, keyed by the key's hashCode. At
 * construction the singleton reads each record's id, hash and timestamp into an in-memory entry
 * list, keeping only those less than a day old. getString matches a key's hash against that list
 * and reads the record's text, while putString overwrites a matching record or adds a new one and
 * updates the list. Each record is a 4-byte hash, an 8-byte timestamp and then the UTF-8 text.
 * Storage errors go to GameApp.hookResume, and a full store or too many entries deletes the whole
 * store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class StringCache {

	private String storeName = null;
	private Vector entries = new Vector();
	private int maxEntries = 50;
	private static StringCache instance = null;

	public static StringCache getInstance() {
		if (instance == null) {
			instance =  new StringCache( "StringCache", 20 );
		}
		return instance;
	}

	private StringCache(String name, int capacity)
  {
    this.storeName = name;
    this.maxEntries = 20;
    try
    {
      RecordStore store = RecordStore.openRecordStore(name, true);
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
      while (enumeration.hasNextElement())
      {
        int recordId = enumeration.nextRecordId();
        byte[] record = store.getRecord(recordId);
        ByteArrayInputStream byteInput = new ByteArrayInputStream(record);
        DataInputStream dataInput = new DataInputStream(byteInput);
        // Only the 12-byte header is read here; the text stays in the store and is fetched by
        // record id when asked for.
        StringCacheEntry entry = new StringCacheEntry(recordId, dataInput.readInt(), dataInput.readLong());
        // keep only entries younger than one day
        if (System.currentTimeMillis() - entry.timestamp < 86400000L)
          this.entries.addElement(entry);
        dataInput.close();
        byteInput.close();
      }
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      GameApp.hookResume();
    }
  }
  
   public final synchronized String getString(String key)
  {
     for (int i = 0; i < entries.size(); i++)
    {
      StringCacheEntry entry = (StringCacheEntry) entries.elementAt(i);
      // Matching is by hash alone, so two keys with equal hashCode share one entry and return the
      // same text; key must not be null.
      if (entry.hash != key.hashCode())
        continue;
      try
      {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        byte[] record = store.getRecord(entry.recordId);
        store.closeRecordStore();
        // skip the 12-byte header (hash and timestamp)
        return new String(record, 12, record.length - 12, "UTF-8");
      }
      catch (Exception e)
      {
        GameApp.hookResume();
      }
    }
    return null;
  }
  
    public final synchronized void putString(String key, String value)
  {
    try
    {
      ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
      DataOutputStream dataOutput = new DataOutputStream(byteOutput);
      int hash = key.hashCode();
      // The stored time is GameApp.startMillis, not the clock at this moment; the constructor's
      // one-day check compares the current time against it.
      long timestamp = GameApp.startMillis;
      dataOutput.writeInt(hash);
      dataOutput.writeLong(timestamp);
      byte[] bytes = value.getBytes("UTF-8");
      dataOutput.write(bytes, 0, bytes.length);
      byte[] record = byteOutput.toByteArray();
      dataOutput.close();
      byteOutput.close();
      // With more than maxEntries entries the whole store is deleted first; the list is then
      // empty, so the loop finds nothing and the string becomes a new record.
      if (entries.size() > maxEntries)
        clear();
      int index = -1;
      long oldest = 9223372036854775807L;
      int found = 0;
      for (int i = 0; i < entries.size(); i++)
      {
        StringCacheEntry entry = (StringCacheEntry)entries.elementAt(i);
        if (entry.hash == hash)
        {
          index = i;
          found = 1;
          break;
        }
        if (entry.timestamp < oldest)
        {
          index = i;
          oldest = entry.timestamp;
        }
      }
      if (found != 0)
      {
        StringCacheEntry existing = (StringCacheEntry) entries.elementAt(index);
        existing.hash = hash;
        existing.timestamp = timestamp;
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try
        {
          store.setRecord(existing.recordId, record, 0, record.length);
        }
        finally
        {
          store.closeRecordStore();
        }
      }
      else
      {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try
        {
          int recordId = store.addRecord(record, 0, record.length);
          entries.addElement(new StringCacheEntry(recordId, hash, timestamp));
        }
        finally
        {
          store.closeRecordStore();
        }
      }
    }
    catch (RecordStoreFullException e)
    {
      clear();
    }
    catch (Exception e)
    {
      GameApp.hookResume();
    }
  }

  private synchronized void clear()
  {
    try
    {
      RecordStore.deleteRecordStore(storeName);
      System.out.println("Clear String Cache ");
      entries.removeAllElements();
    }
    catch (Exception e)
    {
      GameApp.hookResume();
    }
  }
}
