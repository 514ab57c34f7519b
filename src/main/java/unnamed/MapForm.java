/*
 * Main map screen. The constructor builds the menu tree for map, search, navigation, personal and
 * system items. The form owns a MapController that loads, draws and moves the map, and it overlays
 * start and locate buttons plus, when AppController.zoomEnabled is set, zoom and click-mode
 * buttons. Buttons, menu items and key shortcuts all reach onCommand, which matches the action by
 * reference and then calls the map controller, connects or disconnects GPS through
 * AppController.getNotice(), or pushes another screen. The press, drag and release handlers share
 * touchX/touchY and autoMoveMode, so the release handler relies on the press handler having stored
 * a start point.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Registered as the listener of the start and locate buttons and of several menu items, so their
 * actions come back through onCommand.
 */
public class MapForm extends GameView
  implements NetworkListener
{
  /**
   * Height of the clock bar from the last paintContent that drew it, or 0 when no skin was set;
   * frames that skip the bar leave the old value in place.
   */
  public int timeBarHeight = 0;

  /**
   * Menu nodes are kept as fields so onCommand can match an incoming action by reference and
   * refreshMenu can relabel or mark them.
   */
  public TreeNode mapMenu = null; public TreeNode zoomInItem = null; public TreeNode cityItem = null; public TreeNode coordItem = null; public TreeNode zoomOutItem = null; public TreeNode clearMarkItem = null; public TreeNode mapSwitchItem = null; public TreeNode gpsToggleItem = null;

  public TreeNode searchItem = null; public TreeNode localSearchItem = null; public TreeNode nearSearchItem = null; public TreeNode busStationItem = null; public TreeNode busLineItem = null; public TreeNode busPassItem = null; public TreeNode busTransferItem = null;

  public TreeNode gpsOpenItem = null; public TreeNode gpsSelectItem = null; public TreeNode gpsInfoItem = null; public TreeNode gpsLockItem = null;

  public TreeNode homeItem = null; public TreeNode weatherItem = null;

  public TreeNode offsetCalibrateItem = null;

  public TreeNode setStartItem = null; public TreeNode setEndItem = null; public TreeNode carNavItem = null; public TreeNode busNavItem = null;

  public TreeNode messageBoxItem = null;

  public TreeNode systemItem = null; public TreeNode disableNetworkItem = null;

  public TreeNode basicSettingItem = null; public TreeNode displaySettingItem = null; public TreeNode navSettingItem = null; public TreeNode edogSettingItem = null; public TreeNode clearCacheItem = null; public TreeNode keyMapSettingItem = null; public TreeNode hotKeySettingItem = null; public TreeNode aboutSettingItem = null; public TreeNode resetItem = null;

  public TreeNode updateMapItem = null;

  public TreeNode reloginItem = null;

  public TreeNode friendsItem = null; public TreeNode anchorItem = null; public TreeNode infoItem = null; public TreeNode edogItem = null; public TreeNode edogAddItem = null; public TreeNode edogManageItem = null;

  public TreeNode helpItem = null; public TreeNode versionItem = null; public TreeNode helpMenuItem = null; public TreeNode faqItem = null; public TreeNode shortcutItem = null; public TreeNode aboutItem = null; public TreeNode serviceItem = null;

  public TreeNode quitItem = null;

  /**
   * Menu tree view: refreshMenu shows it, and handleKey uses it to resolve key shortcuts to menu
   * items.
   */
  public Behavior mapView = null;
  /**
   * true is drag mode, where dragging moves the map. false is click mode, where a tap away from
   * the exact centre moves the map to the tapped point. The click-mode button flips it.
   */
  public boolean autoMoveMode = true;
  public IconButton startButton = null;
  public IconButton locateButton = null;
  public IconButton zoomInButton = null;
  public IconButton zoomOutButton = null;
  public IconButton clickModeButton = null;
  /**
   * Cleared by the first pause call; isReady returns its inverse.
   */
  public boolean firstRun = true;
  /**
   * Created in the constructor and also handed to AppController.setZoomBar and
   * AppController.setCanvas's owner chain via its owner field.
   */
  private MapController mapEngine = null;
  /**
   * Screen that the locate button reopens. It is set only through setPendingPage, which keeps it
   * null while navigation is paused.
   */
  private ScreenHost pendingPage = null;
  /**
   * Pointer position stored by the press and drag handlers, -1 when no gesture is stored. The drag
   * and release handlers compute deltas from it.
   */
  public int touchX = -1; public int touchY = -1;

  /**
   * The form is registered as canvas and the controller as zoom bar before anything else is built.
   * Full-screen mode is set before the buttons are laid out from getWidth/getHeight. The map is
   * loaded only after all buttons exist.
   */
  public MapForm()
  {
    AppController.setCanvas(this);
    this.mapEngine = new MapController();
    this.mapEngine.owner = this;
    AppController.setZoomBar(this.mapEngine);

    TreeNode menu = null;
    // Root of the menu tree. Each createChild call is followed by setting label to an image path
    // for that node.
    TreeNode root = new TreeNode(0, "Root", null);
    this.mapView = new Behavior(this, root);
    this.mapView.mode = 1;

    // menu is reused as the current parent node, so each reassignment starts a new submenu.
    menu = root.createChild(-1, " 生活 ");
    menu.label = "images_1/near.png";
    this.weatherItem = menu.createChild(-1, " 天气 ");
    this.weatherItem.label = "images_2/weather.png";

    this.searchItem = root.createChild(-1, " 搜索 ");
    this.searchItem.label = "images_1/search.png";
    this.localSearchItem = this.searchItem.createChild(10, " 本地搜索 ", true);
    this.localSearchItem.label = "images_2/search_local.png";
    // localSearchItem, carNavItem and busNavItem carry this form as their own listener, so
    // handleKey passes their shortcuts to onCommand through action.listener.
    this.localSearchItem.listener = this;

    this.nearSearchItem = this.searchItem.createChild(11, " 周边搜索 ", true);
    this.nearSearchItem.label = "images_2/search_near.png";

    this.busStationItem = this.searchItem.createChild(-1, " 公交车站 ", true);
    this.busStationItem.label = "images_2/search_near_bus_station.png";
    this.busLineItem = this.searchItem.createChild(12, " 公交线路 ", true);
    this.busLineItem.label = "images_2/search_bus_line.png";
    this.busPassItem = this.searchItem.createChild(13, " 公交过站 ", true);
    this.busPassItem.label = "images_2/search_bus_by_station.png";
    this.busTransferItem = this.searchItem.createChild(14, " 公交换乘 ", true);
    this.busTransferItem.label = "images_2/search_bus_take.png";

    menu = root.createChild(-1, " 导航 ");
    menu.label = "images_1/navigate.png";

    this.homeItem = menu.createChild(19, " 回家 ", true);
    this.homeItem.label = "images_2/navigate_go_home.png";

    this.setStartItem = menu.createChild(47, " 设为起点 ", true);
    this.setStartItem.label = "images_2/navigate_set_begin_point.png";

    this.setEndItem = menu.createChild(20, " 设为终点 ", true);
    this.setEndItem.label = "images_2/navigate_set_end_point.png";

    this.carNavItem = menu.createChild(21, " 驾车导航 ", true);
    this.carNavItem.label = "images_2/navigate_car.png";
    this.carNavItem.listener = this;

    this.busNavItem = menu.createChild(22, " 公交导航 ", true);
    this.busNavItem.label = "images_2/navigate_bus.png";
    this.busNavItem.listener = this;

    menu = root.createChild(-1, " 我的 ");
    menu.label = "images_1/my.png";
    this.infoItem = menu.createChild(-1, " 个人信息 ", true);
    this.infoItem.label = "images_2/info.png";
    this.friendsItem = menu.createChild(33, " 好友 ", true);
    this.friendsItem.label = "images_2/my_friends.png";
    this.anchorItem = menu.createChild(34, " 标注 ", true);
    this.anchorItem.label = "images_2/my_anchors.png";

    this.messageBoxItem = menu.createChild(24, " 收件箱 ", false);
    this.messageBoxItem.label = "images_2/my_message_box.png";

    // menu is reassigned to the e-dog node, so the next two items become its children, not
    // children of the personal menu.
    menu = this.edogItem = menu.createChild(-1, " 电子狗 ");
    this.edogItem.label = "images_2/my_edog.png";
    this.edogAddItem = menu.createChild(35, " 添加 ", true);
    this.edogAddItem.label = "images_3/edog_add_point.png";
    this.edogManageItem = menu.createChild(36, " 管理 ", false);
    this.edogManageItem.label = "images_3/edog_info_points.png";

    // The map submenu stays reachable as a field, unlike the other top-level groups.
    this.mapMenu = root.createChild(-1, " 地图 ");
    this.mapMenu.label = "images_1/map.png";
    this.zoomInItem = this.mapMenu.createChild(1, "放大[1]", true);
    this.zoomInItem.label = "images_2/map_zoom_in.png";
    this.zoomOutItem = this.mapMenu.createChild(4, "缩小 [3]", true);
    this.zoomOutItem.label = "images_2/map_zoom_out.png";
    this.clearMarkItem = this.mapMenu.createChild(-1, "清理标记", false);
    this.clearMarkItem.label = "images_2/map_clear.png";
    this.cityItem = this.mapMenu.createChild(2, "城市", true);
    this.cityItem.label = "images_2/map_go_city.png";
    this.coordItem = this.mapMenu.createChild(3, "经纬度", false);
    this.coordItem.label = "images_2/map_go_coord.png";
    this.mapSwitchItem = this.mapMenu.createChild(8, "地图切换", true);
    this.mapSwitchItem.label = "images_2/map_switch.png";

    // From here menu is the system node; the help, GPS and settings submenus and the remaining
    // system items hang under it.
    menu = this.systemItem = root.createChild(-1, " 系统 ");
    this.systemItem.label = "images_1/system.png";

    this.helpItem = menu.createChild(-1, "帮助");
    this.helpItem.label = "images_2/sys_help.png";
    this.helpMenuItem = this.helpItem.createChild(-1, "菜单帮助", false);
    this.helpMenuItem.label = "images_3/help_menu.png";
    this.faqItem = this.helpItem.createChild(-1, "FAQ", false);
    this.faqItem.label = "images_3/help_faq.png";
    this.shortcutItem = this.helpItem.createChild(-1, "按键", false);
    this.shortcutItem.label = "images_3/help_shutcut.png";
    this.serviceItem = this.helpItem.createChild(-1, "客户服务", false);
    this.serviceItem.label = "images_3/help_service.png";
    this.aboutItem = this.helpItem.createChild(-1, "关于", false);
    this.aboutItem.label = "images_3/help_about.png";
    this.versionItem = this.helpItem.createChild(-1, "系统信息", false);
    this.versionItem.label = "images_3/help_version.png";

    // subMenu is reused for the GPS group and then for the settings group.
    TreeNode subMenu = menu.createChild(-1, "GPS");
    subMenu.label = "images_2/sys_gps.png";
    this.gpsOpenItem = subMenu.createChild(16, "打开默认", true);
    this.gpsOpenItem.label = "images_3/gps_open.png";
    this.gpsSelectItem = subMenu.createChild(-1, "选择GPS", false);
    this.gpsSelectItem.label = "images_3/gps_select.png";
    this.gpsInfoItem = subMenu.createChild(17, "查看信息", false);
    this.gpsInfoItem.label = "images_3/gps_info.png";
    this.gpsLockItem = subMenu.createChild(18, " 锁定 ", true);
    this.gpsLockItem.label = "images_3/gps_lock.png";

    subMenu = menu.createChild(-1, "设置");
    subMenu.label = "images_2/sys_setting.png";
    this.basicSettingItem = subMenu.createChild(-1, "基本设置", false);
    this.basicSettingItem.label = "images_3/setting_basic.png";
    this.displaySettingItem = subMenu.createChild(-1, "显示设置", false);
    this.displaySettingItem.label = "images_3/setting_display.png";
    this.navSettingItem = subMenu.createChild(-1, "导航设置", false);
    this.navSettingItem.label = "images_3/setting_navigate.png";
    this.edogSettingItem = subMenu.createChild(-1, "电子狗", false);
    this.edogSettingItem.label = "images_3/setting_edog.png";
    this.hotKeySettingItem = subMenu.createChild(-1, "快捷键", false);
    this.hotKeySettingItem.label = "images_3/setting_hot_key.png";
    this.keyMapSettingItem = subMenu.createChild(-1, "键值设定", false);
    this.keyMapSettingItem.label = "images_3/setting_key_map.png";
    // refreshMenu flips this item's text between 禁用网络 and 启用网络 according to
    // AppController.hasNetwork.
    this.disableNetworkItem = subMenu.createChild(48, "禁用网络", true);
    this.disableNetworkItem.label = "images_3/setting_network.png";
    this.offsetCalibrateItem = menu.createChild(-1, "偏移校准", false);
    this.offsetCalibrateItem.label = "images_2/sys_offset_mode.png";
    this.updateMapItem = menu.createChild(-1, "更新地图", false);
    this.updateMapItem.label = "images_2/sys_update_screen.png";
    this.reloginItem = menu.createChild(-1, "重新登录", false);
    this.reloginItem.label = "images_2/sys_relogin.png";
    this.clearCacheItem = menu.createChild(-1, "清除缓存", false);
    this.clearCacheItem.label = "images_2/sys_clear_cache.png";
    this.resetItem = menu.createChild(-1, "复位", false);
    this.resetItem.label = "images_2/sys_reset.png";

    // Quit sits directly under the root, so it needs no submenu to reach.
    this.quitItem = root.createChild(43, " 安全退出 ", true);
    this.quitItem.label = "images_1/quit.png";

    // Layout below uses getWidth/getHeight, so full-screen mode must already be in effect.
    setFullScreenMode(true);
    this.startButton = new IconButton(100);

    // Default button colours, replaced by the skin's colours when AppController.skin is set.
    // clearPointerTarget repeats the same choice.
    int textColor = 16777215;
    int fillColor = 46080;
    int outlineColor = 0;

    if (AppController.skin != null) {
      fillColor = AppController.skin.fillColor;
      textColor = AppController.skin.textColor;
      outlineColor = AppController.skin.outlineColor;
    }
    this.startButton.setLabel(" 开始 ", textColor, fillColor, outlineColor, 2);
    // Start button is laid out at (0, height) and the locate button at (width, height); resizeView
    // repeats both layouts for new sizes.
    this.startButton.layout(0, getHeight());
    this.startButton.listener = this;
    this.startButton.anchored = true;
    addWidget(this.startButton, false);

    this.locateButton = new IconButton(101);
    this.locateButton.setLabel(" 定位 ", textColor, fillColor, outlineColor, 0);
    this.locateButton.layout(getWidth(), getHeight());
    this.locateButton.listener = this;
    this.locateButton.anchored = true;
    addWidget(this.locateButton, false);
    // Zoom and click-mode buttons are created only when AppController.zoomEnabled is set. Later
    // code checks that flag, or checks the button for null, before using them.
    if (AppController.zoomEnabled) {
      this.zoomInButton = new IconButton(-1);
      this.zoomInButton.setLabel(" 放大 ", textColor, fillColor, outlineColor, 2);
      this.zoomInButton.setEnabled(true);
      this.zoomInButton.anchored = true;
      addWidget(this.zoomInButton, false);

      this.zoomOutButton = new IconButton(-1);
      this.zoomOutButton.setLabel(" 缩小 ", textColor, fillColor, outlineColor, 0);
      this.zoomOutButton.setEnabled(true);
      this.zoomOutButton.anchored = true;
      addWidget(this.zoomOutButton, false);

      this.clickModeButton = new IconButton(-1);
      this.clickModeButton.setLabel(" 点击模式 ", textColor, fillColor, outlineColor, 1);
      this.clickModeButton.setEnabled(true);
      this.clickModeButton.showText = false;
      addWidget(this.clickModeButton, false);
    }
    this.messageX = 0;
    try
    {
      // The stored map name selects the map to load; a null or empty value makes loadMap receive
      // null.
      String mapName = StoreData.getString("__CUR_MAP__");

      if ((mapName == null) || (mapName.equals("")))
        this.mapEngine.loadMap(null, true);
      else this.mapEngine.loadMap(mapName, true);
      int height = getHeight();
      int width = getWidth();
      // The map view keeps a 1-pixel margin on each side and 21 pixels on top, so a 240x320 screen
      // gives bounds (1, 21, 238, 298).
      this.mapView.setBounds(1, 21, width - 2, height - 1 - 1 - 20);
    }
    catch (Exception e)
    {
      // Failures while loading the map are printed, and construction continues so the form can
      // still be shown.
      e.printStackTrace(); }
    // Extra setup runs only on platforms whose name starts with RIM.
    if (AppController.getPlatform().startsWith("RIM")) {
      new RimSupport(this);
    }
  }

  /**
   * false until the first pause has run its one-time startup.
   */
  public final boolean isReady() {
    return !this.firstRun;
  }

  /**
   * Only the first call does startup work. It resets the engine, connects GPS when
   * CONNECT_WITH_LAUNCH is stored as 1 (default 0, so off), and shows a hint on moving or zooming
   * the map. The hint depends on zoomEnabled.
   */
  public final void pause()
  {
    super.pause();
    if (this.firstRun) {
      AppController.resetEngine();
      if (StoreData.getIntOrDefault("CONNECT_WITH_LAUNCH", 0) == 1) {
        AppController.getNotice().connect();
      }
      // firstRun is cleared before the hint is shown, so isReady returns true from here on.
      this.firstRun = false;
      if (AppController.zoomEnabled)
        AppController.showMessage("地图可以拖动", 5);
      else
        AppController.showMessage(" 按数字键1放大地图\n 按数字键3缩小地图", 5);
    }
  }

  /**
   * Re-applies full-screen mode and the current skin or default colours to the start, locate and
   * zoom buttons.
   */
  public final void clearPointerTarget()
  {
    setFullScreenMode(true);
    int textColor = 16777215;
    int fillColor = 46080;
    int outlineColor = 0;
    if (AppController.skin != null) {
      fillColor = AppController.skin.fillColor;
      textColor = AppController.skin.textColor;
      outlineColor = AppController.skin.outlineColor;
    }
    this.startButton.setTextColors(textColor, fillColor, outlineColor);
    this.locateButton.setTextColors(textColor, fillColor, outlineColor);
    if (this.zoomInButton != null) this.zoomInButton.setTextColors(textColor, fillColor, outlineColor);
    if (this.zoomInButton != null) this.zoomOutButton.setTextColors(textColor, fillColor, outlineColor);
  }

  /**
   * Setting the same page again does nothing.
   */
  public final void setPendingPage(ScreenHost page) {
    if (page == this.pendingPage) return;
    // While the controller reports navigation paused, any page is dropped.
    if (this.mapEngine.isNavigationPaused())
      this.pendingPage = null;
    else
      this.pendingPage = page;
    // The locate button label follows the result: 回看 when a page is waiting, 定位 otherwise.
    if (this.pendingPage != null)
      this.locateButton.setText(" 回看 ");
    else
      this.locateButton.setText(" 定位 ");
  }

  /**
   * Re-lays out the controller, map view and buttons for a new view size, each guarded against
   * null. With zoom enabled, the strip between the start and locate buttons is split with i =
   * (viewWidth - 2w) / 3, where w is the start button's hit-box width. For viewWidth 240 and w 60,
   * i = 40, so zoom-in takes x 60..100 and zoom-out x 140..180. Their icons sit 1.25w either side
   * of centre, at 45 and 195.
   */
  public final void resizeView(int viewWidth, int viewHeight) {
    try {
      if (this.mapEngine != null)
        this.mapEngine.setViewSize(viewWidth, viewHeight);
      if (this.mapView != null)
        this.mapView.setBounds(1, 21, viewWidth - 2, viewHeight - 1 - 1 - 20);
      if (this.startButton != null) {
        this.startButton.layout(0, viewHeight);
        this.startButton.updateHitBox();
      }
      if (this.locateButton != null) {
        this.locateButton.layout(viewWidth, viewHeight);
        this.locateButton.updateHitBox();
      }
      // Messages are placed two label heights above the bottom edge.
      this.messageY = (viewHeight - this.startButton.labelHeight * 2);
      if (AppController.zoomEnabled) {
        Rect hitBox = this.startButton.getHitBox();
        int i = (viewWidth - hitBox.width * 2) / 3;
        // The zoom icons are drawn one and a half button heights up, while their hit boxes take
        // the bottom button-height row.
        this.zoomInButton.layout((int)(viewWidth / 2 - hitBox.width * 1.25D), viewHeight - hitBox.height * 3 / 2);
        this.zoomInButton.setHitBox(hitBox.width, viewHeight - hitBox.height, i, hitBox.height);
        this.clickModeButton.setHitBox(hitBox.width + 1, viewHeight - hitBox.height, viewWidth - (hitBox.width + 1) * 4 - 2, hitBox.height);
        this.clickModeButton.layout(viewWidth / 2, viewHeight);
        this.zoomOutButton.layout((int)(viewWidth / 2 + hitBox.width * 1.25D), viewHeight - hitBox.height * 3 / 2);
        this.zoomOutButton.setHitBox(hitBox.width + i + i, viewHeight - hitBox.height, i, hitBox.height); }
      // Any exception in the layout skips the repaint as well.
      requestRepaint();
    } catch (Exception e) {
      // layout failures are ignored
    }
  }

  /**
   * Size changes go straight to resizeView.
   */
  public final void onSizeChanged(int viewWidth, int viewHeight) {
    resizeView(viewWidth, viewHeight);
  }

  /**
   * Stops navigation first if it is paused, then always asks the controller to route to the end
   * point. The car navigation item is relabelled 终止导航, the same label refreshMenu shows while
   * isNavigationPaused holds.
   */
  public final void stopNavigate() {
    if (this.mapEngine.isNavigationPaused())
      this.mapEngine.stopNavigation();
    this.mapEngine.routeToEndPoint();
    this.carNavItem.setText(" 终止导航 ");
  }

  /**
   * Counterpart of stopNavigate: only while navigation is paused does it restore the 驾车导航 label
   * and stop navigation; otherwise it does nothing.
   */
  public final void startDriveNavigate() {
    if (this.mapEngine.isNavigationPaused()) {
      this.carNavItem.setText(" 驾车导航 ");
      this.mapEngine.stopNavigation();
    }
  }

  /**
   * Single dispatcher for buttons, menu items and key shortcuts. Actions are compared by reference
   * in a fixed order, and each branch returns once handled. A repaint is requested first, even
   * when the action is null.
   */
  public final void onCommand(Action action)
  {
    requestRepaint();

    if (action == null) return;
    // Button zoom calls match the number keys in handleKey: zoomInButton calls zoomOut and
    // zoomOutButton calls zoomIn.
    if (this.zoomInButton == action) { this.mapEngine.zoomOut(); return; }
    if (action == this.zoomOutButton) { this.mapEngine.zoomIn(); return; }
    if (action == this.clickModeButton) {
      // toggles between dragging the map and tapping to recenter it
      if (!this.autoMoveMode) {
        // Leaving click mode: the button colours are reset, its text is hidden, and the zoom
        // buttons are re-enabled.
        this.clickModeButton.setColors(-1, -1);
        this.clickModeButton.showText = false;
        if (this.zoomInButton != null) this.zoomInButton.setEnabled(true);
        if (this.zoomOutButton != null) this.zoomOutButton.setEnabled(true); 
      }
      else {
        // Entering click mode: a hint explains tap-to-centre and drag-to-zoom, the zoom buttons
        // are disabled, and the button is filled with the skin or default colour and shows its
        // text.
        AppController.showMessage("操作提示:\n  移动地图:点击屏幕,自动移动到中心\n  放大地图:数字键1或者向上拖动屏幕\n  缩小地图:数字键3或者向下拖动屏幕", 5);
        if (this.zoomInButton != null) this.zoomInButton.setEnabled(false);
        if (this.zoomOutButton != null) this.zoomOutButton.setEnabled(false);
        int fillColor = 46080;
        if (AppController.skin != null)
          fillColor = AppController.skin.fillColor;
        this.clickModeButton.setColors(fillColor, -1);
        this.clickModeButton.showText = true;
      }
      // The flag flips after the visual changes, so successive presses alternate between the two
      // branches above.
      this.autoMoveMode = (!this.autoMoveMode);
      return;
    }if (action == this.startButton)
    {
      refreshMenu(); return; }
    // Three outcomes in order: reopen a pending page and clear it; connect GPS if it is not
    // connected; or, when connected and the zoom bar reports not located, start navigating.
    if (action == this.locateButton)
    {
      if (this.pendingPage != null) {
        AppController.pushScreen(this.pendingPage);
        setPendingPage(null);
      }
      else if (!AppController.getNotice().isConnected()) {
        AppController.getNotice().connect();
      } else {
        if (!AppController.getZoomBar().isLocated())
          AppController.getZoomBar().setNavigating(true);
      }
      return;
    }
    // Map switching, city choice and coordinate entry each push a new screen instance.
    if (action == this.mapSwitchItem)
    {
      AppController.pushScreen(new MapScreen()); return; }
    if (action == this.cityItem) {
      AppController.pushScreen(new CityListScreen(null)); return;
    }
    if (action == this.coordItem)
    {
      AppController.pushScreen(new CoordinateInputForm()); return; }
    if (action == this.clearMarkItem)
    {
      this.mapEngine.pause(); return; }
    if (action == this.gpsToggleItem) {
      if (!isCursorShown()) showCursor(); else {
        hideCursor();
      }
      return;
    }if (action == this.reloginItem) { LoginForm loginForm;
      (loginForm = new LoginForm(this)).canAutoLogin = false;
      AppController.pushScreen(loginForm); return;
    }
    if (action == this.updateMapItem) {
      this.mapEngine.redrawMapLayer();
      return;
    }
    if (action == this.zoomInItem) { this.mapEngine.zoomOut(); return; }
    if (action == this.zoomOutItem) { this.mapEngine.zoomIn(); return; }
    if (action == this.quitItem)
    {
      AppController.blockMenu(); return; }
    // The first use turns on autoFollow, which makes paintContent draw the 偏移校对模式 banner. Using it
    // again while autoFollow is on opens the calibration form.
    if (action == this.offsetCalibrateItem)
    {
      if (this.mapEngine.autoFollow)
        AppController.pushScreen(new OffsetCalibrationForm());
      else
        this.mapEngine.setAutoFollow(true);
      return;
    }if (action == this.gpsSelectItem) {
      if (AppController.getNotice().isConnected()) CommonUtils.showAlert("GPS已经打开！");
      else AppController.pushScreen(new GpsDeviceListForm()); return;
    }
    // The same item both connects and disconnects; refreshMenu relabels it to match the connection
    // state.
    if (action == this.gpsOpenItem) {
      if (!AppController.getNotice().isConnected())
        AppController.getNotice().connect();
      else
        AppController.getNotice().disconnect();
      return;
    }if (action == this.gpsInfoItem) {
      // GPS information needs an open connection; otherwise an alert asks the user to open the
      // device first.
      if (AppController.getNotice().isConnected())
        AppController.pushScreen(new GpsScreen());
      else
        CommonUtils.showAlert("请先打开GPS设备！"); return;
    }
    // Local, nearby and bus-station search go through static MapController calls, not new screens.
    if (action == this.localSearchItem)
    {
      MapController.showSettings();
      return;
    }
    if (action == this.nearSearchItem)
    {
      MapController.showInfoDialog();
      return;
    }
    if (action == this.busStationItem)
    {
      MapController.showMenu();
      return;
    }
    if (action == this.busLineItem)
    {
      // Bus line and bus-pass queries share one form, selected by mode 0 or 1.
      AppController.pushScreen(new BusLineQueryForm(0));
    } else {
      if (action == this.busPassItem)
      {
        AppController.pushScreen(new BusLineQueryForm(1));
        return;
      }if (action == this.busTransferItem)
      {
        AppController.pushScreen(new BusRouteSearchForm());
        return;
      }if (action == this.weatherItem) {
        // The weather request is queued with the current map centre and the dialog. The dialog is
        // then pushed, showing its waiting text.
        TextDialog dialog = new TextDialog(AppController.canvas, "天气预报", "正在获取中,请稍候", 1);
        AppController.enqueueRequest(0L, ServerUrls.getWeatherUrl(this.mapEngine.getCenterCoord()), dialog);
        AppController.pushScreen(dialog);
        return;
      }if (action == this.friendsItem)
      {
        AppController.pushScreen(new ContactPicker(null));
        return;
      }if (action == this.infoItem) {
        TextDialog dialog = new TextDialog(this, "个人信息", "正在获取中,请稍候", 1);
        AppController.enqueueRequest(0L, ServerUrls.getPersonalInfoUrl(), dialog);
        AppController.pushScreen(dialog);
        return;
      }if (action == this.anchorItem)
      {
        AppController.pushScreen(new AnchorListForm());
        return;
      }if (action == this.busNavItem)
      {
        AppController.getZoomBar().startBusNavigation();
        return;
      }if (action == this.carNavItem) {
        if (this.mapEngine.isNavigationPaused()) {
          startDriveNavigate();
          this.mapEngine.setNavigating(false);
          return;
        }
        stopNavigate();
        if (AppController.getNotice().isConnected()) {
          if (StoreData.getIntOrDefault("BIND_WITH_NAVIGATE", 1) == 1) {
            if (!this.mapEngine.trackingMode) {
              this.mapEngine.setNavigating(true);
              return;
            }
          } else if (this.mapEngine.trackingMode) {
            this.mapEngine.setNavigating(false);
            return;
          }
        }
      } else { if (action == this.setStartItem)
        {
          // Start and end points are both taken from the current map centre.
          Marker center = this.mapEngine.getCenterCoord();
          this.mapEngine.setStartPoint(center);
          return;
        }if (action == this.setEndItem)
        {
          Marker center = this.mapEngine.getCenterCoord();
          this.mapEngine.setEndPoint(center);
          return;
        }if (action == this.disableNetworkItem)
        {
          // The new network state is the inverse of hasNetwork; refreshMenu updates the item text
          // to match.
          AppController.setNetworkOk(!AppController.hasNetwork());
          return;
        }if (action == this.gpsLockItem)
        {
          // With GPS connected, tracking is toggled. Without GPS, an alert is shown and tracking
          // is forced off.
          if (AppController.getNotice().isConnected()) {
            this.mapEngine.setNavigating(!this.mapEngine.trackingMode);
          } else {
            CommonUtils.showAlert("请先打开GPS!");
            this.mapEngine.setNavigating(false);
          }
          return;
        }if (action == this.homeItem)
        {
          // Works only when navigation is not paused. The anchor named HOME becomes the end point,
          // or a tip explains that it is missing.
          if (!this.mapEngine.isNavigationPaused()) {
            Marker home;

            if ((home = AnchorListForm.findLocation("HOME")) == null)
              CommonUtils.showTip("找不到名称为 HOME 的标注，请先添加该名称的标注", -2);
            else
              this.mapEngine.setEndPoint(home);
            // stopNavigate runs even when no HOME anchor was found, so routeToEndPoint uses
            // whatever end point was already set.
            stopNavigate();
          } else {
            CommonUtils.showTip("已经在导航过程中，该功能无效！", 5000);
          }return; }
        if (action == this.edogAddItem)
        {
          EditScreen.showQuickAdd();
          return;
        }if (action == this.edogManageItem)
        {
          AppController.pushScreen(new EditScreen());
          return;
        }if (action == this.messageBoxItem)
        {
          AppController.pushScreen(new MessageListForm());
          return;
        }if (action == this.basicSettingItem)
        {
          AppController.pushScreen(new CacheSettingsForm());
          return;
        }if (action == this.displaySettingItem)
        {
          // Each row is '|'-separated: a label, a store key, two numeric fields, then the labels
          // of the choices. The Vector is copied into an array for SettingsForm.
          Vector settingList = new Vector();
          settingList.addElement("免责声明|FR|1|0|隐藏|显示");
          settingList.addElement("皮肤|SKIN_TYPE|1|0|经典|炫酷");
          settingList.addElement("缩放条|SCREEN_SHOW_ZOOM|1|0|隐藏|显示");
          settingList.addElement("行政区|SCREEN_SHOW_REGION|1|0|隐藏|显示");
          settingList.addElement("有效卫星数|SCREEN_SHOW_STAR_NUM|1|0|隐藏|显示");
          settingList.addElement("高度信息|SCREEN_SHOW_HEIGHT|1|0|隐藏|显示");
          settingList.addElement("经纬度信息|SCREEN_SHOW_LNGLAT|1|0|隐藏|显示");
          settingList.addElement("字体大小|font_size|1|1|小字体|中等字体|大字体");
          settingList.addElement("动画效果|ANIMATE_EFFECT|1|0|关闭|开启");
          settingList.addElement("半透明效果|USE_ALPHA_BLEND|1|0|关闭|开启");
          String[] settings = new String[settingList.size()];
          settingList.copyInto(settings);
          AppController.pushScreen(new SettingsForm("显示设置", settings));
          return;
        }if (action == this.navSettingItem)
        {
          // CONNECT_WITH_LAUNCH and BIND_WITH_NAVIGATE are the keys read by pause and by the car
          // navigation branch.
          String[] settings = new String[6];
          settings[0] = "启动即连接GPS|CONNECT_WITH_LAUNCH|0|1|关闭|开启";
          settings[1] = "导航即锁定GPS|BIND_WITH_NAVIGATE|1|0|关闭|开启";
          settings[2] = "导航计算类型|NAVIGATE_TYPE|1|0|最短|最快|避开高速";
          settings[3] = "自动重新计算路径|AUTO_RENAVIGATE|1|0|关闭|开启";
          settings[4] = "自动地图缩放|AUTO_ZOOM|1|0|关闭|开启";
          settings[5] = "导航服务器|NAVIGATE_SERVER|1|0|51ditu|Acme|sogou|mapabc";

          AppController.pushScreen(new SettingsForm("GPS和导航设置", settings));
          return;
        }if (action == this.edogSettingItem)
        {
          // Same row format as the display settings, for the e-dog options.
          String[] settings = new String[3];
          settings[0] = "电子狗|START_SOFTLADAR|0|1|关闭|开启";
          settings[1] = "自动更新|UPDATE_INFO_POINTS|0|0|关闭|开启";
          settings[2] = "有效方向差|SOFTLADAR_TARGET_VALID_ANGLE|0|0|30度角|60度角|忽略方向";
          AppController.pushScreen(new SettingsForm("电子狗设置", settings));
          return;
        }if (action == this.keyMapSettingItem)
        {
          AppController.pushScreen(new KeyMapScreen(false));
          return;
        }if (action == this.hotKeySettingItem)
        {
          this.mapView.open();
          return;
        }if (action == this.clearCacheItem)
        {
          // Only the shared StringCache instance is cleared; stored settings stay.
          StringCache.getInstance().clear();
          return;
        }if (action == this.resetItem)
        {
          // All of StoreData is cleared only when the confirmation dialog returns 1.
          if (TextDialog.showTextDialog(this, "注意", "本操作要删除所有的用户配置数据(不包括地图数据)，操作前请牢记Acme账号和密码！", 1, -1) == 1) {
            StoreData.clear();
            AppController.showTimedMessage("配置数据已丢失");
          }return; }
        if (action == this.aboutSettingItem)
        {
          AppController.pushScreen(new AboutSettingForm());
          return;
        }if (action == this.versionItem)
        {
          // The version line embeds the image cache protocol.
          String info = "版本：V2.1 Alpha (" + ImageCacheUtil.getProtocol() + ")";

          // Cache directory and mode lines are added only for the file protocol. An ImageCacheSize
          // of "0" shows as large mode; any other value, default "1", shows as small mode.
          if (ImageCacheUtil.getProtocol().equals("file")) {
            info = info + "\n缓存目录：" + AppController.getStringOption("ImageCacheDir", "");
            info = info + "\n缓存模式：" + ("0".equals(AppController.getStringOption("ImageCacheSize", "1")) ? "大模式" : "小模式");
          }
          info = info + "\n平台：" + AppController.getPlatform();
          info = info + "\n总内存：" + Runtime.getRuntime().totalMemory();
          info = info + "\n空闲内存：" + Runtime.getRuntime().freeMemory();
          TextDialog.showTextDialog(AppController.canvas, "系统信息", info, 1, -1); return;
        }
        // Each help item opens a text box on its own server URL. An action matching no branch ends
        // here without effect.
        if (action == this.helpMenuItem)
          AppController.pushScreen(new HelpTextBox(ServerUrls.getHelpUrl()));
        else if (action == this.shortcutItem)
          AppController.pushScreen(new HelpTextBox(ServerUrls.getShortcutUrl()));
        else if (action == this.faqItem)
          AppController.pushScreen(new HelpTextBox(ServerUrls.getFaqUrl()));
        else if (action == this.aboutItem)
          AppController.pushScreen(new HelpTextBox(ServerUrls.getAboutUrl()));
        else if (action == this.serviceItem) {
          AppController.pushScreen(new HelpTextBox(ServerUrls.getServiceUrl()));
        }
        return; }
    }
  }

	/**
	 * Draws a light background, the map, the calibration banner while autoFollow is on, and then
	 * the bottom clock bar. Exceptions are printed so a failed frame does not propagate.
	 */
	public final void paintContent(Graphics g)
	{
	    try
	    {
	      g.setColor(244,244,251);
	      g.fillRect(0, 0, getWidth(), getHeight());

	      // The map is drawn over the background fill and under the banner and clock bar.
	      this.mapEngine.draw(g, true);

	      if (this.mapEngine.autoFollow) {
	        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
	        CommonUtils.drawShadowedText(g, " 偏移校对模式 ", getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER, -1, 16711680);
	      }

	      // clock bar at the bottom, only on portrait screens with enough room
	      if ((!AppController.isTimedOut()) && 
	        (getHeight() - getWidth() > AppController.font.getHeight() * 3) && 
	        (!this.mapEngine.isRouteOverlay()))
	      {
	        // The bar needs the skin for its colours; without a skin nothing is drawn and
	        // timeBarHeight becomes 0. The bar appears only when height exceeds width by more than
	        // three font heights. For example, 240x320 with a 16-pixel font gives 80 > 48, while a
	        // landscape screen never qualifies.
	        if (AppController.skin != null) {
	          int lineColor = AppController.skin.lineColor;
	          int fillColor = AppController.skin.fillColor;
	          // The bar is one pixel taller than a button label: its top row is the separator line
	          // and the rest is filled.
	          int barHeight = this.startButton.labelHeight + 1;
	          int barY = getHeight() - barHeight;
	          int width = getWidth();

	          g.setColor(lineColor);
	          g.drawLine(0, barY, width, barY);
	          g.setColor(fillColor);
	          g.fillRect(0, barY + 1, width, barHeight - 1);
	          Date now = new Date(System.currentTimeMillis());
	          Calendar calendar;
	          (calendar = Calendar.getInstance()).setTime(now);
	          // The time is shown in GMT+8 whatever the device zone is. Setting the zone after
	          // setTime keeps the instant and recomputes the fields in that zone.
	          calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
	          int hour = calendar.get(Calendar.HOUR_OF_DAY);
	          int minute = calendar.get(Calendar.MINUTE);
	          // Minutes get a leading zero and hours do not, so 9 h 5 min shows as 9:05.
	          String time = new StringBuffer(String.valueOf(hour)).append(":").append(minute < 10 ? "0" : "").append(minute).toString();

	          g.setColor(AppController.skin.textColor);
	          g.drawString(time, width / 2, barY + 1, Graphics.TOP | Graphics.HCENTER);
	          // Other code can read this to learn how much of the bottom edge the clock covers.
	          this.timeBarHeight = barHeight;
	        } else {
	          this.timeBarHeight = 0;
	        }
	      }
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
  }

  /**
   * Always reports the event as handled.
   */
  public final boolean isOverBottom(int x, int y) {
    return true;
  }

  /**
   * Pointer press: stores the start point for the drag and release handlers. In drag mode without
   * the route overlay, it also closes the overlay and stops tracking.
   */
  public final boolean isOverRight(int x, int y) {
    this.touchX = x;
    this.touchY = y;
    if ((this.autoMoveMode) && (!this.mapEngine.isRouteOverlay())) {
      closeOverlay();
    }
    return true;
  }

  /**
   * Always true.
   */
  public final boolean isPlaying() {
    return true;
  }

  /**
   * Pointer release. In drag mode without the route overlay, it applies the last move as the drag
   * handler does and clears the stored point to -1. Otherwise, while this form is current, it
   * reads a swipe from the stored press point. A mostly vertical move of more than a quarter of
   * the height zooms: down calls zoomIn and up calls zoomOut. A right swipe of more than a quarter
   * width toggles rotate-with-route, and a left swipe of that size toggles mute.
   */
  public final boolean isOverTop(int x, int y) {
    if ((this.autoMoveMode) && (!this.mapEngine.isRouteOverlay())) {
      Rect viewport = this.mapEngine.viewport;
      // The new centre is the coordinate under viewport centre plus (stored point minus current
      // point), so the map follows the finger.
      this.mapEngine.centerOn(this.mapEngine.screenToCoord(viewport.x + viewport.width / 2 + this.touchX - x, viewport.y + viewport.height / 2 + this.touchY - y));
      this.touchY = (this.touchX = -1);
      return true;
    }
    // swipe gestures: vertical zooms, right toggles rotation, left toggles sound
    if (this.current == this) {
      // Vertical wins only when its distance is strictly greater; equal moves are treated as
      // horizontal.
      if (Math.abs(y - this.touchY) > Math.abs(x - this.touchX))
      {
        if (y - this.touchY > getHeight() / 4)
          this.mapEngine.zoomIn();
        else if (y + getHeight() / 4 < this.touchY)
          this.mapEngine.zoomOut();
      }
      else if (x > this.touchX + getWidth() / 4) {
        this.mapEngine.setRotateWithRoute(!this.mapEngine.rotateWithRoute);

        AppController.refreshCanvas(); } else {
        // With width 240 the threshold is 60. A press at x 200 released at 130 gives 190 < 200, so
        // mute toggles; released at 150 it gives 210, and nothing happens.
        if (x + getWidth() / 4 >= this.touchX)
          return true;
        SoundPlayer.setMuted(!SoundPlayer.isMuted()); }
    }
    return true;
  }

  /**
   * Drag step, active only in drag mode without the route overlay and after a press has been
   * stored (both values >= 0). With viewport centre (120, 150), stored point (100, 100) and
   * current point (110, 100), the coordinate under (110, 150) becomes the centre, shifting the map
   * 10 pixels right with the finger.
   */
  public final boolean isOverLeft(int x, int y) {
    if ((this.autoMoveMode) && (!this.mapEngine.isRouteOverlay()) && (this.touchX >= 0) && (this.touchY >= 0)) {
      Rect viewport = this.mapEngine.viewport;
      // The current point is stored afterwards, so the next step moves only by the new delta and
      // shifts do not add up twice.
      this.mapEngine.centerOn(this.mapEngine.screenToCoord(viewport.x + viewport.width / 2 + this.touchX - x, viewport.y + viewport.height / 2 + this.touchY - y));
      this.touchY = y;
      this.touchX = x;
    }
    return true;
  }

  /**
   * Draws the exit notice straight onto the screen graphics and flushes it at once, without going
   * through paintContent.
   */
  public final void paintExit() {
    Graphics g;
    (g = getGraphics()).setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(255, 0, 0);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
    g.drawString("正在退出....", 10, getHeight() / 2, Graphics.BOTTOM | Graphics.LEFT);
    flushGraphics();
  }

  /**
   * Always returns false.
   */
  public final boolean isOverCenter(int x, int y)
  {
    return false;
  }

  /**
   * Buttons are hidden while the route overlay is shown, and any pending page is dropped then.
   * Otherwise the start, locate and zoom buttons are shown again.
   */
  public final void reset() {
    if (this.mapEngine.isRouteOverlay()) {
      this.startButton.visible = false;
      this.locateButton.visible = false;
      if (this.zoomInButton != null)
        this.zoomInButton.visible = false;
      if (this.zoomOutButton != null)
        this.zoomOutButton.visible = false;
      setPendingPage(null);
    } else {
      this.startButton.visible = true;
      this.locateButton.visible = true;
      if (this.zoomInButton != null)
        this.zoomInButton.visible = true;
      if (this.zoomOutButton != null)
        this.zoomOutButton.visible = true;
    }
    // super.reset runs after visibility is set, and undoRecenter runs last.
    super.reset();
    this.mapEngine.undoRecenter();
  }

  /**
   * Brings item labels and check marks in line with the network, calibration, GPS connection,
   * navigation and tracking state, then adds the menu view as a widget so it opens with current
   * labels. Both the start button and the left soft key call this.
   */
  public final void refreshMenu() {
    if (!AppController.hasNetwork())
      this.disableNetworkItem.setText("启用网络");
    else {
      this.disableNetworkItem.setText("禁用网络");
    }
    if (this.mapEngine.autoFollow)
      this.offsetCalibrateItem.marked = true;
    else {
      this.offsetCalibrateItem.marked = false;
    }
    if (AppController.getNotice().isConnected())
      this.gpsOpenItem.setText(" 关闭GPS ");
    else {
      this.gpsOpenItem.setText(" 打开缺省 ");
    }
    if (this.mapEngine.isNavigationPaused())
      this.carNavItem.setText(" 终止导航 ");
    else {
      this.carNavItem.setText(" 驾车导航 ");
    }
    if (this.mapEngine.trackingMode)
      this.gpsLockItem.marked = true;
    else {
      this.gpsLockItem.marked = false;
    }
    if (this.gpsToggleItem != null) {
      if (isCursorShown())
        this.gpsToggleItem.marked = true;
      else {
        this.gpsToggleItem.marked = false;
      }
    }
    // The menu is added only after all labels are updated.
    addWidget(this.mapView, true);
  }

  /**
   * Soft keys come first: the left key opens the menu and the right key acts as the locate button.
   * Next, mapView shortcuts go to the item's own listener when it has one, else to onCommand. Then
   * fixed keys are handled. Any other non-game key opens key-mapping setup, but only when zoom is
   * disabled and autokeymap_enable is 1 (the default).
   */
  public final void handleKey(int keyCode) {
    try {
      requestRepaint();
      // The repaint is requested before dispatch, so every key redraws even if handling throws.
      if (keyCode == KeyCodes.leftMenuKey) {
        refreshMenu();
        return;
      }if (keyCode == KeyCodes.rightMenuKey)
      {
        onCommand(this.locateButton);
        return; }
      Action action;
      // Shortcut lookup comes before the fixed keys, so a shortcut bound to a number or arrow key
      // overrides its default below.
      if ((action = this.mapView.findByKey(keyCode)) != null) {
        if (action.listener != null) {
          action.listener.onCommand(action);
          return;
        }

        onCommand(action); return; }
      // Enter simulates a tap at the exact screen centre, which isDragging turns into the location
      // menu.
      if (keyCode == KeyCodes.enterKey)
      {
        isDragging(getWidth() / 2, getHeight() / 2);
      } else {
        // Number keys 1 and 3 zoom, and 0 resets the view.
        if (keyCode == KeyCodes.num1Key) {
          this.mapEngine.zoomOut();
          return;
        }if (keyCode == KeyCodes.num3Key)
        {
          this.mapEngine.zoomIn();
        } else {
          if (keyCode == KeyCodes.num0Key) {
            this.mapEngine.resetView();
            return;
          }if (keyCode == KeyCodes.leftKey) {
            if (this.mapEngine.isRouteOverlay())
              this.mapEngine.setRotateWithRoute(false);
            else {
              closeOverlay();
              this.mapEngine.panLeft();
            }return;
          }if (keyCode == KeyCodes.rightKey)
          {
            if (this.mapEngine.isRouteOverlay()) {
              this.mapEngine.setRotateWithRoute(true);
            }
            else {
              closeOverlay();
              this.mapEngine.panRight();
            }return;
          }if (keyCode == KeyCodes.upKey) {
            if (this.mapEngine.isRouteOverlay())
              this.mapEngine.zoomOut();
            else {
              closeOverlay();
              this.mapEngine.panDown();
            }return;
          }if (keyCode == KeyCodes.downKey)
          {
            if (this.mapEngine.isRouteOverlay()) {
              this.mapEngine.zoomIn();
            }
            else {
              closeOverlay();
              this.mapEngine.panUp();
            }return;
          }if ((!AppController.zoomEnabled) && (!KeyCodes.isGameKey(keyCode)) && (StoreData.getIntOrDefault("autokeymap_enable", 1) == 1))
            AppController.pushScreen(new KeyMapScreen(true));
        }
      }
    } catch (Exception e) { e.printStackTrace();
    }
  }

  /**
   * A cursor beyond an edge pans one step that way and is clamped to the edge. x and y are checked
   * separately, so a corner pans twice. Afterwards, if a mark lies at the point or the start
   * button contains it, handleCursorAction gets 1 and true is returned; otherwise it gets 0 and
   * false is returned.
   */
  public final boolean onCursorFire(int x, int y) {
    if (x < 0) {
      this.mapEngine.panLeft();
      setCursorPos(0, y);
    }
    else if (x > getWidth()) {
      this.mapEngine.panRight();
      setCursorPos(getWidth(), y);
    }

    if (y < 0) {
      this.mapEngine.panDown();
      setCursorPos(x, 0);
    }
    else if (y > getHeight()) {
      this.mapEngine.panUp();
      setCursorPos(x, getHeight());
    }if ((this.mapEngine.findMarkAt(x, y) != null) || (this.startButton.contains(x, y))) {
      handleCursorAction((byte)1);
      return true;
    }
    handleCursorAction((byte)0);
    return false;
  }

  /**
   * The overlay listener is detached only when the MapOverlay component reports data.
   */
  public final void closeOverlay() {
    if (((MapOverlay) AppController.getEngine().getComponent(MapOverlay.class)).hasData()) {
      ((MapOverlay) AppController.getEngine().getComponent(MapOverlay.class)).addListener(null);
    }

    // Tracking stops here, so panning or touching the map ends GPS following.
    if (this.mapEngine.trackingMode)
      this.mapEngine.setNavigating(false);
  }

  /**
   * Tap handler. When another screen is current, the tap only switches back to this form.
   * Otherwise it does nothing while the route overlay is up or when the controller's onTouch
   * consumes the tap.
   */
  public final boolean isDragging(int x, int y)
  {
    requestRepaint();
    if (this.current != this) {
      setScreen(this);
    }
    else if ((!this.mapEngine.isRouteOverlay()) && (!this.mapEngine.onTouch(x, y))) {
      // Only a tap at the exact centre opens the location menu. The enter key in handleKey
      // produces exactly this point.
      if ((x == getWidth() / 2) && (y == getHeight() / 2)) {
        new LocationMenu().onPointTapped(x, y);
      }
      else if (!this.autoMoveMode) {
        // Click mode: the tapped point becomes the map position, and the overlay and tracking are
        // closed as for manual panning.
        PixelPoint point = this.mapEngine.screenToCoord(x, y);
        this.mapEngine.moveTo(point.pixelX, point.pixelY);
        closeOverlay();
      }
    }
    return true;
  }

  /**
   * Like isDragging, but a tap anywhere opens the location menu at that point, unless another
   * screen is current or the route overlay is shown.
   */
  public final boolean isPressedAt(int x, int y) {
    if (this.current != this) {
      setScreen(this);
    } else if (!this.mapEngine.isRouteOverlay()) {
      new LocationMenu().onPointTapped(x, y);
    }
    return true;
  }

  /**
   * Replies are told apart by request.timestamp: 2 is ignored, and 3 carries the GPS offset table.
   */
  public final void onResponse(HttpRequest request)
  {
    Vector values;
    // Any other timestamp is ignored as well.
    if (request.timestamp == 2L)
      ;
    else if (request.timestamp == 3L)
    {
      // A failed offset-table request leaves the stored table untouched. On success, the stored
      // value is every element after the first, rejoined with '|'.
      if (!request.success) return;
      // a leading "0" marks a valid offset table reply
      if ((values = CommonUtils.parseStringList(request.data)).elementAt(0).equals("0"))
        StoreData.putString("gps_offset_table", CommonUtils.joinVectorFrom('|', values, 1));
    }
  }

  /**
   * Disconnects GPS, then blocks the calling thread for one second; an interruption is printed and
   * otherwise ignored.
   */
  public final void onBack() {
    AppController.getNotice().disconnect();
    try {
      Thread.sleep(1000L); } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
