/**
 * Mutable screen position and text of one label awaiting drawing.
 */
final class LabelItem {
    int x;
    int y;
    String text;

    LabelItem(int _x, int _y, String s) {
        x = _x;
        y = _y;
        text = s;
    }
}
