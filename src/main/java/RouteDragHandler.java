/**
 * Handles the move and delete entries of the route-edit menu. The move entry stops following and
 * marks route options finished. It then takes either the tapped graph point or a new point snapped
 * onto the tapped segment, and centres the map on it. Finally it sets listener.index to the route
 * item that RouteEditListener.drawBackground will later overwrite, inserting a via item first when
 * needed. The delete entry removes the route item whose coordinates equal the chosen graph entry,
 * then rebuilds the route.
 */
final class RouteDragHandler implements WaypointListener {
  private RouteEditListener listener;
  private final MenuNode moveItem;
  /**
   * Holds pointIndex, segmentIndex, screenX and screenY, in that order, as packed by
   * RouteEditListener.drawRegion.
   */
  private final int[] indices;
  private final MenuNode deleteItem;

  RouteDragHandler(RouteEditListener listener, MenuNode moveItem, int[] indices, MenuNode deleteItem) {
    this.listener = listener;
    this.moveItem = moveItem;
    this.indices = indices;
    this.deleteItem = deleteItem;
  }

  public final void handle(MessageInfo message) {
    if (message == this.moveItem) {
      IntPoint point = null;
      Waypoint dragged;
      int index;
      if (listener.route.isFollowing()) {
        listener.route.setNavigating(false);
      }
      RouteOptions options = listener.route.navLayer.getRouteOptions(0, 1);
      options.finished = true;
      // A non-negative pointIndex means an existing graph point was hit. It is copied so that
      // point keeps its original coordinates for the route search below.
      if (indices[0] >= 0) {
        TrackPoint entry = options.graph.getEntry(indices[0]);
        point = entry;
        dragged = entry.copy();
        index = indices[0];
        listener.route.navLayer.removeRouteItem(0, 1, indices[0]);
      }
      else {
        // Otherwise the tap lies on segment indices[1]. The screen position becomes map
        // coordinates and is moved onto the line between graph entries indices[1] and indices[1] +
        // 1.
        Waypoint waypoint = listener.route.screenToMap(indices[2], indices[3]);
        IntPoint segStart = options.graph.getEntry(indices[1]);
        IntPoint segEnd = options.graph.getEntry(indices[1] + 1);
        IntPoint closest = Utils.closestPointInt(waypoint.x, waypoint.y, segStart.x, segStart.y, segEnd.x, segEnd.y);
        waypoint.x = closest.x;
        waypoint.y = closest.y;
        dragged = waypoint;
        index = indices[1];
        options.graph.setEntry(indices[1] + 1, null, dragged);
        listener.route.navLayer.removeRouteItem(0, 1, indices[1] + 1);
      }
      listener.route.centerOn(dragged);
      // found 1 means the dragged point was found in the route, and index now points at it.
      int found = 0;
      // Only a hit on an existing point can equal a route item exactly; a snapped segment point is
      // new, so point stays null and found stays 0.
      if (point != null) {
        for (int i = 0; i < listener.route.route.getCount(); ++i) {
          IntPoint curItem = listener.route.route.getItem(i);
          if (curItem.x == point.x && curItem.y == point.y) {
            found = 1;
            listener.index = i;
            break;
          }
        }
      }
      if (found == 0) {
        // The graph runs from the end (entry 0) to the start, so entries 1 to index lie ahead of the
        // new point. The loop runs downward and stops at the first match, so the nearest via point
        // ahead wins. With no match, the end, entry 0, is used.
        IntPoint lastPoint = options.graph.getEntry(0);
        int lastX = lastPoint.x;
        int lastY = lastPoint.y;
        for (int i = index; i > 0; --i) {
          TrackPoint prevPoint = options.graph.getEntry(i);
          if (prevPoint.toDisplay()
              && ((GpsWaypoint) prevPoint).name.equals("到达经过点")) {
            lastX = prevPoint.x;
            lastY = prevPoint.y;
            break;
          }
        }
        // A target whose x or y is 0 counts as no target. Then nothing is inserted and
        // listener.index keeps its old value.
        if (lastX != 0 && lastY != 0) {
          for (int i = 0; i < listener.route.route.getCount(); ++i) {
            IntPoint item = listener.route.route.getItem(i);
            if (item.x == lastX && item.y == lastY) {
              listener.index = i;
              // Inserts the dragged point as a via item at the position of the matched route item,
              // so listener.index now names the new item.
              listener.route.route.addItem(i, "经过点", dragged);
              break;
            }
          }
        }
      }
      // When GameApp.isBusy() is true, the hint also offers tapping the route; otherwise it only
      // asks for the confirm key.
      if (GameApp.isBusy()) {
        GameApp.showMessage("拖动后，请点击路线或者按确认键！");
      }
      else {
        GameApp.showMessage("拖动后，请按确认键！");
      }
    }
    else if (deleteItem == message) {
      // data is the graph index that drawRegion boxed. Only the first route item with equal
      // coordinates is removed; with no match, the route is left as it was.
      Integer graphIndex = (Integer) message.data;
      RouteOptions options = this.listener.route.navLayer.getRouteOptions(0, 1);
      IntPoint point = options.graph.getEntry(graphIndex.intValue());
      int x = point.x;
      int y = point.y;
      int i = 0;
      while (i < this.listener.route.route.getCount()) {
        IntPoint item = this.listener.route.route.getItem(i);
        if (item.x == x && item.y == y) {
          this.listener.route.route.removeItem(i);
          this.listener.route.rebuildRoute();
          return;
        }
        else {
          ++i;
        }
      }
    }
  }

}
