/*
 * Base map marker drawn as an image with a text label at a Waypoint held in the photo field.
 * setPosition converts the waypoint to screen coordinates through the skin model, lays the pin out
 * there and notifies an optional PinListener. Callers adjust a reference count that starts at 1.
 * setHidden adds or removes a hide entry in a menu created on demand; choosing that entry removes
 * the mark from the skin model.
 */
import javax.microedition.lcdui.Font;

public class MapPin extends ImageLabel {
    public static int count = 0;
    public Waypoint photo = null;
    /**
     * Starts at 1, and increment and decrement change it with no bounds check.
     */
    private int refCount = 1;
    public String label = null;
    public MenuNode hideButton = null;
    private PinListener listener = null;

    public MapPin(int id) {
        super(id);
    }

    public MapPin(int offset, int id, Waypoint position, String text, boolean showText, Object extra) {
        super(id);
        this.kind = offset;
        this.setImage(GameApp.getImage("red_circle.png"));
        // MIDP font with face 0 (SYSTEM), style 0 (PLAIN) and size 8 (SMALL).
        Font font = Font.getFont(0, 0, 8);
        this.font = font;
        this.setAnchorFlags(5);
        this.setLabel(text, 16711680, -1, -1, 1);
        this.textVisible = showText;
        this.setPosition(position);
    }

    public final void setListener(PinListener listener) {
        this.listener = listener;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final void increment() {
        ++this.refCount;
    }

    public final void decrement() {
        --this.refCount;
    }

    public final int getCount() {
        return this.refCount;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public final Waypoint getPhoto() {
        return this.photo;
    }

    public void handle(MessageInfo source) {
        if (source != null && source == this.hideButton) {
            GameApp.getSkinModel().removeMark(this);
            GameApp.restartDisplay();
        }

    }

    public final void setHidden(boolean hidden) {
        if (hidden) {
            // The menu is created on demand, and the null check on hideButton stops repeated
            // setHidden(true) calls from adding a second hide entry.
            if (this.menu == null) {
                this.menu = new MenuScreen();
                this.menu.setScreenStyle(1);
            }

            if (this.hideButton == null) {
                this.hideButton = new MenuNode(" \u9690\u85cf ");
                this.hideButton.sender = this;
                this.menu.getRootNode().addChild(this.hideButton);
            }
        } else if (this.hideButton != null) {
            if (this.menu != null) {
                this.menu.getRootNode().removeChild(this.hideButton);
            }

            this.hideButton = null;
            // The menu is dropped once no entries remain, so a pin whose only entry was the hide
            // button ends with no menu.
            if (this.menu.getRootNode().getChildCount() == 0) {
                this.menu = null;
            }
        }

    }

    /**
     * Returns true while the hide entry exists, meaning setHidden(true) was the last effective
     * call.
     */
    public final boolean isHidden() {
        return this.hideButton != null;
    }

    public void setPosition(Waypoint position) {
        // Passing the same Waypoint object always relays out, so a caller that changed the
        // waypoint in place (as UserPin.tick does) still moves the pin. A different but equal
        // waypoint is ignored, and position must not be null.
        if (position == this.photo || !position.isSameAs(this.photo)) {
            this.photo = position;
            IntPoint screenPoint = GameApp.getSkinModel().toScreenPoint(position);
            super.layout(screenPoint.x, screenPoint.y);
            if (this.listener != null) {
                this.listener.onPinChanged(this);
            }
        }

    }
}
