/*
 * Caches byte arrays by long id in two record stores: "M_"+name holds the data, and "MI_"+name
 * gets, per item, the id as an 8-byte long followed by the data record id as an int. A Hashtable
 * maps id to record id for lookups. store adds each id once and calls start, which empties both
 * stores and the table, when space runs short; dispose closes and deletes both stores.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class MapImageCache extends AbstractTaskQueue {
    private Hashtable recordIds=null;
    private RecordStore images=null;
    private RecordStore indixes=null;
    private String name=null;
    
    public MapImageCache(String cacheName,int max){
        try{
            name=cacheName;
            images=RecordStore.openRecordStore("M_"+name,true);
            indixes=RecordStore.openRecordStore("MI_"+name,true);
            recordIds=new Hashtable();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public final synchronized void dispose(){
        try{
            images.closeRecordStore();
            indixes.closeRecordStore();
            
            RecordStore.deleteRecordStore("M_"+name);
            RecordStore.deleteRecordStore("MI_"+name);
        }catch(Exception e){
            e.printStackTrace();
        }
        super.dispose();
    }
    
    public final int priorityOf(long id){
        Integer ii=null;
        ii=(Integer)recordIds.get(new Long(id));
        // Returns the data record id, or 0 for an unknown id; record store ids start at 1, so 0 is
        // not a real record.
        if(ii!=null)return ii.intValue();
        else return 0;
    }
    public final void cancel(long id){
    }
    public final synchronized Object getItem(long id){
        try{
            Integer i=(Integer)recordIds.get(new Long(id));
            // An unknown id leaves i null, so the NullPointerException lands in the catch and null
            // is returned.
            return images.getRecord(i.intValue());
        }catch(Exception e){
            new StringBuffer("MapImageCache getImage:").append(e.toString()).toString();
            GameApp.hookStop();
            e.printStackTrace();
            return null;
        }
    }    
    public final synchronized void store(long id,byte[] b){
        try{
            if(recordIds.containsKey(new Long(id))){
                return;
            }
            ByteArrayOutputStream bo=new ByteArrayOutputStream(8);
            DataOutputStream o=new DataOutputStream(bo);
            o.writeLong(id);
    
            // Example: a 3000-byte item with 12000 bytes free triggers a full wipe, since 12000 <
            // 10000+3000.
            if(images.getSizeAvailable()<10000+b.length){
                start();
            }
            try{
                int i=images.addRecord(b,0,b.length);
                if(i>0){
                    o.writeInt(i);
                    indixes.addRecord(bo.toByteArray(),0,bo.size());
    
                    // The table entry is made only after both adds succeed, so after a failed add
                    // the same id can be stored again.
                    recordIds.put(new Long(id),new Integer(i));
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            o.close();
            bo.close();
        }catch(Exception e){
            new StringBuffer("MapImageCahce addImage:").append(e.toString()).toString();
            GameApp.hookStop();
        }
    }
    
    public final synchronized void start(){
        try{
            // The table is cleared first so no id keeps pointing at a deleted record.
            recordIds.clear();
            indixes.closeRecordStore();
            images.closeRecordStore();
            RecordStore.deleteRecordStore("M_"+name);
            RecordStore.deleteRecordStore("MI_"+name);
            images=RecordStore.openRecordStore("M_"+name,true);
            indixes=RecordStore.openRecordStore("MI_"+name,true);
        }catch(Exception e){
            new StringBuffer("MapImageCahce removeSomeImage:").append(e.toString()).toString();
            GameApp.hookStop();
        }
    }
}
