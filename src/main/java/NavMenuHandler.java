final class NavMenuHandler implements WaypointListener {
  private RouteEndpointListener owner;
  private final MenuItem2 driveItem;
  private final MenuItem2 busItem;

  NavMenuHandler(RouteEndpointListener owner, MenuItem2 driveItem, MenuItem2 busItem) {
    this.owner = owner;
    this.driveItem = driveItem;
    this.busItem = busItem;
  }

  /**
   * Menu items are matched by identity: drive plans the route and bus starts navigation.
   */
  public final void handle(MessageInfo message) {
    if (message == this.driveItem) {
      this.owner.route.planRoute();
    }
    else if (message == this.busItem) {
      this.owner.route.startNavigation();
    }
  }

}
