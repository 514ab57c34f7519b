/*
 * Keeps a grid of TileSprite cells over the viewport and fills each visible cell with a tile keyed
 * by column, row and zoom. Tiles already held by the grid are reused when their key matches, and
 * the rest are sent as LoadRequests to tileSource. onDrag sizes the grid, and until it runs
 * tileRows and tileCols are 0. onClose is the update step: it runs when needsRedraw was set by
 * press, release, show, move, key or invalidate, or when the optional refresh timer is due. paint
 * only draws the cells. loadCenterTile forces a reload of the tile under the view centre.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapTileLayer extends AbstractMapItem
{

  private boolean needsRedraw = true;
  /**
   * Grid of cells, indexed by row then column; onDrag allocates it and notifyListeners drops it,
   * so the loops bounded by tileRows and tileCols rely on onDrag having run.
   */
  private TileSprite[][] tiles = null;
  private int tileRows = 0;
  private int tileCols = 0;
  /**
   * moveTo sets left and top and onDrag sets width and height; every cell holds this same object
   * as its anchor.
   */
  private IntRect viewOffset = new IntRect();
  String mapKey = null;
  public TaskQueueListener tileSource = null;
  public boolean isOverlay = false;
  private BackoffTimer refreshTimer = null;
  /**
   * Holds a coordinate type from getCoordTypeByName, which onClose compares with getCoordType.
   */
  private byte lastZoom = 0;
  /**
   * Set while onClose or loadCenterTile builds requests; a call made during that time skips the
   * work.
   */
  private boolean updating = false;
  
  public MapTileLayer(String key, String path)
  {
    if (path != null)
    {
      // A path starting with VECTOR: goes to the offline source with the seven-character prefix
      // cut off, any other path goes to the image file cache, and a null path uses the in-memory
      // cache for this key.
      tileSource = (path == null ? 
      		null : path.startsWith("VECTOR:") ?
            new OfflineTileSource(path.substring(7)) : new MapImageFileCache(path));
    }
    else {
        tileSource = new MapImageCache(key, 16);
    }
    this.mapKey = key;
    parent = GameApp.getSkinModel();
    lastZoom = parent.getCoordTypeByName(this.mapKey);
  }
  
  public final void setRefreshInterval(int secs)
  {
    if (secs > 0)
    {
      // Both timer arguments are in milliseconds, so 30 seconds gives 30000; zero or a negative
      // value turns refreshing off.
      this.refreshTimer = new BackoffTimer(secs * 1000, secs * 1000);
    }
    else
    {
      this.refreshTimer = null;
    }
  }
  
  
  public final void onShow()
  {
    this.needsRedraw = true;
    if (tileSource != null)
    {
        tileSource.stop();
    }
  }
  
  public final void onPress(int x, int y)
  {
    this.needsRedraw = true;
  }
  
  public final void onRelease(int x, int y)
  {
    this.needsRedraw = true;
  }
  
  public final void notifyListeners()
  {
    if (tileSource != null)
    {
      // The source is stopped before it is disposed, and the field is cleared so the null checks
      // in onClose and loadCenterTile skip loading afterwards.
      tileSource.stop();
      tileSource.dispose();
      tileSource = null;
    }
    if (tiles != null)
    {
      for (int r = 0; r < tiles.length; r++)
      {
        for (int c = 0; c < tiles[0].length; c++)
        {
          if (tiles[r][c] != null)
          {
            tiles[r][c] = null;
          }
        }
      }
    }
    tiles = null;
  }
  
  // packs x and y (20 bits each) and the zoom (8 bits) into one key
  private static long tileKey(int x, int y, int zoom) {
    // For x 3, y 5 and zoom 12 the key is 3 + 5·2^20 + 12·2^40. No bit above 47 is ever set, so a
    // key never equals -1, the id cells use for no tile.
    long key = ((x & 1048575L) + ((y & 1048575L) << 20) + ((
      zoom & 0xFFL) << 40));
    return key;
  }
  
  public final void onKey(int rev) {
	  if (this.tiles != null) {
	      for (int r = 0; r < tileRows; r++) {
	        for (int c = 0; c < tileCols; c++) {
	        	// Every cell is turned to 360 minus the value, so 90 gives 270.
	        	tiles[r][c].angle = (360 - rev);
	        }
	      }
	  }
	  needsRedraw = true;
  }
  
  public final void moveTo(int mostX, int mostY, int distX, int distY)
  {
    viewOffset.left = mostX;
    viewOffset.top = mostY;
    // onDrag builds a new grid of fresh cells, so each move also resizes the grid to the given
    // width and height.
    onDrag(distX, distY);
    needsRedraw = true;
    GameApp.restartDisplay();
  }
  
  public final void onDrag(int w, int h)
  {
    viewOffset.width = w;
    viewOffset.height = h;
    try
    {
      // The grid has one more column and row than the view needs. Width 240 with 256-pixel tiles
      // gives ceil(0.94)+1 = 2 columns, and height 320 gives ceil(1.25)+1 = 3 rows.
      tileCols = ((int)Math.ceil((float) w / this.parent.getTileWidth()) + 1);
      tileRows = ((int)Math.ceil((float) h / this.parent.getTileHeight()) + 1);
      
      tiles = new TileSprite[tileRows][tileCols];
      
      int tileW = this.parent.getTileWidth();
      int tileH = this.parent.getTileHeight();
      for (int r = 0; r < tileRows; r++)
      {
        for (int c = 0; c < tileCols; c++)
        {
          tiles[r][c] = new TileSprite();
          tiles[r][c].hidden = this.isOverlay;
          tiles[r][c].width = tileW;
          tiles[r][c].height = tileH;
          tiles[r][c].anchor = viewOffset;
        }
      }
      // When the zoom level is -1, needsRedraw is left unchanged.
      if (this.parent.getZoomLevel() != -1) {
    	  needsRedraw = true;
      }
    }
    catch (Exception e) {
      GameApp.hookResume();
    }
  }
  
  public final void paint(Graphics g, boolean flush)
  {
    if (flush) {
	    for (int r = 0; r < tileRows; r++) {
	        for (int c = 0; c < tileCols; c++)
	        	tiles[r][c].draw(g);
	    }
	    		
        // The logo goes in the bottom-right corner: its top-left point is the viewport size minus
        // the image size.
        if (GameApp.isTimedOut())
        {
            if ((GameApp.isNetworkAvailable()) 
                && (this.parent.getMapType().equals("SOGOU"))) {
            	Image i = GameApp.getImage("/res/sogou.png");
                g.drawImage(i, this.parent.getViewport().width - i.getWidth(), this.parent.getViewport().height - i.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
    }
  }
  
  public final boolean hitTest(int x, int y) {
    // This layer never claims a tap.
    return false;
  }
  
  public final void onClose() {
	  
    // When the refresh timer is due, every cell's tile id is reset and the source is restarted, so
    // the pass below requests all visible tiles again.
    if ((refreshTimer != null) && (refreshTimer.checkDue()))
    {
      for (int r = 0; r < tileRows; r++)
      {
        for (int c = 0; c < tileCols; c++)
        {
          TileSprite t = tiles[r][c];
          t.setTileId(-1L);
        }
      }
      this.tileSource.start();
      this.needsRedraw = true;
    }
    
    if (needsRedraw)
    {
      // The flag is cleared before the work starts, so a redraw requested while this pass runs is
      // handled on the next call.
      needsRedraw = false;
      try
      {
        if (!updating)
        {
          updating = true;
          if (tiles != null)
          {
            IntPoint tileTopLeft = new IntPoint(0, 0);
            IntPoint tileBottomRight = new IntPoint(0, 0);
            
            this.parent.computeTileOffset(tileTopLeft, tileBottomRight);
            // The tile column and row come from the second point, and the pixel origin of that
            // tile comes from the first.
            int topRow = tileBottomRight.y;
            int leftCol = tileBottomRight.x;
            int leftX = tileTopLeft.x;
            int topY = tileTopLeft.y;
            
            
            int zoom = this.parent.getZoomLevel();
            byte mapZoom = this.parent.getCoordType();
            // Above zoom 9, when the coordinate type differs from lastZoom, the origin is shifted
            // by the centre's offset between the two types, converted to pixels at the current
            // resolution. It is then moved back by whole tiles: if leftX is 300 past
            // viewOffset.left with 256-pixel tiles, the shift is ceil(1.17) = 2, so leftX drops by
            // 512 and leftCol by 2.
            if ((zoom > 9) && (lastZoom != mapZoom))
            {
              Waypoint curPoint = this.parent.getCenterPoint();
              Waypoint lastPoint = curPoint.copy();
              lastPoint.changeState(lastZoom);
              double relScale = this.parent.getResolutionAt(zoom);
              leftX += (int)((curPoint.x - lastPoint.x) / relScale);
              topY += (int)((lastPoint.y - curPoint.y) / relScale);
              
              int tileShift = (int)(Math.ceil((double)(leftX - viewOffset.left) / this.parent.getTileWidth()));
              if (tileShift != 0)
              {
                leftX -= tileShift * this.parent.getTileWidth();
                leftCol -= tileShift;
              }
              
              tileShift = (int)(Math.ceil((double)(topY - viewOffset.height - viewOffset.top) / this.parent.getTileHeight()));
              if (tileShift != 0)
              {
                topY -= tileShift * this.parent.getTileHeight();
                topRow += tileShift;
              }
            }
            
            // The tile width is the step in both directions, and each row lies one tile width
            // lower in y than the one before.
            int dimension = this.parent.getTileWidth();
            Vector activeTiles = new Vector();
            
            // Holds the tiles the cells had before this pass; any entry still here after the loop
            // is no longer shown.
            TileImage[] unusedTiles = collectTiles();
            // Columns and rows past the zoom scale minus one get no tile.
            int rowMax = this.parent.getZoomScale() - 1;
            int colMax = rowMax;
            
            for (int r = 0; r < this.tileRows; r++)
            {
              for (int c = 0; c < this.tileCols; c++)
              {
                TileSprite t = tiles[r][c];
                // A cell is kept when its indices are in range and its pixel square overlaps the
                // view shrunk by 6 pixels on each side, with twice the centre coordinates taken as
                // the right and bottom limits.
                if ((topRow + r <= rowMax) && (leftCol + c <= colMax) && (leftX + c * dimension < 
                  (viewOffset.centerX() << 1) - 6) && (topY - r * dimension + dimension > 6) && (leftX + (c + 1) * dimension > 6) && (
                  topY - r * dimension < (viewOffset.centerY() << 1) - 6))
                {

                  long key = tileKey(leftCol + c, topRow + r, this.parent.getZoomLevel());
                  // A cell whose tile already has this key keeps it. Otherwise a tile with that
                  // key is moved in from the old set, and a new load is queued only if there is
                  // none.
                  if (key != (t.tile == null ? -1L : t.tile.requestId))
                  {
                    boolean found = false;
                    for (int n = 0; n < unusedTiles.length; n++) {
                      if ((unusedTiles[n] != null) && (
                        unusedTiles[n].requestId == key))
                      {
                        t.tile = unusedTiles[n];
                        unusedTiles[n] = null;
                        found = true;
                        break;
                      }
                    }
                    
                    if (!found)
                    {
                      t.setTileId(key);
                      activeTiles.addElement(new LoadRequest(t.tile, key, mapKey));
                    }
                    
                  }
                  else
                  {
                    // Removing the matching entry keeps a tile that is still in use from being
                    // cancelled and cleared below.
                    for (int n = 0; n < unusedTiles.length; n++) {
                      if ((unusedTiles[n] != null) && (unusedTiles[n].requestId == 
                        key))
                        unusedTiles[n] = null;
                    }
                  }
                  t.visible = true;
                  
                  int tileY = topY - r * dimension;
                  int tileX = leftX + c * dimension;
                  if ((tileX != t.x) || (tileY != t.y))
                  {
                    t.y = tileY;
                    t.x = tileX;
                  }
                }
                else {
                  // Cells outside the view are hidden and reset to id -1.
                  t.visible = false;
                  t.setTileId(-1L);
                }
              }
            }
            

            if (tileSource != null) {
              for (int i = 0; i < unusedTiles.length; i++)
              {
                if (unusedTiles[i] != null) {
                  // Leftover tiles that are still loading have their request cancelled, and every
                  // leftover has its image and data released.
                  if (!unusedTiles[i].ready)
                  {
                    tileSource.cancel(unusedTiles[i].requestId);
                  }
                  unusedTiles[i].image = null; unusedTiles[i].data = null; unusedTiles[i].tiles = null;
                  unusedTiles[i].dataType = 0;
                }
              }
              if (activeTiles.size() > 0) {
                // All new loads go to the source in one batch.
                tileSource.submit(activeTiles);
              }
            }
          }
        }
      } catch (Exception e) {
        GameApp.hookResume();
      } finally {
        updating = false;
      } 
      GameApp.restartDisplay();
    }
  }
  
  /**
   * Every cell's tile id is reset so the next onClose requests them all; onDrag must have built
   * the grid first.
   */
  public final void invalidate()
  {
    for (int r = 0; r < tileRows; r++)
    {
      for (int c = 0; c < tileCols; c++)
      {
        TileSprite t = tiles[r][c];
        t.setTileId(-1L);
      }
    }
    needsRedraw = true;
  }
  
  /**
   * Forces a reload of the tile under the view centre: its cached copy is removed from the source,
   * the cell is given the key again and the request is submitted.
   */
  public final void loadCenterTile()
  {
    try {
      if (!updating)
      {
        updating = true;
        if (tiles != null)
        {
          IntPoint tileTopLeft = new IntPoint(0, 0);
          IntPoint tileBottomRight = new IntPoint(0, 0);
          
          this.parent.computeTileOffset(tileTopLeft, tileBottomRight);
          int topRow = tileBottomRight.y;
          int leftCol = tileBottomRight.x;
          int leftX = tileTopLeft.x;
          int topY = tileTopLeft.y;
          int tileSize = this.parent.getTileWidth();
          
          Vector activeTiles = new Vector();
          IntRect rect = new IntRect(0, 0, tileSize, tileSize);
          

          for (int r = 0; r < this.tileRows; r++)
          {
            for (int c = 0; c < this.tileCols; c++)
            {
              TileSprite t = tiles[r][c];
              rect.left = (leftX + c * tileSize);
              rect.top = (topY - r * tileSize);
              if (rect.contains(viewOffset.centerX(), viewOffset.centerY()))
              {
                long key = tileKey(leftCol + c, topRow + r, this.parent.getZoomLevel());
                if (tileSource != null) {
                  this.tileSource.remove(key);
                }
                t.setTileId(key);
                activeTiles.addElement(new LoadRequest(t.tile, key, this.mapKey));
                
                // The break ends only the column scan of the current row.
                break;
              }
            }
          }
          if (tileSource != null) {
            tileSource.submit(activeTiles);
          }
        }
      }
    } catch (Exception e) {
      GameApp.hookResume();
    } finally {
      updating = false;
    } 
  }
  private TileImage[] collectTiles()
  {
    // The array is sized for every cell; tiles are packed at the front and the remaining slots
    // stay null, which the callers skip.
    TileImage[] oldtile = new TileImage[tileRows * tileCols];
    int n = 0;
    for (int r = 0; r < tileRows; r++)
    {
      for (int c = 0; c < tileCols; c++)
      {
        TileSprite t = tiles[r][c];
        if ((t != null) && (t.tile != null)) {
          oldtile[(n++)] = t.tile;
        }
      }
    }
    return oldtile;
  }
}
