package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MapForm extends GameView
  implements NetworkListener
{
  public int timeBarHeight = 0;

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

  public Behavior mapView = null;
  public boolean autoMoveMode = true;
  public IconButton startButton = null;
  public IconButton locateButton = null;
  public IconButton zoomInButton = null;
  public IconButton zoomOutButton = null;
  public IconButton clickModeButton = null;
  public boolean firstRun = true;
  private MapController mapEngine = null;
  private ScreenHost pendingPage = null;
  public int touchX = -1; public int touchY = -1;

  public MapForm()
  {
    AppController.setCanvas(this);
    this.mapEngine = new MapController();
    this.mapEngine.owner = this;
    AppController.setZoomBar(this.mapEngine);

    TreeNode localTreeNode1 = null;
    TreeNode localTreeNode2 = new TreeNode(0, "Root", null);
    this.mapView = new Behavior(this, localTreeNode2);
    this.mapView.mode = 1;

    localTreeNode1 = localTreeNode2.createChild(-1, " 生活 ");
    localTreeNode1.label = "images_1/near.png";
    this.weatherItem = localTreeNode1.createChild(-1, " 天气 ");
    this.weatherItem.label = "images_2/weather.png";

    this.searchItem = localTreeNode2.createChild(-1, " 搜索 ");
    this.searchItem.label = "images_1/search.png";
    this.localSearchItem = this.searchItem.createChild(10, " 本地搜索 ", true);
    this.localSearchItem.label = "images_2/search_local.png";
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

    localTreeNode1 = localTreeNode2.createChild(-1, " 导航 ");
    localTreeNode1.label = "images_1/navigate.png";

    this.homeItem = localTreeNode1.createChild(19, " 回家 ", true);
    this.homeItem.label = "images_2/navigate_go_home.png";

    this.setStartItem = localTreeNode1.createChild(47, " 设为起点 ", true);
    this.setStartItem.label = "images_2/navigate_set_begin_point.png";

    this.setEndItem = localTreeNode1.createChild(20, " 设为终点 ", true);
    this.setEndItem.label = "images_2/navigate_set_end_point.png";

    this.carNavItem = localTreeNode1.createChild(21, " 驾车导航 ", true);
    this.carNavItem.label = "images_2/navigate_car.png";
    this.carNavItem.listener = this;

    this.busNavItem = localTreeNode1.createChild(22, " 公交导航 ", true);
    this.busNavItem.label = "images_2/navigate_bus.png";
    this.busNavItem.listener = this;

    localTreeNode1 = localTreeNode2.createChild(-1, " 我的 ");
    localTreeNode1.label = "images_1/my.png";
    this.infoItem = localTreeNode1.createChild(-1, " 个人信息 ", true);
    this.infoItem.label = "images_2/info.png";
    this.friendsItem = localTreeNode1.createChild(33, " 好友 ", true);
    this.friendsItem.label = "images_2/my_friends.png";
    this.anchorItem = localTreeNode1.createChild(34, " 标注 ", true);
    this.anchorItem.label = "images_2/my_anchors.png";

    this.messageBoxItem = localTreeNode1.createChild(24, " 收件箱 ", false);
    this.messageBoxItem.label = "images_2/my_message_box.png";

    localTreeNode1 = this.edogItem = localTreeNode1.createChild(-1, " 电子狗 ");
    this.edogItem.label = "images_2/my_edog.png";
    this.edogAddItem = localTreeNode1.createChild(35, " 添加 ", true);
    this.edogAddItem.label = "images_3/edog_add_point.png";
    this.edogManageItem = localTreeNode1.createChild(36, " 管理 ", false);
    this.edogManageItem.label = "images_3/edog_info_points.png";

    this.mapMenu = localTreeNode2.createChild(-1, " 地图 ");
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

    localTreeNode1 = this.systemItem = localTreeNode2.createChild(-1, " 系统 ");
    this.systemItem.label = "images_1/system.png";

    this.helpItem = localTreeNode1.createChild(-1, "帮助");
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

    TreeNode localTreeNode3 = localTreeNode1.createChild(-1, "GPS");
    localTreeNode3.label = "images_2/sys_gps.png";
    this.gpsOpenItem = localTreeNode3.createChild(16, "打开默认", true);
    this.gpsOpenItem.label = "images_3/gps_open.png";
    this.gpsSelectItem = localTreeNode3.createChild(-1, "选择GPS", false);
    this.gpsSelectItem.label = "images_3/gps_select.png";
    this.gpsInfoItem = localTreeNode3.createChild(17, "查看信息", false);
    this.gpsInfoItem.label = "images_3/gps_info.png";
    this.gpsLockItem = localTreeNode3.createChild(18, " 锁定 ", true);
    this.gpsLockItem.label = "images_3/gps_lock.png";

    localTreeNode3 = localTreeNode1.createChild(-1, "设置");
    localTreeNode3.label = "images_2/sys_setting.png";
    this.basicSettingItem = localTreeNode3.createChild(-1, "基本设置", false);
    this.basicSettingItem.label = "images_3/setting_basic.png";
    this.displaySettingItem = localTreeNode3.createChild(-1, "显示设置", false);
    this.displaySettingItem.label = "images_3/setting_display.png";
    this.navSettingItem = localTreeNode3.createChild(-1, "导航设置", false);
    this.navSettingItem.label = "images_3/setting_navigate.png";
    this.edogSettingItem = localTreeNode3.createChild(-1, "电子狗", false);
    this.edogSettingItem.label = "images_3/setting_edog.png";
    this.hotKeySettingItem = localTreeNode3.createChild(-1, "快捷键", false);
    this.hotKeySettingItem.label = "images_3/setting_hot_key.png";
    this.keyMapSettingItem = localTreeNode3.createChild(-1, "键值设定", false);
    this.keyMapSettingItem.label = "images_3/setting_key_map.png";
    this.disableNetworkItem = localTreeNode3.createChild(48, "禁用网络", true);
    this.disableNetworkItem.label = "images_3/setting_network.png";
    this.offsetCalibrateItem = localTreeNode1.createChild(-1, "偏移校准", false);
    this.offsetCalibrateItem.label = "images_2/sys_offset_mode.png";
    this.updateMapItem = localTreeNode1.createChild(-1, "更新地图", false);
    this.updateMapItem.label = "images_2/sys_update_screen.png";
    this.reloginItem = localTreeNode1.createChild(-1, "重新登录", false);
    this.reloginItem.label = "images_2/sys_relogin.png";
    this.clearCacheItem = localTreeNode1.createChild(-1, "清除缓存", false);
    this.clearCacheItem.label = "images_2/sys_clear_cache.png";
    this.resetItem = localTreeNode1.createChild(-1, "复位", false);
    this.resetItem.label = "images_2/sys_reset.png";

    this.quitItem = localTreeNode2.createChild(43, " 安全退出 ", true);
    this.quitItem.label = "images_1/quit.png";

    setFullScreenMode(true);
    this.startButton = new IconButton(100);

    int fillColor = 16777215;
    int armyColor = 46080;
    int outlineColor = 0;

    if (AppController.skin != null) {
      armyColor = AppController.skin.fillColor;
      fillColor = AppController.skin.textColor;
      outlineColor = AppController.skin.outlineColor;
    }
    this.startButton.setLabel(" 开始 ", fillColor, armyColor, outlineColor, 2);
    this.startButton.layout(0, getHeight());
    this.startButton.listener = this;
    this.startButton.anchored = true;
    addWidget(this.startButton, false);

    this.locateButton = new IconButton(101);
    this.locateButton.setLabel(" 定位 ", fillColor, armyColor, outlineColor, 0);
    this.locateButton.layout(getWidth(), getHeight());
    this.locateButton.listener = this;
    this.locateButton.anchored = true;
    addWidget(this.locateButton, false);
    if (AppController.zoomEnabled) {
      this.zoomInButton = new IconButton(-1);
      this.zoomInButton.setLabel(" 放大 ", fillColor, armyColor, outlineColor, 2);
      this.zoomInButton.setEnabled(true);
      this.zoomInButton.anchored = true;
      addWidget(this.zoomInButton, false);

      this.zoomOutButton = new IconButton(-1);
      this.zoomOutButton.setLabel(" 缩小 ", fillColor, armyColor, outlineColor, 0);
      this.zoomOutButton.setEnabled(true);
      this.zoomOutButton.anchored = true;
      addWidget(this.zoomOutButton, false);

      this.clickModeButton = new IconButton(-1);
      this.clickModeButton.setLabel(" 点击模式 ", fillColor, armyColor, outlineColor, 1);
      this.clickModeButton.setEnabled(true);
      this.clickModeButton.showText = false;
      addWidget(this.clickModeButton, false);
    }
    this.messageX = 0;
    try
    {
      String str = StoreData.getString("__CUR_MAP__");

      if ((str == null) || (str.equals("")))
        this.mapEngine.loadMap(null, true);
      else this.mapEngine.loadMap(str, true);
      int i = getHeight();
      int j = getWidth();
      this.mapView.setBounds(1, 21, j - 2, i - 1 - 1 - 20);
    }
    catch (Exception localException)
    {
      localException.printStackTrace(); }
    if (AppController.getPlatform().startsWith("RIM")) {
      new RimSupport(this);
    }
  }

  public final boolean isReady() {
    return !this.firstRun;
  }

  public final void pause()
  {
    super.pause();
    if (this.firstRun) {
      AppController.resetEngine();
      if (StoreData.getIntOrDefault("CONNECT_WITH_LAUNCH", 0) == 1) {
        AppController.getNotice().connect();
      }
      this.firstRun = false;
      if (AppController.zoomEnabled)
        AppController.showMessage("地图可以拖动", 5);
      else
        AppController.showMessage(" 按数字键1放大地图\n 按数字键3缩小地图", 5);
    }
  }

  public final void clearPointerTarget()
  {
    setFullScreenMode(true);
    int lineColor = 16777215;
    int fillColor = 46080;
    int outlineColor = 0;
    if (AppController.skin != null) {
      fillColor = AppController.skin.fillColor;
      lineColor = AppController.skin.textColor;
      outlineColor = AppController.skin.outlineColor;
    }
    this.startButton.setTextColors(lineColor, fillColor, outlineColor);
    this.locateButton.setTextColors(lineColor, fillColor, outlineColor);
    if (this.zoomInButton != null) this.zoomInButton.setTextColors(lineColor, fillColor, outlineColor);
    if (this.zoomInButton != null) this.zoomOutButton.setTextColors(lineColor, fillColor, outlineColor);
  }

  public final void setPendingPage(ScreenHost paramScreenHost) {
    if (paramScreenHost == this.pendingPage) return;
    if (this.mapEngine.isNavigationPaused())
      this.pendingPage = null;
    else
      this.pendingPage = paramScreenHost;
    if (this.pendingPage != null)
      this.locateButton.setText(" 回看 ");
    else
      this.locateButton.setText(" 定位 ");
  }

  public final void resizeView(int paramInt1, int paramInt2) {
    try {
      if (this.mapEngine != null)
        this.mapEngine.setViewSize(paramInt1, paramInt2);
      if (this.mapView != null)
        this.mapView.setBounds(1, 21, paramInt1 - 2, paramInt2 - 1 - 1 - 20);
      if (this.startButton != null) {
        this.startButton.layout(0, paramInt2);
        this.startButton.updateHitBox();
      }
      if (this.locateButton != null) {
        this.locateButton.layout(paramInt1, paramInt2);
        this.locateButton.updateHitBox();
      }
      this.messageY = (paramInt2 - this.startButton.labelHeight * 2);
      if (AppController.zoomEnabled) {
        Rect localRect = this.startButton.getHitBox();
        int i = (paramInt1 - localRect.width * 2) / 3;
        this.zoomInButton.layout((int)(paramInt1 / 2 - localRect.width * 1.25D), paramInt2 - localRect.height * 3 / 2);
        this.zoomInButton.setHitBox(localRect.width, paramInt2 - localRect.height, i, localRect.height);
        this.clickModeButton.setHitBox(localRect.width + 1, paramInt2 - localRect.height, paramInt1 - (localRect.width + 1) * 4 - 2, localRect.height);
        this.clickModeButton.layout(paramInt1 / 2, paramInt2);
        this.zoomOutButton.layout((int)(paramInt1 / 2 + localRect.width * 1.25D), paramInt2 - localRect.height * 3 / 2);
        this.zoomOutButton.setHitBox(localRect.width + i + i, paramInt2 - localRect.height, i, localRect.height); }
      requestRepaint();
    } catch (Exception localException) {
      // layout failures are ignored
    }
  }

  public final void onSizeChanged(int paramInt1, int paramInt2) {
    resizeView(paramInt1, paramInt2);
  }

  public final void stopNavigate() {
    if (this.mapEngine.isNavigationPaused())
      this.mapEngine.stopNavigation();
    this.mapEngine.routeToEndPoint();
    this.carNavItem.setText(" 终止导航 ");
  }

  public final void startDriveNavigate() {
    if (this.mapEngine.isNavigationPaused()) {
      this.carNavItem.setText(" 驾车导航 ");
      this.mapEngine.stopNavigation();
    }
  }

  public final void onCommand(Action paramAction)
  {
    requestRepaint();

    if (paramAction == null) return;
    if (this.zoomInButton == paramAction) { this.mapEngine.zoomOut(); return; }
    if (paramAction == this.zoomOutButton) { this.mapEngine.zoomIn(); return; }
    if (paramAction == this.clickModeButton) {
      // toggles between dragging the map and tapping to recenter it
      if (!this.autoMoveMode) {
        this.clickModeButton.setColors(-1, -1);
        this.clickModeButton.showText = false;
        if (this.zoomInButton != null) this.zoomInButton.setEnabled(true);
        if (this.zoomOutButton != null) this.zoomOutButton.setEnabled(true); 
      }
      else {
        AppController.showMessage("操作提示:\n  移动地图:点击屏幕,自动移动到中心\n  放大地图:数字键1或者向上拖动屏幕\n  缩小地图:数字键3或者向下拖动屏幕", 5);
        if (this.zoomInButton != null) this.zoomInButton.setEnabled(false);
        if (this.zoomOutButton != null) this.zoomOutButton.setEnabled(false);
        int i = 46080;
        if (AppController.skin != null)
          i = AppController.skin.fillColor;
        this.clickModeButton.setColors(i, -1);
        this.clickModeButton.showText = true;
      }
      this.autoMoveMode = (!this.autoMoveMode);
      return;
    }if (paramAction == this.startButton)
    {
      refreshMenu(); return; }
    if (paramAction == this.locateButton)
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
    if (paramAction == this.mapSwitchItem)
    {
      AppController.pushScreen(new MapScreen()); return; }
    if (paramAction == this.cityItem) { CityListScreen localCityListScreen;
      AppController.pushScreen(localCityListScreen = new CityListScreen(null)); return;
    }
    if (paramAction == this.coordItem)
    {
      AppController.pushScreen(new CoordinateInputForm()); return; }
    if (paramAction == this.clearMarkItem)
    {
      this.mapEngine.pause(); return; }
    if (paramAction == this.gpsToggleItem) {
      if (!isCursorShown()) showCursor(); else {
        hideCursor();
      }
      return;
    }if (paramAction == this.reloginItem) { LoginForm localLoginForm;
      (localLoginForm = new LoginForm(this)).canAutoLogin = false;
      AppController.pushScreen(localLoginForm); return;
    }
    if (paramAction == this.updateMapItem) {
      this.mapEngine.redrawMapLayer();
      return;
    }
    if (paramAction == this.zoomInItem) { this.mapEngine.zoomOut(); return; }
    if (paramAction == this.zoomOutItem) { this.mapEngine.zoomIn(); return; }
    if (paramAction == this.quitItem)
    {
      AppController.blockMenu(); return; }
    if (paramAction == this.offsetCalibrateItem)
    {
      if (this.mapEngine.autoFollow)
        AppController.pushScreen(new OffsetCalibrationForm());
      else
        this.mapEngine.setAutoFollow(true);
      return;
    }if (paramAction == this.gpsSelectItem) {
      if (AppController.getNotice().isConnected()) CommonUtils.showAlert("GPS已经打开！");
      else AppController.pushScreen(new GpsDeviceListForm()); return;
    }
    if (paramAction == this.gpsOpenItem) {
      if (!AppController.getNotice().isConnected())
        AppController.getNotice().connect();
      else
        AppController.getNotice().disconnect();
      return;
    }if (paramAction == this.gpsInfoItem) {
      if (AppController.getNotice().isConnected())
        AppController.pushScreen(new GpsScreen());
      else
        CommonUtils.showAlert("请先打开GPS设备！"); return;
    }
    if (paramAction == this.localSearchItem)
    {
      MapController.showSettings();
      return;
    }
    if (paramAction == this.nearSearchItem)
    {
      MapController.showInfoDialog();
      return;
    }
    if (paramAction == this.busStationItem)
    {
      MapController.showMenu();
      return;
    }
    if (paramAction == this.busLineItem)
    {
      AppController.pushScreen(new BusLineQueryForm(0));
    } else {
      if (paramAction == this.busPassItem)
      {
        AppController.pushScreen(new BusLineQueryForm(1));
        return;
      }if (paramAction == this.busTransferItem)
      {
        AppController.pushScreen(new BusRouteSearchForm());
        return;
      }if (paramAction == this.weatherItem) {
        TextDialog localTextDialog = new TextDialog(AppController.canvas, "天气预报", "正在获取中,请稍候", 1);
        AppController.enqueueRequest(0L, ServerUrls.getWeatherUrl(this.mapEngine.getCenterCoord()), localTextDialog);
        AppController.pushScreen(localTextDialog);
        return;
      }if (paramAction == this.friendsItem)
      {
        AppController.pushScreen(new ContactPicker(null));
        return;
      }if (paramAction == this.infoItem) {
        TextDialog localTextDialog = new TextDialog(this, "个人信息", "正在获取中,请稍候", 1);
        AppController.enqueueRequest(0L, ServerUrls.getPersonalInfoUrl(), localTextDialog);
        AppController.pushScreen(localTextDialog);
        return;
      }if (paramAction == this.anchorItem)
      {
        AppController.pushScreen(new AnchorListForm());
        return;
      }if (paramAction == this.busNavItem)
      {
        AppController.getZoomBar().startBusNavigation();
        return;
      }if (paramAction == this.carNavItem) {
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
      } else { if (paramAction == this.setStartItem)
        {
          Marker localMarker = this.mapEngine.getCenterCoord();
          this.mapEngine.setStartPoint(localMarker);
          return;
        }if (paramAction == this.setEndItem)
        {
          Marker localMarker = this.mapEngine.getCenterCoord();
          this.mapEngine.setEndPoint(localMarker);
          return;
        }if (paramAction == this.disableNetworkItem)
        {
          AppController.setNetworkOk(!AppController.hasNetwork());
          return;
        }if (paramAction == this.gpsLockItem)
        {
          if (AppController.getNotice().isConnected()) {
            this.mapEngine.setNavigating(!this.mapEngine.trackingMode);
          } else {
            CommonUtils.showAlert("请先打开GPS!");
            this.mapEngine.setNavigating(false);
          }
          return;
        }if (paramAction == this.homeItem)
        {
          if (!this.mapEngine.isNavigationPaused()) {
            Marker localMarker;

            if ((localMarker = AnchorListForm.findLocation("HOME")) == null)
              CommonUtils.showTip("找不到名称为 HOME 的标注，请先添加该名称的标注", -2);
            else
              this.mapEngine.setEndPoint(localMarker);
            stopNavigate();
          } else {
            CommonUtils.showTip("已经在导航过程中，该功能无效！", 5000);
          }return; }
        if (paramAction == this.edogAddItem)
        {
          EditScreen.showQuickAdd();
          return;
        }if (paramAction == this.edogManageItem)
        {
          AppController.pushScreen(new EditScreen());
          return;
        }if (paramAction == this.messageBoxItem)
        {
          AppController.pushScreen(new MessageListForm());
          return;
        }if (paramAction == this.basicSettingItem)
        {
          AppController.pushScreen(new CacheSettingsForm());
          return;
        }if (paramAction == this.displaySettingItem)
        {
          Vector localVector1 = new Vector();
          localVector1.addElement("免责声明|FR|1|0|隐藏|显示");
          localVector1.addElement("皮肤|SKIN_TYPE|1|0|经典|炫酷");
          localVector1.addElement("缩放条|SCREEN_SHOW_ZOOM|1|0|隐藏|显示");
          localVector1.addElement("行政区|SCREEN_SHOW_REGION|1|0|隐藏|显示");
          localVector1.addElement("有效卫星数|SCREEN_SHOW_STAR_NUM|1|0|隐藏|显示");
          localVector1.addElement("高度信息|SCREEN_SHOW_HEIGHT|1|0|隐藏|显示");
          localVector1.addElement("经纬度信息|SCREEN_SHOW_LNGLAT|1|0|隐藏|显示");
          localVector1.addElement("字体大小|font_size|1|1|小字体|中等字体|大字体");
          localVector1.addElement("动画效果|ANIMATE_EFFECT|1|0|关闭|开启");
          localVector1.addElement("半透明效果|USE_ALPHA_BLEND|1|0|关闭|开启");
          String[] arrayOfString1 = new String[localVector1.size()];
          localVector1.copyInto(arrayOfString1);
          AppController.pushScreen(new SettingsForm("显示设置", arrayOfString1));
          return;
        }if (paramAction == this.navSettingItem)
        {
          String[] arrayOfString2 = new String[6];
          arrayOfString2[0] = "启动即连接GPS|CONNECT_WITH_LAUNCH|0|1|关闭|开启";
          arrayOfString2[1] = "导航即锁定GPS|BIND_WITH_NAVIGATE|1|0|关闭|开启";
          arrayOfString2[2] = "导航计算类型|NAVIGATE_TYPE|1|0|最短|最快|避开高速";
          arrayOfString2[3] = "自动重新计算路径|AUTO_RENAVIGATE|1|0|关闭|开启";
          arrayOfString2[4] = "自动地图缩放|AUTO_ZOOM|1|0|关闭|开启";
          arrayOfString2[5] = "导航服务器|NAVIGATE_SERVER|1|0|51ditu|Acme|sogou|mapabc";

          AppController.pushScreen(new SettingsForm("GPS和导航设置", arrayOfString2));
          return;
        }if (paramAction == this.edogSettingItem)
        {
          String[] arrayOfString3 = new String[3];
          arrayOfString3[0] = "电子狗|START_SOFTLADAR|0|1|关闭|开启";
          arrayOfString3[1] = "自动更新|UPDATE_INFO_POINTS|0|0|关闭|开启";
          arrayOfString3[2] = "有效方向差|SOFTLADAR_TARGET_VALID_ANGLE|0|0|30度角|60度角|忽略方向";
          AppController.pushScreen(new SettingsForm("电子狗设置", arrayOfString3));
          return;
        }if (paramAction == this.keyMapSettingItem)
        {
          AppController.pushScreen(new KeyMapScreen(false));
          return;
        }if (paramAction == this.hotKeySettingItem)
        {
          this.mapView.open();
          return;
        }if (paramAction == this.clearCacheItem)
        {
          StringCache.getInstance().clear();
          return;
        }if (paramAction == this.resetItem)
        {
          if (TextDialog.showTextDialog(this, "注意", "本操作要删除所有的用户配置数据(不包括地图数据)，操作前请牢记Acme账号和密码！", 1, -1) == 1) {
            StoreData.clear();
            AppController.showTimedMessage("配置数据已丢失");
          }return; }
        if (paramAction == this.aboutSettingItem)
        {
          AppController.pushScreen(new AboutSettingForm());
          return;
        }if (paramAction == this.versionItem)
        {
          String str = "版本：V2.1 Alpha (" + ImageCacheUtil.getProtocol() + ")";

          if (ImageCacheUtil.getProtocol().equals("file")) {
            str = str + "\n缓存目录：" + AppController.getStringOption("ImageCacheDir", "");
            str = str + "\n缓存模式：" + ("0".equals(AppController.getStringOption("ImageCacheSize", "1")) ? "大模式" : "小模式");
          }
          str = str + "\n平台：" + AppController.getPlatform();
          str = str + "\n总内存：" + Runtime.getRuntime().totalMemory();
          str = str + "\n空闲内存：" + Runtime.getRuntime().freeMemory();
          TextDialog.showTextDialog(AppController.canvas, "系统信息", str, 1, -1); return;
        }
        if (paramAction == this.helpMenuItem)
          AppController.pushScreen(new HelpForm2(ServerUrls.getHelpUrl()));
        else if (paramAction == this.shortcutItem)
          AppController.pushScreen(new HelpForm2(ServerUrls.getShortcutUrl()));
        else if (paramAction == this.faqItem)
          AppController.pushScreen(new HelpForm2(ServerUrls.getFaqUrl()));
        else if (paramAction == this.aboutItem)
          AppController.pushScreen(new HelpForm2(ServerUrls.getAboutUrl()));
        else if (paramAction == this.serviceItem) {
          AppController.pushScreen(new HelpForm2(ServerUrls.getServiceUrl()));
        }
        return; }
    }
  }

	public final void paintContent(Graphics g)
	{
	    try
	    {
	      g.setColor(244,244,251);
	      g.fillRect(0, 0, getWidth(), getHeight());

	      this.mapEngine.draw(g, true);

	      if (this.mapEngine.autoFollow) {
	        g.setFont(Font.getFont(0, 0, 16));
	        CommonUtils.drawShadowedText(g, " 偏移校对模式 ", getWidth() / 2, 0, 17, -1, 16711680);
	      }

	      // clock bar at the bottom, only on portrait screens with enough room
	      if ((!AppController.isTimedOut()) && 
	        (getHeight() - getWidth() > AppController.font.getHeight() * 3) && 
	        (!this.mapEngine.isRouteOverlay()))
	      {
	        if (AppController.skin != null) {
	          int i = AppController.skin.lineColor;
	          int j = AppController.skin.fillColor;
	          int k = this.startButton.labelHeight + 1;
	          int m = getHeight() - k;
	          int n = getWidth();

	          g.setColor(i);
	          g.drawLine(0, m, n, m);
	          g.setColor(j);
	          g.fillRect(0, m + 1, n, k - 1);
	          Date localDate = new Date(System.currentTimeMillis());
	          Calendar localCalendar;
	          (localCalendar = Calendar.getInstance()).setTime(localDate);
	          localCalendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
	          int i1 = localCalendar.get(11);
	          int i2 = localCalendar.get(12);
	          String str = new StringBuffer(String.valueOf(i1)).append(":").append(i2 < 10 ? "0" : "").append(i2).toString();

	          g.setColor(AppController.skin.textColor);
	          g.drawString(str, n / 2, m + 1, 17);
	          this.timeBarHeight = k;
	        } else {
	          this.timeBarHeight = 0;
	        }
	      }
	    } catch (Exception localException) {
	      localException.printStackTrace();
	    }
  }

  public final boolean isOverBottom(int paramInt1, int paramInt2) {
    return true;
  }

  public final boolean isOverRight(int paramInt1, int paramInt2) {
    this.touchX = paramInt1;
    this.touchY = paramInt2;
    if ((this.autoMoveMode) && (!this.mapEngine.isRouteOverlay())) {
      closeOverlay();
    }
    return true;
  }

  public final boolean isPlaying() {
    return true;
  }

  public final boolean isOverTop(int paramInt1, int paramInt2) {
    if ((this.autoMoveMode) && (!this.mapEngine.isRouteOverlay())) {
      Rect localRect = this.mapEngine.viewport;
      this.mapEngine.centerOn(this.mapEngine.screenToCoord(localRect.x + localRect.width / 2 + this.touchX - paramInt1, localRect.y + localRect.height / 2 + this.touchY - paramInt2));
      this.touchY = (this.touchX = -1);
      return true;
    }
    // swipe gestures: vertical zooms, right toggles rotation, left toggles sound
    if (this.current == this) {
      if (Math.abs(paramInt2 - this.touchY) > Math.abs(paramInt1 - this.touchX))
      {
        if (paramInt2 - this.touchY > getHeight() / 4)
          this.mapEngine.zoomIn();
        else if (paramInt2 + getHeight() / 4 < this.touchY)
          this.mapEngine.zoomOut();
      }
      else if (paramInt1 > this.touchX + getWidth() / 4) {
        this.mapEngine.setRotateWithRoute(!this.mapEngine.rotateWithRoute);

        AppController.refreshCanvas(); } else {
        if (paramInt1 + getWidth() / 4 >= this.touchX)
          return true;
        SoundPlayer.setMuted(!SoundPlayer.isMuted()); }
    }
    return true;
  }

  public final boolean isOverLeft(int paramInt1, int paramInt2) {
    if ((this.autoMoveMode) && (!this.mapEngine.isRouteOverlay()) && (this.touchX >= 0) && (this.touchY >= 0)) {
      Rect localRect = this.mapEngine.viewport;
      this.mapEngine.centerOn(this.mapEngine.screenToCoord(localRect.x + localRect.width / 2 + this.touchX - paramInt1, localRect.y + localRect.height / 2 + this.touchY - paramInt2));
      this.touchY = paramInt2;
      this.touchX = paramInt1;
    }
    return true;
  }

  public final void paintExit() {
    Graphics localGraphics;
    (localGraphics = getGraphics()).setColor(0);
    localGraphics.fillRect(0, 0, getWidth(), getHeight());
    localGraphics.setColor(255, 0, 0);
    localGraphics.setFont(Font.getFont(0, 0, 16));
    localGraphics.drawString("正在退出....", 10, getHeight() / 2, 36);
    flushGraphics();
  }

  public final boolean isOverCenter(int paramInt1, int paramInt2)
  {
    return false;
  }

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
    super.reset();
    this.mapEngine.undoRecenter();
  }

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
    addWidget(this.mapView, true);
  }

  public final void handleKey(int paramInt) {
    try {
      requestRepaint();
      if (paramInt == KeyCodes.leftMenuKey) {
        refreshMenu();
        return;
      }if (paramInt == KeyCodes.rightMenuKey)
      {
        onCommand(this.locateButton);
        return; }
      Action localAction;
      if ((localAction = this.mapView.findByKey(paramInt)) != null) {
        if (localAction.listener != null) {
          localAction.listener.onCommand(localAction);
          return;
        }

        onCommand(localAction); return; }
      if (paramInt == KeyCodes.enterKey)
      {
        isDragging(getWidth() / 2, getHeight() / 2);
      } else {
        if (paramInt == KeyCodes.num1Key) {
          this.mapEngine.zoomOut();
          return;
        }if (paramInt == KeyCodes.num3Key)
        {
          this.mapEngine.zoomIn();
        } else {
          if (paramInt == KeyCodes.num0Key) {
            this.mapEngine.resetView();
            return;
          }if (paramInt == KeyCodes.leftKey) {
            if (this.mapEngine.isRouteOverlay())
              this.mapEngine.setRotateWithRoute(false);
            else {
              closeOverlay();
              this.mapEngine.panLeft();
            }return;
          }if (paramInt == KeyCodes.rightKey)
          {
            if (this.mapEngine.isRouteOverlay()) {
              this.mapEngine.setRotateWithRoute(true);
            }
            else {
              closeOverlay();
              this.mapEngine.panRight();
            }return;
          }if (paramInt == KeyCodes.upKey) {
            if (this.mapEngine.isRouteOverlay())
              this.mapEngine.zoomOut();
            else {
              closeOverlay();
              this.mapEngine.panDown();
            }return;
          }if (paramInt == KeyCodes.downKey)
          {
            if (this.mapEngine.isRouteOverlay()) {
              this.mapEngine.zoomIn();
            }
            else {
              closeOverlay();
              this.mapEngine.panUp();
            }return;
          }if ((!AppController.zoomEnabled) && (!KeyCodes.isGameKey(paramInt)) && (StoreData.getIntOrDefault("autokeymap_enable", 1) == 1))
            AppController.pushScreen(new KeyMapScreen(true));
        }
      }
    } catch (Exception localException) { localException.printStackTrace();
    }
  }

  public final boolean onCursorFire(int paramInt1, int paramInt2) {
    if (paramInt1 < 0) {
      this.mapEngine.panLeft();
      setCursorPos(0, paramInt2);
    }
    else if (paramInt1 > getWidth()) {
      this.mapEngine.panRight();
      setCursorPos(getWidth(), paramInt2);
    }

    if (paramInt2 < 0) {
      this.mapEngine.panDown();
      setCursorPos(paramInt1, 0);
    }
    else if (paramInt2 > getHeight()) {
      this.mapEngine.panUp();
      setCursorPos(paramInt1, getHeight());
    }if ((this.mapEngine.findMarkAt(paramInt1, paramInt2) != null) || (this.startButton.contains(paramInt1, paramInt2))) {
      handleCursorAction((byte)1);
      return true;
    }
    handleCursorAction((byte)0);
    return false;
  }

  public final void closeOverlay() {
    if (((MapOverlay) AppController.getEngine().getComponent(MapOverlay.class)).hasData()) {
      ((MapOverlay) AppController.getEngine().getComponent(MapOverlay.class)).addListener(null);
    }

    if (this.mapEngine.trackingMode)
      this.mapEngine.setNavigating(false);
  }

  public final boolean isDragging(int paramInt1, int paramInt2)
  {
    requestRepaint();
    if (this.current != this) {
      setScreen(this);
    }
    else if ((!this.mapEngine.isRouteOverlay()) && (!this.mapEngine.onTouch(paramInt1, paramInt2))) {
      if ((paramInt1 == getWidth() / 2) && (paramInt2 == getHeight() / 2)) { LocationMenu localLocationMenu;
        (localLocationMenu = new LocationMenu()).onPointTapped(paramInt1, paramInt2);
      }
      else if (!this.autoMoveMode) {
        PixelPoint localPixelPoint = this.mapEngine.screenToCoord(paramInt1, paramInt2);
        this.mapEngine.moveTo(localPixelPoint.pixelX, localPixelPoint.pixelY);
        closeOverlay();
      }
    }
    return true;
  }

  public final boolean isPressedAt(int paramInt1, int paramInt2) {
    if (this.current != this) {
      setScreen(this);
    } else if (!this.mapEngine.isRouteOverlay()) { LocationMenu localLocationMenu;
      (localLocationMenu = new LocationMenu()).onPointTapped(paramInt1, paramInt2);
    }
    return true;
  }

  public final void onResponse(HttpRequest paramHttpRequest)
  {
    Vector localVector;
    if (paramHttpRequest.timestamp == 2L)
      ;
    else if (paramHttpRequest.timestamp == 3L)
    {
      if (!paramHttpRequest.success) return;
      // a leading "0" marks a valid offset table reply
      if ((localVector = CommonUtils.parseStringList(paramHttpRequest.data)).elementAt(0).equals("0"))
        StoreData.putString("gps_offset_table", CommonUtils.joinVectorFrom('|', localVector, 1));
    }
  }

  public final void onBack() {
    AppController.getNotice().disconnect();
    try {
      Thread.sleep(1000L); } catch (Exception localException) {
      localException.printStackTrace();
    }
  }
}
