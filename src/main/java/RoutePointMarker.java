/*
 * Shows and picks a route start point (mode 0) or end point (any other mode). setPoint records how
 * the point was chosen: 0 for GPS position, 1 for a map point, 2 for a named point; -1 means not
 * yet chosen. paintSelf draws a circle filled green for start or blue for end, then the caption.
 * The enter key or onKeyRepeat removes focus and sends this marker as a message to its parent, or
 * to the root when it has none.
 */
import javax.microedition.lcdui.Graphics;

public final class RoutePointMarker
        extends Widget
{
    private int mode = 0;
    public int state = -1;
    private String pointName = null;
    Waypoint waypoint = null;

    RoutePointMarker(int mode) {
        this.mode = mode;
    }

    /**
     * State 0 keeps any earlier waypoint and name, and state 1 keeps the earlier name. Any other
     * state is stored without changing either, and is painted as the "please select" prompt.
     */
    public final void setPoint(int state, String pointName, Waypoint waypoint) {
        this.state = state;
        switch (state) {
            case 0:
                return;
            case 1:
                this.waypoint = waypoint;
                return;
            case 2:
                this.pointName = pointName;
                this.waypoint = waypoint;
                break;
        }
    }

    public final void onHideAll() {}

    /**
     * Focus is dropped before the message is sent, so the receiver handles the marker while it is
     * no longer focused.
     */
    public final boolean isKeyHeld(int key) {
        if (key == KeyMap.enterKey) {
            super.unfocusChild((CanvasHandler) this);
            if (getParent() != null) {
                getParent().handle((MessageInfo) this);
            } else {
                getRoot().handle((MessageInfo) this);
            }
            return true;
        }
        return super.isKeyHeld(key);
    }

    public final boolean onKeyRepeat(int x, int y) {
        super.unfocusChild((CanvasHandler) this);
        if (getParent() != null) {
            getParent().handle((MessageInfo) this);
        } else {
            getRoot().handle((MessageInfo) this);
        }
        return true;
    }

    public final void paintSelf(Graphics g) {
        g.setFont(GameApp.font);
        if (isFocused()) {
            g.setColor(0x4040FF);
            g.drawRect(bounds.left, bounds.top, bounds.width, bounds.height);
        }
        g.setColor(0x4040FF);
        g.drawArc(bounds.left + 2, bounds.top + bounds.height / 2 - 5, 10, 10, 0, 360);
        String name;
        // Captions read "GPS position", "point on map" or the stored name. A missing name,
        // including state 2 with a null name, falls back to the prompt for start or end.
        switch (state) {
            case 0:
                name = "GPS位置";
                break;
            case 1:
                name = "地图上的点";
                break;
            case 2:
                name = pointName;
                break;
            default:
                name = null;
        }
        String text = null;
        if (name == null) {
            if (mode == 0) {
                text = "请选择起点";
            } else {
                text = "请选择终点";
            }
        } else if (mode == 0) {
            text = new StringBuffer("起点:").append(name).toString();
        } else {
            text = new StringBuffer("终点:").append(name).toString();
        }
        if (mode == 0) {
            g.setColor(0x00FF00);
        } else {
            g.setColor(0x0000FF);
        }
        // The 8-pixel fill sits one pixel inside the 10-pixel ring drawn earlier, and the text
        // starts 2 pixels after the ring, vertically centred on the row.
        g.fillArc(bounds.left + 2 + 1, bounds.top + bounds.height / 2 - 5 + 1, 8, 8, 0, 360);
        int height = GameApp.getFont().getHeight();
        g.setColor(0x000000);
        g.drawString(text, bounds.left + 2 + 10 + 2, bounds.top + bounds.height / 2 - height / 2, Graphics.LEFT | Graphics.TOP);
        super.paintSelf(g);
    }
}
