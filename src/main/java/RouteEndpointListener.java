/**
 * Draw listener that keeps the route's startPoint, endPoint and route list in step with a layer of
 * GpsWaypoints named "起点", "终点" and "经过点". drawForeground names and links a newly placed point,
 * and drawBackground copies a moved endpoint. drawOverlay reassigns the endpoints after a change
 * at index 0 or at the last index. When the layer is empty, it calls navLayer.setPosition with the
 * route id and 2 and clears all three route fields. drawRegion offers drive and bus navigation
 * entries.
 */
final class RouteEndpointListener implements DrawListener {
  final LayerManager route;

  RouteEndpointListener(LayerManager route) {
    this.route = route;
  }

  public final void clear() {
  }

  public final void drawRegion(int screenX, int screenY, MapLayer layer, int pointIndex, int segmentIndex, MenuNode menu) {
    if (layer.getCount() > 0) {
      GpsWaypoint first = (GpsWaypoint) layer.getItem(0);
      // && binds tighter than ||. So the entries appear with two or more points, or with a single
      // point named "终点" when GameApp.getNetwork().isEmpty() is true.
      if (layer.getCount() >= 2
          || first.name.equals("终点") && GameApp.getNetwork().isEmpty()) {
        MenuNode driveItem = new MenuNode("驾车导航");
        MenuNode busItem = new MenuNode("公交导航");
        // One handler serves both items; it tells them apart by identity.
        NavMenuHandler sender = new NavMenuHandler(this, driveItem, busItem);
        driveItem.sender = sender;
        busItem.sender = sender;
        menu.addChild(driveItem);
        menu.addChild(busItem);
      }
    }
  }

  public final void drawBackground(MapLayer layer, int index) {
    GpsWaypoint waypoint = (GpsWaypoint) layer.getItem(index);
    if (waypoint.name.equals("起点")) {
      IntPoint point = layer.getItem(0);
      route.startPoint.x = point.x;
      route.startPoint.y = point.y;
    }
    else if (waypoint.name.equals("终点")) {
      IntPoint point = layer.getItem(index);
      route.endPoint.x = point.x;
      route.endPoint.y = point.y;
    }
  }

  public final void drawForeground(MapLayer layer, int index) {
    GpsWaypoint added = layer.getRow(index);
    // With exactly two points, the new one becomes the opposite end of the current point. If the
    // current point is "起点", a "终点" is appended to the route. If it is "终点", a "起点" is inserted at
    // position 0.
    if (layer.getCount() == 2) {
      GpsWaypoint current = (GpsWaypoint) layer.getCurrent();
      if (current.name.equals("起点")) {
        route.endPoint = new Waypoint(added.x, added.y, added.state);
        route.route.addPoint("终点", route.endPoint);
      }
      else if (current.name.equals("终点")) {
        route.startPoint = new Waypoint(added.x, added.y, added.state);
        route.route.addItem(0, "起点", route.startPoint);
      }
    }
    else if (index == layer.getCount() - 1) {
      added.name = "终点";
      route.endPoint.x = added.x;
      route.endPoint.y = added.y;
      ((GpsWaypoint) layer.getItem(index - 1)).name = "经过点";
    }
    else {
      ((GpsWaypoint) layer.getItem(index)).name = "经过点";
    }
  }

  public final void drawOverlay(MapLayer layer, int index) {
    // At index 0, if two or more points remain, the current point becomes "起点" and its coordinates
    // go into startPoint; otherwise startPoint becomes null.
    if (index == 0) {
      if (layer.getCount() >= 2) {
        GpsWaypoint current = (GpsWaypoint) layer.getCurrent();
        route.startPoint.x = current.x;
        route.startPoint.y = current.y;
        current.name = "起点";
      }
      else {
        route.startPoint = null;
      }
    }
    else if (index == layer.getCount() - 1) {
      // At the last index other than 0, e.g. index 2 of 3 points, that point becomes "终点" and its
      // coordinates go into endPoint; a single point at index 0 only clears endPoint.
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
    if (layer.getCount() == 0) {
      route.navLayer.setPosition(route.route.id, 2);
      route.startPoint = null;
      route.endPoint = null;
      route.route = null;
    }
  }

}
