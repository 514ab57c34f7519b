/*
 * Axis-aligned rectangle in double coordinates, kept with non-negative width and height, with a
 * strict point-inside test and a box overlap test.
 */
package unnamed;

public final class Bounds {
  public double x = 0;
  public double y = 0;
  public double width = 0;
  public double height = 0;

  public Bounds() {
  }

  public Bounds(double x, double y, double w, double h) {
    this.x = x;
    this.y = y;
    this.width = w;
    this.height = h;
    this.normalize();
  }

  /**
   * Flips a negative extent so the same area has a positive size: x=10, width=-4 becomes x=6,
   * width=4.
   */
  private void normalize() {
    if (this.width < 0) {
      // 翻转到正方向
      this.x += this.width;
      this.width = -this.width;
    }
    if (this.height < 0) {
      // 翻转到正方向
      this.y += this.height;
      this.height = -this.height;
    }
  }

  /**
   * The comparisons are strict, so points lying on an edge count as outside.
   */
  public final boolean contains(double xx, double yy) {
    if (xx < this.x + this.width && xx > this.x
        && yy < this.y + this.height && yy > this.y) {
      return true;
    }
    return false;
  }

  /**
   * Treats lt and rb as opposite corners (first as x, second as y) and returns false only when
   * both lie on or beyond the same edge, so a box that only touches an edge does not intersect.
   */
  public final boolean intersects(Vec2 lt, Vec2 rb) {
    if ((lt.first <= this.x && rb.first <= this.x)
        || (lt.first >= this.x + this.width && rb.first >= this.x + this.width)
        || (lt.second <= this.y && rb.second <= this.y)
        || (lt.second >= this.y + this.height&& rb.second >= this.y + this.height)) {
      return false;
    }
    return true;
  }
}
