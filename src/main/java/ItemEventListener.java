/**
 * Listener notified of events raised by the items of a container.
 */
public interface ItemEventListener {
    /**
     * SelectionField calls this with query 0, row 3, a null label and itself as param.
     */
    void onItemEvent( int query, int row, String label, Object param );
}
