/*
 * Keeps one shared list of hot key entries, each pairing a key code with an optional mapped key.
 * Callers register the entries first. load then applies the stored mappings by matching key codes,
 * and save writes every entry back as one preference string.
 */
import java.util.Vector;

/**
 * Manages hot keys.
 */
public final class HotKeyManager {
    public static HotKeyManager getInstance() {
        if(instance==null)
            instance = new HotKeyManager();
        return instance;
    }

    HotKeyManager() {
        entries = new Vector();
    }

    public final void register(String name, int defaultEntry) {
        entries.addElement(new HotKeyEntry(name,defaultEntry,Integer.MIN_VALUE));
    }

    /**
     * Reads the stored "keyCode|mappedKey|" pairs and applies them to the entries.
     */
    public final void load() {
        try {
        	String str = PrefsCache.get("HOT_KEY_DATA");
		if(str!=null){
			Vector items = Utils.parseEscapedList('|',str);
		    	// Values are read as keyCode, mappedKey pairs; an odd trailing value is ignored,
		    	// and a pair whose code matches no registered entry is skipped.
		    	for (int i=0; i<items.size()/2; i++) {
		    		int hcode = Integer.parseInt((String)items.elementAt(i<<1));
		    		int mcode = Integer.parseInt((String)items.elementAt(1+(i<<1)));
		    		for(int j=0; j<entries.size(); j++){
		    			HotKeyEntry entr = (HotKeyEntry) entries.elementAt(j);
		    			if(entr.keyCode==hcode){
		    				entr.mappedKey=mcode;
		    				break;
		    			}
		    		}
		    	}
			
		}
        } catch (Exception ex) {
            new StringBuffer("Load hotkey ").append(ex.toString()).toString();
            // A value that is not a number stops loading; mappings already applied keep their new
            // values.
            GameApp.hookStop();
            GameApp.hookResume();
        }
    }

    public final Vector getEntries() {
        return entries;
    }

    public final void save() {
        String packet = "";
        for(int i=0; i<entries.size(); i++){
        	HotKeyEntry entr = (HotKeyEntry)entries.elementAt(i);
        		// An entry with code 35 mapped to 50 adds "35|50|"; an unmapped entry stores
        		// Integer.MIN_VALUE, which load reads back unchanged.
        		packet += entr.keyCode + "|" + entr.mappedKey + "|";
        }
        PrefsCache.putIfChanged("HOT_KEY_DATA",packet);
        
    }

    public final int getKeyCodeByMappedKey(int k) {
        for(int i=0; i<entries.size(); i++) {
                HotKeyEntry entry = (HotKeyEntry)entries.elementAt(i);
                // The first match in registration order wins when several entries share a mapped
                // key.
                if(entry.mappedKey==k)
                    return entry.keyCode;
        }
        return -1;
    }

    private Vector entries;
    
    private static HotKeyManager instance = null;
}
