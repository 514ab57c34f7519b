/*
 * Draws a vertical slider at offsetX and offsetY. It has a top box with a plus sign, a track with
 * one tick per row from minRow to maxRow, a handle at row maxRow minus cursorOffset, and a bottom
 * box with a minus sign. The geometry lives in three rectangles set by the constructor and
 * setRange. paint only reads them and draws in black and white.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollBar
{
    /**
     * Side length of both square buttons and width of the track, in pixels.
     */
    int padding = 17;
    int rowHeight = 8;
    int cursorOffset = 7;
    int maxRow = 15;
    int minRow = 0;
    boolean visible = true;
    IntRect box = new IntRect(0, 0, 0, 0);
    IntRect buttonArea = new IntRect(0, 0, 0, 0);
    IntRect thumb = new IntRect(0, 0, 0, 0);
    boolean narrow = false;
    int offsetY = 0;
    int offsetX = 0;

    public ScrollBar() {
        this.box.setPosition(0, 0);
        this.box.setSize(this.padding, this.padding);
        this.thumb.setPosition(0, this.padding + 1);
        this.thumb.setSize(this.padding, this.padding);
        this.buttonArea.setPosition(0, 148);
        this.buttonArea.setSize(this.padding, this.padding);
    }

    /**
     * The track height is rowHeight per row, and the bottom button sits 2 pixels below the track.
     * With the defaults, 8 * (15 - 0 + 1) = 128, so the button top becomes 18 + 128 + 2 = 148, the
     * value the constructor uses.
     */
    final void setRange(final int minRow, final int maxRow) {
        this.maxRow = maxRow;
        this.minRow = minRow;
        this.thumb.height = this.rowHeight * (this.maxRow - this.minRow + 1);
        this.buttonArea.setPosition(0, this.thumb.top + this.thumb.height + 2);
    }

    public final void paint(final Graphics g) {
        if (GameApp.isTimedOut()) {
            return;
        }
        if (this.visible) {
            g.setColor(16777215);
            g.fillRect(this.offsetX + this.box.left + 1, this.offsetY + this.box.top + 1, this.box.width - 1, this.box.height - 1);
            g.setColor(0);
            g.drawRect(this.offsetX + this.box.left, this.offsetY + this.box.top, this.box.width - 1, this.box.height - 1);
            g.drawLine(this.offsetX + this.box.left + this.box.width / 8, this.offsetY + this.box.top + this.box.height / 2, this.offsetX + this.box.left + this.box.width - this.box.width / 8 - 1, this.offsetY + this.box.top + this.box.height / 2);
            g.drawLine(this.offsetX + this.box.left + this.box.width / 2, this.offsetY + this.box.top + this.box.height / 8, this.offsetX + this.box.left + this.box.width / 2, this.offsetY + this.box.top + this.box.height - this.box.height / 8 - 1);
            // Each tick is a 3-pixel black bar with a white centre line at row i's midpoint, one
            // row per rowHeight.
            for (int i = 0; i < this.maxRow - this.minRow + 1; ++i) {
                g.setColor(0);
                final int x = this.offsetX + this.thumb.left;
                final int y = this.offsetY + this.thumb.top + this.rowHeight * i - 1;
                g.fillRect(x, y + this.rowHeight / 2, this.thumb.width, 3);
                g.setColor(16777215);
                g.drawLine(x + 1, y + 1 + this.rowHeight / 2, x + this.thumb.width - 2, y + 1 + this.rowHeight / 2);
            }
            int n;
            // narrow selects a thinner track groove and a shorter handle. For example, with width
            // 17 the groove starts at x 7 when narrow and at x 6 otherwise.
            if (this.narrow) {
                n = this.offsetX + this.thumb.width / 2 - 1;
            } else {
                n = this.offsetX + this.thumb.width / 2 - 2;
            }
            final int x = n;
            final int y = this.offsetY + this.thumb.top - 2;
            final int thumbHeight = this.thumb.height;
            g.setColor(16777215);
            g.fillRect(x + 1, y + 1, this.narrow ? 1 : 3, thumbHeight + 2);
            g.setColor(0);
            g.drawRect(x, y, (this.narrow ? 0 : 2) + 2, thumbHeight + 2 + 2);
            final int x2 = this.offsetX + this.thumb.left;
            // The handle's y counts rows down from the track top. With the defaults, that is 18 +
            // 8 * (15 - 7) = 82.
            final int y2 = this.offsetY + this.thumb.top + this.rowHeight * (this.maxRow - this.cursorOffset);
            g.setColor(16777215);
            g.fillRect(x2 + 1, y2 + 1, this.thumb.width - 2, (this.narrow ? 2 : 6) + 1);
            g.setColor(0);
            g.drawRect(x2, y2, this.thumb.width - 3 + 2, (this.narrow ? 2 : 6) + 2);
            if (!this.narrow) {
                g.drawLine(x2 + 2, y2 + 4, x2 + this.thumb.width - 4, y2 + 4);
            }
            final int x3 = this.offsetX + this.buttonArea.left;
            final int y3 = this.offsetY + this.buttonArea.top;
            g.setColor(16777215);
            g.fillRect(x3 + 1, y3 + 1, this.buttonArea.width - 1, this.buttonArea.height - 1);
            g.setColor(0);
            g.drawRect(x3, y3, this.buttonArea.width - 1, this.buttonArea.height - 1);
            g.drawLine(x3 + this.buttonArea.width / 8, y3 + this.buttonArea.height / 2, x3 + this.buttonArea.width - this.buttonArea.width / 8, y3 + this.buttonArea.height / 2);
        }
    }
}
