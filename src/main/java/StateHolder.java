/**
 * Holds a LayerManager and edits its route state, either clearing the route and both endpoints or
 * removing one route point by coordinates.
 */
public class StateHolder {
    public final LayerManager target;

    public void clearTarget() {
        target.route = null;
        target.startPoint = null;
        target.endPoint = null;
    }

    /**
     * Removes only the first point matching both x and y; nothing happens when no point matches.
     */
    public void removeEntryAt(int x, int y) {
        for (int i = 0; i < this.target.route.getCount(); i++) {
            IntPoint point = this.target.route.getItem(i);
            if (point.x == x && point.y == y) {
                this.target.route.removeAt(i);
                return;
            }
        }
    }

    public StateHolder(LayerManager target) {
        this.target = target;
    }
}
