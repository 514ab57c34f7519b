/*
 * Vertical stepper widget with an up button, a track with one row per index from minIndex to
 * maxIndex, and a down button, stacked top to bottom. setCompact and setRange recompute the
 * rectangles from rowHeight, itemHeight and the range. paint draws every part shifted by the
 * origin. handlePress turns a press into a new selectedIndex using the same rectangles, so
 * geometry and hit testing stay in step.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar
{
    /**
     * itemHeight is the width and height of each button and the track width; rowHeight is the
     * vertical spacing of one index on the track.
     */
    public int itemHeight = 17;
    public int rowHeight = 8;
    public int selectedIndex = 7;
    private int maxIndex = 15;
    private int minIndex = 0;
    public boolean visible = true;
    /**
     * Rectangles are in widget-local coordinates; the origin is added only when painting and
     * subtracted when hit testing.
     */
    public Rect upRect = new Rect(0, 0, 0, 0);
    public Rect downRect = new Rect(0, 0, 0, 0);
    public Rect trackRect = new Rect(0, 0, 0, 0);
    public boolean compact = false;
    public int originX = 0;
    public int originY = 0;

    public ScrollBar()
    {
        this.upRect.setLocation(0, 0);
        this.upRect.setSize(this.itemHeight, this.itemHeight);
        this.trackRect.setLocation(0, this.itemHeight + 1);
        this.trackRect.setSize(this.itemHeight, this.rowHeight * (1 + (this.maxIndex - this.minIndex)));
        // 148 matches the computed layout for the defaults: track y 18 plus height 8*16 = 128,
        // plus a 2-pixel gap.
        this.downRect.setLocation(0, 148);
        this.downRect.setSize(this.itemHeight, this.itemHeight);
    }

    /**
     * Compact mode halves the spacing. With the default range of 0 to 15, the track starts at y
     * 10, is 64 high, and the down button is at 76.
     */
    public final void setCompact(boolean compact)
    {
        this.compact = compact;
        if (this.compact)
        {
            this.rowHeight = 4;
            this.itemHeight = 9;
        }
        else
        {
            this.rowHeight = 8;
            this.itemHeight = 17;
        }
        this.upRect.setSize(this.itemHeight, this.itemHeight);
        this.trackRect.setLocation(0, this.itemHeight + 1);
        this.trackRect.setSize(this.itemHeight, this.rowHeight * (1 + (this.maxIndex - this.minIndex)));
        this.downRect.setLocation(0, this.trackRect.y + this.trackRect.height + 2);
        this.downRect.setSize(this.itemHeight, this.itemHeight);
    }
    /**
     * The track's y is kept and only its height and the down button move; for example, a range of
     * 0 to 9 in normal mode gives height 80 and the down button at y 100. selectedIndex is not
     * re-clamped here.
     */
    public final void setRange(int min, int max)
    {
        this.maxIndex = max;
        this.minIndex = min;
        this.trackRect.height = (this.rowHeight * (1 + (this.maxIndex - this.minIndex)));
        this.downRect.setLocation(0, this.trackRect.y + this.trackRect.height + 2);
    }

    /**
     * The arguments are stored crosswise. paint and handlePress always use originY as the
     * horizontal offset and originX as the vertical one, so x still shifts the widget
     * horizontally.
     */
    public final void setOrigin(int x, int y)
    {
        this.originY = x;
        this.originX = y;
    }

    public final void paint(Graphics g)
    {
        // Once the app reports a timeout, nothing is painted.
        if (App.isTimedOut())
        {
            return;
        }

        if (this.visible)
        {
            int x, y, h;
            int rowIndex;

            // The white fill is inset by one pixel so that the black border drawn next frames it.
            g.setColor(16777215);
            g.fillRect(this.originY + this.upRect.x + 1, this.originX + this.upRect.y + 1,
                    this.upRect.width - 1, this.upRect.height - 1);
            g.setColor(0);
            g.drawRect(this.originY + this.upRect.x, this.originX + this.upRect.y,
                    this.upRect.width - 1, this.upRect.height - 1);
            // The two lines form a plus sign, each inset by an eighth of the button size; the down
            // button later gets only the horizontal line, a minus sign.
            g.drawLine(this.originY + this.upRect.x + this.upRect.width / 8, this.originX + this.upRect.y + this.upRect.height / 2,
                    this.originY + this.upRect.x + this.upRect.width - this.upRect.width / 8 - 1, this.originX + this.upRect.y + this.upRect.height / 2);
            g.drawLine(this.originY + this.upRect.x + this.upRect.width / 2, this.originX + this.upRect.y + this.upRect.height / 8,
                    this.originY + this.upRect.x + this.upRect.width / 2, this.originX + this.upRect.y + this.upRect.height - this.upRect.height / 8 - 1);

            // Each row gets a 3-pixel black bar at its vertical middle with a white line inside
            // it, giving one tick per selectable index.
            for (rowIndex = 0; rowIndex < 1 + (this.maxIndex - this.minIndex); rowIndex++)
            {
                g.setColor(0);
                x = this.originY + this.trackRect.x;
                y = this.originX + this.trackRect.y + this.rowHeight * rowIndex - 1;
                g.fillRect(x, y + this.rowHeight / 2, this.trackRect.width, 3);
                g.setColor(16777215);
                g.drawLine(x + 1, y + 1 + this.rowHeight / 2, x + this.trackRect.width - 2, y + 1 + this.rowHeight / 2);
            }

            // A thin vertical rail is drawn through the track's centre, 1 pixel wide inside in
            // compact mode and 3 pixels otherwise, over the full track height.
            if (this.compact)
            {
                x = this.originY + this.trackRect.width/2 - 1;
            }
            else
            {
                x = this.originY + this.trackRect.width/2 - 2;
            }
            y = this.originX + this.trackRect.y - 2;
            h = this.trackRect.height;
            g.setColor(16777215);
            g.fillRect(x + 1, y + 1, this.compact ? 1 : 3, 2 + h);
            g.setColor(0);
            g.drawRect(x, y, 2 + (this.compact ? 0 : 2), 2 + h + 2);

            // The thumb sits on the selected row: with defaults, index 7 puts it at y 18 + 8*7 =
            // 74. It is 4 pixels tall in compact mode and 8 otherwise, with a centre line only in
            // normal mode.
            x = this.originY + this.trackRect.x;
            y = this.originX + this.trackRect.y + this.rowHeight * (this.selectedIndex - this.minIndex);
            g.setColor(16777215);
            g.fillRect(x + 1, y + 1, -2 + this.trackRect.width, 1 + (this.compact ? 2 : 6));
            g.setColor(0);

            g.drawRect(x, y, 2 + (-3 + this.trackRect.width), 2 + (this.compact ? 2 : 6));

            if (!this.compact)
            {
                g.drawLine(x + 2, y + 4, x + (-4 + this.trackRect.width), y + 4);
            }

            x = this.originY + this.downRect.x;
            y = this.originX + this.downRect.y;
            g.setColor(16777215);
            g.fillRect(x + 1, y + 1, this.downRect.width - 1, this.downRect.height - 1);
            g.setColor(0);
            g.drawRect(x, y, this.downRect.width - 1, this.downRect.height - 1);
            g.drawLine(x + this.downRect.width / 8, y + this.downRect.height / 2,
                    x + (this.downRect.width - this.downRect.width / 8), y + this.downRect.height / 2);
            return;
        }
    }

    private boolean hitsAny(int x, int y)
    {
        // A hidden bar hits nothing, so handlePress then declines every press.
        if (this.visible && (this.downRect.contains(x, y)
                || this.upRect.contains(x, y)
                || this.trackRect.contains(x, y)))
            return true;
        return false;
    }

    public final boolean handlePress(int x, int y)
    {
        // True is returned for any hit on the bar, even when the index is already at a limit and
        // does not change.
        if (!hitsAny(x - this.originY, y - this.originX))
        {
            return false;
        }
        x -= this.originY;
        y -= this.originX;

        if (this.upRect.contains(x, y))
        {
            // A step is clamped to the range, so pressing up at minIndex leaves the index there.
            this.selectedIndex -= 1;
            if (this.selectedIndex < this.minIndex)
            {
                this.selectedIndex = this.minIndex;
            }
        }
        else if (this.downRect.contains(x, y))
        {
            this.selectedIndex += 1;
            if (this.selectedIndex > this.maxIndex)
            {
                this.selectedIndex = this.maxIndex;
            }
        }
        else if (this.trackRect.contains(x, y))
        {
            // The row is picked by integer division; in normal mode, local y 50 gives (50-18)/8 =
            // 4, so the index becomes minIndex+4.
            this.selectedIndex = minIndex + ((y - trackRect.y) / this.rowHeight);
        }

        return true;
    }
}
