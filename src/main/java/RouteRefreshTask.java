/**
 * Runnable that only calls checkLicense on the route.
 */
final class RouteRefreshTask implements Runnable {
  private LayerManager route;

  RouteRefreshTask(LayerManager route) {
    this.route = route;
  }

  public final void run() {
    this.route.checkLicense();
  }

}
