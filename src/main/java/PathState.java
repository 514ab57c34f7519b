/*
 * Holds public path-tracking fields with their defaults; the constructor ignores its RouteOptions
 * argument, and RouteOptions sets mode after creating one.
 */
import java.util.Vector;

public final class PathState {
    public double startX = 0.0;
    public double startY = -1;
    public int mode = 0;
    public BackoffTimer bounds = new BackoffTimer(10000,10000);
    public double tolerance = 0.05;
    public long timestamp = 0;

    public double weight = 0.0;

    public Vector segments = new Vector();

    public PathState(final RouteOptions options) {
    }
}
