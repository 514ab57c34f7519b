/**
 * Mutable pair of double coordinates, held in public x and y fields.
 */
public final class DoublePoint
{
    public double x;
    public double y;

    public DoublePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
