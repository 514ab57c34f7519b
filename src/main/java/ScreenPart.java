import javax.microedition.lcdui.Graphics;

/**
 * Map overlay, added through MapModel.addOverlay and removed with removeOverlayAndRelease.
 */
public interface ScreenPart {
    /** Called when the overlay is added to the map. */
    void attach(MapModel model);

    String getName();

    boolean hasName(String name);

    void addListener(TextListener listener);

    /** The overlay is released; listeners get its name. */
    void notifyListeners();

    /** The map centre moved to x,y. */
    void onPress(int x, int y);

    /** The map centre is being dragged through x,y. */
    void onRelease(int x, int y);

    /** The map rotation changed. */
    void onKey(int rotation);

    /** The zoom level changed. */
    void onShow();

    /** The viewport was resized to width,height. */
    void onDrag(int width, int height);

    /** The map type, and with it the coordinate state, changed. */
    void onHide();

    void paint(Graphics graphics, boolean full);

    /** A key was pressed. */
    boolean isBusy();

    /** Pointer pressed at x,y. */
    boolean contains(int x, int y);

    /** Pointer dragged to x,y. */
    boolean hitTest(int x, int y);

    /** Pointer released. */
    boolean isActive();

    /** Tap at x,y. */
    boolean onTap(int x, int y);

    /** A soft key (key code, key location) or a click at x,y. */
    boolean onMove(int x, int y);

    /** Periodic tick from the map loop. */
    void onClose();
}
