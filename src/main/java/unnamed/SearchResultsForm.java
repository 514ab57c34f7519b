/*
 * Menu screen listing nearby bus stations, each item carrying a BusStop payload. requestNearby
 * asks the server for stations inside the current map view, and onResponse rebuilds the list from
 * the reply. The commands then center on one stop, open its line detail, route to it, or toggle
 * markers for every result. pendingTracks records only the markers this form added to the map, so
 * clearTracks removes those and leaves other markers in place.
 */
package unnamed;

import java.util.Vector;

public final class SearchResultsForm extends MenuScreen
  implements ActionListener, NetworkListener
{
  public boolean showAll = false;
  public final TreeNode viewOnMapCommand = new TreeNode("在地图上查看");
  public final TreeNode routeDetailCommand = new TreeNode("线路详情");
  public final TreeNode navigateCommand = new TreeNode("导航到该地");
  public final TreeNode showAllCommand = new TreeNode("显示所有标记");
  public final TreeNode backCommand = new TreeNode("返回");
  public Vector pendingTracks = new Vector();

  public SearchResultsForm()
  {
    super("搜索结果", null);

    StringCache.getInstance();
    AppController.getZoomBar().refreshMarks();
    addItem(this.viewOnMapCommand);
    addItem(this.routeDetailCommand);
    addItem(this.navigateCommand);
    addItem(this.showAllCommand);
    addItem(this.backCommand);
    clearTracks();
    // Placeholder row with no payload until the reply arrives; route detail and setShowAll stop
    // when they meet a null payload.
    appendItem("正在搜索，请稍候", null);
  }

  public final void onCommand(Marker command)
  {
    if (command == null)
      return;
    if (command == this.routeDetailCommand) {
      if (this.selectedIndex < 0) {
        return;
      }
      BusStop stop = (BusStop)getSelectedItem().payload;
      if (stop == null) {
        return;
      }
      LineInfo lineInfo = new LineInfo();
      // The stop's kind becomes the line's csid and its code becomes the line code, and the line
      // search starts before the screen is pushed.
      lineInfo.csid = stop.kind;
      lineInfo.lineCode = stop.code;
      BusLineScreen lineScreen = new BusLineScreen(this, lineInfo);
      lineScreen.searchLine(lineInfo.csid);
      AppController.pushScreen(lineScreen);
    }
    if (command == this.viewOnMapCommand) {
      if (this.selectedIndex < 0) {
        return;
      }
      BusStop stop = (BusStop)getSelectedItem().payload;

      AppController.getZoomBar().centerOn(stop.location);
      AppController.canvas.showScreen(this);
      // Markers are keyed by stop order and type 7; an existing one is reused, and only a new one
      // is added to the map and to pendingTracks.
      MapMarker marker = AppController.getZoomBar().getMarkAt(stop.order, 7);

      if (marker == null) {
        marker = new MapMarker(7, stop.order, stop.location, stop.stopName, false, stop);

        marker.setClearButtonVisible(true);
        marker.bubbleText = stop.stopName;
        AppController.getZoomBar().addMark(marker);
        this.pendingTracks.addElement(marker);
      }
      marker.setClearButtonVisible(true);
      AppController.returnToCanvas();
    }
    else if (command == this.navigateCommand) {
      if (this.selectedIndex < 0) {
        return;
      }
      BusStop stop = (BusStop)getSelectedItem().payload;

      AppController.getZoomBar().routeTo(stop.location);
      // Navigation leaves this list through onBack and then pushes the map canvas.
      onBack();
      AppController.pushScreen(AppController.canvas);
    }
    else if (command == this.showAllCommand) {
      // Each press flips showAll and the command's check mark; only turning it on switches to the
      // canvas.
      this.showAll = (!this.showAll);
      ((TreeNode) command).marked = this.showAll;
      setShowAll(this.showAll);
      if (this.showAll) {
        AppController.canvas.showScreen(this);
        AppController.pushScreen(AppController.canvas);
      }
    }
  }

  private void setShowAll(boolean enabled) {
    this.showAll = enabled;
    if (this.showAll) {
      // The array has one slot per item; a null payload ends the method at once, which skips
      // fitPoints and the canvas refresh.
      TransformPoint[] points = new TransformPoint[this.items.size()];
      for (int i = 0; i < this.items.size(); i++) {
        BusStop stop = (BusStop)((MenuItem)this.items.elementAt(i)).payload;
        if (stop == null) {
          return;
        }
        MapMarker marker = AppController.getZoomBar().getMarkAt(stop.order, 7);
        if (marker == null) {
          marker = new MapMarker(7, stop.order, stop.location, stop.stopName, false, stop);

          marker.bubbleText = stop.stopName;
          marker.setClearButtonVisible(true);
          this.pendingTracks.addElement(marker);
          AppController.getZoomBar().addMark(marker);
        }
        marker.setClearButtonVisible(true);
        points[i] = stop.location;
      }
      AppController.getZoomBar().fitPoints(points);
    }
    else {
      // Turning it off removes only the markers this form added.
      clearTracks();
    }
    AppController.refreshCanvas();
  }

  public final void requestNearby() {
    // The visible map rectangle's x, y, width and height go into the query, and the reply arrives
    // at onResponse.
    Rect bounds = AppController.getZoomBar().getViewBounds();
    String url = ServerUrls.searchNearBusStationsUrl(bounds.x, bounds.y, bounds.width, bounds.height, 0);

    AppController.enqueueRequest(0L, url, this);
  }

  private void clearTracks() {
    MapController map = AppController.getZoomBar();
    for (int i = 0; i < this.pendingTracks.size(); i++) {
      map.removeMark((MapMarker)this.pendingTracks.elementAt(i));
    }
    this.pendingTracks.removeAllElements();
  }

  public final void onResponse(HttpRequest request)
  {
    if (request.success) {
      // Old markers and rows are cleared before the new results are added.
      clearTracks();
      clearItems();

      Vector values = CommonUtils.parseStringList(request.data);
      int count = Integer.parseInt((String)values.elementAt(0));

      // after the count, each result takes six fields
      for (int j = 0; j < count; j++) {
        // Result j spans elements 1+6j to 6+6j as order, name, x, y, kind and code, so result 1
        // uses elements 7 to 12.
        BusStop stop = new BusStop();
        stop.order = Integer.parseInt((String)values.elementAt(1 + j * 6));
        // Coordinates are tagged with the map's current type code.
        stop.location = new TransformPoint(Integer.parseInt((String)values.elementAt(3 + j * 6)), Integer.parseInt((String)values.elementAt(4 + j * 6)), AppController.getZoomBar().getMapTypeCode());

        stop.kind = Integer.parseInt((String)values.elementAt(5 + j * 6));
        stop.code = ((String)values.elementAt(6 + j * 6));
        // The row label joins name and code, for example "Central - 12".
        stop.stopName = new StringBuffer(String.valueOf((String)values.elementAt(2 + j * 6))).append(" - ").append(stop.code).toString();

        appendItem(stop.stopName, stop);
      }
    }
    else {
      CommonUtils.showTipAndWait("获取失败");
    }
  }
}
