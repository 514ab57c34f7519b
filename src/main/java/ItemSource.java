/**
 * Indexed item access plus cursor movement; MapModel extends it.
 */
public interface ItemSource {
    void moveCursor(int dx, int dy);

    int getItemType(int index);

    String getItemText(int index);
}
