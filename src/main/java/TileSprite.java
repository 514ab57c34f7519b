/*
 * Draws one map tile at x, y, optionally turned by angle about the centre of the anchor rectangle.
 * setTileId gives the sprite a fresh TileImage that is not ready. Depending on the tile's
 * dataType, draw then paints nothing, fills a colour, draws one image, or draws a grid of
 * sub-images. Turned drawing clips to the part of the tile inside the anchor and uses drawRegion
 * with a Sprite transform, or on Nokia6681 a pixel rotation through ImageRotator.
 */
import javax.microedition.lcdui.Graphics;

public final class TileSprite {
    int angle = 0;
    int x = 0;
    int y = 0;
    IntRect anchor = null;
    boolean visible = true;
    TileImage tile = null;
    int width = 256;
    int height = 256;
    public boolean hidden = false;
    /**
     * Read once per sprite from the platform string; it selects the getRGB and drawRGB rotation
     * path.
     */
    private boolean nokia6681 = GameApp.getPlatform().startsWith("Nokia6681");

    /**
     * -1 clears the tile, so draw paints nothing. Any other id replaces the tile even when it had
     * the same id, and the method returns true in both cases.
     */
    public final boolean setTileId(long id) {
        if (id == -1) {
            this.tile = null;
        } else {
            this.tile = new TileImage();
            this.tile.requestId = id;
            this.tile.ready = false;
        }
        return true;
    }

    /**
     * Returns 0 on every path; any exception is caught and passed on to GameApp.hookResume.
     */
    public final int draw(Graphics graphics) {
        if (!this.visible) return 0;
        try {
            if (this.tile == null) return 0;
            if (!this.tile.ready) {
                // A tile that is still loading calls GameApp.restartDisplay, unless the sprite is
                // hidden.
                if (!this.hidden) GameApp.restartDisplay();
                return 0;
            }
            if (this.tile.dataType == 0) return 0;
            // dataType 1 is a solid fill with colorKey, skipped while hidden.
            if (this.tile.dataType == 1) {
                if (!this.hidden) {
                    graphics.setColor(this.tile.colorKey);
                    graphics.fillRect(this.x, this.y, this.width, this.height);
                }
                return 0;
            }
            if (this.tile.dataType == 2) {
                // 0 and 360 draw unturned.
                if (this.angle == 0 || this.angle == 360) {
                    if (this.tile.image != null) graphics.drawImage(this.tile.image, this.x, this.y, Graphics.TOP | Graphics.LEFT);
                    return 0;
                }
                try {
                    IntRect rotRect = new IntRect(this.x, this.y, this.width, this.height);
                    IntRect clip = this.anchor;
                    IntPoint center = new IntPoint(clip.centerX(), clip.centerY());
                    // A quarter or three-quarter turn, e.g. angle 90 or 270, swaps width and
                    // height on screen. makeSquare is therefore applied to a copy of the anchor,
                    // which leaves this.anchor itself unchanged.
                    boolean rotated = (this.angle / 90 == 1) || (this.angle / 90 == 3);
                    if (rotated) {
                        clip = new IntRect(clip);
                        clip.makeSquare();
                    }
                    IntRect visArea = rotRect.intersection(clip);
                    if (visArea == null || visArea.isEmpty()) return 0;
                    // Shifts the visible area into image coordinates so it can index into the tile
                    // image.
                    visArea.setPosition(visArea.left - this.x, visArea.top - this.y);
                    // The point to turn is the on-screen centre of the visible part; on Android
                    // the whole tile's centre is used instead.
                    IntPoint anchorPt = new IntPoint(this.x + visArea.left + visArea.width / 2, this.y + visArea.top + visArea.height / 2);
                    if (GameApp.isAndroid())
                        anchorPt = new IntPoint(this.x + this.width / 2, this.y + this.height / 2);
                    Utils.rotatePointDegrees(anchorPt, center, this.angle);
                    if (this.nokia6681) {
                        int[] px = new int[visArea.width * visArea.height];
                        this.tile.image.getRGB(px, 0, visArea.width, visArea.left, visArea.top, visArea.width, visArea.height);
                        // The rotated buffer is a diag by diag square, e.g. 362 for a 256 by 256
                        // area, so any turn fits. It is drawn with alpha, centred on the turned
                        // point.
                        int diag = (int) Math.sqrt(visArea.width * visArea.width + visArea.height * visArea.height);
                        int[] rot = ImageRotator.rotate(px, visArea.width, visArea.height, this.angle);
                        graphics.drawRGB(rot, 0, diag, anchorPt.x - diag / 2, anchorPt.y - diag / 2, diag, diag, true);
                        return 0;
                    }
                    // sprite transform for a 90, 180 or 270 degree turn
                    int trans = 0;
                    switch (this.angle / 90) {
                        case 1:
                            trans = 5;
                            break;
                        case 2:
                            trans = 3;
                            break;
                        case 3:
                            trans = 6;
                            break;
                    }
                    // Transforms 5, 3 and 6 are the Sprite 90, 180 and 270 rotations; the anchor is
                    // HCENTER|VCENTER, so the region is centred on the turned point.
                    graphics.drawRegion(this.tile.image, visArea.left, visArea.top, visArea.width, visArea.height, trans, anchorPt.x, anchorPt.y, Graphics.HCENTER | Graphics.VCENTER);
                    return 0;
                } catch (Exception e) {
                    GameApp.hookResume();
                    return 0;
                }
            }
            if (this.tile.dataType != 3 && this.tile.dataType != 4) return 0;
            IntRect clip = new IntRect(this.x, this.y, this.width, this.height);
            IntRect anchorCopy = this.anchor;
            IntPoint center = new IntPoint(anchorCopy.centerX(), anchorCopy.centerY());
            boolean rotated = (this.angle / 90 == 1) || (this.angle / 90 == 3);
            if (rotated) {
                anchorCopy = new IntRect(anchorCopy);
                anchorCopy.makeSquare();
            }
            IntRect visArea = clip.intersection(anchorCopy);
            if (visArea == null || visArea.isEmpty()) return 0;
            visArea.setPosition(visArea.left - this.x, visArea.top - this.y);
            int rows = this.tile.tiles.length;
            int cols = this.tile.tiles[0].length;
            // Cell size is the sprite size divided by the grid size, e.g. 256 over 2 columns gives
            // 128.
            int tw = this.width / cols;
            int th = this.width / rows;
            // The 5-pixel margin ignores cells that the visible area only grazes. With tw 128,
            // left 0 and width 128, firstCol is 0 and colCount is 123/128 + 1 = 1 instead of 2.
            int firstCol = (visArea.left + 5) / tw;
            int firstRow = (visArea.top + 5) / th;
            int colCount = (visArea.left + visArea.width - 5) / tw - firstCol + 1;
            int rowCount = (visArea.top + visArea.height - 5) / th - firstRow + 1;
            // Only the visible cell range is passed to updateTiles; cells left null are skipped
            // when drawing.
            this.tile.updateTiles(firstCol, firstRow, colCount, rowCount);
            if (this.angle == 0 || this.angle == 360) {
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < cols; c++) {
                        if (this.tile.tiles[r][c] != null)
                            graphics.drawImage(this.tile.tiles[r][c], this.x + c * tw, this.y + r * th, Graphics.TOP | Graphics.LEFT);
                    }
                }
                return 0;
            }
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    if (this.tile.tiles[r][c] != null) {
                        // Each cell's own centre is turned about the anchor centre, so the grid
                        // keeps its layout after rotation.
                        IntPoint pt = new IntPoint(this.x + c * tw + tw / 2, this.y + r * th + th / 2);
                        Utils.rotatePointDegrees(pt, center, this.angle);
                        if (this.nokia6681) {
                            int[] px = new int[tw * th];
                            this.tile.tiles[r][c].getRGB(px, 0, tw, 0, 0, tw, th);
                            int diag = (int) Math.sqrt(th * th + tw * tw);
                            int[] rot = ImageRotator.rotate(px, tw, th, this.angle);
                            graphics.drawRGB(rot, 0, diag, pt.x - diag / 2, pt.y - diag / 2, diag, diag, true);
                        } else {
                            int trans = 0;
                            switch (this.angle / 90) {
                                case 1:
                                    trans = 5;
                                    break;
                                case 2:
                                    trans = 3;
                                    break;
                                case 3:
                                    trans = 6;
                                    break;
                            }
                            graphics.drawRegion(this.tile.tiles[r][c], 0, 0, tw, th, trans, pt.x, pt.y, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }
            }
            return 0;
        } catch (Exception e) {
            GameApp.hookResume();
            return 0;
        }
    }
}
