import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Editor for a route's start and end points, with a driving or bus tab. It also receives menu
 * choices, search results and a count query.
 */
public final class RouteSearchPage extends Widget implements ChoiceListener, SearchResultListener, ItemCounter {

	  private int textColor;
	  private int borderColor;
	  private String locationLabel;
	  private Button cancelButton;
	  private Button calcButton;
	  private Button optionsButton;
	  private RoutePointMarker startField;
	  private String markerLabel;
	  private RoutePointMarker endField;
	  private RoutePointMarker focusedField;
	  private TabBar routeOptions;
	  private String mapPointLabel;
	  private String stationLabel;
	  MenuForm menu;
	  private String homeLabel;
	  private String addressLabel;
	  private String lastEndLabel;

	  public final boolean onUpdate()
	  {
	    return true;
	  }

	  public final int getCount() {
	    // Integer.MAX_VALUE, so no upper bound is reported to the caller.
	    return 2147483647;
	  }

	  /**
	   * Soft keys act like pressing cancel or options. Left and right step the tab bar by one; the
	   * shown code does no range check.
	   */
	  public final boolean isKeyHeld(int i) {
	    if (i == KeyMap.rightMenuKey)
	      handle((MessageInfo)this.cancelButton);
	    else if (i == KeyMap.leftMenuKey)
	      handle((MessageInfo)this.optionsButton);
	    else if ((i == KeyMap.upKey) || (i == KeyMap.downKey)) {
	      Widget localWidget = (Widget)getFocusTarget();
	      // Up and down follow the links set in the constructor (start, end, calc). A widget with
	      // no link sends focus back to the start field.
	      localWidget = this.keyMap.getLinked(localWidget, i);
	      if (localWidget != null)
	        getRoot().setFocused((CanvasHandler)localWidget);
	      else
	        getRoot().setFocused((CanvasHandler)this.startField);
	    }
	    else if (i == KeyMap.rightKey)
	      this.routeOptions.setSelectedIndex(this.routeOptions.selectedIndex + 1);
	    else if (i == KeyMap.leftKey)
	      this.routeOptions.setSelectedIndex(this.routeOptions.selectedIndex - 1);
	    return true;
	  }

	  public final void setBoundsRect(int i, int j, int k, int l) {
	    this.bounds.setBounds(i, j, k, l);
	    // The tab bar spans the full width and is one font height plus 3 pixels tall. Everything
	    // else is placed below it.
	    this.routeOptions.setBoundsRect(i, j, k, GameApp.font.getHeight() + 3);
	    // Row height is 1.5 font heights. For a 16 px font, rows are 24 px and the tab bar is 19
	    // px. The start field is then at j+24, the end field at j+58 and the calc button at j+92,
	    // leaving 10 px gaps.
	    int i1 = GameApp.font.getHeight() * 3 / 2;
	    this.startField.setBoundsRect(i + 5, j + this.routeOptions.bounds.height + 5, k - 10, i1);
	    this.endField.setBoundsRect(i + 5, j + this.routeOptions.bounds.height + 15 + i1, k - 10, i1);
	    // The calc button is centred and as wide as its text plus two spaces. Its width uses the
	    // label current at layout time.
	    this.calcButton.setBoundsRect(i + k / 2 - GameApp.font.stringWidth(new StringBuffer(String.valueOf(this.calcButton.text)).append("  ").toString()) / 2, j + this.routeOptions.bounds.height + 15 + (i1 << 1) + 10, GameApp.font.stringWidth(new StringBuffer(String.valueOf(this.calcButton.text)).append("  ").toString()), i1);
	    // The options and cancel buttons share the bottom row, options at the left edge and cancel
	    // at the right. Each is as wide as its text plus two spaces.
	    this.optionsButton.setBoundsRect(i, this.bounds.top + this.bounds.height - i1, GameApp.font.stringWidth(new StringBuffer(String.valueOf(this.optionsButton.text)).append("  ").toString()), i1);
	    this.cancelButton.setBoundsRect(i + k - GameApp.font.stringWidth(new StringBuffer(String.valueOf(this.cancelButton.text)).append("  ").toString()), this.bounds.top + this.bounds.height - i1, GameApp.font.stringWidth(new StringBuffer(String.valueOf(this.cancelButton.text)).append("  ").toString()), i1);
	  }

	  public final void dispose() {
	    // A page still attached to a root is closed before it is disposed.
	    if (getRoot() != null)
	    {
	      RouteSearchPage localRouteSearchPage = this;
	      super.requestClose();
	    }
	    super.dispose();
	  }

	  public final void requestClose() {
	    super.requestClose();
	  }

	  private void updateCalcLabel()
	  {
	    // Same condition as handle(): "stop navigation" is offered only on the driving tab while
	    // navigating. Both places must stay in step.
	    if ((this.routeOptions.selectedIndex != 0) || (!GameApp.getMapView().isNavigating()))
	      this.calcButton.setText(" 查找路线 ");
	    else
	      this.calcButton.setText(" 终止导航 ");
	  }

	  public final void onShowAll()
	  {
	    GameApp.showMessage(null);
	    setVisible(true);
	    updateCalcLabel();
	    GameApp.getMapView().refreshTileLayer();
	    super.onShowAll();
	    // Keeps each field's point in the map's current coordinate state.
	    if (this.startField.waypoint != null) {
	      this.startField.waypoint.changeState(GameApp.getMapView().getCoordType());
	    }
	    Waypoint localWaypoint = GameApp.getMapView().getStartPoint();
	    // A point set by dragging the map replaces the field only when it differs. The field then
	    // shows it as a map point (state 1).
	    if ((localWaypoint != null) && ((this.startField.waypoint == null) || (!this.startField.waypoint.isSameAs(localWaypoint))))
	      this.startField.setPoint(1, "地图上的点", localWaypoint);
	    if (this.endField.waypoint != null)
	      this.endField.waypoint.changeState(GameApp.getMapView().getCoordType());
	    localWaypoint = GameApp.getMapView().getEndPoint();
	    if ((localWaypoint != null) && ((this.endField.waypoint == null) || (!this.endField.waypoint.isSameAs(localWaypoint))))
	      this.endField.setPoint(1, "地图上的点", localWaypoint);
	    Widget localWidget;
	    // Focus returns to the last focused field or button. Any other child, or none, puts focus
	    // on the start field.
	    if (((localWidget = this.focusedChild) != this.startField) && (localWidget != this.endField) && (localWidget != this.calcButton))
	      getRoot().setFocused((CanvasHandler)this.startField);
	    else if (localWidget != null)
	      getRoot().setFocused((CanvasHandler)localWidget);
	  }
	  public final void onHideAll() {
	  }

	  public final void touchUpdate() {
	    super.touchUpdate();
	  }

	  public final void paintSelf(Graphics paramGraphics) {
	    // Refreshed on every paint so the label follows navigation starting or stopping elsewhere.
	    updateCalcLabel();
	    paramGraphics.setColor(this.textColor);
	    // Two nested frames and a filled interior cover the area below the tab bar.
	    paramGraphics.drawRect(this.bounds.left, this.bounds.top + this.routeOptions.bounds.height, this.bounds.width - 1, this.bounds.height - this.routeOptions.bounds.height - 1);
	    paramGraphics.setColor(this.borderColor);
	    paramGraphics.drawRect(this.bounds.left + 1, this.bounds.top + this.routeOptions.bounds.height + 1, this.bounds.width - 2 - 1, this.bounds.height - this.routeOptions.bounds.height - 2 - 1);
	    paramGraphics.setColor(16777215);
	    paramGraphics.fillRect(this.bounds.left + 2, this.bounds.top + this.routeOptions.bounds.height + 2, this.bounds.width - 4, this.bounds.height - this.routeOptions.bounds.height - 4);
	    int i = this.routeOptions.getSelectedContent().left + 2;
	    int j = this.bounds.top + this.routeOptions.getSelectedContent().height;
	    int k = this.routeOptions.getSelectedContent().width - 4;
	    paramGraphics.setColor(16777215);
	    // A two-pixel line under the selected tab, drawn after the frame so it covers the frame
	    // where they overlap.
	    paramGraphics.drawLine(i, j, i + k, j);
	    paramGraphics.drawLine(i, j + 1, i + k, j + 1);
	    super.paintSelf(paramGraphics);
	  }

	  public final void handle(MessageInfo lp) {
	    Waypoint localWaypoint;
	    if (lp == this.startField)
	      openMenu(0);
	    else if (lp == this.endField)
	      openMenu(1);
	    else if (lp == this.calcButton) {
	      // The network is checked before anything else, so no point is stored when it is down.
	      if (!GameApp.isNetworkAvailable())
	      {
	        Utils.showMessage("网络不可利用，不能计算路径！");
	        return;
	      }
	      if ((this.routeOptions.selectedIndex != 0) || (!GameApp.getMapView().isNavigating())) {
	        localWaypoint = null;
	        // Field states as set in this class: 0 is GPS, 1 is a point picked on the map, 2 is a
	        // named place. A GPS start falls back to the map centre and is stored as the map's
	        // start point.
	        switch (this.startField.state) {
	        case 0:
	          if ((localWaypoint = GameApp.getNetwork().getModel()) == null)
	          {
	            localWaypoint = GameApp.getMapView().getCenterPoint();
	          }
	          GameApp.getMapView().setStartPoint(localWaypoint);
	          break;
	        case 1:
	        case 2:
	          // The map's own start point wins. The field's point is pushed to the map only when
	          // the map has none.
	          if ((localWaypoint = GameApp.getMapView().getStartPoint()) == null)
	          {
	            GameApp.getMapView().setStartPoint(this.startField.waypoint);
	            localWaypoint = this.startField.waypoint;
	          }
	          break;
	        }
	        if (localWaypoint == null)
	        {
	          Utils.showMessage("请选择起点！");
	          return;
	        }
	        Waypoint localWaypoint1 = null;
	        switch (this.endField.state) {
	        case 0:
	          // A GPS end point has no fallback and is not stored on the map.
	          if ((localWaypoint1 = GameApp.getNetwork().getModel()) == null)
	          {
	            Utils.showMessage("GPS未定位，无法确定终点！");
	            return;
	          }
	          break;
	        case 1:
	        case 2:
	          if ((localWaypoint1 = GameApp.getMapView().getEndPoint()) == null)
	          {
	            GameApp.getMapView().setEndPoint(this.endField.waypoint);
	            localWaypoint1 = this.endField.waypoint;
	          }
	          break;
	        }
	        if (localWaypoint1 == null)
	        {
	          Utils.showMessage("请选择终点！");
	          return;
	        }
	        // Tab 0 is driving and computes locally, also turning on map tracking while the
	        // network tracks. Tab 1 starts a bus search that reports back to this page.
	        switch (this.routeOptions.selectedIndex) {
	        case 0:
	          GameApp.getMapView().planRoute();
	          if (GameApp.getNetwork().isVisible())
	          {
	            GameApp.getMapView().setNavigating(true);
	          }
	          break;
	        case 1:
	          GameApp.getMapView().startRouteCalc(this);
	        }

	        RouteSearchPage $this = this;
	        super.requestClose();
	      }
	      else
	      {
	        GameApp.getMapView().stopNavigation();
	        updateCalcLabel();
	      }
	    } else if (lp == this.cancelButton)
	    {
	      RouteSearchPage $this = this;
	      super.requestClose();
	    }
	    else if (lp == this.optionsButton) {
	      Vector localVector = new Vector();
	      // Each entry is pipe-separated: title, settings key, two numeric fields, then the choice
	      // labels. ConfigForm reads this format.
	      localVector.addElement("导航计算类型|NAVIGATE_TYPE|1|0|最短|最快|避开高速");
	      localVector.addElement("自动重新计算路径|AUTO_RENAVIGATE|1|0|关闭|开启");
	      localVector.addElement("自动地图缩放|AUTO_ZOOM|1|0|关闭|开启");
	      localVector.addElement("自动缩放时最大级别|AUTO_ZOOM_MAX|1|0|18级|17级|16级|15级|14级");
	      localVector.addElement("电子狗|START_SOFTLADAR|1|0|关闭|开启");
	      localVector.addElement("超速告警|SPEED_ALERT|1|0|关闭|开启");
	      localVector.addElement("导航服务器|NAVIGATE_SERVER|1|0|Google(全球)|乐图|sogou|乐图智航");

	      String[] arr = new String[localVector.size()];
	      localVector.copyInto(arr);
	      GameApp.showPageOnStack(new ConfigForm("导航选项", arr, this, null));
	    }
	  }

	  private void openMenu(int i)
	  {
	    String str = "选择起点";
	    if (i != 0) {
	      str = "选择终点";
	      // Reduced to 0 or 1 and passed as the menu's action code. onChoice reads 0 as the start
	      // field and 1 as the end field.
	      i = 1;
	    }
	    this.menu = new MenuForm(str, this);
	    this.menu.setBoundsRect(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height);
	    if (i == 0) {
	      // "Current location" is offered for the start only with a GPS fix. "Last end point" is
	      // offered for the end only when one is cached. Station search appears only on the bus
	      // tab.
	      if (GameApp.getNetwork().isVisible())
	      {
	        this.menu.addItem(this.locationLabel, this.locationLabel);
	      }

	      if (this.routeOptions.selectedIndex == 1)
	        this.menu.addItem(this.stationLabel, this.stationLabel);
	      this.menu.addItem(this.addressLabel, this.addressLabel);
	      this.menu.addItem(this.homeLabel, this.homeLabel);
	      this.menu.addItem(this.markerLabel, this.markerLabel);
	      this.menu.addItem(this.mapPointLabel, this.mapPointLabel);
	    } else {
	      if (this.routeOptions.selectedIndex == 1)
	        this.menu.addItem(this.stationLabel, this.stationLabel);
	      this.menu.addItem(this.addressLabel, this.addressLabel);
	      this.menu.addItem(this.homeLabel, this.homeLabel);
	      this.menu.addItem(this.markerLabel, this.markerLabel);
	      this.menu.addItem(this.mapPointLabel, this.mapPointLabel);
	      if ((str = PrefsCache.get("nav_end_point")) != null)
	      {
	        this.menu.addItem(this.lastEndLabel, this.lastEndLabel);
	      }
	    }

	    if (((str = PrefsCache.get("PLACE_CACHE")) != null) && (!"".equals(str)))
	    {
	      // Item count before the cached places. Clearing trims the menu back to this, which also
	      // removes the cached places and the clear item.
	      int j = this.menu.getItemCount();
	      Vector localVector = Utils.parseEscapedList('|', str);
	      // each cached place takes five fields: code, name, x, y, coordinate state
	      for (int k = 0; k < localVector.size() / 5; k++)
	      {
	        // A trailing incomplete record is ignored by the integer division. The state is
	        // narrowed to a byte.
	        Waypoint localWaypoint = new Waypoint(Integer.parseInt((String)localVector.elementAt(k * 5 + 2)), Integer.parseInt((String)localVector.elementAt(k * 5 + 3)), (byte)Integer.parseInt((String)localVector.elementAt(k * 5 + 4)));
	        this.menu.addItem((String)localVector.elementAt(k * 5 + 1), localWaypoint);
	      }
	      this.menu.addItem(new MenuItem2(-1, " 清  理 ", null, new ClearPlaceCacheAction(this, j)));
	      // The clear item sits on the soft key; a chosen row still goes to onChoice.
	      this.menu.active = false;
	    }
	    this.menu.backButton.setText("取消");
	    MenuForm localos;
	    localos = this.menu; 
	    localos.actionHandler = this;
	    localos.actionCode = i;
	    GameApp.showPageOnStack(this.menu);
	  }

	  public final boolean onChoice(int i, int j, Object obj)
	  {
	    boolean handled = true;
	    // Any other action code leaves the previously focused field in place.
	    if (i == 0)
	      this.focusedField = this.startField;
	    else if (i == 1)
	      this.focusedField = this.endField;
	    // Fixed entries carry their own label as data, so the label identifies the choice. Cached
	    // places carry a Position and fall through to the last branch.
	    if (this.locationLabel.equals(obj))
	    {
	      if (GameApp.getNetwork().isVisible()) {
	        Waypoint localWaypoint = GameApp.getNetwork().getModel();
	        this.focusedField.setPoint(0, "GPS位置", localWaypoint);
	        GameApp.showPageOnStack(this);
	      } else {
	        Utils.showMessage("GPS未定位！");
	      }
	    } else if (this.addressLabel.equals(obj))
	    {
	      CitySearchPage localCitySearchPage;
	      (localCitySearchPage = new CitySearchPage(this.menu)).resultListener = this;
	      GameApp.showPageOnStack(localCitySearchPage);
	    } else if (this.lastEndLabel.equals(obj)) {
	      String str;
	      if ((str = PrefsCache.get("nav_end_point")) != null)
	      {
	        Vector localVector;
	        // The cached value must be exactly x|y|state.
	        if ((localVector = Utils.splitString(str, "|")).size() != 3) {
	          Utils.showMessage("找不到上次终点！");
	        } else {
	          Waypoint localWaypoint = new Waypoint(Integer.parseInt((String)localVector.elementAt(0)), Integer.parseInt((String)localVector.elementAt(1)), (byte)Integer.parseInt((String)localVector.elementAt(2)));
	          GameApp.getMapView().centerOn(localWaypoint);
	          GameApp.getMapView().setEndPoint(localWaypoint);
	          GameApp.getMapView().centerOn(localWaypoint);
	          // Enters end-point picking on the map, starting from the last end point. The field
	          // shows it as a map point.
	          GameApp.getMapView().navigateToHere();
	          this.focusedField.setPoint(1, null, localWaypoint);
	          GameApp.mainScreen.setReturnTarget(this);
	          GameApp.showMessage("拖动地图，来设置终点！");
	          GameApp.showBlankPage();
	        }
	      } else {
	        Utils.showMessage("找不到上次终点！");
	      }
	    } else if (this.mapPointLabel.equals(obj)) {
	      if (this.focusedField == this.startField) {
	        GameApp.getMapView().navigateFromHere();
	        GameApp.mainScreen.setReturnTarget(this);
	        // The field is cleared until the drag sets a point. The view centres on the field's
	        // existing point if it has one, otherwise on the map centre.
	        this.startField.setPoint(1, null, null);
	        GameApp.showMessage("拖动地图，设置起点！");
	      } else if (this.focusedField == this.endField) {
	        GameApp.getMapView().navigateToHere();
	        GameApp.mainScreen.setReturnTarget(this);
	        this.endField.setPoint(1, null, null);
	        GameApp.showMessage("拖动地图，设置终点！");
	      }
	      if (this.focusedField.waypoint != null)
	      {
	        GameApp.getMapView().centerOn(this.focusedField.waypoint);
	      } else {
	        Waypoint localWaypoint = GameApp.getMapView().getCenterPoint();
	        GameApp.getMapView().centerOn(localWaypoint);
	      }
	      GameApp.showBlankPage();
	    } else if (this.homeLabel.equals(obj)) {
	      Waypoint localWaypoint;
	      if ((localWaypoint = AnchorListForm.findPositionByName("HOME")) == null) {
	        // Reported as not handled when no marker named HOME exists.
	        handled = false;
	        Utils.showMessage("找不到名称为 HOME 的标注，请先添加该名称的标注");
	      } else { GameApp.getMapView().centerOn(localWaypoint);
	        this.focusedField.setPoint(2, "家", localWaypoint);
	        if (this.focusedField == this.startField)
	          GameApp.getMapView().setStartPoint(localWaypoint);
	        else
	          GameApp.getMapView().setEndPoint(localWaypoint);
	        GameApp.showPageOnStack(this);
	      }
	    }
	    else if (this.stationLabel.equals(obj)) {
	      BusLineSearchPage localBusLineSearchPage;
	      (localBusLineSearchPage = new BusLineSearchPage(2, this)).stopSelector = this;
	      GameApp.showPageOnStack(localBusLineSearchPage);
	    } else if (this.markerLabel.equals(obj))
	    {
	      GameApp.showPageOnStack(new AnchorListForm(this.menu, this));
	    } else {
	      // Zero or more is a selected cached place. -1 returns to this page.
	      MenuForm2 localos; if (j >= 0)
	      {
	        localos = this.menu.getSelectedItem();
	        if (this.focusedField == this.startField)
	          GameApp.getMapView().setStartPoint(((Waypoint)localos.data).copy());
	        else
	          GameApp.getMapView().setEndPoint(((Waypoint)localos.data).copy());
	        this.focusedField.setPoint(2, localos.getTitle(), ((Waypoint)localos.data).copy());
	        GameApp.getMapView().centerOn((Waypoint)localos.data);
	      } else if (j == -1) {
	        GameApp.showPageOnStack(this);
	      }
	    }
	    return handled;
	  }

	  public final boolean onResult(int i, String s, Waypoint waypoint)
	  {
	    // An incomplete result goes back to the menu and changes nothing.
	    if ((i < 0) || (s == null) || (waypoint == null))
	    {
	      GameApp.showPageOnStack(this.menu);
	      return false;
	    }

	    GameApp.getMapView().centerOn(waypoint);
	    this.focusedField.setPoint(2, s, waypoint);
	    if (this.focusedField == this.startField)
	    {
	      GameApp.getMapView().setStartPoint(waypoint.copy());
	    }
	    else
	    {
	      GameApp.getMapView().setEndPoint(waypoint.copy());
	    }
	    GameApp.getMapView().centerOn(waypoint);
	    String str = PrefsCache.get("PLACE_CACHE");
	    Vector localVector;
	    if (str == null)
	      localVector = new Vector();
	    else {
	      localVector = Utils.parseEscapedList('|', str);
	    }
	    // Inserting at index 0 in reverse order puts the new record first as code, name, x, y,
	    // state.
	    localVector.insertElementAt(String.valueOf(waypoint.state), 0);
	    localVector.insertElementAt(String.valueOf(waypoint.y), 0);
	    localVector.insertElementAt(String.valueOf(waypoint.x), 0);
	    localVector.insertElementAt(s, 0);
	    localVector.insertElementAt(String.valueOf(i), 0);
	    // Capped at 25 fields, the five newest places. For example, 6 records (30 fields) keep the
	    // first 25 and drop the oldest.
	    PrefsCache.putIfChanged("PLACE_CACHE", Utils.joinEscapedRange('|', localVector, 0, localVector.size() > 25 ? 25 : localVector.size()));
	    return true;
	  }

	  public final void onCancel() {
	    GameApp.showPageOnStack(this);
	  }

	  public RouteSearchPage()
	  {
	    this.focusedField = null;

	    this.textColor = 4210943;

	    this.borderColor = 11513855;

	    this.locationLabel = "当前位置";

	    this.stationLabel = "查询站名";

	    this.addressLabel = "查询地址";

	    this.mapPointLabel = "地图上的点";

	    this.lastEndLabel = "上次终点";

	    this.homeLabel = "家(HOME标注)";

	    this.markerLabel = "我的标注";

	    // The field ids 0 and 1 match the action codes used by openMenu.
	    this.startField = new RoutePointMarker(0);

	    this.endField = new RoutePointMarker(1);

	    this.calcButton = new Button(" 计算路线 ");

	    this.cancelButton = new Button(" 取消 ");

	    this.optionsButton = new Button(" 导航选项 ");

	    this.routeOptions = new TabBar();

	    this.menu = null;

	    String[] routeOptionTabs = { "驾车", "公交" };
	    try
	    {
	      // Driving is the first tab and is selected.
	      this.routeOptions.addTab("驾车", true);
	      this.routeOptions.addTab("公交", false);
	      onSetVisible(this.routeOptions, true);

	      onSetVisible(this.startField, false);
	      onSetVisible(this.endField, false);
	      onSetVisible(this.calcButton, false);
	      onSetVisible(this.cancelButton, false);
	      onSetVisible(this.optionsButton, false);

	      this.calcButton.enabled = true;

	      this.routeOptions.enabled = false;
	      // With a GPS fix the start defaults to the current location. Otherwise it defaults to
	      // the map's previous start, if any.
	      if (GameApp.getNetwork().isVisible())
	      {
	        this.startField.setPoint(0, null, null);
	      } else {
	        Waypoint localWaypoint;
	        if ((localWaypoint = GameApp.getMapView().getStartPoint()) != null) {
	          this.startField.setPoint(2, "上次起点", localWaypoint);
	        }
	      }
	      Waypoint localWaypoint;
	      if ((localWaypoint = GameApp.getMapView().getEndPoint()) != null) {
	        this.endField.setPoint(2, "上次终点", localWaypoint);
	      }

	      // These links drive up and down navigation in isKeyHeld.
	      this.keyMap.link(this.startField, this.endField, KeyMap.downKey, KeyMap.upKey);

	      this.keyMap.link(this.endField, this.calcButton, KeyMap.downKey, KeyMap.upKey);
	    }
	    catch (Exception localException)
	    {
	      GameApp.hookResume();
	    }
	  }
	}
