/**
 * Builds a context popup at a screen point whose entries depend on the current app state, then
 * acts on the entry picked at that point. showMenu rebuilds the root's children from the reused
 * node fields on each call and stores the point as the menu anchor. handle reads that anchor back,
 * converts it to a map Waypoint and dispatches by comparing the picked message with the node
 * fields by reference. showMenu switches event queueing on the canvas off and handle switches it
 * back on, so the two calls work as a pair.
 */
final class MapActionMenu implements WaypointListener
{
  private MenuNode startPointButton = new MenuNode(" 设为起点 ");
  private MenuNode endPointButton = new MenuNode(" 设为终点 ");
  private MenuNode addPhotoButton = new MenuNode(" 添加照片 ");
  private MenuNode addNoteButton = new MenuNode(" 添加标注 ");
  private MenuNode addFenceButton = new MenuNode(" 添加围栏 ");
  private MenuNode fineMoveButton = new MenuNode(" 细微移动 ");
  private MenuNode endNavigationButton = new MenuNode(" 结束导航 ");
  private MenuNode downloadTrackButton = new MenuNode(" 下载轨迹 ");
  private MenuScreen menu = new MenuScreen();
  
  public MapActionMenu() {
    menu.setScreenStyle(1);
    menu.setSender(this);
  }
  
  public final void showMenu(int dx, int dy) {
    try
    {
      ((UiCanvas)GameApp.canvas).setQueueEvents(false);
      MenuNode root = menu.getRootNode();
      // Children are cleared first because every entry is added again below; without this the list
      // would grow on each call.
      root.clearChildren();
      if (!GameApp.getSkinModel().isNavigating())
      {
        // With maxRetries equal to 2, the nearby-search item replaces the start and end entries,
        // and it is added only when the network is available and the item exists.
        if (GameApp.maxRetries != 2)
        {
          if (!GameApp.getNetwork().isVisible()) {
            root.addChild(startPointButton);
          }
          root.addChild(endPointButton);
        }
        else if ((GameApp.isNetworkAvailable()) && 
          (GameApp.mainScreen.searchNearbyItem != null)) {

          root.addChild(GameApp.mainScreen.searchNearbyItem);
        }
        

        root.addChild(addNoteButton);
      }
      else
      {
        // While navigating, this is the only place the end entry is added; the route block below
        // requires not navigating, so the entry never appears twice.
        endNavigationButton.setTitle(" 关闭导航 ");
        root.addChild(endNavigationButton);
      }
      
      root.addChild(addPhotoButton);
      if (GameApp.getNetwork().isVisible())
        root.addChild(addFenceButton);
      if (!GameApp.busy)
        root.addChild(fineMoveButton);
      // The fine-move entry shows as selected exactly when high resolution is off; picking it
      // flips the mode in handle.
      if (GameApp.getSkinModel().isHighRes())
      {
        fineMoveButton.setSelected(false);
      }
      else
      {
        fineMoveButton.setSelected(true);
      }
      
      if ((GameApp.getSkinModel().hasOverlay("足迹(在线)")) || (GameApp.getSkinModel().hasOverlay("足迹(离线)")) || 
        (GameApp.getSkinModel().hasOverlay("我的足迹"))) {
        root.addChild(downloadTrackButton);
      }
      RouteOptions route;
      if ((!GameApp.getSkinModel().isNavigating()) && 
        ((route = GameApp.getItemList().getActiveRoute()) != null))
      {
        // Route kinds other than 0, 2, 3 and 4 keep whatever title the entry had from an earlier
        // call.
        if (route.kind == 0) {
          endNavigationButton.setTitle(" 关闭轨迹 ");
        } else if (route.kind == 2) {
          endNavigationButton.setTitle(" 关闭指引 ");
        } else if ((route.kind == 3) || 
          (route.kind == 4)) {
          endNavigationButton.setTitle(" 关闭公交 ");
        }
        root.addChild(endNavigationButton);
      }
      
      menu.setAnchor(new IntPoint(dx, dy));
      GameApp.mainScreen.onSetVisible(menu, true);
      GameApp.restartDisplay();
    } catch (Exception e) {
      GameApp.hookResume();
    }
  }
  
  public final void handle(MessageInfo m) {
    ((UiCanvas)GameApp.canvas).setQueueEvents(true);
    IntPoint p = menu.getAnchor();
    Waypoint pt = GameApp.getSkinModel().screenToMap(p.x, p.y);
    if (m == endNavigationButton)
    {
      RouteOptions route = GameApp.getItemList().getActiveRoute();
      GameApp.getItemList().closeRoute(route);
      if (route.kind == 2) {
        GameApp.getSkinModel().clearRoute();
      }
      
    }
    else if (m == startPointButton)
    {
      GameApp.getSkinModel().setStartPoint(pt);
    }
    else if (m == endPointButton)
    {
      GameApp.getSkinModel().setEndPoint(pt);
    }
    else if (m == addPhotoButton)
    {
      GameApp.mainScreen.onMenuAction(10, pt);
    }
    else if (m == addFenceButton)
    {
      GameApp.mainScreen.onMenuAction(9, pt);
    }
    else if (m == addNoteButton)
    {
      GameApp.mainScreen.onMenuAction(6, pt);
    }
    else if (m == fineMoveButton)
    {
      GameApp.getSkinModel().setHighResolution(!GameApp.getSkinModel().isHighRes());
    }
    else if (m == downloadTrackButton)
    {
      // This box reaches 6 screen pixels to each side of the anchor: for anchor (100, 200) the
      // corners are screen (94, 206) and (106, 194). The width and height sent are the
      // map-coordinate differences between those corners.
      IntPoint topLeft = GameApp.getSkinModel().screenToMap(p.x - 6, p.y + 6);
      IntPoint bottomRight = GameApp.getSkinModel().screenToMap(p.x + 6, p.y - 6);
      ServerApi.getTrackAt(0L, GameApp.getSkinModel().getZoomLevel(), GameApp.getSkinModel().getCoordType(), 
        topLeft.x, topLeft.y, bottomRight.x - topLeft.x, bottomRight.y - topLeft.y, new TrackUploadCallback(this));
    }
  }
}
