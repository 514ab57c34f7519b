/*
 * Keeps a bounded number of strings in a record store, keyed by the hash code of their key. Memory
 * holds only an index of TimestampedPoint entries (record id in x, hash in y, write time), rebuilt
 * from record headers on construction. get and put open the store on each call to read or write
 * payloads. Each record is a 4-byte hash, then an 8-byte time, then UTF-8 text.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class StringCache {

	public String storeName=null;
	public Vector records=new Vector();
	public int maxRecords=50;

	public static StringCache instance=null;

	public static StringCache getInstance() 
	{
		if (instance==null)
			instance=new StringCache("StringCache",20);
		return instance;
	}

	private StringCache(String name, int maxCount)
	{
		storeName=name;
		maxRecords=maxCount;

		try
		{
			DataInputStream dataInput=null;
			ByteArrayInputStream byteInput=null;

			RecordStore store=RecordStore.openRecordStore(storeName,true);
			RecordEnumeration enumer=store.enumerateRecords(null,null,false);

			byte[] data=null;

			while (enumer.hasNextElement())
			{
				int id=enumer.nextRecordId();
				data=store.getRecord(id);

				byteInput=new ByteArrayInputStream(data);
				dataInput=new DataInputStream(byteInput);

				int code=dataInput.readInt();
				long date=dataInput.readLong();

				records.addElement(new TimestampedPoint(id,code,date));

				dataInput.close();
				byteInput.close();
			}

			store.closeRecordStore();
		}
		catch(Exception e) {e.printStackTrace();}
	}

	public final synchronized String get(String key)
	{
		for (int i=0;i<records.size();++i)
		{
			TimestampedPoint cp=(TimestampedPoint)records.elementAt(i);
			// Only hash codes are compared, so keys with equal hashes share one record. A failed
			// read keeps searching, and null means no entry matched.
			if (cp.y==key.hashCode())
			{
				// find it.
				try
				{
					RecordStore store=RecordStore.openRecordStore(storeName,true);
					byte[] data=store.getRecord(cp.x);
					store.closeRecordStore();
					return new String(data,12,data.length-12,"UTF-8"); // skip code and date.
				}
				catch(Exception e) {e.printStackTrace();}
			}
		}
		return null;
	}

	public final synchronized void put(String key, String data)
	{
		RecordStore store;

		try
		{
			ByteArrayOutputStream bao=new ByteArrayOutputStream();
			DataOutputStream dout=new DataOutputStream(bao);
			int code=key.hashCode();
			long date=System.currentTimeMillis();

			dout.writeInt(code);
			dout.writeLong(date);

			byte[] d=data.getBytes("UTF-8");
			dout.write(d,0,d.length);

			byte[] recordData=bao.toByteArray();

			dout.close();
			bao.close();

			// Past the limit the whole cache is wiped rather than trimmed: with 20 allowed, a put
			// that finds 21 entries clears everything first.
			if (records.size()>maxRecords)
				clear();

			int oldId=-1;
			long earliestDate=Long.MAX_VALUE;
			boolean found=false;

			for (int n=0;n<records.size();++n)
			{
				TimestampedPoint cp=(TimestampedPoint)records.elementAt(n);

				if (cp.y==code)
				{
					oldId=n;
					found=true;
					break;
				}
				else
				{
					if (cp.timestamp<earliestDate)
					{
						oldId=n;
						earliestDate=cp.timestamp;
					}
				}
			}

			// A matching hash overwrites that record in place; otherwise a new record is appended
			// and indexed.
			if (found)
			{
				TimestampedPoint cp=(TimestampedPoint)records.elementAt(oldId);
				cp.y=code;
				cp.timestamp=date;

				store=RecordStore.openRecordStore(storeName,true);

				store.setRecord(cp.x,recordData, 0, recordData.length);
				store.closeRecordStore();
			}
			else // add.
			{
				store=RecordStore.openRecordStore(storeName,true);
				int id=store.addRecord(recordData,0,recordData.length);
				records.addElement(new TimestampedPoint(id,code,date));
				store.closeRecordStore();
			}
		}
		catch(RecordStoreFullException e) {clear();}
		catch(Exception e) {e.printStackTrace();}
	}

	public final synchronized void clear()
	{
		try
		{
			// Deleting the store removes every record, and the next open recreates it empty. If
			// the deletion throws, the index is left unchanged.
			RecordStore.deleteRecordStore(storeName);
			System.out.println("Clear String Cache ");
			records.removeAllElements();
		}
		catch(Exception e) {e.printStackTrace();}
	}

}
