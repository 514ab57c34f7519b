/**
 * Context menu rebuilt on each showMenu from the navigation state. handle acts on the world point
 * under the menu anchor.
 */
final class MapActionMenu implements WaypointListener
{
  private MenuItem2 startPointButton = new MenuItem2(" 设为起点 ");
  private MenuItem2 endPointButton = new MenuItem2(" 设为终点 ");
  private MenuItem2 addPhotoButton = new MenuItem2(" 添加照片 ");
  private MenuItem2 addNoteButton = new MenuItem2(" 添加标注 ");
  private MenuItem2 addFenceButton = new MenuItem2(" 添加围栏 ");
  private MenuItem2 fineMoveButton = new MenuItem2(" 细微移动 ");
  private MenuItem2 endNavigationButton = new MenuItem2(" 结束导航 ");
  private MenuItem2 downloadTrackButton = new MenuItem2(" 下载轨迹 ");
  private MenuScreen menu = new MenuScreen();
  
  public MapActionMenu() {
    menu.setCompact(1);
    menu.setListener(this);
  }
  
  public final void showMenu(int dx, int dy) {
    try
    {
      ((UiCanvas)App.canvas).setQueueEvents(false);
      MenuItem2 root = menu.getRoot2();
      // Cleared so that buttons from earlier showings do not pile up.
      root.clearChildren();
      if (!App.getSkinModel().isNavigating())
      {
        // When maxRetries is 2, the shared context item replaces the start and end buttons, and
        // only when the network is available.
        if (App.maxRetries != 2)
        {
          if (!App.getNetwork().isTrackingMode()) {
            root.addChild(startPointButton);
          }
          root.addChild(endPointButton);
        }
        else if ((App.isNetworkAvailable()) && 
          (App.mainScreen.contextItem != null)) {

          root.addChild(App.mainScreen.contextItem);
        }
        

        root.addChild(addNoteButton);
      }
      else
      {
        endNavigationButton.setTitle(" 关闭导航 ");
        root.addChild(endNavigationButton);
      }
      
      root.addChild(addPhotoButton);
      if (App.getNetwork().isTrackingMode())
        root.addChild(addFenceButton);
      if (!App.busy)
        root.addChild(fineMoveButton);
      if (App.getSkinModel().isFineMove())
      {
        ((MenuItem2)fineMoveButton).setSelected(false);
      }
      else
      {
        ((MenuItem2)fineMoveButton).setSelected(true);
      }
      
      if ((App.getSkinModel().hasLayer("足迹(在线)")) || (App.getSkinModel().hasLayer("足迹(离线)")) || 
        (App.getSkinModel().hasLayer("我的足迹"))) {
        root.addChild(downloadTrackButton);
      }
      NavRoute route;
      if ((!App.getSkinModel().isNavigating()) && 
        ((route = App.getRouteManager().getActiveRoute()) != null))
      {
        // Route kinds not listed keep whatever title the button last had.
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
      App.mainScreen.showPopup(menu, true);
      App.restartDisplay();
    } catch (Exception e) {
      App.hookResume();
    }
  }
  
  public final void handle(MessageInfo m) {
    ((UiCanvas)App.canvas).setQueueEvents(true);
    // The anchor is where the menu was opened, so every action uses that point.
    IntPoint p = menu.getAnchor();
    Waypoint pt = App.getSkinModel().screenToWorld(p.x, p.y);
    if (m == endNavigationButton)
    {
      NavRoute route = App.getRouteManager().getActiveRoute();
      App.getRouteManager().closeRoute(route);
      // Kind-2 routes also need guidance stopped.
      if (route.kind == 2) {
        App.getSkinModel().stopGuidance();
      }
      
    }
    else if (m == startPointButton)
    {
      App.getSkinModel().setStart(pt);
    }
    else if (m == endPointButton)
    {
      App.getSkinModel().setEnd(pt);
    }
    else if (m == addPhotoButton)
    {
      App.mainScreen.openEditor(10, pt);
    }
    else if (m == addFenceButton)
    {
      App.mainScreen.openEditor(9, pt);
    }
    else if (m == addNoteButton)
    {
      App.mainScreen.openEditor(6, pt);
    }
    else if (m == fineMoveButton)
    {
      App.getSkinModel().setFineMove(!App.getSkinModel().isFineMove());
    }
    else if (m == downloadTrackButton)
    {
      // Tracks are queried within 6 screen pixels of the anchor. topLeft uses p.y + 6, and the
      // extent is the difference in world coordinates.
      IntPoint topLeft = App.getSkinModel().screenToWorld(p.x - 6, p.y + 6);
      IntPoint bottomRight = App.getSkinModel().screenToWorld(p.x + 6, p.y - 6);
      GpsLookApi.getTrackAt(0L, App.getSkinModel().getZoom(), App.getSkinModel().getCoordType(), 
        topLeft.x, topLeft.y, bottomRight.x - topLeft.x, bottomRight.y - topLeft.y, new TrackUploadCallback(this));
    }
  }
}
