/*
 * Base for map items on a screen. It keeps a name, the MapModel it is attached to and a list of
 * TextListeners, and gives every ScreenPart callback an empty or false default, so a subclass
 * overrides only what it handles. notifyListeners hands the current name to each listener.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class AbstractMapItem implements ScreenPart {
    public String name = null;
    public MapModel parent = null;
    private Vector listeners = new Vector();

    public final void addListener(TextListener textListener) {
        this.listeners.addElement(textListener);
    }

    public final void attach(MapModel mapModel) {
        this.parent = mapModel;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * A null name never matches, even when other is also null.
     */
    public final boolean hasName(String other) {
        if (this.name != null) {
            return this.name.equals(other);
        }
        return false;
    }

    /**
     * Listeners are called in the order they were added, and the name passed may be null.
     */
    public void notifyListeners() {
        for (int i = 0; i < this.listeners.size(); i++) {
            ((TextListener) this.listeners.elementAt(i)).onText(this.name);
        }
    }

    public void onPress(int x, int y) {
    }

    public void onRelease(int x, int y) {
    }

    public void onKey(int keyCode) {
    }

    public void onShow() {
    }

    public void onDrag(int x, int y) {
    }

    public void onHide() {
    }

    public void paint(Graphics graphics, boolean flag) {
    }

    public boolean isBusy() {
        return false;
    }

    public boolean contains(int x, int y) {
        return false;
    }

    public boolean hitTest(int x, int y) {
        return false;
    }

    public boolean isActive() {
        return false;
    }

    public boolean onTap(int x, int y) {
        return false;
    }

    public boolean onMove(int x, int y) {
        return false;
    }

    public void onClose() {
    }
}
