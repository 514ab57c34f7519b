/*
 * Holds x and y with a long timestamp; the constructor only stores the three values.
 */
package unnamed;

public final class TimestampedPoint {
    public int x,y;
    public long timestamp;

    public TimestampedPoint(int x, int y, long timestamp) {
      this.y = y;
      this.x = x;
      this.timestamp = timestamp;
    }

}
