/**
 * Takes a typed track name; for a non-blank name it creates an empty track file under the
 * untrimmed name and, only if that succeeds, starts recording it and shows it on the map.
 */
final class TrackCreateCallback implements ResultCallback {
  private TrackManager controller;


  TrackCreateCallback(TrackManager controller) {
      this.controller = controller;
  }


  public final void onResult(int reason, String r, Object data) {
      if (r == null || r.trim().equals("")) {
          return;
      }
      if (controller.putBytes(r, null)) {
          controller.containsKey(r);
          controller.getEntry(r);
      }
  }
}
