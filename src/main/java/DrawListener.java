/**
 * Callbacks for drawing a map layer's background, foreground, overlay and regions, and for
 * clearing.
 */
public interface DrawListener {
  
  void drawBackground(MapLayer ml, int num);
  
  void drawForeground(MapLayer ml, int num);
  
  void drawOverlay(MapLayer ml, int num);
  
  void drawRegion(int x, int y, MapLayer ml, int screenRotation, int tileSize1, MenuNode menuItem);
  
  void clear();
}
