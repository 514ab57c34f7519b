// A simple wrapper class which maps a node id to the node location
public final class RoutePoint {

    public int index;

    public IntRect position;

    /**
     * Holds the given IntRect by reference, so later changes to it show here.
     */
    RoutePoint(final RouteOptions options, final int index,
               final IntRect location) {
        this.index = index;
        position = location;
    }
}
