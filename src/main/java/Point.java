/**
 * Holds one mutable integer coordinate pair, filled in by PointList.addPoint.
 */
public final class Point {
    public int xCoord;
    public int yCoord;

    public Point(PointList list) {}
}
