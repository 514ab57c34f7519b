/*
 * Holds a Vector of items and has no other state or behaviour.
 */
import java.util.Vector;

final class HotKeyList {

    Vector items = new Vector();

}
