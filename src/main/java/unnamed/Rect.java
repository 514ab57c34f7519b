/*
 * Integer rectangle with its origin at the top-left, used for hit tests, bounding boxes, clipping
 * and animation. The constructors, setSize and setBounds normalize negative sizes, while
 * setLocation, interpolate, makeSquare and includePoint assign fields directly. contains treats
 * the right and bottom edges as exclusive. intersect combines corner tests from intersection with
 * one crossing case and returns null when none applies.
 */
package unnamed;

public final class Rect {
    public int x, y, width, height;

    public Rect() {
        x = y = width = height = 0;
    }

    public final int centerX() {
        // Integer division rounds down for positive widths; for example, x=10 and width=5 give 12.
        return x + width / 2;
    }

    public final int centerY() {
        return y + height / 2;
    }

    public Rect(Rect rc) {
        x = rc.x;
        y = rc.y;
        width = rc.width;
        height = rc.height;
    }

    public Rect(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
        normalize();

    }

    /**
     * Each cast truncates toward zero before normalizing, so 2.9 becomes 2 and -2.9 becomes -2.
     */
    public Rect(double x, double y, double w, double h) {
        this.x = (int) x;
        this.y = (int) y;
        this.width = (int) w;
        this.height = (int) h;
        normalize();
    }

    public final Rect copy() {
        return new Rect(x, y, width, height);
    }

    public final String toString() {
        return new StringBuffer().append("[").append(x)
                .append(",").append(y)
                .append(",").append(width)
                .append(",").append(height)
                .append("]").toString();
    }

    /**
     * Moves the width/height difference from one axis to the other around the centre: width 10 and
     * height 4 give dz=3, so x+=3, y-=3, width 4, height 10, and the centre is unchanged.
     */
    public final void makeSquare() {
        int dz = (width - height) / 2;
        x += dz;
        y -= dz;
        width -= dz * 2;
        height += dz * 2;
    }

    // turns a negative width or height into a positive one, moving the origin accordingly
    private void normalize() {
        if (width < 0) {
            // For example, x=10 and width=-4 become x=6 and width=4, covering the same span.
            x += width;
            width = -width;
        }
        if (height < 0) {
            y += height;
            height = -height;
        }
    }

    public final boolean contains(int ax, int ay) {
        boolean q = false;
        // The far edges are excluded: a rectangle at x=0 with width 10 contains 9 but not 10.
        if (ax < x + width && ax >= x && ay < y + height && ay >= y) {
            q = true;
        }
        return q;
    }

    public final void setSize(int w, int h) {
        width = w;
        height = h;
        normalize();
    }

    public final void setLocation(int ax, int ay) {
        x = ax;
        y = ay;
    }

    public final void setBounds(int ax, int ay, int w, int h) {
        x = ax;
        y = ay;
        width = w;
        height = h;
        normalize();
    }

    /**
     * p2=0 yields r and p2=1 yields r2; x going from 0 to 100 at 0.25 gives 25. Results are
     * truncated and not normalized.
     */
    public final void interpolate(Rect r, Rect r2, double p2) {
        x = (int) (r2.x * p2 + r.x * (1 - p2));
        y = (int) (r2.y * p2 + r.y * (1 - p2));
        width = (int) (r2.width * p2 + r.width * (1 - p2));
        height = (int) (r2.height * p2 + r.height * (1 - p2));
    }

    /**
     * Each axis grows independently. A point before the origin moves the origin there and widens
     * by the same amount, so the far edge stays put: x=10, width=5, ax=4 gives dx=-6, width 11, x
     * 4.
     */
    public final void includePoint(int ax, int ay) {
        int dx, dy;
        dx = ax - x;
        if (dx < 0) {
            width -= dx;
            x += dx;
        } else if (dx > width) {
            width = dx;
        }
        dy = ay - y;
        if (dy < 0) {
            height -= dy;
            y += dy;
        } else if (dy > height) {
            height = dy;
        }
    }

    public final void includeRect(Rect other) {
        includePoint(other.x, other.y);
        // The far corner lies on the exclusive edge, so the union reaches exactly to that edge.
        includePoint(other.x + other.width, other.y + other.height);
    }

    /**
     * Finds a corner of a inside s, trying top-left, bottom-right, top-right, then bottom-left,
     * and clips a to s from that corner. Returns null when no corner of a lies inside s.
     */
    private static Rect intersection(Rect s, Rect a) {
        Rect b = null;
        if (s.contains(a.x, a.y)) {
            // With s=(0,0,10,10) and a=(5,5,10,10), the top-left corner is inside, w=h=5, and the
            // result is (5,5,5,5).
            int w = s.x + s.width - a.x;
            int h = s.y + s.height - a.y;
            b = new Rect(a.x, a.y, a.width < w ? a.width : w,
                    a.height < h ? a.height : h);
        } else if (s.contains(a.x + a.width, a.y + a.height)) {
            int w = a.x + a.width - s.x;
            int h = a.y + a.height - s.y;
            if (w > a.width) {
                w = a.width;
            }
            if (h > a.height) {
                h = a.height;
            }
            b = new Rect(a.x + a.width - w, a.y + a.height - h, w, h);
        } else if (s.contains(a.x + a.width, a.y)) {
            int w = a.x + a.width - s.x;
            int h = s.y + s.height - a.y;
            if (w > a.width) {
                w = a.width;
            }
            if (h > a.height) {
                h = a.height;
            }
            b = new Rect(a.x + a.width - w, a.y, w, h);
        } else if (s.contains(a.x, a.y + a.height)) {
            int w = s.x + s.width - a.x;
            int h = a.y + a.height - s.y;
            if (w > a.width) {
                w = a.width;
            }
            if (h > a.height) {
                h = a.height;
            }
            b = new Rect(a.x, a.y + a.height - h, w, h);
        }
        return b;
    }

    public final boolean isEmpty() {
        if (width <= 0 || height <= 0) {
            return true;
        } else {
            return false;
        }
    }

    public final Rect intersect(Rect other) {
        Rect other1 = null;
        other1 = intersection(this, other);
        if (other1 == null) {
            // If no corner of other is in this, the corners of this are tried in other, which
            // covers one rectangle lying inside the other.
            other1 = intersection(other, this);
        }
        if (other1 == null) {
            // The remaining overlap has no corner inside either rectangle. a is the wider one
            // (other on ties); only a cross where a is wide and short and b is narrow and tall is
            // handled. a=(0,5,20,2) and b=(8,0,4,20) give (8,5,4,2).
            Rect a = other, b = this;
            if (width > other.width) {
                a = this;
                b = other;
            }
            if (a.y >= b.y && a.y + a.height <= b.y + b.height) {
                if (a.x <= b.x && a.x + a.width >= b.x + b.width) {
                    int w = b.width;
                    int h = a.height > b.height ? b.height : a.height;
                    other1 = new Rect(b.x, a.y, w, h);
                }
            }
        }
        // null means none of the handled cases found an overlap.
        return other1;
    }
}
