/**
 * Runnable that calls GameApp.destroyApp() when the route's map type is "OUTDOOR" and
 * License.checkLicense("ODM") returns a negative value.
 */
final class OutdoorCheckTask implements Runnable {
  private LayerManager route;

  OutdoorCheckTask(LayerManager route) {
    this.route = route;
  }

  public final void run() {
    if (this.route.mapType.equals("OUTDOOR")
        && License.checkLicense("ODM") < 0) {
      GameApp.destroyApp();
    }
  }

}
