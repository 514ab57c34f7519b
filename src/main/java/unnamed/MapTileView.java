/*
 * Paints one map tile of width by height pixels at a screen position, choosing what to draw from
 * the attached ImageLoader's ready flag and state. setTileKey replaces the loader with an unready
 * one that carries only the key, so the view shows a placeholder until the loader is filled
 * elsewhere. When rotation is not zero, draw clips the tile against the viewport and turns each
 * piece's centre about the viewport centre with CommonUtils.rotatePointDegrees. It then paints
 * either through drawRegion with a transform or, on Nokia6681, through an ARGB buffer rotated by
 * ImageRotator. viewport must be set before any rotated or multi-cell draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 瓦片视图
 */
public final class MapTileView
{
    /**
     * Drawing angle in degrees, stored by setRotation as 360 minus the requested value. The
     * drawRegion paths use rotation / 90, so an angle of 135 is drawn like 90.
     */
    public int rotation = 0;
    public boolean isNokia6681;
    public int height;
    public int width;
    /**
     * Loader holding the key, ready flag, state and image or image grid; null means no tile and is
     * drawn as a flat grey fill.
     */
    public ImageLoader tile;
    public boolean visible;
    /**
     * Screen area the map occupies; its centre is the pivot for rotation, and it is read without a
     * check in the rotated and cell paths.
     */
    public Rect viewport;
    public int screenY;
    public int screenX;

    public MapTileView()
    {
        screenX = 0;
        screenY = 0;
        viewport = null;
        visible = true;
        tile = null;
        width = 200;
        height = 200;
        // Platform string is read once per view, so the choice of rotation method is fixed for the
        // object's life.
        isNokia6681 = AppController.getPlatform().startsWith("Nokia6681");
    }

    /**
     * A view with no loader reports -1, the same value that setTileKey treats as clearing the
     * tile.
     */
    public final long getTileKey()
    {
        if (tile == null)
            return -1L;
        else
            return tile.taskId;
    }

    /**
     * Any key other than -1 creates a fresh loader marked not ready, discarding any image the old
     * loader held; the result is always true.
     */
    public final boolean setTileKey(long l)
    {
        if (l == -1L)
            tile = null;
        else
        {
            tile = new ImageLoader();
            tile.taskId = l;
            tile.ready = false;
        }
        return true;
    }

    public final void setPosition(int i, int j)
    {
        if (i != screenX || j != screenY)
        {
            screenY = j;
            screenX = i;
        }
    }

    /**
     * Always returns 0, also when hidden or when the tile lies outside the viewport. Any exception
     * is printed and swallowed, so one failing tile does not stop the rest of the frame.
     */
    public final int draw(Graphics g)
    {
        if (!visible)
            return 0;
        try
        {
            if (tile == null )
            {
                g.setColor(0x646464);
                g.fillRect(screenX, screenY, width, height);
            } else
            if (!tile.ready)
            {
                // While the zoom bar is enabled a loading tile is plain white. Otherwise it gets a
                // 4 by 4 checker pattern of eight light cells on grey; for a 200 by 200 tile each
                // cell is 50 by 50, at (0,0), (50,50), (100,100), (150,150), (0,100), (50,150),
                // (100,0) and (150,50).
                if (AppController.getZoomBar().isEnabled())
                {
                    g.setColor(0xffffff);
                    g.fillRect(screenX, screenY, width, height);
                } else
                {
                    g.setColor(0x646464);
                    g.fillRect(screenX, screenY, width, height);
                    g.setColor(0xc8c8c8);
                    int k = height / 4;
                    int isInMap = width / 4;
                    g.fillRect(screenX, screenY, isInMap, k);
                    g.fillRect(screenX + isInMap, screenY + k, isInMap, k);
                    g.fillRect(screenX + isInMap * 2, screenY + k * 2, isInMap, k);
                    g.fillRect(screenX + isInMap * 3, screenY + k * 3, isInMap, k);
                    g.fillRect(screenX, screenY + k * 2, isInMap, k);
                    g.fillRect(screenX + isInMap, screenY + k * 3, isInMap, k);
                    g.fillRect(screenX + isInMap * 2, screenY, isInMap, k);
                    g.fillRect(screenX + isInMap * 3, screenY + k, isInMap, k);
                }
            } else
            if (tile.state == 0)
            {
                // States 0 and 1 both paint a plain white tile.
                g.setColor(0xffffff);
                g.fillRect(screenX, screenY, width, height);
            } else
            if (tile.state == 1)
            {
                g.setColor(0xffffff);
                g.fillRect(screenX, screenY, width, height);
            } else
            if (tile.state == 2)
            {
                if (rotation == 0 || rotation == 360)
                {
                    // Anchor 20 is TOP|LEFT, so the unrotated image sits exactly on the tile
                    // corner.
                    g.drawImage(tile.image, screenX, screenY, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    try
                    {
                        Rect rect = new Rect(screenX, screenY, width, height);
                        Rect vp = viewport;
                        PixelPoint pt = new PixelPoint(vp.centerX(), vp.centerY());
                        // At 90 or 270 degrees, a copy of the viewport is passed through
                        // makeSquare before clipping, which leaves the viewport field itself
                        // unchanged.
                        boolean flag = rotation / 90 == 1 || rotation / 90 == 3;
                        if (flag)
                            (vp = new Rect(vp)).makeSquare();
                        Rect vis;
                        if ((vis = rect.intersect(vp)) == null || vis.isEmpty())
                            return 0;
                        // vis is made relative to the tile's corner so it serves as the source
                        // region inside the image.
                        vis.setLocation(vis.x - screenX, vis.y - screenY);
                        // rp starts as the screen centre of the visible region; for example, a
                        // tile at x 100 with a visible x of 20 and width 60 gives rp.x = 150. It
                        // is then rotated about the viewport centre to find where that centre
                        // lands.
                        PixelPoint rp = new PixelPoint(screenX + vis.x + vis.width / 2,
                            screenY + vis.y + vis.height / 2);
                        CommonUtils.rotatePointDegrees(rp, pt, rotation);
                        // Nokia6681 rotates through a pixel buffer instead of drawRegion
                        if (isNokia6681)
                        {
                            int buffer[] = null;
                            buffer = new int[vis.width * vis.height];
                            tile.image.getRGB(buffer, 0, vis.width, vis.x, vis.y, vis.width, vis.height);
                            // The rotated pixels are drawn in a square whose side is the region's
                            // diagonal, so 60 by 80 gives 100, centred on rp. drawRGB reads size
                            // by size pixels with alpha, so the rotated buffer must be at least
                            // that long.
                            int size = (int)Math.sqrt(vis.width * vis.width + vis.height * vis.height);
                            g.drawRGB(ImageRotator.rotateImage(buffer, vis.width, vis.height,
                                rotation), 0, size, rp.pixelX - size / 2, rp.pixelY - size / 2, size, size, true);
                        } else
                        {
                            // Modes are the Sprite transforms TRANS_ROT90 (5), TRANS_ROT180 (3)
                            // and TRANS_ROT270 (6); a quotient of 0 or 4 keeps TRANS_NONE. Anchor
                            // 3 is HCENTER|VCENTER, which centres the region on rp.
                            int mode = 0;
                            switch(rotation / 90)
                            {
                            case 1:
                                mode = 5;
                                break;

                            case 2:
                                mode = 3;
                                break;

                            case 3:
                                mode = 6;
                                break;
                            }
                            g.drawRegion(tile.image, vis.x, vis.y, vis.width, vis.height, mode,
                                rp.pixelX, rp.pixelY, 3);
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            } else
            if (tile.state == 3 || tile.state == 4)
            {
                // States 3 and 4 draw a grid of cell images from tile.tiles. The first index picks
                // the vertical position and the second the horizontal one.
                Rect rect = new Rect(screenX, screenY, width, height);
                Rect vp = viewport;
                PixelPoint pt = new PixelPoint(vp.centerX(), vp.centerY());
                boolean flag = rotation / 90 == 1 || rotation / 90 == 3;
                if (flag)
                    (vp = new Rect(vp)).makeSquare();
                Rect vis;
                if ((vis = rect.intersect(vp)) == null || vis.isEmpty())
                    return 0;
                vis.setLocation(vis.x - screenX, vis.y - screenY);
                int cellCols = tile.tiles.length;
                int cellRows = tile.tiles[0].length;
                int cellWidth = width / cellRows;
                int cellHeight = height / cellCols;
                // The visible cell range uses a 5-pixel inset on each side, so a sliver of a
                // neighbouring cell is ignored. With 50-pixel cells and a visible x of 0 and width
                // 103, viewCol is 0 and viewCols is 98/50 + 1 = 2, so the 3 pixels in column 2 do
                // not count.
                int viewCol = (vis.x + 5) / cellWidth;
                int viewRow = (vis.y + 5) / cellHeight;
                int viewCols = (vis.x + vis.width - 5) / cellWidth - viewCol + 1;
                int viewRows = (vis.y + vis.height - 5) / cellHeight - viewRow + 1;
                // The loader is told the visible cell range before any cell is drawn.
                tile.updateViewport(viewCol, viewRow, viewCols, viewRows);
                if (rotation == 0 || rotation == 360)
                {
                    // Unrotated: every non-null cell is drawn at its grid offset, whether or not
                    // it is inside vis.
                    for (int i = 0; i < cellCols; i++)
                    {
                        for (int j = 0; j < cellRows; j++)
                            if (tile.tiles[i][j] != null)
                                g.drawImage(tile.tiles[i][j], screenX + j * cellWidth, screenY + i * cellHeight, Graphics.TOP | Graphics.LEFT);

                    }

                } else
                {
                    // Rotated: each cell turns separately about the viewport centre, using its own
                    // centre as the pivot point and its whole image as the source.
                    for (int i = 0; i < cellCols; i++)
                    {
                        for (int j = 0; j < cellRows; j++)
                        {
                            if (tile.tiles[i][j] == null)
                                continue;
                            PixelPoint rp = new PixelPoint(screenX + j * cellWidth + cellWidth / 2,
                                screenY + i * cellHeight + cellHeight / 2);
                            CommonUtils.rotatePointDegrees(rp, pt, rotation);
                            if (isNokia6681)
                            {
                                int buffer[] = null;
                                buffer = new int[cellWidth * cellHeight];
                                tile.tiles[i][j].getRGB(buffer, 0, cellWidth, 0, 0, cellWidth, cellHeight);
                                int size = (int)Math.sqrt(cellHeight * cellHeight + cellWidth * cellWidth);
                                g.drawRGB(ImageRotator.rotateImage(buffer, cellWidth, cellHeight, rotation), 0, size,
                                    rp.pixelX - size / 2, rp.pixelY - size / 2, size, size, true);
                            } else
                            {
                                int mode = 0;
                                switch(rotation / 90)
                                {
                                case 1:
                                    mode = 5;
                                    break;

                                case 2:
                                    mode = 3;
                                    break;

                                case 3:
                                    mode = 6;
                                    break;
                                }
                                g.drawRegion(tile.tiles[i][j], 0, 0, cellWidth, cellHeight, mode, rp.pixelX,
                                    rp.pixelY, 3);
                            }
                        }

                    }

                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            (new StringBuffer("MapImage draw ")).append(e.toString()).toString();
        }
        return 0;
    }

    /**
     * Stores 360 minus val, so 0 becomes 360, which draw treats like 0, and 90 becomes 270.
     */
    public final void setRotation(int val)
    {
        rotation = 360 - val;
    }
}
