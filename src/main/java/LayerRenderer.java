/*
 * Lets a layer draw its features for a visible area and zoom level.
 */
import javax.microedition.lcdui.Graphics;

public interface LayerRenderer {
    void render(Feature[] features,Rect visibleBounds,int zoomLevel, Graphics g);
}
