/**
 * Result callback that ignores null or empty text and otherwise passes the text and the stored
 * waypoint to the plot's series.addPoint.
 */
final class SearchSubmitHandler implements ResultCallback {
    private final SatellitePlot searchManager;
    private final Waypoint context;

    SearchSubmitHandler(MapScreen outer, SatellitePlot mgr, Waypoint ctx) {
        this.searchManager = mgr;
        this.context = ctx;
    }

    public final void onResult(int id, String text, Object extra) {
        if (text != null && !"".equals(text)) {
            this.searchManager.series.addPoint(text, this.context);
        }
    }
}
