/**
 * Mutable integer point that can be copied into a DoublePoint with the same coordinates.
 */
public class IntPoint {
    public int x; 
    public int y;

    public IntPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final DoublePoint toDoublePoint() {
        return new DoublePoint(x, y);
    }
}
