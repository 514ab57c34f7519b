/**
 * Keeps startPoint, endPoint and the start and end names consistent as layer points are added,
 * moved or removed.
 */
final class RouteEndpointListener implements DrawListener {
  final LayerManager route;

  RouteEndpointListener(LayerManager route) {
    this.route = route;
  }

  public final void clear() {
  }

  public final void drawRegion(int tag, int val, MapLayer layer, int mapX, int mapY, MenuNode menu) {
    if (layer.getCount() > 0) {
      GpsWaypoint waypoint2 = (GpsWaypoint) layer.getItem(0);
      // Navigation needs two points, or a lone destination while the network is connected.
      if (layer.getCount() >= 2
          || waypoint2.name.equals("终点") && GameApp.getNetwork().isEmpty()) {
        MenuNode menuItem = new MenuNode("驾车导航");
        MenuNode menuItem2 = new MenuNode("公交导航");
        NavMenuHandler sender = new NavMenuHandler(this, menuItem, menuItem2);
        menuItem.sender = sender;
        menuItem2.sender = sender;
        menu.addChild(menuItem);
        menu.addChild(menuItem2);
      }
    }
  }

  public final void drawBackground(MapLayer layer, int index) {
    GpsWaypoint waypoint2 = (GpsWaypoint) layer.getItem(index);
    if (waypoint2.name.equals("起点")) {
      IntPoint point = layer.getItem(0);
      route.startPoint.x = point.x;
      route.startPoint.y = point.y;
    }
    else if (waypoint2.name.equals("终点")) {
      IntPoint point = layer.getItem(index);
      route.endPoint.x = point.x;
      route.endPoint.y = point.y;
    }
  }

  public final void drawForeground(MapLayer layer, int index) {
    GpsWaypoint waypoint2 = layer.getRow(index);
    // With two points, the added point becomes the end when the current point is the start, and
    // becomes the start otherwise.
    if (layer.getCount() == 2) {
      GpsWaypoint current = (GpsWaypoint) layer.getCurrent();
      if (current.name.equals("起点")) {
        route.endPoint = new Waypoint(waypoint2.x, waypoint2.y, waypoint2.state);
        route.route.addPoint("终点", route.endPoint);
      }
      else if (current.name.equals("终点")) {
        route.startPoint = new Waypoint(waypoint2.x, waypoint2.y, waypoint2.state);
        route.route.addItem(0, "起点", route.startPoint);
      }
    }
    else if (index == layer.getCount() - 1) {
      waypoint2.name = "终点";
      IntPoint point = waypoint2;
      route.endPoint.x = point.x;
      route.endPoint.y = point.y;
      ((GpsWaypoint) layer.getItem(index - 1)).name = "经过点";
    }
    else {
      ((GpsWaypoint) layer.getItem(index)).name = "经过点";
    }
  }

  public final void drawOverlay(MapLayer layer, int index) {
    if (index == 0) {
      if (layer.getCount() >= 2) {
        GpsWaypoint waypoint2 = (GpsWaypoint) layer.getCurrent();
        route.startPoint.x = waypoint2.x;
        route.startPoint.y = waypoint2.y;
        waypoint2.name = "起点";
      }
      else {
        route.startPoint = null;
      }
    }
    else if (index == layer.getCount() - 1) {
      if (index > 0) {
        IntPoint point = layer.getItem(index);
        route.endPoint.x = point.x;
        route.endPoint.y = point.y;
        ((GpsWaypoint) layer.getItem(index)).name = "终点";
      }
      else {
        route.endPoint = null;
      }
    }
    // An empty layer clears all route state and sets the nav layer state to 2.
    if (layer.getCount() == 0) {
      route.navLayer.setPosition(route.route.id, 2);
      route.startPoint = null;
      route.endPoint = null;
      route.route = null;
    }
  }

}
