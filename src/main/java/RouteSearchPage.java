/*
 * Route-planning page with driving and transit tabs, start and end point fields, a calculate
 * button, and options and cancel soft keys. Selecting a field opens a MenuForm of point sources;
 * onChoice, onResult and onCancel put the chosen point into the focused field and into the map
 * view's start or end point. Calculating resolves both ends from each field's state, then plans a
 * route or starts a transit search and closes; on the driving tab while navigating, the same
 * button instead stops navigation. Address search results are added to the front of the
 * PLACE_CACHE preference, which openMenu lists as extra rows. ClearPlaceCacheAction trims those
 * rows through the menu field.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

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
	    return Integer.MAX_VALUE;
	  }

	  /**
	   * The soft keys act like the cancel and options buttons. Up and down follow keyMap links
	   * from the focused widget; with no link, for example up from the start field, focus jumps to
	   * startField. Left and right step the tab index by one. Every key is reported as handled.
	   */
	  public final boolean isKeyHeld(int key) {
	    if (key == KeyMap.rightMenuKey)
	      handle(this.cancelButton);
	    else if (key == KeyMap.leftMenuKey)
	      handle(this.optionsButton);
	    else if ((key == KeyMap.upKey) || (key == KeyMap.downKey)) {
	      Widget widget = (Widget)getFocusTarget();
	      widget = this.keyMap.getLinked(widget, key);
	      if (widget != null)
	        getRoot().setFocused(widget);
	      else
	        getRoot().setFocused(this.startField);
	    }
	    else if (key == KeyMap.rightKey)
	      this.routeOptions.setSelectedIndex(this.routeOptions.selectedIndex + 1);
	    else if (key == KeyMap.leftKey)
	      this.routeOptions.setSelectedIndex(this.routeOptions.selectedIndex - 1);
	    return true;
	  }

	  public final void setBoundsRect(int left, int top, int width, int height) {
	    this.bounds.setBounds(left, top, width, height);
	    this.routeOptions.setBoundsRect(left, top, width, GameApp.font.getHeight() + 3);
	    // Row height is 1.5 font heights. For a 16 px font, rows are 24 px and the tab bar is 19
	    // px. The start field is then at top+24, the end field at top+58 and the calc button at top+92,
	    // leaving 10 px gaps.
	    int rowHeight = GameApp.font.getHeight() * 3 / 2;
	    this.startField.setBoundsRect(left + 5, top + this.routeOptions.bounds.height + 5, width - 10, rowHeight);
	    this.endField.setBoundsRect(left + 5, top + this.routeOptions.bounds.height + 15 + rowHeight, width - 10, rowHeight);
	    // The calculate button is as wide as its label plus two spaces, centred horizontally, and
	    // placed 10 px below the end field's row.
	    this.calcButton.setBoundsRect(left + width / 2 - GameApp.font.stringWidth(new StringBuffer(String.valueOf(this.calcButton.text)).append("  ").toString()) / 2, top + this.routeOptions.bounds.height + 15 + (rowHeight << 1) + 10, GameApp.font.stringWidth(new StringBuffer(String.valueOf(this.calcButton.text)).append("  ").toString()), rowHeight);
	    // The options and cancel buttons sit on the page's bottom row, at the left and right
	    // edges, each sized to its label plus two spaces.
	    this.optionsButton.setBoundsRect(left, this.bounds.top + this.bounds.height - rowHeight, GameApp.font.stringWidth(new StringBuffer(String.valueOf(this.optionsButton.text)).append("  ").toString()), rowHeight);
	    this.cancelButton.setBoundsRect(left + width - GameApp.font.stringWidth(new StringBuffer(String.valueOf(this.cancelButton.text)).append("  ").toString()), this.bounds.top + this.bounds.height - rowHeight, GameApp.font.stringWidth(new StringBuffer(String.valueOf(this.cancelButton.text)).append("  ").toString()), rowHeight);
	  }

	  public final void dispose() {
	    // The page asks to close only while it is still attached to a root; after that the widget
	    // is disposed in either case.
	    if (getRoot() != null)
	    {
	      super.requestClose();
	    }
	    super.dispose();
	  }

	  public final void requestClose() {
	    super.requestClose();
	  }

	  private void updateCalcLabel()
	  {
	    // The stop-navigation label shows only on the driving tab while the map view is
	    // navigating, which matches the branch that handle takes.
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
	    // A start point set on the map, for example by dragging in map-point mode, replaces the
	    // field's point whenever they differ, and the field goes to state 1.
	    Waypoint mapPoint = GameApp.getMapView().getStartPoint();
	    if ((mapPoint != null) && ((this.startField.waypoint == null) || (!this.startField.waypoint.isSameAs(mapPoint))))
	      this.startField.setPoint(1, "地图上的点", mapPoint);
	    if (this.endField.waypoint != null)
	      this.endField.waypoint.changeState(GameApp.getMapView().getCoordType());
	    mapPoint = GameApp.getMapView().getEndPoint();
	    if ((mapPoint != null) && ((this.endField.waypoint == null) || (!this.endField.waypoint.isSameAs(mapPoint))))
	      this.endField.setPoint(1, "地图上的点", mapPoint);
	    Widget focused;
	    // Focus returns to the start field, end field or calculate button if one of them was
	    // focused before; any other child sends focus back to the start field.
	    if (((focused = this.focusedChild) != this.startField) && (focused != this.endField) && (focused != this.calcButton))
	      getRoot().setFocused(this.startField);
	    else if (focused != null)
	      getRoot().setFocused(focused);
	  }
	  public final void onHideAll() {
	  }

	  public final void touchUpdate() {
	    super.touchUpdate();
	  }

	  public final void paintSelf(Graphics g) {
	    // The label is refreshed on every paint so that it follows changes in navigation state.
	    updateCalcLabel();
	    g.setColor(this.textColor);
	    // Two nested frames and a white fill cover the area below the tab bar.
	    g.drawRect(this.bounds.left, this.bounds.top + this.routeOptions.bounds.height, this.bounds.width - 1, this.bounds.height - this.routeOptions.bounds.height - 1);
	    g.setColor(this.borderColor);
	    g.drawRect(this.bounds.left + 1, this.bounds.top + this.routeOptions.bounds.height + 1, this.bounds.width - 2 - 1, this.bounds.height - this.routeOptions.bounds.height - 2 - 1);
	    g.setColor(16777215);
	    g.fillRect(this.bounds.left + 2, this.bounds.top + this.routeOptions.bounds.height + 2, this.bounds.width - 4, this.bounds.height - this.routeOptions.bounds.height - 4);
	    // Two white lines are drawn across the selected tab's width, 2 px in from each side, at
	    // the depth of the tab's content.
	    int x = this.routeOptions.getSelectedContent().left + 2;
	    int y = this.bounds.top + this.routeOptions.getSelectedContent().height;
	    int width = this.routeOptions.getSelectedContent().width - 4;
	    g.setColor(16777215);
	    g.drawLine(x, y, x + width, y);
	    g.drawLine(x, y + 1, x + width, y + 1);
	    super.paintSelf(g);
	  }

	  public final void handle(MessageInfo src) {
	    Waypoint start;
	    if (src == this.startField)
	      openMenu(0);
	    else if (src == this.endField)
	      openMenu(1);
	    else if (src == this.calcButton) {
	      // The network check comes first, so stopping navigation needs the network too.
	      if (!GameApp.isNetworkAvailable())
	      {
	        Utils.showMessage("网络不可利用，不能计算路径！");
	        return;
	      }
	      if ((this.routeOptions.selectedIndex != 0) || (!GameApp.getMapView().isNavigating())) {
	        start = null;
	        // State 0 takes the GPS model, falls back to the map centre, and stores the result as
	        // the map start. States 1 and 2 prefer the map view's start point and seed it from the
	        // field's waypoint when it is missing. Any other state leaves start null.
	        switch (this.startField.state) {
	        case 0:
	          if ((start = GameApp.getNetwork().getModel()) == null)
	          {
	            start = GameApp.getMapView().getCenterPoint();
	          }
	          GameApp.getMapView().setStartPoint(start);
	          break;
	        case 1:
	        case 2:
	          if ((start = GameApp.getMapView().getStartPoint()) == null)
	          {
	            GameApp.getMapView().setStartPoint(this.startField.waypoint);
	            start = this.startField.waypoint;
	          }
	          break;
	        }
	        if (start == null)
	        {
	          Utils.showMessage("请选择起点！");
	          return;
	        }
	        Waypoint end = null;
	        // Unlike the start point, an end point in state 0 has no map-centre fallback, so a
	        // missing GPS fix stops the calculation.
	        switch (this.endField.state) {
	        case 0:
	          if ((end = GameApp.getNetwork().getModel()) == null)
	          {
	            Utils.showMessage("GPS未定位，无法确定终点！");
	            return;
	          }
	          break;
	        case 1:
	        case 2:
	          if ((end = GameApp.getMapView().getEndPoint()) == null)
	          {
	            GameApp.getMapView().setEndPoint(this.endField.waypoint);
	            end = this.endField.waypoint;
	          }
	          break;
	        }
	        if (end == null)
	        {
	          Utils.showMessage("请选择终点！");
	          return;
	        }
	        // Driving plans the route at once and turns on navigation only when a GPS fix is
	        // visible. Transit passes this page as the listener for the asynchronous calculation.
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

	        super.requestClose();
	      }
	      else
	      {
	        // The page stays open here, and the label is redrawn as the find-route text.
	        GameApp.getMapView().stopNavigation();
	        updateCalcLabel();
	      }
	    } else if (src == this.cancelButton)
	    {
	      super.requestClose();
	    }
	    else if (src == this.optionsButton) {
	      // Each entry is pipe-delimited: a label, a preference key, two numeric fields, and then
	      // the choice labels.
	      Vector options = new Vector();
	      options.addElement("导航计算类型|NAVIGATE_TYPE|1|0|最短|最快|避开高速");
	      options.addElement("自动重新计算路径|AUTO_RENAVIGATE|1|0|关闭|开启");
	      options.addElement("自动地图缩放|AUTO_ZOOM|1|0|关闭|开启");
	      options.addElement("自动缩放时最大级别|AUTO_ZOOM_MAX|1|0|18级|17级|16级|15级|14级");
	      options.addElement("电子狗|START_SOFTLADAR|1|0|关闭|开启");
	      options.addElement("超速告警|SPEED_ALERT|1|0|关闭|开启");
	      options.addElement("导航服务器|NAVIGATE_SERVER|1|0|Google(全球)|乐图|sogou|乐图智航");

	      String[] arr = new String[options.size()];
	      options.copyInto(arr);
	      GameApp.showPageOnStack(new ConfigForm("导航选项", arr, this, null));
	    }
	  }

	  private void openMenu(int fieldId)
	  {
	    String str = "选择起点";
	    // Any nonzero fieldId is treated as the end field and set to 1, so actionCode is only ever
	    // 0 or 1.
	    if (fieldId != 0) {
	      str = "选择终点";
	      fieldId = 1;
	    }
	    this.menu = new MenuForm(str, this);
	    this.menu.setBoundsRect(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height);
	    if (fieldId == 0) {
	      // The current-location row appears only while a GPS fix is visible, and only in the
	      // start menu.
	      if (GameApp.getNetwork().isVisible())
	      {
	        this.menu.addItem(this.locationLabel, this.locationLabel);
	      }

	      // The station search row appears only on the transit tab.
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
	      // The last-end row is listed only when a last end point has been stored.
	      if ((str = PrefsCache.get("nav_end_point")) != null)
	      {
	        this.menu.addItem(this.lastEndLabel, this.lastEndLabel);
	      }
	    }

	    if (((str = PrefsCache.get("PLACE_CACHE")) != null) && (!"".equals(str)))
	    {
	      // The count is taken before any cached rows are added, so the clear action trims back to
	      // exactly the fixed source rows.
	      int keepCount = this.menu.getItemCount();
	      Vector places = Utils.parseEscapedList('|', str);
	      // each cached place takes five fields: code, name, x, y, coordinate state
	      for (int k = 0; k < places.size() / 5; k++)
	      {
	        // A trailing incomplete record is ignored by the integer division. The state is
	        // narrowed to a byte.
	        Waypoint place = new Waypoint(Integer.parseInt((String)places.elementAt(k * 5 + 2)), Integer.parseInt((String)places.elementAt(k * 5 + 3)), (byte)Integer.parseInt((String)places.elementAt(k * 5 + 4)));
	        this.menu.addItem((String)places.elementAt(k * 5 + 1), place);
	      }
	      this.menu.addItem(new MenuNode(-1, " 清  理 ", null, new ClearPlaceCacheAction(this, keepCount)));
	      // The clear item sits on the soft key; a chosen row still goes to onChoice.
	      this.menu.active = false;
	    }
	    this.menu.backButton.setText("取消");
	    MenuForm form;
	    form = this.menu; 
	    form.actionHandler = this;
	    // actionCode comes back as onChoice's code and tells it which field is being set.
	    form.actionCode = fieldId;
	    GameApp.showPageOnStack(this.menu);
	  }

	  public final boolean onChoice(int code, int index, Object obj)
	  {
	    boolean handled = true;
	    // Codes 0 and 1 choose the target field; any other code keeps the previous focusedField.
	    if (code == 0)
	      this.focusedField = this.startField;
	    else if (code == 1)
	      this.focusedField = this.endField;
	    // Fixed rows are matched by comparing the chosen object with the label strings. Cached
	    // place rows carry a Waypoint, so none of these branches match them and they fall through
	    // to the final else.
	    if (this.locationLabel.equals(obj))
	    {
	      if (GameApp.getNetwork().isVisible()) {
	        Waypoint point = GameApp.getNetwork().getModel();
	        this.focusedField.setPoint(0, "GPS位置", point);
	        GameApp.showPageOnStack(this);
	      } else {
	        Utils.showMessage("GPS未定位！");
	      }
	    } else if (this.addressLabel.equals(obj))
	    {
	      CitySearchPage searchPage;
	      (searchPage = new CitySearchPage(this.menu)).resultListener = this;
	      GameApp.showPageOnStack(searchPage);
	    } else if (this.lastEndLabel.equals(obj)) {
	      String str;
	      if ((str = PrefsCache.get("nav_end_point")) != null)
	      {
	        Vector fields;
	        // The cached value must be exactly x|y|state.
	        if ((fields = Utils.splitString(str, "|")).size() != 3) {
	          Utils.showMessage("找不到上次终点！");
	        } else {
	          Waypoint point = new Waypoint(Integer.parseInt((String)fields.elementAt(0)), Integer.parseInt((String)fields.elementAt(1)), (byte)Integer.parseInt((String)fields.elementAt(2)));
	          // The stored point becomes the map's end point, the map is put into navigate-to-here
	          // mode, and the field is set to state 1 with no label. Returning to this page lets
	          // onShowAll copy back any point dragged on the map.
	          GameApp.getMapView().centerOn(point);
	          GameApp.getMapView().setEndPoint(point);
	          GameApp.getMapView().centerOn(point);
	          GameApp.getMapView().navigateToHere();
	          this.focusedField.setPoint(1, null, point);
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
	        // The field is cleared to state 1 with no point, so the point picked on the map is
	        // taken in by onShowAll when this page is shown again.
	        this.startField.setPoint(1, null, null);
	        GameApp.showMessage("拖动地图，设置起点！");
	      } else if (this.focusedField == this.endField) {
	        GameApp.getMapView().navigateToHere();
	        GameApp.mainScreen.setReturnTarget(this);
	        this.endField.setPoint(1, null, null);
	        GameApp.showMessage("拖动地图，设置终点！");
	      }
	      // The map centres on the field's existing point if it has one, otherwise on the current
	      // map centre.
	      if (this.focusedField.waypoint != null)
	      {
	        GameApp.getMapView().centerOn(this.focusedField.waypoint);
	      } else {
	        Waypoint point = GameApp.getMapView().getCenterPoint();
	        GameApp.getMapView().centerOn(point);
	      }
	      GameApp.showBlankPage();
	    } else if (this.homeLabel.equals(obj)) {
	      Waypoint point;
	      // With no marker named HOME, false is returned and the menu stays open.
	      if ((point = AnchorListForm.findPositionByName("HOME")) == null) {
	        handled = false;
	        Utils.showMessage("找不到名称为 HOME 的标注，请先添加该名称的标注");
	      } else { GameApp.getMapView().centerOn(point);
	        this.focusedField.setPoint(2, "家", point);
	        if (this.focusedField == this.startField)
	          GameApp.getMapView().setStartPoint(point);
	        else
	          GameApp.getMapView().setEndPoint(point);
	        GameApp.showPageOnStack(this);
	      }
	    }
	    else if (this.stationLabel.equals(obj)) {
	      BusLineSearchPage stationSearch;
	      (stationSearch = new BusLineSearchPage(2, this)).stopSelector = this;
	      GameApp.showPageOnStack(stationSearch);
	    } else if (this.markerLabel.equals(obj))
	    {
	      GameApp.showPageOnStack(new AnchorListForm(this.menu, this));
	    } else {
	      // A non-negative index means a cached place row. Its Waypoint is passed through copy()
	      // to the map view and to the field, which goes to state 2 with the row's title. An index
	      // of -1 reopens this page; other negative indices do nothing.
	      ListRow item; if (index >= 0)
	      {
	        item = this.menu.getSelectedItem();
	        if (this.focusedField == this.startField)
	          GameApp.getMapView().setStartPoint(((Waypoint)item.data).copy());
	        else
	          GameApp.getMapView().setEndPoint(((Waypoint)item.data).copy());
	        this.focusedField.setPoint(2, item.getTitle(), ((Waypoint)item.data).copy());
	        GameApp.getMapView().centerOn((Waypoint)item.data);
	      } else if (index == -1) {
	        GameApp.showPageOnStack(this);
	      }
	    }
	    return handled;
	  }

	  public final boolean onResult(int serverId, String name, Waypoint waypoint)
	  {
	    // A negative server id or a missing name or point counts as a cancelled search: the menu
	    // is shown again and nothing is stored.
	    if ((serverId < 0) || (name == null) || (waypoint == null))
	    {
	      GameApp.showPageOnStack(this.menu);
	      return false;
	    }

	    GameApp.getMapView().centerOn(waypoint);
	    this.focusedField.setPoint(2, name, waypoint);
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
	    Vector places;
	    if (str == null)
	      places = new Vector();
	    else {
	      places = Utils.parseEscapedList('|', str);
	    }
	    // Inserting at index 0 in reverse order puts the new record first as code, name, x, y,
	    // state.
	    places.insertElementAt(String.valueOf(waypoint.state), 0);
	    places.insertElementAt(String.valueOf(waypoint.y), 0);
	    places.insertElementAt(String.valueOf(waypoint.x), 0);
	    places.insertElementAt(name, 0);
	    places.insertElementAt(String.valueOf(serverId), 0);
	    // Only the first 25 elements, that is five records, are kept. For example, five stored
	    // records plus the new one make 30 elements; the join keeps 25, so the oldest record is
	    // dropped. Repeated places are not merged.
	    PrefsCache.putIfChanged("PLACE_CACHE", Utils.joinEscapedRange('|', places, 0, places.size() > 25 ? 25 : places.size()));
	    return true;
	  }

	  public final void onCancel() {
	    // Cancelling a sub-page returns straight to this page.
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
	      // The driving tab is added first and selected, which makes index 0 driving and index 1
	      // transit throughout the class.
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
	      // The start field defaults to the GPS state when a fix is visible; otherwise it takes
	      // the map's stored start point, if any, in state 2.
	      if (GameApp.getNetwork().isVisible())
	      {
	        this.startField.setPoint(0, null, null);
	      } else {
	        Waypoint point;
	        if ((point = GameApp.getMapView().getStartPoint()) != null) {
	          this.startField.setPoint(2, "上次起点", point);
	        }
	      }
	      Waypoint point;
	      if ((point = GameApp.getMapView().getEndPoint()) != null) {
	        this.endField.setPoint(2, "上次终点", point);
	      }

	      // Up and down links run start, end, calculate in that order; isKeyHeld sends any
	      // unlinked move to the start field.
	      this.keyMap.link(this.startField, this.endField, KeyMap.downKey, KeyMap.upKey);

	      this.keyMap.link(this.endField, this.calcButton, KeyMap.downKey, KeyMap.upKey);
	    }
	    catch (Exception e)
	    {
	      // Any exception during setup is handled only by calling GameApp.hookResume, so the page
	      // can be built with part of its setup undone.
	      GameApp.hookResume();
	    }
	  }
	}
