final class MarkerAddHandler implements ResultCallback {
    private final Waypoint context;
    private final RouteEditor markers;

    MarkerAddHandler(MapScreen outer, Waypoint ctx, RouteEditor mgr) {
        this.context = ctx;
        this.markers = mgr;
    }

    public final void onResult(int id, String text, Object extra) {
        if (text != null && !"".equals(text)) {
            // Copies position and state into a new GpsWaypoint, so renaming it leaves the context
            // waypoint untouched.
            GpsWaypoint wp = new GpsWaypoint(this.context.x, this.context.y, this.context.state);
            wp.name = text;
            this.markers.addWaypoint(wp);
        }
    }
}
