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
    appendItem("正在搜索，请稍候", null);
  }

  public final void onCommand(Marker paramTreeNode)
  {
    if (paramTreeNode == null)
      return;
    if (paramTreeNode == this.routeDetailCommand) {
      if (this.selectedIndex < 0) {
        return;
      }
      BusStop localBusStop2 = (BusStop)getSelectedItem().payload;
      if (localBusStop2 == null) {
        return;
      }
      LineInfo localLineInfo = new LineInfo();
      localLineInfo.csid = localBusStop2.kind;
      localLineInfo.lineCode = localBusStop2.code;
      BusLineScreen localBusLineScreen = new BusLineScreen(this, localLineInfo);
      localBusLineScreen.searchLine(localLineInfo.csid);
      AppController.pushScreen(localBusLineScreen);
    }
    if (paramTreeNode == this.viewOnMapCommand) {
      if (this.selectedIndex < 0) {
        return;
      }
      BusStop localBusStop1 = (BusStop)getSelectedItem().payload;

      AppController.getZoomBar().centerOn(localBusStop1.location);
      AppController.canvas.showScreen(this);
      MapMarker localMapMarker = AppController.getZoomBar().getMarkAt(localBusStop1.order, 7);

      if (localMapMarker == null) {
        localMapMarker = new MapMarker(7, localBusStop1.order, localBusStop1.location, localBusStop1.stopName, false, localBusStop1);

        localMapMarker.setClearButtonVisible(true);
        localMapMarker.text2 = localBusStop1.stopName;
        AppController.getZoomBar().addMark(localMapMarker);
        this.pendingTracks.addElement(localMapMarker);
      }
      localMapMarker.setClearButtonVisible(true);
      AppController.returnToCanvas();
    }
    else if (paramTreeNode == this.navigateCommand) {
      if (this.selectedIndex < 0) {
        return;
      }
      BusStop localBusStop3 = (BusStop)getSelectedItem().payload;

      AppController.getZoomBar().routeTo(localBusStop3.location);
      onBack();
      AppController.pushScreen(AppController.canvas);
    }
    else if (paramTreeNode == this.showAllCommand) {
      this.showAll = (!this.showAll);
      ((TreeNode) paramTreeNode).marked = this.showAll;
      setShowAll(this.showAll);
      if (this.showAll) {
        AppController.canvas.showScreen(this);
        AppController.pushScreen(AppController.canvas);
      }
    }
  }

  private void setShowAll(boolean paramBoolean) {
    this.showAll = paramBoolean;
    if (this.showAll) {
      TransformPoint[] arrayOfPoint = new TransformPoint[this.items.size()];
      for (int i = 0; i < this.items.size(); i++) {
        BusStop localBusStop = (BusStop)((MenuItem)this.items.elementAt(i)).payload;
        if (localBusStop == null) {
          return;
        }
        MapMarker localMapMarker = AppController.getZoomBar().getMarkAt(localBusStop.order, 7);
        if (localMapMarker == null) {
          localMapMarker = new MapMarker(7, localBusStop.order, localBusStop.location, localBusStop.stopName, false, localBusStop);

          localMapMarker.text2 = localBusStop.stopName;
          localMapMarker.setClearButtonVisible(true);
          this.pendingTracks.addElement(localMapMarker);
          AppController.getZoomBar().addMark(localMapMarker);
        }
        localMapMarker.setClearButtonVisible(true);
        arrayOfPoint[i] = localBusStop.location;
      }
      AppController.getZoomBar().fitPoints(arrayOfPoint);
    }
    else {
      clearTracks();
    }
    AppController.refreshCanvas();
  }

  public final void requestNearby() {
    Rect localRect = AppController.getZoomBar().getViewBounds();
    String url = ServerUrls.searchNearBusStationsUrl(localRect.x, localRect.y, localRect.width, localRect.height, 0);

    AppController.enqueueRequest(0L, url, this);
  }

  private void clearTracks() {
    MapController localMapController = AppController.getZoomBar();
    for (int i = 0; i < this.pendingTracks.size(); i++) {
      localMapController.removeMark((MapMarker)this.pendingTracks.elementAt(i));
    }
    this.pendingTracks.removeAllElements();
  }

  public final void onResponse(HttpRequest paramHttpRequest)
  {
    if (paramHttpRequest.success) {
      clearTracks();
      clearItems();

      Vector localVector = CommonUtils.parseStringList(paramHttpRequest.data);
      int i = Integer.parseInt((String)localVector.elementAt(0));

      // after the count, each result takes six fields
      for (int j = 0; j < i; j++) {
        BusStop localBusStop = new BusStop();
        localBusStop.order = Integer.parseInt((String)localVector.elementAt(1 + j * 6));
        localBusStop.location = new TransformPoint(Integer.parseInt((String)localVector.elementAt(3 + j * 6)), Integer.parseInt((String)localVector.elementAt(4 + j * 6)), AppController.getZoomBar().getMapTypeCode());

        localBusStop.kind = Integer.parseInt((String)localVector.elementAt(5 + j * 6));
        localBusStop.code = ((String)localVector.elementAt(6 + j * 6));
        localBusStop.stopName = new StringBuffer(String.valueOf((String)localVector.elementAt(2 + j * 6))).append(" - ").append(localBusStop.code).toString();

        appendItem(localBusStop.stopName, localBusStop);
      }
    }
    else {
      CommonUtils.showTipAndWait("获取失败");
    }
  }
}
