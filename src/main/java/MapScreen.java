/*
 * MapScreen is the main map screen. initView builds the menu entries, the bottom bars and the
 * LayerManager map view, and restores the saved map type and hotkeys. Menu picks and bar taps
 * reach handle by object identity. Mapped hotkeys reach onMenuAction by action code. Pointer and
 * key callbacks mostly pan, zoom or recentre the map view. Painting and most input return early
 * until initialized is set, because they dereference mapView and the bars that initView creates.
 * paintSelf derives bar enabling and the refresh interval from focus, overlayShown, returnTarget,
 * calloutView and navigation state, and these same fields are changed by the event handlers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Serves as its own ResponseListener for the cell-location request sent by requestLocation. As an
 * ItemCounter, its count is the repaint interval that paintSelf chooses.
 */
public final class MapScreen extends Widget implements ResponseListener, ItemCounter {
	/**
	 * paintSelf sets this to mainBar.labelHeight when it places the callout or draws the status
	 * strip, and to 0 whenever it draws neither.
	 */
	public int bottomBarHeight = 0;
	private MenuNode pendingItem = null;
	private MenuNode cityItem = null;
	private MenuNode locateItem = null;
	private MenuNode reserveItem = null;
	private MenuNode spareItem = null;
	private MenuNode mapItem = null;
	private MenuNode searchLocalItem = null;
	MenuNode searchNearbyItem = null;
	private MenuNode nearbyStationItem = null;
	private MenuNode busLineItem = null;
	private MenuNode busByStationItem = null;
	private MenuNode gpsSettingsItem = null;
	/**
	 * initView creates this with this screen as sender; selecting it makes handle open the
	 * speed-limit option list.
	 */
	public MenuNode speedAlertItem = null;
	private MenuNode weatherItem = null;
	private MenuNode layerItem = null;
	private MenuNode spareItem2 = null;
	private MenuNode navigateItem = null;
	private MenuNode messageBoxItem = null;
	private MenuNode networkSettingsItem = null;
	private MenuNode basicSettingsItem = null;
	private MenuNode displaySettingsItem = null;
	private MenuNode navigateSettingsItem = null;
	private MenuNode keyMapItem = null;
	private MenuNode hotKeyItem = null;
	private MenuNode extraItem = null;
	private MenuNode resetItem = null;
	private MenuNode updateItem = null;
	private MenuNode licenseItem = null;
	private MenuNode reloginItem = null;
	private MenuNode friendsItem = null;
	private MenuNode infoItem = null;
	private MenuNode anchorsItem = null;
	private MenuNode spareItem4 = null;
	private MenuNode photosItem = null;
	private MenuNode versionItem = null;
	private MenuNode spareItem5 = null;
	private MenuNode spareItem6 = null;
	private MenuNode aboutItem = null;
	private MenuNode serviceItem = null;
	/**
	 * initView replaces this node with the context-menu entry of the same label, and handle
	 * compares by identity, so only the replacement matches.
	 */
	private MenuNode myLocationItem = new MenuNode(" 我的位置 ");
	private MenuNode quitItem = null;
	/**
	 * showScreen sets this, and a null return target clears it; while it is set, buildMenu does
	 * nothing and paintSelf disables the main bar.
	 */
	private boolean overlayShown = false;
	/**
	 * 3000 while this screen has focus and no overlay is shown, Integer.MAX_VALUE otherwise;
	 * getCount reports it.
	 */
	private int refreshInterval = 3000;
	private MenuScreen mainMenu = null;
	private MenuScreen contextMenu = null;
	/**
	 * True means drags pan the map and a tap near the centre opens the action menu. False means
	 * taps recentre the map and drags are read as swipe gestures. The touch-mode bar flips it.
	 */
	private boolean touchPanEnabled = true;
	/**
	 * Non-null only between setOverlayVisible(true) and setOverlayVisible(false); while present,
	 * paintSelf positions it and skips the status strip.
	 */
	private AdCanvas calloutView = null;
	public ImageLabel mainBar = null;
	private ImageLabel quickBar = null;
	private ImageLabel zoomInBar = null;
	private ImageLabel zoomOutBar = null;
	private ImageLabel touchModeBar = null;
	/**
	 * Lets initView apply skins and the launch-time connect setting only on its first completed
	 * run.
	 */
	boolean firstRun = true;
	private LayerManager mapView = null;
	/**
	 * Page the quick bar returns to; setReturnTarget stores null instead while the map is
	 * navigating.
	 */
	private ItemCounter returnTarget = null;
	/**
	 * Set near the end of initView; a second initView call returns at once, and painting and
	 * several input handlers do nothing before it is set.
	 */
	private boolean initialized = false;
	/**
	 * Created on the first navigate selection and reused afterwards; onKeyUp ignores taps while it
	 * is the return target.
	 */
	private RouteSearchPage busQueryForm = null;
	public static int backgroundColor = 15855336;
	/**
	 * Holds the MenuEntry list that addMenuItem scans by numeric id; initView fills it once.
	 */
	public ItemFactory menuRegistry = new ItemFactory();
	/**
	 * -1 means no reference point. onPointerReleased records the point, onPointerPressed pans by
	 * the offset from it and moves it, and onPointerDragged resets it.
	 */
	private int lastTouchX = -1;
	private int lastTouchY = -1;
	/**
	 * Cached Class objects found by name on first use, so later calls skip Class.forName.
	 */
	private static Class awClassRef;
	private static Class trackListClassRef;

	/**
	 * Only registers this screen with GameApp; widgets and the map view are created later by
	 * initView.
	 */
	public MapScreen() {
		GameApp.setMainScreen(this);
	}

	/**
	 * Returns null and adds nothing when noNetworkOnly is true without a network, or when no entry
	 * has itemId. A null parentMenu means the main menu root, so when a caller passes back a null
	 * result as the parent, the children land on the root.
	 */
	private MenuNode addMenuItem(MenuNode parentMenu, int itemId, boolean noNetworkOnly) {
		if (noNetworkOnly && !GameApp.isNetworkAvailable())
			return null;
		if (parentMenu == null)
			parentMenu = mainMenu.getRootNode();
		// look up the registered item with this id
		MenuNode menuItem = null;
		// Linear scan; with duplicate ids the first registered entry wins.
		for (int idx = 0; idx < menuRegistry.entries.size(); idx++) {
			MenuEntry entry = (MenuEntry) menuRegistry.entries.elementAt(idx);
			if (entry.id == itemId) {
				menuItem = entry.item;
				break;
			}
		}
		if (menuItem != null)
			parentMenu.addChild(menuItem);
		return menuItem;
	}

	/**
	 * Each setup stage has its own try block, so an exception in one stage calls
	 * GameApp.hookResume and the next stage still runs. initialized is set even after such a
	 * failure.
	 */
	public final void initView() {
		if (initialized)
			return;
		try {
			// The map view must exist first because resizeView and the map-type restore below use
			// it.
			this.mapView = new LayerManager();
			this.mapView.setStatusBar(this);
			GameApp.setSkinModel(this.mapView);
			// At this point only mapView is non-null, so resizeView sizes the map alone; it is
			// called again at the end, once the bars exist.
			resizeView(bounds.width, bounds.height);
		} catch (Exception ex) {
			GameApp.hookResume();
		}
		try {
			// The menu shows at most 9 items; screenStyle is 0 without a skin and 1 with one, and
			// buildMenu recomputes this each time it opens.
			MenuNode rootMenu = new MenuNode(0, "Root", null);
			this.mainMenu = new MenuScreen(this, rootMenu);
			this.mainMenu.maxItems = 9;
			if (GameApp.skin == null)
				this.mainMenu.screenStyle = 0;
			else
				this.mainMenu.screenStyle = 1;
			// The ids given here are the ones buildMenu asks addMenuItem for. The returned nodes
			// are kept in fields so that handle can match a selection by identity. Only the two
			// search items get this screen as listener.
			MenuNode searchMenu = this.menuRegistry.register(0, " 搜索 ",
					"images_1/search.png").item;
			this.searchLocalItem = this.menuRegistry.registerWithListener(1, " 搜本市 ",
					"images_2/search_local.png", this).item;
			this.searchNearbyItem = this.menuRegistry.registerWithListener(2, " 搜周边 ",
					"images_2/search_near.png", this).item;
			this.busLineItem = this.menuRegistry.register(3, " 公交线路 ",
					"images_2/search_bus_line.png").item;
			this.nearbyStationItem = this.menuRegistry.register(
					4, " 周边车站 ", "images_2/search_near_bus_station.png").item;
			this.busByStationItem = this.menuRegistry.register(5,
					" 公交车站 ", "images_2/search_bus_by_station.png").item;
			this.navigateItem = this.menuRegistry.register(10, " 导航 ", "images_1/navigate.png").item;
			this.friendsItem = this.menuRegistry.register(21, " 好友 ",
					"images_2/my_friends.png").item;
			this.photosItem = this.menuRegistry.register(28,
					" 本地照片 ", "images_2/photos.png").item;
			MenuNode myMenu = this.menuRegistry.register(20, " 我的 ", "images_1/my.png").item;
			this.messageBoxItem = this.menuRegistry.register(22, " 收件箱 ", "images_2/my_message_box.png").item;
			this.anchorsItem = this.menuRegistry.register(23, " 标注 ", "images_2/my_anchors.png").item;
			this.infoItem = this.menuRegistry.register(24, " 资料 ", "images_2/info.png").item;
			this.reloginItem = this.menuRegistry.register(25,
					" 重登录 ", "images_2/sys_relogin.png").item;
			this.cityItem = this.menuRegistry.register(31, " 城市 ",
					"images_2/map_go_city.png").item;
			this.locateItem = this.menuRegistry.register(32,
					" 定位到 ", "images_2/map_go_coord.png").item;
			this.mapItem = this.menuRegistry.register(33, " 选地图 ", "images_1/map.png").item;
			this.licenseItem = this.menuRegistry.register(35, " 许可 ",
					"images_2/sys_update_screen.png").item;
			MenuNode settingsMenu = this.menuRegistry.register(40, " 设置 ", "images_1/system.png").item;
			this.gpsSettingsItem = this.menuRegistry.register(45, " GPS设置 ",
					"images_2/sys_gps.png").item;
			this.basicSettingsItem = this.menuRegistry.register(
					41, " 基本设置 ", "images_3/setting_basic.png").item;
			this.displaySettingsItem = this.menuRegistry.register(
					42, " 显示设置 ", "images_3/setting_display.png").item;
			this.navigateSettingsItem = this.menuRegistry.register(
					43, " 导航设置 ", "images_3/setting_navigate.png").item;
			this.hotKeyItem = this.menuRegistry.register(47,
					" 快捷键 ", "images_3/setting_hot_key.png").item;
			this.keyMapItem = this.menuRegistry.register(48,
					" 按键匹配 ", "images_3/setting_key_map.png").item;
			this.networkSettingsItem = this.menuRegistry.register(
					44, " 网络设置 ", "images_3/setting_network.png").item;
			this.resetItem = this.menuRegistry.register(49, " 复位 ",
					"images_2/sys_reset.png").item;
			this.updateItem = this.menuRegistry.register(491, " 更新 ",
					"images_2/sys_update_screen.png").item;
			MenuNode moreMenu = this.menuRegistry.register(50, " 更多 ", "more.png").item;
			this.serviceItem = this.menuRegistry.register(51,
					" 客服 ", "images_3/help_service.png").item;
			this.versionItem = this.menuRegistry.register(53,
					" 系统信息 ", "images_3/help_version.png").item;
			this.aboutItem = this.menuRegistry.register(54,
					" 关于 ", "images_3/help_about.png").item;
			// Not registered in menuRegistry; buildMenu inserts this node directly into the root
			// on every rebuild.
			this.quitItem = new MenuNode(" 退出 ");
			this.quitItem.iconName = "images_1/quit.png";
			this.speedAlertItem = new MenuNode("超速告警");
			this.speedAlertItem.sender = this;
			// The quick bar opens this menu when there is no return target. Its sender is this
			// screen, so its layer, weather and location items are dispatched by handle.
			this.contextMenu = new MenuScreen();
			this.contextMenu.setScreenStyle(1);
			MenuNode layerMenu = this.contextMenu.getRootNode();
			this.layerItem = layerMenu.addItem(0, "图层");
			this.weatherItem = layerMenu.addItem(-1, " 天气 ");
			this.myLocationItem = layerMenu.addItem(-1,
					" 我的位置 ");
			this.contextMenu.sender = this;
			this.mainBar = new ImageLabel(100);
			// Default colours are GameApp.textColor with zero frame and text colours; any skin
			// replaces all three with its button colours. The same rule is applied again after
			// setup.
			int backClr = GameApp.textColor;
			int frameClr = 0;
			int textClr = 0;
			if (GameApp.skin != null) {
				frameClr = GameApp.skin.buttonBackground0;
				backClr = GameApp.skin.buttonFontColor;
				textClr = GameApp.skin.buttonBoldColor;
			}
			this.mainBar.setLabel(" 开始 ", backClr, frameClr, textClr, 2);
			// mainBar is anchored at the bottom-left point (0, height) and quickBar at the
			// bottom-right point (width, height); resizeView repeats these anchors.
			this.mainBar.layout(0, bounds.height);
			this.mainBar.sender = this;
			this.mainBar.paintable = true;
			this.onSetVisible(this.mainBar, false);
			this.quickBar = new ImageLabel(101);
			this.quickBar.setLabel(" 快捷 ", backClr, frameClr, textClr, 0);
			this.quickBar.layout(bounds.width, bounds.height);
			this.quickBar.sender = this;
			this.quickBar.paintable = true;
			this.onSetVisible(this.quickBar, false);
			// The zoom bars and the touch-mode bar exist only when GameApp.busy is set; every
			// other use checks them for null.
			if (GameApp.busy) {
				this.zoomInBar = new ImageLabel(-1);
				this.zoomInBar.setLabel(" 放大 ", backClr, frameClr, textClr, 2);
				this.zoomInBar.setEnabled(true);
				this.zoomInBar.paintable = true;
				this.onSetVisible(this.zoomInBar, false);
				this.zoomOutBar = new ImageLabel(
						-1);
				this.zoomOutBar.setLabel(" 缩小 ", backClr, frameClr, textClr, 0);
				this.zoomOutBar.setEnabled(true);
				this.zoomOutBar.paintable = true;
				this.onSetVisible(this.zoomOutBar, false);
				this.touchModeBar = new ImageLabel(
						-1);
				this.touchModeBar.setLabel(
						" 点击模式 ", backClr, frameClr, textClr, 1);
				this.touchModeBar.paintable = true;
				this.touchModeBar.setEnabled(true);
				// The touch-mode bar starts with its text hidden, which matches touchPanEnabled
				// being true; handle shows the text when gesture mode is entered.
				this.touchModeBar.setTextVisible(false);
				this.onSetVisible(this.touchModeBar, false);
			}
		} catch (Exception ex) {
			GameApp.hookResume();
		}
		GameApp.canvas.gap = 0;
		try {
			// A null or empty saved map type, or "MAP", falls back to "OUTDOOR"; any other value
			// is restored as saved.
			String lastMap = PrefsCache.get("__CUR_MAP__");
			if ((lastMap == null) || (lastMap.equals(""))
					|| ("MAP".equals(lastMap))) {
				this.mapView.setMapType("OUTDOOR", true);
			} else {
				this.mapView.setMapType(lastMap, true);
			}
			// The main menu covers everything below a 20-pixel top strip; resizeView applies the
			// same rectangle.
			this.mainMenu.setBoundsRect(0, 20, bounds.width, bounds.height - 20);
		} catch (Exception ex) {
			GameApp.hookResume();
		}

		try {
			// Each name is paired with the action code that onMenuAction switches on. Entries
			// skipped when maxRetries is 2 match the smaller menu that buildMenu shows in that
			// mode. load runs after all the register calls.
			HotKeyManager hm = HotKeyManager.getInstance();
			hm.register("我的位置", 8);
			hm.register("放大地图", 2);
			hm.register("缩小地图", 3);
			hm.register("开关地图细微移动", 4);
			hm.register("开关GPS", 0);
			if (GameApp.maxRetries != 2) {
				hm.register("开关导航", 1);
				hm.register("一键导航回家", 5);
			}
			hm.register("添加点到轨迹", 31);
			hm.register("添加参照点到轨迹", 32);
			hm.register("添加轨迹段", 33);
			hm.register("添加标注", 6);
			hm.register("添加围栏", 9);
			hm.register("添加图片", 10);
			if (GameApp.maxRetries != 2)
				hm.register("打开本地搜索", 12);
			hm.register("打开周边搜索", 13);
			if (GameApp.maxRetries != 2) {
				hm.register("打开公交线路搜索", 14);
				hm.register("打开周边公交搜索", 15);
				hm.register("打开公交车站搜索", 16);
				hm.register("打开导航向导", 11);
			}
			hm.register("打开好友列表", 18);
			hm.register("打开收件箱", 19);
			hm.register("打开标注列表", 20);
			hm.register("打开轨迹列表", 22);
			hm.register("打开城市定位", 23);
			hm.register("打开经纬度定位", 24);
			hm.register("开关网络", 26);

			if (GameApp.maxRetries != 2)
				hm.register("切换地图", 17);
			hm.register("图随路转开关", 27);
			if (GameApp.maxRetries != 2) {
				hm.register("语音开关", 28);
			}
			hm.load();
		} catch (Exception ex) {
			GameApp.hookResume();
		}
		// Set before the recolouring below, so the screen counts as ready even if one of the
		// earlier stages failed.
		this.initialized = true;

		int backClr = GameApp.textColor;
		int frameClr = 0;
		int textClr = 0;
		if (GameApp.skin != null) {
			frameClr = GameApp.skin.buttonBackground0;
			backClr = GameApp.skin.buttonFontColor;
			textClr = GameApp.skin.buttonBoldColor;
		}

		this.mainBar.setLabelColors(backClr, frameClr, textClr);
		this.quickBar.setLabelColors(backClr, frameClr, textClr);
		if (this.zoomInBar != null)
			this.zoomInBar.setLabelColors(backClr, frameClr, textClr);
		if (this.zoomInBar != null)
			this.zoomOutBar.setLabelColors(backClr, frameClr, textClr);
		// Skins are updated once; GPS connects on launch only when CONNECT_WITH_LAUNCH is 1, and
		// its default is 0.
		if (this.firstRun) {
			GameApp.updateSkins();
			if (PrefsCache.getIntOrDefault("CONNECT_WITH_LAUNCH",
					0) == 1)
				GameApp.getNetwork().ensureConnected();
			this.firstRun = false;
		}
		// The second resize lays out the bars created above; an SSZB setting of 0 then keeps the
		// zoom bars disabled.
		resizeView(bounds.width, bounds.height);
		if (GameApp.getIntSetting("SSZB", 1) == 0)
			setZoomBarsVisible(false);
	}

	/**
	 * Repeated show calls keep the existing callout. Hiding removes and disposes it, then
	 * re-enables the touch-mode bar that showing disabled.
	 */
	public final void setOverlayVisible(boolean show) {
		if (show) {
			if (this.calloutView == null) {
				this.calloutView = new AdCanvas();
				// The callout covers the bottom bar row at y = bounds.top + bounds.height - bar
				// height + 1, e.g. 0 + 320 - 30 + 1 = 291. The touch-mode bar is hidden while the
				// callout is shown.
				ImageLabel bar = this.mainBar;
				this.calloutView.setBoundsRect(bounds.left, bounds.top
						+ bounds.height - bar.bounds.height + 1, bounds.width, bar.bounds.height);
				this.onSetVisible(this.calloutView, false);
				if (this.touchModeBar != null)
					this.touchModeBar.setEnabled(false);
			}
		} else if (this.calloutView != null) {
			this.removeChild(this.calloutView);
			this.calloutView.dispose();
			this.calloutView = null;
			if (this.touchModeBar != null)
				this.touchModeBar.setEnabled(true);
		}
	}

	/**
	 * On BlackBerry, the device hook class is loaded by name and activated only when this screen
	 * has focus; any exception goes to hookResume, and the superclass call runs in every case.
	 */
	public final void onShowAll() {
		if ((GameApp.isBlackBerry()) && (isActiveScreen())) {
			try {
				Class hookClass = Class.forName("BlackBerryDevice");
				ScreenControl hook = (ScreenControl) hookClass
						.newInstance();
				hook.setActive(true);
			} catch (Exception ex) {
				GameApp.hookResume();
			}
		}
		super.onShowAll();
	}

	/**
	 * On BlackBerry, this deactivates the device hook whether or not the screen has focus.
	 */
	public final void onHideAll() {
		if (GameApp.isBlackBerry()) {
			try {
				Class hookClass = Class.forName("BlackBerryDevice");
				ScreenControl hook = (ScreenControl) hookClass
						.newInstance();
				hook.setActive(false);
			} catch (Exception ex) {
				GameApp.hookResume();
			}
		}
		super.onHideAll();
	}

	public final void showScreen(ItemCounter target, boolean param) {
		// This draws nothing itself. It marks an overlay as shown, which makes paintSelf hide the
		// main bar, and records target as the quick bar's return target. param is not read.
		this.overlayShown = true;
		setReturnTarget(target);
	}

	/**
	 * Passing the current target again is a no-op. A null result clears overlayShown and restores
	 * the " 快捷 " label. A non-null target relabels the quick bar " 返回 ", so the next tap returns
	 * to that page.
	 */
	public final void setReturnTarget(ItemCounter target) {
		if (target == this.returnTarget)
			return;
		if (this.mapView.isNavigating())
			this.returnTarget = null;
		else
			this.returnTarget = target;
		if (this.returnTarget != null) {
			this.quickBar.setLabelText(" 返回 ");
		} else {
			this.overlayShown = false;
			this.quickBar.setLabelText(" 快捷 ");
		}
	}

	/**
	 * Only widgets already built are laid out. messageY sits two bar heights above the bottom
	 * edge, e.g. height 320 with labelHeight 30 gives 260. An exception here ends in
	 * GameApp.hookStop.
	 */
	private void resizeView(int width, int height) {
		try {
			if (this.mapView != null) {
				this.mapView.setViewportSize(width, height);
			}
			if (this.mainMenu != null) {
				this.mainMenu.setBoundsRect(0, 20, width, height - 20);
			}
			if (this.mainBar != null) {
				this.mainBar.layout(0, height);
				this.mainBar.updateBounds();
				GameApp.canvas.messageY = (height - 2 * this.mainBar.labelHeight);
			}
			if (this.quickBar != null) {
				this.quickBar.layout(width, height);
				this.quickBar.updateBounds();
			}
			if ((GameApp.busy) && (this.mainBar != null)
					&& (this.zoomInBar != null) && (this.zoomOutBar != null)) {
				// With width 240 and a 40-wide bar, zoom-in is anchored at x = 120 - 60 = 60 and
				// zoom-out at x = 180, both two bar heights up. The touch-mode bar spans x 40 to
				// 200 on the bottom row, between the corner bars.
				IntRect r = this.mainBar.getBounds();
				this.zoomInBar.layout(
						(int) (width / 2 - 1.5D * r.width),
						height - (r.height << 1));
				this.touchModeBar.setBoundsRect(r.width, height - r.height, width - (r.width << 1), r.height);
				this.touchModeBar.layout(width / 2, height);
				this.zoomOutBar.layout(
						(int) (width / 2 + 1.5D * r.width),
						height - (r.height << 1));
			}
			reset();
		} catch (Exception ex) {
			StringBuffer debugStr = new StringBuffer(
					"GpsMapsForm resizeView:");
			debugStr.append(ex.toString());
			debugStr.toString();
			GameApp.hookStop();
		}
	}

	/**
	 * Delegates to resizeView.
	 */
	public final void onResize(int newWidth, int newHeight) {
		resizeView(newWidth, newHeight);
	}

	/**
	 * Skipped when the network reports both isEmpty and isVisible, unless forceUpdate is set.
	 */
	public final void requestLocation(boolean forceUpdate) {
		if (GameApp.getNetwork().isEmpty() && GameApp.getNetwork().isVisible() && !forceUpdate) {
			return;
		}
		// The cell reading packs longitude in the low 32 bits and latitude in the high 32 bits;
		// e.g. (5 << 32) | 7 yields lng 7 and lat 5.
		long pos = GpsTracker.readCellInfo();
		if (pos == 0L)
			return;
		int lng = (int) pos;
		int lat = (int) (pos >> 32);
		// A value of 0 or -1 in either half means there is no usable reading, so nothing is
		// requested.
		if ((lng == -1) || (lng == 0) || (lat == 0) || (lat == -1))
			return;
		// Request id 5 is the one onResult treats as a cell-location answer.
		ServerApi.requestCellInfo(5L, lng, lat, this);
	}

	/**
	 * reset runs before any dispatch. Bars are checked before menu items, and every match compares
	 * object identity with the stored fields, so only the exact registered node triggers its
	 * action.
	 */
	public final void handle(MessageInfo msgInfo) {
		reset();
		if (msgInfo == null) {
			return;
		}
		if (this.zoomInBar == msgInfo) {
			this.mapView.zoomIn();
			return;
		}
		if (msgInfo == this.zoomOutBar) {
			this.mapView.zoomOut();
			return;
		}
		// touchPanEnabled flips after the branch runs. Leaving gesture mode clears the fill and
		// text and restores the zoom bars according to SSZB. Entering it shows a hint, disables
		// the zoom bars and fills the bar with the skin's background colour, or 0 without a skin.
		if (msgInfo == this.touchModeBar) {
			if (!this.touchPanEnabled) {
				this.touchModeBar.setFillColors(-1, -1);
				this.touchModeBar.setTextVisible(false);
				if (GameApp.getIntSetting("SSZB", 1) == 0)
					setZoomBarsVisible(false);
				else
					setZoomBarsVisible(true);
				GameApp.showMessage(null);
			} else {
				GameApp.showMessageTimed("点击移动地图；向上拖动放大；向下拖动缩小",
						2);
				if (this.zoomInBar != null)
					this.zoomInBar.setEnabled(false);
				if (this.zoomOutBar != null)
					this.zoomOutBar.setEnabled(false);
				int backClr = 0;
				if (GameApp.skin != null)
					backClr = GameApp.skin.buttonBackground0;
				this.touchModeBar.setFillColors(backClr, -1);
				this.touchModeBar.setTextVisible(true);
			}
			this.touchPanEnabled = (!this.touchPanEnabled);
			return;
		}
		if (msgInfo == this.mainBar) {
			buildMenu();
			return;
		}
		// With a return target, that page is shown on the stack, the target is cleared and this
		// screen is raised in the root. Otherwise the context menu opens, anchored at the
		// bottom-right corner.
		if (msgInfo == this.quickBar) {
			if (this.returnTarget != null) {
				GameApp.showPageOnStack(this.returnTarget);
				setReturnTarget(null);
				UiCanvas root = getRoot();
				root.bringToFront(this);
			} else {
				this.contextMenu.setAnchor(new IntPoint(bounds.width,
						bounds.height));
				onSetVisible(this.contextMenu, true);
			}
			return;
		}
		// Same steps as hotkey action 8: request a cell location, then either ensure the network
		// connection or, if the map is not following, turn following on with setNavigating(true).
		if (msgInfo == this.myLocationItem) {
			requestLocation(false);
			if (!GameApp.getNetwork().isEmpty()) {
				GameApp.getNetwork().ensureConnected();
				return;
			}
			if (!GameApp.getMapView().isFollowing()) {
				GameApp.getMapView().setNavigating(true);
				return;
			}
		} else if (msgInfo == this.mapItem) {
			GameApp.showPageOnStack(new MapTypeMenu());
		} else if (msgInfo == this.cityItem) {
			CityListScreen cp = new CityListScreen(null);
			GameApp.showPageOnStack(cp);
		} else if (msgInfo == this.locateItem) {
			GameApp.showPageOnStack(new CoordinateInputForm(
					this));
		} else if (msgInfo == null) {
			this.mapView.reloadTileLayers();
		} else if (msgInfo == this.reloginItem) {
			LoginResponseHandler.startLogin(this, null, false);
		} else if (msgInfo == this.updateItem) {
			this.mapView.refreshTileLayer();
		} else if (msgInfo == this.licenseItem) {
			GameApp.showPageOnStack(new LicenseListPage(this));
		} else if (msgInfo == null) {
			this.mapView.zoomIn();
		} else if (msgInfo == null) {
			this.mapView.zoomOut();
		} else if (msgInfo == this.quitItem) {
			GameApp.destroyApp();
		} else if (msgInfo == this.gpsSettingsItem) {
			// When the network reports isEmpty, it is cleared before the GPS type menu is pushed.
			if (GameApp.getNetwork().isEmpty())
				GameApp.getNetwork().clear();
			GameApp.showPageOnStack(new GpsTypeMenu());
		} else if (msgInfo == this.searchLocalItem) {
			LayerManager.showCitySearchPage();
		} else if (msgInfo == this.searchNearbyItem) {
			LayerManager.showNavRoutePage();
		} else if (msgInfo == this.nearbyStationItem) {
			LayerManager.showLocationDialog();
		} else if (msgInfo == this.busLineItem) {
			GameApp.showPageOnStack(new BusLineSearchPage(0,
					this));
		} else if (msgInfo == this.busByStationItem) {
			GameApp.showPageOnStack(new BusLineSearchPage(1,
					this));
		} else if (msgInfo == this.weatherItem) {
			// The message box appears first as a waiting page; ServerApi sends the weather for the
			// map centre to it.
			MessageBox mg = new MessageBox(this, "天气预报",
					"正在获取中,请稍候", 1);
			ServerApi.requestWeather(0L, this.mapView.getCenterPoint(), mg);
			GameApp.showPageOnStack(mg);
		} else if (msgInfo == null) {
			String mapKey = null;
			String mapType = GameApp.getMapView().getMapType();
			int interval = GameApp.getIntSetting("TRUPTI", 600);
			if (mapType.equals("GOOGLE"))
				mapKey = "TRAFFIC_GOOGLE";
			else if (mapType.equals("SOGOU")) {
				mapKey = "TRAFFIC_SOGOU";
			}
			MenuNode me = (MenuNode) msgInfo;
			if (!me.selected)
				this.mapView.addTileLayer("路况", mapKey, null, interval);
			else
				this.mapView.removeOverlayByName("路况");
			me.selected = (!me.selected);
		} else if (msgInfo == this.layerItem) {
			LayerController lc = new LayerController();
			GameApp.showPageOnStack(lc);
		} else if (msgInfo == this.photosItem) {
			GameApp.showPageOnStack(new LocalPhotosMenu());
		} else if (msgInfo == this.friendsItem) {
			FriendListScreen fs = new FriendListScreen(null);
			GameApp.showPageOnStack(fs);
		} else if (msgInfo == this.infoItem) {
			MessageBox mg = new MessageBox(this, "个人信息",
					"正在获取中,请稍候", 1);
			ServerApi.requestPersonalInfo(0L, mg);
			GameApp.showPageOnStack(mg);
		} else if (msgInfo == this.anchorsItem) {
			AnchorListForm al = new AnchorListForm(
					null, null);
			GameApp.showPageOnStack(al);
		} else if (msgInfo == this.networkSettingsItem) {
			SplashScreen sp = new SplashScreen(false);
			sp.networkProbe.start();
		} else if (msgInfo == this.navigateItem) {
			// Navigation needs a network; the route page is created once and reused between
			// openings.
			if (!GameApp.isNetworkAvailable()) {
				Utils.showMessage("网络不可利用，不能操作！");
				return;
			}
			if (this.busQueryForm == null)
				this.busQueryForm = new RouteSearchPage();
			GameApp.showPageOnStack(this.busQueryForm);
		} else if (msgInfo == this.speedAlertItem) {
			// The current speed is matched as text against the list; e.g. 60 preselects index 4,
			// while 65 matches nothing and leaves index 0.
			String[] speeds = { "0", "30", "40",
					"50", "60", "70", "80", "90", "100", "110",
					"120", "130", "140", "150", "160" };
			String speed = String
					.valueOf(this.mapView.getSpeed());
			int nIndex = 0;
			for (int i = 0; i < speeds.length; ++i) {
				if (!(speeds[i].equals(speed)))
					continue;
				nIndex = i;
				break;
			}

			OptionList frm = new OptionList("限制速度[公里]", speeds,
					nIndex, new SpeedLimitListener());
			GameApp.showPageOnStack(frm);
		} else if (msgInfo == null) {
			EdogPointPage page = new EdogPointPage();
			GameApp.showPageOnStack(page);
		} else if (msgInfo == this.messageBoxItem) {
			InboxForm.show(0);
		} else if (msgInfo == this.basicSettingsItem) {
			CacheDirSetting page = new CacheDirSetting();
			GameApp.showPageOnStack(page);
		} else if (msgInfo == this.displaySettingsItem) {
			// Each row is a pipe-separated string handed to ConfigForm: a label, a settings key,
			// two numeric fields and the option labels. The SSZB row is added only when the zoom
			// bars can exist, which is when GameApp.busy is set.
			Vector cfg = new Vector();
			cfg.addElement("字体大小|font_size|1|1|小字体|中等字体|大字体");
			cfg.addElement("动画效果|ANIMATE_EFFECT|1|0|关闭|开启");
			cfg.addElement("半透明效果|USE_ALPHA_BLEND|1|0|关闭|开启");
			cfg.addElement("菜单|SKIN_TYPE|1|0|列表|图标");
			cfg.addElement("缩放条|SSZ|1|0|隐藏|显示");
			if (GameApp.busy) {
				cfg.addElement("缩放按钮|SSZB|1|0|隐藏|显示");
			}
			cfg.addElement("行政区|SCREEN_SHOW_REGION|1|0|隐藏|显示");
			cfg.addElement("有效卫星数|SCREEN_SHOW_STAR_NUM|0|0|隐藏|显示");
			cfg.addElement("高度信息|SCREEN_SHOW_HEIGHT|0|0|隐藏|显示");
			cfg.addElement("经纬度信息|SCREEN_SHOW_LNGLAT|0|0|隐藏|显示");

			if (!GameApp.busy)
				cfg.addElement(
						"背景灯|BACK_LIGHT_BRIGHT|0|0|系统控制|常亮（暗）|常亮（中等）|常亮（亮）|通用模式");
			else {
				cfg.addElement(
						"背景灯|BACK_LIGHT_BRIGHT|0|0|系统控制|常亮（暗）|常亮（中等）|常亮（亮）");
				cfg.addElement("禁用锁屏|scuk|0|0|否|是");
			}

			String[] cs = new String[cfg.size()];
			cfg.copyInto(cs);
			GameApp.showPageOnStack(new ConfigForm("显示设置", cs,
					this, null));
		} else if (msgInfo == this.navigateSettingsItem) {
			// The CONNECT_WITH_LAUNCH row here is the setting that initView reads on its first
			// run.
			Vector cfg = new Vector();
			cfg.addElement("声音|sound_enable|1|1|关闭|开启");
			cfg.addElement(
					"导航计算类型|NAVIGATE_TYPE|1|0|最短|最快|避开高速");
			cfg.addElement("自动重新计算路径|AUTO_RENAVIGATE|1|0|关闭|开启");
			cfg.addElement("自动地图缩放|AUTO_ZOOM|1|0|关闭|开启");
			cfg.addElement(
					"自动缩放时最大级别|AUTO_ZOOM_MAX|1|0|18级|17级|16级|15级|14级");
			cfg.addElement("超速告警|SPEED_ALERT|1|0|关闭|开启");
			cfg.addElement("电子狗|START_SOFTLADAR|1|0|关闭|开启");
			cfg.addElement(
					"导航服务器|NAVIGATE_SERVER|1|0|Google(全球)|远途|sogou|远途智航");
			cfg.addElement("启动即连接GPS|CONNECT_WITH_LAUNCH|0|1|关闭|开启");
			cfg.addElement("位置服务算法|LOCATION_SERVICE_MODE|0|0|自动|手动|快速|缺省");
			String[] cs = new String[cfg.size()];
			cfg.copyInto(cs);
			GameApp.showPageOnStack(new ConfigForm("导航设置", cs,
					this, null));
		} else if (msgInfo == this.keyMapItem) {
			AutoKeyMapForm form = new AutoKeyMapForm(
					false);
			GameApp.showPageOnStack(form);
		} else if (msgInfo == this.hotKeyItem) {
			HotKeySettingForm form = new HotKeySettingForm();
			GameApp.showPageOnStack(form);
		} else if (msgInfo == this.resetItem) {
			// Only a result of 1 from the modal box clears all preferences and the key map; any
			// other result leaves them untouched.
			int r = MessageBox.show(this, "注意",
					"本操作要删除用户所有的配置数据(不包括地图数据)，操作前请牢记账号和密码，以免复位后不能登录！", 1, -1);
			if (r == 1) {
				PrefsCache.clearAll();
				KeyMap.clearKeyMap();
				GameApp.showMessage("配置数据已丢失");
			}
		} else if (msgInfo == null) {
			return;
		} else if (msgInfo == this.versionItem) {
			// Cache directory and cache mode are appended for every edition except "gen" and
			// "680"; platform and runtime memory figures are appended for all editions.
			String msg = "版本：V5.3 R1 (" + GeoUtil.getEdition() + ")";

			if ((GeoUtil.getEdition().equals("gen"))
					|| (GeoUtil.getEdition().equals("680")))
				;
			else {
				msg = msg + "\n缓存目录："
						+ GameApp.getImageCacheDirOrDefault("");
				msg = msg
						+ "\n缓存模式："
						+ (("0".equals(GameApp.getStringSetting(
								"ImageCacheSize", "0")))
								? "大模式"
								: "小模式");
			}
			msg = msg + "\n平台：" + GameApp.getPlatform();
			msg = msg + "\n总内存：" + Runtime.getRuntime().totalMemory();
			msg = msg + "\n空闲内存：" + Runtime.getRuntime().freeMemory();
			Utils.showDialog("系统信息", msg, -1);
		} else if (msgInfo == null) {
			ServerApi.requestHelp(0L,
					Utils.openPage("菜单帮助", -1));
		} else if (msgInfo == null) {
			ServerApi.requestShortcutHelp(0L,
					Utils.openPage("快捷键帮助", -1));
		} else if (msgInfo == this.aboutItem) {
			ServerApi.requestAboutHelp(0L,
					Utils.openPage("关于远途", -1));
		} else if (msgInfo == this.serviceItem)
			ServerApi.requestServiceHelp(0L,
					Utils.openPage("客户服务", -1));
	}

	/**
	 * True when the canvas's focused handler is this screen; paintSelf and onShowAll depend on it.
	 */
	public final boolean isActiveScreen() {
		CanvasHandler lghOwner = GameApp.canvas.getFocused();
		return lghOwner == this;
	}

	/**
	 * Enable and disable the bars first, then paint the background and the map, then either place
	 * the callout or draw the status strip; bottomBarHeight records which of these was drawn.
	 */
	public final void paintSelf(Graphics g) {
		if (!this.initialized)
			return;
		try {
			if (isActiveScreen()) {
				if (this.overlayShown) {
					// Integer.MAX_VALUE replaces the 3000 interval while an overlay is shown or
					// another widget has focus; getCount reports whichever is set.
					this.refreshInterval = Integer.MAX_VALUE;
					this.mainBar.setEnabled(false);
				} else {
					this.refreshInterval = 3000;
					this.mainBar.setEnabled(true);
				}
				this.quickBar.setEnabled(true);
				if (this.touchModeBar != null)
					this.touchModeBar.setEnabled(true);
				// The zoom bars are re-enabled only when SSZB is 1; with 0 they keep whatever
				// state they had.
				if (GameApp.getIntSetting("SSZB", 1) == 1)
					setZoomBarsVisible(true);
				if (this.calloutView != null)
					this.calloutView.setVisible(true);
			} else {
				this.refreshInterval = Integer.MAX_VALUE;
				this.mainBar.setEnabled(false);
				this.quickBar.setEnabled(false);
				if (this.touchModeBar != null)
					this.touchModeBar.setEnabled(false);
				if (this.calloutView != null)
					this.calloutView.setVisible(false);
				setZoomBarsVisible(false);
			}
			// This writes the enabled fields directly, after the setEnabled calls above. During
			// active navigation without a callout the bars are disabled and the return target is
			// dropped.
			if ((!this.mapView.isNavigationActive())
					|| (this.calloutView != null)) {
				this.mainBar.enabled = true;
				this.quickBar.enabled = true;
				if (this.zoomInBar != null)
					this.zoomInBar.enabled = true;
				if (this.zoomOutBar != null)
					this.zoomOutBar.enabled = true;
			} else {
				this.mainBar.enabled = false;
				this.quickBar.enabled = false;
				if (this.zoomInBar != null)
					this.zoomInBar.enabled = false;
				if (this.zoomOutBar != null)
					this.zoomOutBar.enabled = false;
				setReturnTarget(null);
			}
			// The background fill must come first because the map paints over it.
			g.setClip(bounds.left, bounds.top, bounds.width, bounds.height);
			g.setColor(backgroundColor);
			g.fillRect(bounds.left, bounds.top, bounds.width,
					bounds.height);
			this.mapView.paint(g, true);
			// In calibration mode a banner is drawn centred at the top in a large system font.
			if (this.mapView.isCalibrating()) {
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
				Utils.drawStringWithBorder(g, " 偏移校对模式 ",
						bounds.width / 2, 0, Graphics.TOP | Graphics.HCENTER, -1, 16711680, -1);
			}
			if (this.calloutView != null) {
				// In wide layouts, or without a touch-mode bar, the callout takes the bottom row;
				// otherwise it takes the touch-mode bar's rectangle.
				if (GameApp.isWideLayout() || this.touchModeBar == null) {
					ImageLabel bar = this.mainBar;
					this.calloutView.setBoundsRect(bounds.left, bounds.top
							+ bounds.height - bar.bounds.height + 1, bounds.width, bar.bounds.height);
				} else {
					this.calloutView.setBoundsRect(
							this.touchModeBar.bounds.left, this.touchModeBar.bounds.top,
							this.touchModeBar.bounds.width, this.touchModeBar.bounds.height);
				}
				this.bottomBarHeight = this.mainBar.labelHeight;
				return;
			}
			// The strip is not drawn without focus or during active navigation.
			if ((!isActiveScreen()) || (this.mapView.isNavigationActive())) {
				this.bottomBarHeight = 0;
				return;
			}
			// the status line is only drawn when there is room for it
			if (GameApp.isWideLayout() || bounds.height < GameApp.getFontHeight() * 5) {
				this.bottomBarHeight = 0;
				return;
			}
			// Default strip colours come from GameApp; any skin replaces all three.
			int mapBorderColor = GameApp.backgroundColor;
			int mapTextBackColor = 0;
			int mapTextColor = GameApp.textColor;

			int h = this.mainBar.labelHeight;

			int barTop = this.mainBar.bounds.top;

			int screenWidth = bounds.width;

			if (GameApp.skin != null) {
				mapBorderColor = GameApp.skin.buttonBoldColor;
				mapTextBackColor = GameApp.skin.buttonBackground0;
				mapTextColor = GameApp.skin.buttonFontColor;
			}

			g.setFont(GameApp.font);
			g.setColor(mapTextBackColor);
			// The status strip starts at mainBar.bounds.top and is one bar high.
			g.fillRect(0, barTop, screenWidth, h);

			// The strip text is built from GameApp.startMillis by Utils.formatDateFlags.
			String statusStr = Utils.formatDateFlags(GameApp.startMillis, false,
					true, true, false);

			g.setColor(mapTextColor);
			// The text is centred on screenWidth / 2.
			g.drawString(statusStr, screenWidth / 2, barTop + 1
					+ ImageLabel.labelPadY, Graphics.HCENTER | Graphics.TOP);

			this.bottomBarHeight = h;
		} catch (Exception ex) {
			GameApp.hookResume();
		}
	}

	/**
	 * Keys go to the map's overlays, and the event is reported as consumed whatever they do.
	 */
	public final boolean onKeyDown(int lghKey, int extra) {
		this.mapView.overlayHandlesPress(lghKey, extra);
		return true;
	}

	/**
	 * The point is recorded before any early return, so it serves as the drag reference for the
	 * next onPointerPressed. The map enters dragging and overlays close only in pan mode, outside
	 * navigation, when no overlay claims the touch.
	 */
	public final boolean onPointerReleased(int x, int y) {
		this.lastTouchX = x;
		this.lastTouchY = y;
		if ((!this.touchPanEnabled) || (this.mapView.isNavigationActive()))
			return true;
		if (this.mapView.overlayHandlesTouch(x, y))
			return true;
		this.mapView.setDragging(true);
		closeOverlays();
		return true;
	}

	public final boolean onUpdate() {
		return true;
	}

	/**
	 * After the base update, the map view's animation is advanced.
	 */
	public final void touchUpdate() {
		super.touchUpdate();
		this.mapView.updateAnimation();
	}

	/**
	 * In gesture mode or during navigation, movement is compared with the recorded point against a
	 * quarter of the screen. With height 320, moving down more than 80 zooms out and moving up
	 * more than 80 zooms in. With width 240, moving right more than 60 toggles rotate-with-route
	 * and moving left more than 60 toggles sound.
	 */
	public final boolean onPointerDragged(int x, int y) {
		if ((!this.touchPanEnabled) || (this.mapView.isNavigationActive())) {
			if (getFocusedChild() != this) {
				return true;
			}
			// swipe gestures: vertical zooms, horizontal toggles view mode or sound
			int absY = Math.abs((y - this.lastTouchY));
			int absX = Math.abs((x - this.lastTouchX));
			if (absY > absX) {
				if (y - this.lastTouchY > bounds.height / 4)
					this.mapView.zoomOut();
				else {
					if (y + bounds.height / 4 < this.lastTouchY)
						this.mapView.zoomIn();
				}
			} else {
				if (x > this.lastTouchX + bounds.width / 4) {
					this.mapView.setRotateWithRoute(!this.mapView.isRotateWithRoute());
					GameApp.restartDisplay();
				} else {
					if (x + bounds.width / 4 < this.lastTouchX)
						SoundManager.setEnabled(!SoundManager.isEnabled());
				}
			}
			return true;
		}

		// In pan mode an overlay gets the first chance, and then the map leaves dragging mode.
		if (this.mapView.overlayHandlesClick(x, y)) {
			return true;
		}
		this.mapView.setDragging(false);
		// A combined drag speed above 500 is treated as a fling. The centre moves by one eighth of
		// the speed against the motion, e.g. dragSpeedX 800 shifts it 100 pixels left. Slower
		// releases only recentre on the current centre point.
		int speed = Math.abs(GameApp.canvas.dragSpeedX)
				+ Math.abs(GameApp.canvas.dragSpeedY);
		if (speed > 500) {
			IntRect p = this.mapView.getViewport();
			IntPoint wp = this.mapView.screenToMap(p.left + p.width / 2
					- GameApp.canvas.dragSpeedX / 8, p.top
					+ p.height / 2 - GameApp.canvas.dragSpeedY / 8);
			this.mapView.moveCenter(wp.x, wp.y);
		} else {
			this.mapView.centerOn(this.mapView.getCenterPoint());
		}
		// Clearing the reference stops onPointerPressed from panning again until a new point is
		// recorded.
		this.lastTouchX = -1;
		this.lastTouchY = -1;
		return true;
	}

	/**
	 * Pans only in pan mode, outside navigation, when an overlay does not take the drag and a
	 * reference point exists. The map centre moves opposite to the finger: with viewport centre
	 * (120,160), reference (100,100) and current (110,90), dragTo receives (110,170).
	 */
	public final boolean onPointerPressed(int x, int y) {
		if (!this.initialized)
			return true;
		if (this.touchPanEnabled && !this.mapView.isNavigationActive()
				&& !this.mapView.overlayHandlesDrag(x, y)
				&& this.lastTouchX >= 0 && this.lastTouchY >= 0) {
			IntRect p = this.mapView.getViewport();
			this.mapView.dragTo(p.left + p.width / 2 + this.lastTouchX - x, p.top
					+ p.height / 2 + this.lastTouchY - y);
			this.lastTouchY = y;
			this.lastTouchX = x;
		}
		return true;
	}

	/**
	 * The arguments are used as x and y. The first tap only gives this screen focus. Taps are
	 * ignored while the route page is the return target, or when the map consumes the event or
	 * navigation is active.
	 */
	public final boolean onKeyUp(int lghKey, int extra) {
		if (!this.initialized)
			return true;
		reset();
		if (GameApp.canvas.getFocused() != this) {
			GameApp.canvas.setFocused(this);
		} else {
			if ((this.returnTarget != null)
					&& (this.returnTarget == this.busQueryForm))
				return true;
			if ((this.mapView.handlePointerEvent(lghKey, extra))
					|| (this.mapView.isNavigationActive()))
				;
			else {
				// In gesture mode a tap recentres the map on the tapped point. In pan mode only a
				// tap within 10 pixels of the centre opens the action menu, snapped to the exact
				// centre; e.g. (125,155) on a 240x320 screen opens it at (120,160).
				if (!this.touchPanEnabled) {
					IntPoint p = this.mapView.screenToMap(lghKey, extra);
					this.mapView.moveCenter(p.x, p.y);
					closeOverlays();
				} else {
					if ((Math.abs(lghKey - bounds.width / 2) <= 10)) {
						if ((Math.abs(extra - bounds.height / 2) <= 10)) {
							MapActionMenu mapMenu = new MapActionMenu();
							lghKey = bounds.width / 2;
							extra = bounds.height / 2;
							mapMenu.showMenu(lghKey, extra);
						}
					}
				}
			}
		}
		// The return value reports whether the point, possibly snapped to the centre, lies inside
		// this screen.
		if (bounds.contains(lghKey, extra)) {
			return true;
		}
		return false;
	}

	/**
	 * A negative extra zooms in at the given point; zero or positive zooms out.
	 */
	public final boolean onEvent(int type, int lghKey, int extra) {
		if (extra < 0)
			this.mapView.zoomInAt(type, lghKey);
		else
			this.mapView.zoomOutAt(type, lghKey);
		return true;
	}

	/**
	 * A return target whose widget is no longer attached to a root is dropped. If no target
	 * remains, the form below this screen in the root becomes the target, and the quick bar turns
	 * into a return button.
	 */
	public final void onHide() {
		super.onHide();
		if (!this.initialized)
			return;
		this.mapView.onVisibilityChanged(true);
		if ((this.returnTarget != null)
				&& ((this.returnTarget instanceof Widget))
				&& (((Widget) this.returnTarget).getRoot() == null)) {
			setReturnTarget(null);
		}
		if (this.returnTarget == null) {
			UiCanvas root = getRoot();
			ItemCounter sf = root.formBelow(this);
			if (sf != null)
				setReturnTarget(sf);
		}
	}

	/**
	 * Bars that were never created are skipped.
	 */
	public final void setZoomBarsVisible(boolean visible) {
		if (this.zoomInBar != null)
			this.zoomInBar.setEnabled(visible);
		if (this.zoomOutBar != null)
			this.zoomOutBar.setEnabled(visible);
	}

	/**
	 * Does nothing while an overlay is shown. Otherwise the root's children are cleared and
	 * refilled on each call, so menu contents follow the current network state and mode.
	 */
	private void buildMenu() {
		if (this.overlayShown)
			return;
		if (GameApp.skin == null)
			this.mainMenu.screenStyle = 0;
		else {
			this.mainMenu.screenStyle = 1;
		}
		MenuNode rootMenu = this.mainMenu.getRootNode();
		rootMenu.clearChildren();
		// maxRetries 2 gives a flat menu with a single settings submenu and no search or
		// navigation entries; any other value gives the nested default menu.
		switch (GameApp.maxRetries) {
		case 2:
			addMenuItem(rootMenu, 31, false);
			addMenuItem(rootMenu, 2, true);
			addMenuItem(rootMenu, 27, false);
			addMenuItem(rootMenu, 23, false);
			addMenuItem(rootMenu, 32, false);
			addMenuItem(rootMenu, 28, false);
			addMenuItem(rootMenu, 21, false);
			addMenuItem(rootMenu, 22, false);
			addMenuItem(rootMenu, 24, true);
			addMenuItem(rootMenu, 26, true);
			addMenuItem(rootMenu, 35, true);
			addMenuItem(rootMenu, 33, false);
			addMenuItem(rootMenu, 25, true);
			addMenuItem(rootMenu, 491, true);
			MenuNode se = addMenuItem(rootMenu, 40, false);

			addMenuItem(se, 45, false);
			addMenuItem(se, 41, false);
			addMenuItem(se, 42, false);
			addMenuItem(se, 44, false);
			addMenuItem(se, 47, false);
			addMenuItem(se, 48, false);
			addMenuItem(se, 49, false);
			addMenuItem(rootMenu, 53, false);

			addMenuItem(rootMenu, 51, true);
			addMenuItem(rootMenu, 54, true);
			break;
		default:
			MenuNode search;
			addMenuItem(rootMenu, 31, false);

			// The search submenu and navigation are added only with a network, since all of them
			// require one.
			if (GameApp.isNetworkAvailable()) {
				search = addMenuItem(rootMenu, 0, true);
				addMenuItem(search, 1, true);
				addMenuItem(search, 2, true);
				addMenuItem(search, 3, true);
				addMenuItem(search, 4, true);
				addMenuItem(search, 5, true);

				addMenuItem(rootMenu, 10, true);
			}

			addMenuItem(rootMenu, 21, false);

			// Without a network the personal entries go straight onto the root instead of the
			// submenu with id 20.
			MenuNode myMenu = rootMenu;
			if (GameApp.isNetworkAvailable()) {
				myMenu = addMenuItem(rootMenu, 20, false);
			}

			addMenuItem(myMenu, 24, true);
			addMenuItem(myMenu, 26, true);
			addMenuItem(myMenu, 22, false);
			addMenuItem(myMenu, 23, false);
			addMenuItem(myMenu, 27, false);
			addMenuItem(myMenu, 28, false);
			addMenuItem(rootMenu, 33, false);

			MenuNode settings = addMenuItem(rootMenu, 40, false);
			addMenuItem(settings, 45, false);
			addMenuItem(settings, 41, false);
			addMenuItem(settings, 42, false);
			addMenuItem(settings, 43, false);
			addMenuItem(settings, 44, false);
			addMenuItem(settings, 47, false);
			addMenuItem(settings, 48, false);
			addMenuItem(settings, 49, false);
			addMenuItem(rootMenu, 491, true);

			addMenuItem(rootMenu, 25, true);
			addMenuItem(rootMenu, 51, true);
			addMenuItem(rootMenu, 52, true);
			addMenuItem(rootMenu, 53, false);

			addMenuItem(rootMenu, 54, true);
			break;
		}
		// The quit node goes in at child index 7, after the first seven entries, in both layouts.
		rootMenu.insertChild(7, this.quitItem);
		onSetVisible(this.mainMenu, true);
	}

	/**
	 * Hardware key dispatch. The soft keys open the main menu or act as the quick bar. A key with
	 * a hotkey mapping runs its action with null args, so point-based actions use the map centre.
	 * Every path returns true.
	 */
	public final boolean isKeyHeld(int lghKey) {
		try {
			if (!this.initialized) {
				return true;
			}
			reset();
			if (lghKey == KeyMap.leftMenuKey) {
				buildMenu();
				return true;
			}
			if (lghKey == KeyMap.rightMenuKey) {
				handle(this.quickBar);
				return true;
			}
			int hk = HotKeyManager.getInstance().getKeyCodeByMappedKey(lghKey);
			if (hk < 0) {
				// Enter behaves like a tap at the screen centre: the map may consume it,
				// navigation blocks it, and otherwise the action menu opens there.
				if (lghKey == KeyMap.enterKey) {
					reset();
					if (this.mapView.handlePointerEvent(bounds.width / 2, bounds.height / 2)) {
						return true;
					}
					if (this.mapView.isNavigationActive()) {
						return true;
					}
					MapActionMenu mapMenu = new MapActionMenu();
					mapMenu.showMenu(bounds.width / 2, bounds.height / 2);
					return true;
				}
				if (lghKey == KeyMap.num1Key) {
					this.mapView.zoomIn();
				} else if (lghKey == KeyMap.num3Key) {
					this.mapView.zoomOut();
				} else if (lghKey == KeyMap.leftKey) {
					if (this.mapView.isNavigationActive()) {
						this.mapView.setRotateWithRoute(false);
						return true;
					}
					closeOverlays();
					this.mapView.panLeft();
				} else if (lghKey == KeyMap.rightKey) {
					if (this.mapView.isNavigationActive()) {
						this.mapView.setRotateWithRoute(true);
						return true;
					}
					closeOverlays();
					this.mapView.panRight();
				} else if (lghKey == KeyMap.upKey) {
					if (this.mapView.isNavigationActive()) {
						this.mapView.zoomIn();
						return true;
					}
					closeOverlays();
					this.mapView.panUp();
				} else if (lghKey == KeyMap.downKey) {
					if (this.mapView.isNavigationActive()) {
						this.mapView.zoomOut();
						return true;
					}
					closeOverlays();
					this.mapView.panDown();
				} else {
					// For any other key, when GameApp.busy is not set and the key is unmapped, the
					// auto key-map form opens if autokeymap_enable is 1, which is its default.
					if (GameApp.busy)
						return true;
					if (!KeyMap.isMappedKey(lghKey)) {
						int ec = PrefsCache.getIntOrDefault("autokeymap_enable",
								1);
						if (ec == 1) {
							AutoKeyMapForm frm = new AutoKeyMapForm(
									true);
							GameApp.showPageOnStack(frm);
							return true;
						}
					}
					return true;
				}
			} else {
				onMenuAction(hk, null);
			}
			return true;
		} catch (Exception ex) {
			GameApp.hookResume();
		}
		return true;
	}

	/**
	 * Clears the LayoutSkin layout when that skin reports its layout as ready. A missing class
	 * becomes NoClassDefFoundError. Called before manual panning and recentring.
	 */
	private void closeOverlays() {
		SkinManager services = GameApp.getSkinManager();
		Class awClass = MapScreen.awClassRef;
		if (awClass == null) {
			try {
				awClass = Class
						.forName("LayoutSkin");
			} catch (ClassNotFoundException ex) {
				throw new NoClassDefFoundError(
						ex.getMessage());
			}
			MapScreen.awClassRef = awClass;
		}
		if (((LayoutSkin) services.findSkin(awClass)).isLayoutReady()) {
			services = GameApp.getSkinManager();
			awClass = MapScreen.awClassRef;
			if (awClass == null) {
				try {
					awClass = Class
							.forName("LayoutSkin");
				} catch (ClassNotFoundException ex) {
					throw new NoClassDefFoundError(
							ex.getMessage());
				}
				MapScreen.awClassRef = awClass;
			}
			((LayoutSkin) services.findSkin(awClass)).setLayout(null);
		}
		// Manual movement ends follow mode; the my-location action is what turns it back on.
		if (this.mapView.isFollowing())
			this.mapView.setNavigating(false);
	}

	public final boolean onAction(int keyCode, int keyLoc) {
		return this.mapView.clearTileCursor(keyCode, keyLoc);
	}

	/**
	 * Reports every point as inside this screen.
	 */
	public final boolean containsPoint(int lghKey, int extra) {
		return true;
	}

	/**
	 * The first press only focuses this screen. Later presses go to overlays first, are ignored
	 * during navigation, and otherwise open the action menu at the pressed point.
	 */
	public final boolean onSoftKey(int x, int y) {
		if (getFocusedChild() != this) {
			GameApp.canvas.setFocused(this);
			return true;
		}
		if (this.mapView.overlayHandlesKey(x, y))
			return true;
		if (this.mapView.isNavigationActive())
			return true;
		MapActionMenu mapMenu = new MapActionMenu();
		mapMenu.showMenu(x, y);
		return true;
	}

	/**
	 * Responses with id 2, and ids other than 3 and 5, are ignored. Each handled case needs the
	 * request to have been sent and item 0 of the parsed body to be 0.
	 */
	public final void onResult(Request response) {
		if (response.id != 2L) {
			if (response.id == 3L) {
				JsonItem body;
				if ((response.sent)
						&& ((body = response.getParsedResponse()).getIntAt(0) == 0)) {
					// Items from index 1 to index size - 1 are joined with '|' and stored as the
					// GPS offset table; putIfChanged leaves the stored value alone when it
					// matches.
					int off = body.size() - 1;
					String params = Utils.joinEscapedFrom('|', body.getItemsRange(1, off, false), 0);
					PrefsCache.putIfChanged("gps_offset_table",
							params);
					return;
				}
			} else {
				JsonItem body;
				if ((response.id == 5L) && (response.sent)
						&& ((body = response.getParsedResponse()).getIntAt(0) == 0)
						&& (!GameApp.getNetwork().isVisible())) {
					// The answer to requestLocation, used only while the network is not visible.
					// The longitude and latitude at indexes 1 and 2 move the position pin, if
					// there is one, and recentre the map.
					int lng = body.getIntAt(1);
					int lat = body.getIntAt(2);
					Waypoint point = new Waypoint(lng, lat, (byte) 1);
					MapPin pin = GameApp.getNetwork().getFont();
					if (pin != null)
						pin.setPosition(point);
					this.mapView.centerOn(point);
				}
			}
		}
	}

	/**
	 * Clears the network and then waits one second before returning; an interrupted sleep is
	 * ignored.
	 */
	public final void shutdown() {
		GameApp.getNetwork().clear();
		try {
			Thread.sleep(1000L);
		} catch (Exception e) {
		}
	}

	public final void onCancel() {
	}

	/**
	 * The interval that paintSelf chose, which is Integer.MAX_VALUE while this screen is inactive
	 * or covered.
	 */
	public final int getCount() {
		return this.refreshInterval;
	}

	/**
	 * index is an action code from the hotkey table built in initView. args, when non-null, is a
	 * Waypoint; without one, point-based actions use the map centre.
	 */
	public final void onMenuAction(int index, Object args) {
		switch (index) {
		case 0:
			if (!GameApp.getNetwork().isEmpty())
				GameApp.getNetwork().ensureConnected();
			else
				GameApp.getNetwork().clear();
			break;
		case 1:
			// Toggles navigation; when it starts while the network reports isEmpty, following is
			// also turned on.
			if (this.mapView.isNavigating())
				this.mapView.stopNavigation();
			else {
				this.mapView.startNavigation();
				if (GameApp.getNetwork().isEmpty()) {
					this.mapView.setNavigating(true);
				}
			}
			break;
		case 2:
			this.mapView.zoomIn(); break;
		case 3:
			this.mapView.zoomOut(); break;
		case 4:
			this.mapView.setHighResolution(!this.mapView.isHighRes());
			break;
		// Refused while already navigating and when there is no anchor named HOME; otherwise the
		// anchor becomes the end point and navigation starts.
		case 5: {
			if (this.mapView.isNavigating()) {
				Utils.showMessageTimed("已经在导航过程中，该功能无效！", 5000);
				return;
			}
			Waypoint home = AnchorListForm.findPositionByName("HOME");
			if (home == null) {
				Utils.showMessageTimed("找不到名称为 HOME 的标注", 5000);
				return;
			}
			if (!GameApp.getNetwork().isEmpty()) {
				GameApp.getNetwork().ensureConnected();
				this.mapView.setNavigating(true);
			}
			this.mapView.setEndPoint(home);
			this.mapView.startNavigation();
			break;
		}
		case 6: {
			// serverId 0 is passed to the edit form for the new anchor at the given point.
			AnchorRecord route = new AnchorRecord();
			route.serverId = 0;
			if (args != null)
				route.position = ((Waypoint) args);
			else {
				route.position = GameApp.getMapView().getCenterPoint();
			}
			AnchorEditForm editForm = new AnchorEditForm(null, route, this);
			GameApp.showPageOnStack(editForm);
			break;
		}
		case 7:
			GameApp.showPageOnStack(new EdogPointPage());
			break;
		case 8:
			requestLocation(false);
			if (!GameApp.getNetwork().isEmpty()) {
				GameApp.getNetwork().ensureConnected();
				return;
			}
			if (!GameApp.getMapView().isFollowing()) {
				GameApp.getMapView().setNavigating(true);
				return;
			}
			break;
		// The radius form starts at "50" and writes into the overlay found by that layer name, at
		// the given point or the map centre.
		case 9: {
			TextInputForm form = new TextInputForm("请输入半径(米)", "50", null,
					(ZoneLayer) GameApp.getMapView().getOverlayByName("`EFENCE_LAYER`"), 0);
			if (args != null)
				form.point = ((Waypoint) args);
			else {
				form.point = GameApp.getMapView().getCenterPoint();
			}
			GameApp.showPageOnStack(form);
			break;
		}
		case 10: {
			Waypoint point;
			if (args != null)
				point = ((Waypoint) args);
			else
				point = GameApp.getMapView().getCenterPoint();
			PhotoPublishFlow flow = new PhotoPublishFlow(point);
			// On BlackBerry with no skin, capture goes through a class loaded by name, and
			// failures are only printed; otherwise the camera page is pushed.
			if ((GameApp.isBlackBerry())
					&& ((GameApp.skinName == null) || ("null".equals(GameApp.skinName)))) {
				try {
					Class callbackClass = Class.forName("PhotoCapture");
					CameraLauncher callback = (CameraLauncher) callbackClass
							.newInstance();
					callback.onResult(flow);
					callback.onCancel();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				CameraPage camera = new CameraPage(GameApp.canvas, flow);
				GameApp.showPageOnStack(camera);
			}
			break;
		}
		// Actions 11 to 26 reuse handle with the stored menu nodes, so a hotkey does exactly what
		// the matching menu entry does.
		case 11:
			handle(this.navigateItem);
			break;
		case 12:
			handle(this.searchLocalItem);
			break;
		case 13:
			handle(this.searchNearbyItem);
			break;
		case 14:
			handle(this.busLineItem);
			break;
		case 15:
			handle(this.nearbyStationItem);
			break;
		case 16:
			handle(this.busByStationItem);
			break;
		case 17:
			handle(this.mapItem);
			break;
		case 18:
			handle(this.friendsItem);
			break;
		case 19:
			handle(this.messageBoxItem);
			break;
		case 20:
			handle(this.anchorsItem);
			break;
		// The track list service is looked up through the skin manager using the cached class; if
		// none is registered, nothing happens.
		case 22: {
			SkinManager services = GameApp.getSkinManager();
			Class trackListClass = MapScreen.trackListClassRef;
			if (trackListClass == null) {
				try {
					trackListClass = Class
							.forName("TrackListLauncher");
				} catch (ClassNotFoundException ex) {
					throw new NoClassDefFoundError(
							ex.getMessage());
				}
				MapScreen.trackListClassRef = trackListClass;
			}
			TrackListLauncher service = (TrackListLauncher) services.findSkin(trackListClass);
			if (service == null)
				break;
			service.handle(null);
			break;
		}
		case 23:
			handle(this.cityItem);
			break;
		case 24:
			handle(this.locateItem);
			break;
		// handle returns right after reset when given null, so this action only resets.
		case 25:
			handle((MessageInfo) null);
			break;
		case 26:
			handle(this.networkSettingsItem);
			break;
		case 27:
			GameApp.getMapView().setRotateWithRoute(!GameApp.getMapView().isRotateWithRoute());
			break;
		case 28:
			SoundManager.setEnabled(!SoundManager.isEnabled());
			break;
		// Needs an emergency number in EMC; EMN defaults to the value shown. The menu is placed
		// near the middle: width 240 and a 96-pixel label give left = 72 - 4 = 68, one row above
		// the vertical centre.
		case 29: {
			String emc = GameApp.getStringSetting("EMC", null);
			String emn = GameApp.getStringSetting("EMN", "我");
			if (emc != null) {
				MenuScreen menu = new MenuScreen();
				menu.setScreenStyle(1);
				MenuNode mi = menu.getRootNode();
				mi.addItem(-1, " 拨打紧急电话  ", new SosCallAction(
						this, emc));
				mi.addItem(-1, " 发送紧急短信  ",
						new SosSmsAction(this, emn, emc));
				int w = GameApp.font.stringWidth(" 拨打紧急电话 ");
				int hMenu = MenuScreen.getRowHeight();
				int left = (bounds.width - w) / 2 - 4;
				menu.moveAnchor(left, bounds.height / 2 - hMenu);
				// The hold follows a press that may have opened the map action menu, which turns
				// event queueing off; the SMS item asks modally, so its tap must reach the loop.
				GameApp.canvas.setQueueEvents(true);
				onSetVisible(menu, true);
			} else {
				Utils.showMessage("您没有设置紧急呼叫号码！");
			}
			break;
		}
		case 30: {
			// When the settings store reports isEmpty it is cleared and nothing else happens.
			// Otherwise a marker name is asked only when the top overlay is a RouteEditor whose
			// selected item is a SatellitePlot.
			if (GameApp.getSettingsStore().isEmpty()) {
				GameApp.getSettingsStore().clear();
				return;
			}
			ScreenPart sp = GameApp.getMapView().getTopOverlay();
			if ((sp instanceof RouteEditor)) {
				RouteEditor editor = (RouteEditor) sp;
				MapOverlayItem plot = editor.getSelectedItem();
				if ((plot != null)
						&& ((plot instanceof SatellitePlot))) {
					SatellitePlot sat = (SatellitePlot) plot;
					Waypoint pl = this.mapView.getCenterPoint();
					TextInputForm form = new TextInputForm(
							"请输入标记名称", "", null,
							new SearchSubmitHandler(this,
									sat, pl), 0);
					GameApp.showPageOnStack(form);
					return;
				}
			}
			break;
		}
		// Appends the map centre to the selected SatellitePlot's series when the top overlay is a
		// RouteEditor.
		case 31: {
			ScreenPart sp = GameApp.getMapView().getTopOverlay();
			if ((sp instanceof RouteEditor)) {
				RouteEditor editor = (RouteEditor) sp;
				MapOverlayItem plot = editor.getSelectedItem();
				if ((plot != null)
						&& ((plot instanceof SatellitePlot))) {
					SatellitePlot sat = (SatellitePlot) plot;
					sat.series.addPoint(null, this.mapView.getCenterPoint());
					return;
				}
			}
			break;
		}
		case 32: {
			ScreenPart sp = GameApp.getMapView().getTopOverlay();
			if ((sp instanceof RouteEditor)) {
				RouteEditor editor = (RouteEditor) sp;
				// args is the marker point; a hotkey hands none, and the map centre is used.
				Waypoint point = args != null ? (Waypoint) args : GameApp.getMapView().getCenterPoint();
				TextInputForm form = new TextInputForm("请输入标记名称",
						"", null, new MarkerAddHandler(this,
								point, editor), 0);
				GameApp.showPageOnStack(form);
				return;
			}
			break;
		}
		// Starts a new track whose first point is the given point or the map centre. It then turns
		// edit mode on and toggles recording in the top RouteEditor.
		case 33: {
			ScreenPart sp = GameApp.getMapView().getTopOverlay();
			if ((sp instanceof RouteEditor)) {
				RouteEditor editor = (RouteEditor) sp;
				Waypoint point = args != null ? (Waypoint) args : GameApp.getMapView().getCenterPoint();
				Route segment = new Route();
				segment.addPoint(null, point);
				editor.addTrack(segment);
				editor.setEditMode(true);
				editor.toggleRecord();
				return;
			}
			break;
		}
		default:
			break;
		}
	}
}
