import javax.microedition.lcdui.Graphics;

/**
 * Map overlay, added through MapModel.addOverlay and removed with removeOverlayAndRelease.
 */
public interface ScreenPart {
    void setOffset(int x, int y);

    void setLayer(int layer);

    void moveBy(int dx, int dy);

    void onTap(int x, int y);

    void clear();

    void release();

    void activate();

    void paint(Graphics graphics, boolean full);

    boolean handlePress(int x, int y);

    boolean handleRelease(int x, int y);

    boolean handleDrag(int x, int y);

    boolean isTouchable();

    boolean handleKey(int key, int action);

    boolean canClose();

    void setModel(MapModel model);

    String getTitle();

    boolean matchesName(String name);

    void invalidate();

    void setTextListener(TextListener listener);
}
