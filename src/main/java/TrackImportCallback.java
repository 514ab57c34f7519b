/**
 * Takes a typed track name, trims it and, if it is non-blank and its file can be created, opens
 * the track in an editor holding one route that starts at the captured waypoint, turns on edit
 * mode and toggles recording.
 */
final class TrackImportCallback implements ResultCallback {
  private TrackManager controller;

  private final Waypoint source;


  TrackImportCallback(TrackManager controller, Waypoint atCurrentWayPoint) {
    this.controller = controller;
    this.source = atCurrentWayPoint;
  }


  public final void onResult(int reason, String r, Object data) {
    if (r != null && !r.trim().equals("")) {
      if (controller.putBytes(r.trim(), null)) {
        RouteEditor c = controller.getEntry(r.trim());
        Route u = new Route();
        u.addPoint(null, source);
        c.addTrack(u);
        c.setEditMode(true);
        c.toggleRecord();
      }
    }
  }
}
