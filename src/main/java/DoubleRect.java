/**
 * Axis-aligned rectangle of doubles that turns negative sizes positive when built, then tests
 * points and segment endpoints against its bounds.
 */
public final class DoubleRect
{
    public double x;
    public double y;
    public double width;
    public double height;

    public DoubleRect() {
        this.x = 0.0;
        this.y = 0.0;
        this.width = 0.0;
        this.height = 0.0;
    }

    public DoubleRect(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        
        // A negative width moves the origin left: x=5, width=-3 becomes x=2, width=3; height is
        // treated the same way.
        if (this.width < 0.0) {
            this.x += this.width;
            this.width = - this.width;
        }
        
        if (this.height < 0.0) {
            this.y += this.height;
            this.height = - this.height;
        }
    }

    /**
     * Strict comparisons leave the border out: in (0,0,10,10), point (10,5) is outside.
     */
    public final boolean contains(double x2, double y2) {
       return x2 < this.x + this.width && x2 > this.x &&
              y2 < this.y + this.height && y2 > this.y;
    }

    /**
     * Returns false only when both endpoints lie on or beyond the same edge; any other pair counts
     * as crossing.
     */
    public final boolean crossesSegment(DoublePoint start, DoublePoint end) {
        return !((start.x <= this.x && end.x <= this.x) || 
                 (start.x >= this.x + this.width && end.x >= this.x + this.width) || 
                 (start.y <= this.y && end.y <= this.y) || 
                 (start.y >= this.y + this.height && end.y >= this.y + this.height));
    }
}
