/**
 * Holds a label's text and tile pixel position, adjusted in place when drawn.
 */
final class TextLabel {

    int x;
    int y;
    String text;

    TextLabel(ContourRenderer owner, int x, int y, String text) {
        this.x = x;
        this.y = y;
        this.text = text;
    }
}
