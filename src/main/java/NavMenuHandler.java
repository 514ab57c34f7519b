/**
 * Menu callback for the two navigation entries that RouteEndpointListener builds. It matches the
 * message by identity: the drive item calls planRoute and the bus item calls startNavigation on
 * the owner's route. Any other message is ignored.
 */
final class NavMenuHandler implements WaypointListener {
  private RouteEndpointListener owner;
  private final MenuNode driveItem;
  private final MenuNode busItem;

  NavMenuHandler(RouteEndpointListener owner, MenuNode driveItem, MenuNode busItem) {
    this.owner = owner;
    this.driveItem = driveItem;
    this.busItem = busItem;
  }

  public final void handle(MessageInfo message) {
    if (message == this.driveItem) {
      this.owner.route.planRoute();
    }
    else if (message == this.busItem) {
      this.owner.route.startNavigation();
    }
  }

}
