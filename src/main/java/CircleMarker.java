import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map pin of kind 3 for a place record (search results, anchor layer). It can be drawn as a
 * filled dot of a given radius instead of its icon.
 */
public class CircleMarker extends MapPin {
    public AnchorRecord record;
    private int radius = 0;
    private boolean filled = false;

    public CircleMarker(int id, String name, Waypoint position, Image icon, AnchorRecord record) {
        super(3, id, position, name, false, record);
        this.record = record;
        this.setImage(icon);
    }

    public final void setRadius(int radius) {
        this.radius = radius;
    }

    public final void setFilled(boolean filled) {
        this.filled = filled;
    }

    public void paintSelf(Graphics g) {
        if (this.filled && this.shown && this.paintable) {
            g.setColor(this.selected ? 0xFF0000 : 0x0000C0);
            g.fillArc(this.anchorX - this.radius, this.anchorY - this.radius, this.radius << 1, this.radius << 1, 0, 360);
            g.setColor(0xFFFFFF);
            g.drawArc(this.anchorX - this.radius, this.anchorY - this.radius, this.radius << 1, this.radius << 1, 0, 360);
            return;
        }
        super.paintSelf(g);
    }
}
