/**
 * Draw listener for editing a route that already exists. drawRegion adds "drag" and "delete via
 * point" entries to a tap menu, served by one RouteDragHandler. drawBackground later copies the
 * moved layer point into route item index, keeps startPoint or endPoint equal to the route ends,
 * and rebuilds with voice turned off. clear drops the start, end and route references.
 */
final class RouteEditListener implements DrawListener {
  int index;
  final LayerManager route;

  RouteEditListener(LayerManager route) {
    this.route = route;
    this.index = 0;
  }

  public final void clear() {
    route.startPoint = null;
    route.endPoint = null;
    route.route = null;
  }

  public final void drawRegion(int screenX, int screenY, MapLayer layer, int pointIndex, int segmentIndex, MenuNode menu) {
    // The menu gets entries only when the layer has at least two points.
    if (layer.getCount() >= 2) {
      MenuNode moveItem = new MenuNode("拖动改变路线");
      MenuNode deleteItem = new MenuNode("删除经过点");
      int[] indices = new int[] { pointIndex, segmentIndex, screenX, screenY };
      RouteDragHandler sender = new RouteDragHandler(this, moveItem, indices, deleteItem);
      moveItem.sender = sender;
      menu.addChild(moveItem);
      // Delete is offered only after graph entry 0, and only for entries that toDisplay() accepts
      // and that are named "到达经过点".
      if (pointIndex > 0) {
        RouteOptions options = route.navLayer.getRouteOptions(0, 1);
        TrackPoint p = options.graph.getEntry(pointIndex);
        if (p.toDisplay() && ((GpsWaypoint) p).name.equals("到达经过点")) {
          deleteItem.sender = sender;
          menu.addChild(deleteItem);
          deleteItem.data = new Integer(pointIndex);
        }

      }
    }
  }

  public final void drawBackground(MapLayer layer, int pointIndex) {
    IntPoint point = layer.getItem(pointIndex);
    // index comes from RouteDragHandler's move handling. The route item is changed in place, and
    // item 0 or the last item also updates startPoint or endPoint.
    IntPoint item = this.route.route.getItem(this.index);
    item.x = point.x;
    item.y = point.y;
    if (this.index == 0) {
      route.startPoint.x = item.x;
      route.startPoint.y = item.y;
    }
    else if (this.index == this.route.route.getCount() - 1) {
      route.endPoint.x = item.x;
      route.endPoint.y = item.y;
    }
    // Voice is switched off before the rebuild that the drag causes.
    this.route.voiceEnabled = false;
    this.route.rebuildRoute();
  }

  public final void drawForeground(MapLayer layer, int index) {
  }

  public final void drawOverlay(MapLayer layer, int index) {
  }

}
