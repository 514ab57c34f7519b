/*
 * Holds one anchor kind for AnchorLayer: its type, the value string sent to the server, and its
 * pins keyed by id.
 */
import java.util.Hashtable;

final class AnchorEntry {
    int type;
    String value;
    Hashtable items;

    AnchorEntry(AnchorLayer parent, int pType, String pValue) {
        items = new Hashtable();
        type = pType;
        value = pValue;
    }
}
