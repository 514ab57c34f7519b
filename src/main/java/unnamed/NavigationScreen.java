/*
 * Draws a route over the map, follows the position along it point by point, and records distance
 * announcements for the next named point. addEntry builds the menu for a shown route, and command
 * 105 runs clear, which reverses the route and sets navigating. From then on, onLocationUpdate
 * removes points from the route's end, keeping the point just passed in route.owner and the
 * closest distance seen so far in minRouteDist. Command 101 copies the route into emulateRoute;
 * onDestroy then moves an emulated position along that copy once a second and hands it to the map,
 * and stopEmulate swaps the copy back in as the route. paint reads the same route, owner and
 * remainingKm to draw lines, labels and the guidance arrow.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Route overlay of the map: draws the current route, follows the position
 * along it, announces the next named points and can emulate a drive.
 */
public final class NavigationScreen extends BaseScreen implements Handler, Navigator {

    //线路对象
    private Route route = null;
    /**
     * Copy made when emulation starts; onDestroy walks its selected index, and stopEmulate makes
     * it the route again.
     */
    private Route emulateRoute = null;
    /**
     * Title used in the first menu entry built by addEntry; a null name restores this default.
     */
    public String tipTitle = "提示";

    /**
     * Set by setVisible; with navigating, it lets paint draw the connector lines to the position
     * while the map follows.
     */
    private boolean showRouteOverlay = false;
    /**
     * True from command 101 until stopEmulate; onLocationUpdate only does work while this or
     * navigating is set.
     */
    public boolean emulating = false;
    /**
     * Set by clear and not cleared by any method shown here.
     */
    public boolean navigating = false;
    /**
     * Toggled by command 107, which swaps that entry's menu text.
     */
    private boolean trackMoving = false;
    /**
     * Kilometres added to emulateOffset per emulation tick. Ticks are more than a second apart, so
     * onDestroy reports (int)(0.020 * 3600) = 72 as the speed. Commands 109 and 110 double and
     * halve it.
     */
    private double speedStep = 0.020;

    //上次模拟移动的时间
    public long lastTickTime = 0;

    /**
     * How far the emulated position has moved past the emulated route's selected point, in the
     * units of RoutePoint.length.
     */
    private double emulateOffset = 0;
    /**
     * Smallest distance to the next point seen on the current segment; after each advance it is
     * set to Double.MAX_VALUE, so the first reading replaces it.
     */
    public double minRouteDist = 0.0;
    /**
     * Distance from the position to route.owner, the point last passed.
     */
    public double distToNext = -1;
    /**
     * Counts readings that moved away from the next point while still on the segment; at three,
     * the point counts as reached.
     */
    public int offRouteCount = 0;
    /**
     * Distance to the next named point, drawn by paint as seven-segment digits.
     */
    public double remainingKm = 0.0;

    /**
     * Root menu item built by addEntry and rebuilt by clear; its entries send ids 101 to 111 back
     * to onCommand.
     */
    private MenuItem menu = null;  //菜单(右键显示出来的菜单)
    /**
     * Text shown for the route: its name at first, later a formatted length in km, or whatever
     * setHint gives.
     */
    public String distanceText = null;
    /**
     * While set, paint labels every visible named point, and menu entry 102 carries the hide text.
     */
    public boolean tipsHidden = false;

    /**
     * Kilometres from the current segment within which the position counts as on the route; beyond
     * it onLocationUpdate drops the next point.
     */
    public double arrivalRadius = 0.2;

    /**
     * Current navigation listener
     */
    public NavListener listener = null;

    /**
     * Static, so every instance shares it; each guidance paint flips it, so the led image shows on
     * every other frame.
     */
    public static boolean ledBlink = false;

    public NavigationScreen() {
    }


    /**
     * @param show The visible to set
     */
    public final void setVisible(boolean show) {
        showRouteOverlay = show;
    }

    public final Route getCurrent() {
        return route;
    }

    /**
     * add a route into current navigation map
     *
     * @param route the route to show
     * @param name  the title of the tips, or null for the default one
     */
    public final void addEntry(Route route, String name) {
        // Resets the off-route count and title, starts distanceText at the screen's name, then
        // builds the root menu with entries 102, 105, 111 and 106.
        offRouteCount = 0;
        tipTitle = (name != null) ? name : "提示";
        this.route = (Route) route;
        this.distanceText = this.name;

        //step1 初始化菜单
        byte[] slot = new byte[1];
        slot[0] = 0;
        // The slot array passed to lookupCode is a single zero byte.
        this.menu = AppContext.lookupCode(-1, this.name, this, slot, false);
        this.menu.label = "images_1/current_nav.png";
        this.menu.setText(menu.parent);

        MenuItem mi = this.menu.createChild(102, "显示" + tipTitle, this);
        mi.label = "images_2/show_tips.png";
        mi = this.menu.createChild(105, "转为导航", this);
        mi.label = "images_2/save_as.png";
        mi = this.menu.createChild(111, "存为轨迹", this);
        mi.label = "images_2/save_as.png";
        mi = this.menu.createChild(106, "关闭", this);
        mi.label = "images_2/close_nav.png";
    }

    /**
     * <p>Switches the shown route into navigation mode.
     */
    public final void clear() {
        try {
            // The old name is kept so that each listener can discard the track stored under it
            // before the list is emptied.
            String name = this.name;
            this.name = "当前导航";
            for (int i = 0; i < this.listeners.size(); i++) {
                Listener listener = (Listener) listeners.elementAt(i);
                listener.discardTrack(name);
            }
            listeners.removeAllElements();

            // rename the root menu

            menu.setText(this.name);
            // The route is reversed only once. onLocationUpdate removes points from the end, and
            // the first point here gets the destination name if it has none.
            if (!this.route.reversed) {
                this.route.setReversed(true);
            }
            RoutePoint rp = this.route.firstPoint();
            if (rp != null && (rp.name == null || rp.name.equals(""))) {
                rp.name = "到达目的地";
            }

            // The four entries of a shown route are removed by id, so 105 is no longer offered;
            // 102, 111 and 106 come back in the new list.
            this.menu.removeByKey(105);
            this.menu.removeByKey(102);
            this.menu.removeByKey(111);
            this.menu.removeByKey(106);

            // The tips label follows the current tipsHidden value instead of resetting it.
            MenuItem mi = this.menu.createChild(
                    102
                    , tipsHidden ? "隐藏提示" : "显示提示"
                    , this);
            mi.label = "images_2/show_tips.png";
            mi = this.menu.createChild(101, "开始模拟", this);
            mi.label = "images_2/emulate_nav.png";
            mi = this.menu.createChild(109, "增模拟速", this);
            mi.label = "images_2/increase_speed.png";
            mi = this.menu.createChild(110, "减模拟速", this);
            mi.label = "images_2/decrease_speed.png";
            mi = this.menu.createChild(111, "存为轨迹", this);
            mi.label = "images_2/save_as.png";
            mi = this.menu.createChild(106, "关闭", this);
            mi.label = "images_2/close_nav.png";
            this.navigating = true;


            // Shows the full route length until a position update replaces it with the remaining
            // distance.
            distanceText = CommonUtils.formatDecimal(route.length, 2) + "km";

            offRouteCount = 0;

        } catch (Exception e) {
            // Any exception stops the switch part-way and is only printed.
            e.printStackTrace();
        }
    }

    /**
     * discard the current view
     */
    public final void refresh() {
        // Clears the guidance panel, detaches the menu, then lets the base class finish; command
        // 106 calls this after removing the screen from the map's listeners.
        if (listener != null) {
            listener.clearGuidancePanel();
        }
        menu.remove();
        super.refresh();
    }


    public final MenuPanel createView() {
        return new MenuPanel(menu);
    }

    public final void setHint(String hint) {
        this.distanceText = hint;
    }

    /**
     * To initialize the navigation
     */
    public final void init() {
        // Does nothing for an empty route; otherwise resets the selection and moves the map to the
        // current point. stopEmulate uses it to recentre after a drive.
        if (route.pointCount() == 0) {
            return;
        }
        route.resetSelection();
        map.showPoint(route.currentPoint());
    }

    /**
     * On Location changed
     *
     * @param longitude
     * @param latitude
     * @param angle
     * @param cp
     */
    public final void onLocationUpdate(int longitude, int latitude, int angle, boolean cp) {
        // Returns early until the route is ready, navigation or emulation is on, and the route has
        // points.
        if (!route.ready) {
            return;
        }
        Route r = route;
        if (!(navigating || emulating) || r.pointCount() <= 0) {
            return;
        }
        // the last point becomes the end of the current segment
        if (r.owner == null) {
            // On the first update the last point becomes owner, the start of the current segment,
            // and minRouteDist starts at that point's length.
            r.owner = r.lastPoint();
            this.minRouteDist = r.owner.length;
            r.removeLast();
        }
        // A one-point route has nothing left to follow once its point becomes owner.
        if (r.pointCount() == 0) {
            return;
        }

        // Each pass checks the segment from the next point, the route's last, back to owner. It
        // either returns, or drops that point and tries the following segment with the same
        // reading.
        double nextPointKm = 0.0 /*distance before projecting position onto route*/;
        double offRouteKm = 0.0 /* distance after projecting position onto route*/;
        GeoPoint sp = new GeoPoint(longitude, latitude, this.map.getTravelMode());
        sp.setState((byte) 1);
        for (; ; ) {
            RoutePoint rp = r.lastPoint();
            nextPointKm = this.map.distanceBetween(sp, rp);
            // Projects the position onto the segment, so offRouteKm is the distance to the segment
            // and nextPointKm the straight distance to the next point.
            Coord p = CommonUtils.closestPointOnSegment(longitude, latitude, rp.x, rp.y, r.owner.x, r.owner.y);
            offRouteKm = this.map.distanceBetween(sp, new GeoPoint((int) p.first, (int) p.second, this.map.getTravelMode()));

            //distances between my location to the end of the segment.
            this.distToNext = this.map.distanceBetween(sp, r.owner);
            //如果点到路段的垂直距离小于指定距离
            if (offRouteKm < this.arrivalRadius) {
                boolean arrived = false;
                // A reading as close as or closer than any before keeps approaching: it is
                // recorded and the away count resets.
                if (this.minRouteDist >= nextPointKm) {
                    this.offRouteCount = 0;
                    this.minRouteDist = nextPointKm;
                } else {
                    // Example: with minRouteDist at 0.02, a reading of 0.035 is more than 10 m
                    // beyond a point that was passed within 30 m, so the point counts as reached.
                    if (this.minRouteDist < 0.03) {
                        if (this.minRouteDist + 0.01 < nextPointKm) {
                            arrived = true;
                        }
                    } else if (this.distToNext <= r.owner.length + 0.03 && this.offRouteCount < 3) {
                        // While the distance to owner stays within owner's length plus 30 m and
                        // fewer than three away readings were seen, a jump of more than 10 m
                        // counts as one. Once either limit fails, the point counts as reached.
                        if (nextPointKm - this.minRouteDist > 0.01) {
                            this.minRouteDist = nextPointKm;
                            this.offRouteCount++;
                        }
                    } else {
                        arrived = true;
                    }
                }

                // The reached point becomes owner, and the loop runs again so the next segment is
                // judged with the same reading.
                if (arrived) {
                    r.owner = rp;
                    r.removeLast();
                    this.minRouteDist = Double.MAX_VALUE;
                    this.offRouteCount = 0;
                    // Route used up: an emulated drive just ends. A real one resets the view, and
                    // if it ended more than 0.2 km from the last point, it asks the listener to
                    // resume or schedules a RenavigateTask after 2000 when AUTO_RENAVIGATE is at
                    // its default of 1.
                    if (r.pointCount() == 0) {
                        if (emulating) {
                            stopEmulate();
                            return;
                        }
                        nextPointKm = this.map.distanceBetween(sp, rp);
                        this.map.resetView();
                        //the distance between current position and last position
                        if (nextPointKm > 0.2/*0.2km*/) {
                            if (this.listener != null) {
                                this.listener.onResumed();
                            } else if (Prefs.getIntOrDefault("AUTO_RENAVIGATE", 1) == 1) {
                                AppContext.getTimer().schedule(new RenavigateTask(map), 2000);
                            }
                        } else if (this.listener != null) {
                            this.listener.clearGuidancePanel();
                        }
                        return;
                    }
                    continue;
                }

                // Position is on the segment and the point not yet reached, so the heading,
                // distances and announcements are updated.
                if (r.pointCount() > 0) {
                    //update map's heading.
                    int heading = r.owner.heading;
                    // Negative headings are shifted into range; for example, -30 becomes 330.
                    if (heading < 0) {
                        heading += 360;
                    }
                    this.map.setHeading(heading);

                    // endKm adds the remaining route length to the distance to the next point;
                    // namedPointKm adds namedDistance, the distance from the next point on to the
                    // named one.
                    double endKm = nextPointKm/*km to next point*/
                            + this.route.length;
                    //distance from current position to the next named point
                    double namedPointKm = nextPointKm/*km to next point*/
                            + r.namedDistance/*km to next named point*/;
                    this.remainingKm = namedPointKm;
                    RoutePoint np = r.pointAt(r.namedIndex);
                    if (np != null) {
                        // Zooms to the named point only when AppContext reports a timeout and
                        // AUTO_ZOOM is on, which is the default of 1.
                        if (AppContext.isTimedOut() &&
                                Prefs.getIntOrDefault("AUTO_ZOOM", 1) == 1) {
                            GeoPoint[] cps = new GeoPoint[1];
                            cps[0] = np;
                            this.map.zoomTo(cps);
                        }
                        // Waypoint taps are not sent during emulation; only a named point with the
                        // waypoint name within 0.3 km triggers one.
                        if (!emulating && this.listener != null) {
                            // notify the listener when close to a waypoint
                            if (namedPointKm < 0.3 && "到达经过点".equals(np.name)) {
                                this.listener.onTap(np.x, np.y);
                            }
                        }
                        //format the distances from the position to final point
                        this.distanceText = CommonUtils.formatDecimal(endKm, 2) + "km";
                        //distances between current point to next point.
                        if (namedPointKm > 20) {
                            // Beyond 20 km, an announcement comes at each whole multiple of 20 km,
                            // and distanceLabel keeps that multiple in metres so it is said once.
                            // At 40.6 km, y is 40, 40 % 20 is 0, and the label becomes 40000.
                            int y = (int) namedPointKm;
                            if (np.distanceLabel != y / 20 * 20000 && y % 20 == 0) {
                                np.distanceLabel = y / 20 * 20000;

                                AppContext.recordEvent(CommonUtils.toChineseCurrency(((y / 20 * 20) + "")) + " 公里 后 " + np.name);

                            }
                        } else if (namedPointKm < 11 && namedPointKm > 10 && (np.distanceLabel == 0 || np.distanceLabel > 10000)) {

                            // Each closer band fires once. Its guard passes only while
                            // distanceLabel is 0 or holds a farther band, so after the 10 km call,
                            // the label 10000 blocks repeats until the 3 km band.
                            np.distanceLabel = 10000;

                            AppContext.recordEvent("10 公里 后 " + np.name);

                        } else if (namedPointKm < 3.3 && namedPointKm > 3.0 && (np.distanceLabel == 0 || np.distanceLabel > 3000)) {
                            np.distanceLabel = 3000;

                            AppContext.recordEvent("3公里后 " + np.name);

                        } else if (namedPointKm < 1.1 && namedPointKm > 1 && (np.distanceLabel == 0 || np.distanceLabel > 1000)) {
                            np.distanceLabel = 1000;

                            AppContext.recordEvent("1公里后 " + np.name);

                        } else if (namedPointKm < 0.35 && namedPointKm > 0.3 && (np.distanceLabel == 0 || np.distanceLabel > 300)) {
                            np.distanceLabel = 300;

                            AppContext.recordEvent("300米后 " + np.name);


                        } else if (namedPointKm < 0.13 && namedPointKm > 0.1 && (np.distanceLabel == 0 || np.distanceLabel > 100)) {
                            np.distanceLabel = 100;

                            AppContext.recordEvent("100米后 " + np.name);

                        } else if (namedPointKm < 0.05 && (np.distanceLabel == 0 || np.distanceLabel > 30)) {
                            // The last band has no lower limit, so the "now" call fires once
                            // anywhere under 50 m.
                            np.distanceLabel = 30;

                            AppContext.recordEvent("现在 " + np.name);
                        }
                    }
                }

                // cp asks for the map to be centred on the raw position, not the projected one.
                if (cp) {
                    this.map.centerAt(longitude, latitude);
                }

                return;
            }

            // The position is farther than arrivalRadius from the segment, so the next point is
            // dropped as if passed. One off-route reading can therefore use up several points in a
            // single call.
            r.owner = rp;
            r.removeLast();
            this.minRouteDist = Double.MAX_VALUE;
            this.offRouteCount = 0;
            // Same end-of-route handling as in the arrival branch.
            if (r.pointCount() == 0) {
                if (emulating) {
                    stopEmulate();
                    return;
                }
                nextPointKm = this.map.distanceBetween(sp, rp);
                this.map.resetView();
                if (nextPointKm > 0.2/*0.2km,about 200m*/) {
                    if (this.listener != null) {
                        this.listener.onResumed();
                        return;
                    }
                    if (Prefs.getIntOrDefault("AUTO_RENAVIGATE", 1) == 1) {
                        // renavigate when the route ended more than 200 meters away
                        AppContext.getTimer().schedule(new RenavigateTask(map), 2000);
                    }
                } else if (this.listener != null) {
                    this.listener.clearGuidancePanel();
                }
                return;
            }
        }
    }

    /**
     * do with the user command
     *
     * @param cmd The command to perform
     */
    public final void onCommand(Action cmd) {
        // A null command is ignored; every other command ends in a repaint.
        if (cmd == null) {
            return;
        }
        switch (cmd.id) {
            // Close: stops receiving map updates, then tears down the menu and guidance panel.
            case 106: {
                map.removeListener(this);
                refresh();
            }
            break;
            case 105: // to navigation mode
                clear();
                break;
            case 111: {
                byte[] data;
                // Save as track: a null encoding shows a tip; otherwise the bytes are loaded into
                // the menu that AppContext.getMenu returns.
                if ((data = this.route.toBinary()) == null) {
                    CommonUtils.showTipAndWait("不能保存空轨迹");
                } else {
                    Menu history = AppContext.getMenu();
                    history.loadFromBytes(data);
                }

            }
            break;
            case 101: {
                // halt emulation and restore the route

                if (this.emulating) {
                    stopEmulate();
                    this.map.setHeading(0);
                    this.emulateOffset = 0;
                    break;
                }

                String hint = null;
                // The hint text depends on zoomEnabled: a list of swipe gestures, or a list of
                // arrow keys.
                if (AppContext.zoomEnabled) {
                    hint = " 向上滑动屏幕,放大地图\n 向下滑动屏幕,缩小地图\n 向右滑动屏幕,开关图随路转\n 向左滑动屏幕,开关语音";
                } else {
                    hint = " 上方向键,放大地图\n 下方向键,缩小地图\n 右方向键,开启图随路转\n 左方向键,关闭关语音";
                }

                Dialog.showTextDialog(
                        AppContext.screen,
                        "导航模式",
                        hint,
                        1,
                        5000);

                //make sure route reverses from start point
                if (!route.reversed) {
                    route.setReversed(true);
                }

                //copy the current route to the emulateRoute
                this.emulateRoute = this.route.copy();
                this.emulateRoute.resetSelection();
                this.menu.setTextByTag(101, "停止模拟");
                this.emulateOffset = 0;
                this.emulating = true;
                // Stamping the time now delays the first emulated move by more than a second.
                this.lastTickTime = System.currentTimeMillis();

            }
            break;
            case 102: {
                // setTipsVisible assigns tipsHidden again and updates the entry's text.
                this.tipsHidden = !this.tipsHidden;
                setTipsVisible(this.tipsHidden);
            }
            break;
            case 107: {
                // Turning track movement off removes the RouteTask job and, with no break, runs on
                // into the default repaint.
                this.trackMoving = !this.trackMoving;
                if (this.trackMoving) {
                    this.menu.setTextByTag(107, "结束轨迹移动");
                    break;
                }
                this.menu.setTextByTag(107, "开始轨迹移动");
                AppContext.removeJob(new RouteTask(route));
            }
            default: {
                ((MainCanvas) AppContext.screen).requestRepaint();
            }
            break;
            case 109: {
                // From 0.020, one press gives 0.040, reported as speed 144.
                this.speedStep *= 2.0;
            }
            break;
            case 110: {
                this.speedStep /= 2.0;
            }
            break;
        }

        ((MainCanvas) AppContext.screen).requestRepaint();

        return;
    }


    private void stopEmulate() {
        // Swaps the copy back in as the route and sets every point's distanceLabel to
        // Integer.MAX_VALUE, so all announcement bands can fire again. It also sums the point
        // lengths for the shown total.
        System.out.println("Enter stopEmulate ");
        this.route = this.emulateRoute;
        int i = this.route.pointCount() - 1;
        double d = 0.0;
        boolean hasName = false;
        for (; i >= 0; i--) {
            RoutePoint rp = this.route.pointAt(i);
            rp.distanceLabel = Integer.MAX_VALUE;
            d += rp.length;
            if (!hasName && rp.name != null && i != this.route.pointCount() - 1) {
                hasName = true;
            }
        }
        this.distanceText = CommonUtils.formatDecimal(d, 2) + "km";
        // With the zoom bar active, it copies the notice text into the bar instead of recentring
        // with init.
        if (AppContext.getZoomBar().isZoomActive()) {
            AppContext.getZoomBar().setZoomText(AppContext.getNotice().getText().text);
        } else {
            init();
        }
        // All callers run this only while emulating, so the flip clears the flag.
        emulating = !emulating;
        this.menu.setTextByTag(101, "开始模拟");
        ((MainCanvas) AppContext.screen).requestRepaint();
    }


    private Point toScreenPoint(GeoPoint gp) {
        return map.toPixel(gp);
    }

    public final void setListener(NavListener listener) {
        this.listener = listener;
    }

    /**
     * Paints the route and the guidance arrow
     *
     * @param g       the Graphics
     * @param drawTrk draw the track or not
     */
    public final void paint(Graphics g, boolean drawTrk) {
        try {
            // Arrow length scales with the zoom; a map scale of 0.64 gives 1.28 / 0.64 = 2,
            // doubling it. Arrows are skipped when the factor is below 1.
            int scaleFactor = MathUtils.round(1.28 / map.getScale());
            // Holds the box of the last label drawn, starting far off-screen with zero size.
            Rect rect1 = new Rect(-65535, -65535, 0, 0);
            RoutePoint rp = null;
            byte mode = this.map.getTravelMode();
            Route track = this.route;
            // Nothing is drawn when the route's travel mode differs from the map's; onHide keeps
            // them equal.
            if (track.travelMode != mode) {
                return;
            }

            //Get the current map follow the GPS position or not
            boolean keepWithPos = this.map.isFollowing();
            if (drawTrk) {
                track = this.route;
                if (track.pointCount() == 0) {
                    return;
                }
                Point p1 = null;

                g.setColor(255, 0, 0);

                //drawing the route lines.
                Rect br = this.map.getViewBounds();
                Bounds bd = new Bounds(br.x, br.y, br.width, br.height);
                // Widens the view bounds to a square on the same centre. A view 240 wide and 320
                // high has its x moved left by 40 and becomes 320 wide.
                if (bd.width < bd.height) {
                    bd.x -= (bd.height - bd.width) / 2.;
                    bd.width = bd.height;
                } else {
                    bd.y -= (bd.width - bd.height) / 2.;
                    bd.height = bd.width;
                }

                // next get view range points
                RouteSegment seg = track.queryRange(br);
                boolean rewind = track.reversed;
                if (seg != null) {
                    int s1 = seg.start;
                    int e1 = s1 + seg.count - 1;
                    int stp = seg.step;

                    int heading = 0;
                    RoutePoint pp = null;

                    // start with the first point in drawing order
                    pp = track.pointAt((rewind) ? e1 : s1);
                    // pp is the previous point in drawing order, and p1 is its screen position,
                    // set here only when it is inside the square.
                    boolean atVisible0 = false;
                    if (bd.contains(pp.x, pp.y)) {
                        atVisible0 = true;
                        p1 = toScreenPoint(pp);
                    }

                    int i = (rewind) ? e1 : s1;
                    boolean sp = true;
                    while ((rewind && i >= s1 || !rewind && i <= e1) && i <= track.pointCount()) {
                        Point p2 = null;
                        boolean atVisible2 = false;

                        rp = track.pointAt(i);
                        if (bd.contains(rp.x, rp.y)) {
                            p2 = toScreenPoint(rp);
                            atVisible2 = true;
                            // Each coordinates pair from the second on gives an angle at its odd
                            // index. A green arrow 40 * scaleFactor pixels long is drawn at that
                            // angle plus the map heading, with y negated because screen y grows
                            // downward.
                            if (scaleFactor >= 1 && rp.coordinates != null) {
                                // draw the arrows

                                for (int j = 1; j < rp.coordinates.length / 2; j++) {
                                    try {
                                        int ihdn = map.getHeading();
                                        double ang = Math.PI * (rp.coordinates[j * 2 + 1] + ihdn) / 180.;
                                        int dx = (int) (scaleFactor * 40 * Math.cos(ang));
                                        int dy = -(int) (scaleFactor * 40 * Math.sin(ang));
                                        toScreenPoint(pp);
                                        g.setColor(0, 128, 0);
                                        g.drawLine(p2.x, p2.y,
                                                p2.x + dx, p2.y + dy);
                                        g.drawLine(p2.x + 1, p2.y, p2.x + 1 + dx, p2.y + dy);
                                        g.drawLine(p2.x - 1, p2.y, p2.x - 1 + dx, p2.y + dy);
                                        g.drawLine(p2.x, p2.y + 1, p2.x + dx, p2.y + 1 + dy);
                                        g.drawLine(p2.x, p2.y - 1, p2.x + dx, p2.y - 1 + dy);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }

                            //stroking the next name of the point
                            if (rp.name != null) {
                                // With tipsHidden set, every visible named point is labelled.
                                // Otherwise only the first visible named point is, and only while
                                // the map follows or is locked, because sp turns false at the
                                // first one.
                                if (this.tipsHidden || (keepWithPos || this.map.isLocked()) && sp) {
                                    // draw the point
                                    if ((rp.flags & 0x01) != 0) {
                                        g.setColor(0, 128, 0);
                                    } else {
                                        g.setColor(0, 0, 180);
                                    }
                                    g.fillRect(p2.x - 4, p2.y - 4, 8, 8);
                                    int xwd = 0;
                                    int xht = 0;
                                    //turnning angle
                                    heading = pp.heading - 180;
                                    xwd = heading + (rp.heading - heading) / 2;
                                    if (Math.abs(rp.heading - heading) < 180) {
                                        xwd -= 180;
                                    }
                                    xwd -= 90;
                                    if (xwd < 0) {
                                        xwd += 360;
                                    }
                                    if (xwd >= 360) {
                                        xwd -= 360;
                                    }

                                    // After the map heading is subtracted, the angle is brought
                                    // back into range before an octant is picked.
                                    xwd -= this.map.getHeading();
                                    Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                                    g.setFont(f);
                                    xht = f.getHeight();
                                    int offx = p2.x;
                                    int offy = p2.y;
                                    int dx = 8, dy = 8;// distance from centre

                                    if (xwd < 0) {
                                        xwd += 360;
                                    } else if (xwd > 360) {
                                        xwd -= 360;
                                    }
                                    int strWidth = f.stringWidth(rp.name);
                                    int offx1 = (int) (dx * Math.cos(Math.toRadians(xwd)));
                                    int offy1 = (int) (dy * Math.sin(Math.toRadians(xwd)));
                                    // Each 45-degree octant shifts the text box so it sits on that
                                    // side of the point. At 270 the text is centred above the
                                    // point, and near 0 it sits to the right, centred vertically.
                                    if (xwd < 360 - 23 && xwd > 23) {
                                        if (xwd >= 23 && xwd <= 68) {
                                            // keep the text at the point
                                        } else if (xwd >= 68 && xwd <= 113) {
                                            offx -= strWidth / 2;
                                        } else if (xwd >= 113 && xwd <= 113 + 45) {
                                            offx -= strWidth;
                                        } else if (xwd >= 158 && xwd <= 158 + 45) {
                                            offx -= strWidth;
                                            offy -= xht / 2;
                                        } else if (xwd >= 203 && xwd < 203 + 45) {
                                            offx -= strWidth;
                                            offy -= xht;
                                        } else if (xwd >= 203 + 45 && xwd < 203 + 90) {
                                            offx -= strWidth / 2;
                                            offy -= xht;
                                        } else if (xwd >= 293 && xwd < 293 + 45) {
                                            offy -= xht;
                                        }
                                    } else {
                                        //rotate 315-45 degrees
                                        offy -= xht / 2;
                                    }

                                    // A label is skipped only when it overlaps the previous one;
                                    // rect1 is updated either way.
                                    Rect pr = rect1.intersect(new Rect(offx, offy, strWidth, xht));
                                    if (pr == null) {
                                        CommonUtils.drawShadowedText(g, rp.name, offx + offx1, offy + offy1, Graphics.TOP | Graphics.LEFT, 0xB0DCFFDC, g.getColor());
                                    }
                                    rect1.setBounds(offx, offy, strWidth, xht);
                                }
                                sp = false;
                            }
                        }

                        // A segment is drawn when either end is in the square or the line crosses
                        // it. It is green when both ends have flag bit 0, red otherwise, and five
                        // offset strokes thicken it.
                        if (atVisible0 || atVisible2 || bd.intersects(pp.coordinate(), rp.coordinate())) {
                            if (p1 == null) {
                                p1 = toScreenPoint(pp);
                            }
                            if (p2 == null) {
                                p2 = toScreenPoint(rp);
                            }
                            if ((pp.flags & 0x01) != 0 && (rp.flags & 0x01) != 0) {
                                g.setColor(0, 180, 0);
                            } else {
                                g.setColor(180, 0, 0);
                            }
                            g.drawLine(p1.x, p1.y, p2.x, p2.y);
                            g.drawLine(p1.x + 1, p1.y, p2.x + 1, p2.y);
                            g.drawLine(p1.x - 1, p1.y, p2.x - 1, p2.y);
                            g.drawLine(p1.x, p1.y + 1, p2.x, p2.y + 1);
                            g.drawLine(p1.x, p1.y - 1, p2.x, p2.y - 1);
                        }

                        // While navigating with the zoom bar active, drawing stops at the first
                        // point outside the square.
                        if (this.navigating && !atVisible2 && AppContext.getZoomBar().isZoomActive()) {
                            break;
                        }

                        pp = rp;
                        p1 = p2;
                        atVisible0 = atVisible2;

                        // Moves by the range's step, downward for a reversed route.
                        i = (rewind) ? i - stp : i + stp;
                    }
                }

                // Joins the next point to owner, then thinly to the map centre, so the position
                // links to the route.
                if ((this.navigating || this.showRouteOverlay) && this.map.isFollowing() || this.emulating) {
                    Point last = toScreenPoint(track.lastPoint());
                    Point center = toScreenPoint(this.map.getCenter());
                    if (track.owner != null) {
                        g.setColor(180, 0, 0);
                        Point owner = toScreenPoint(track.owner);
                        g.setColor(180, 0, 0);
                        g.drawLine(last.x, last.y, owner.x, owner.y);
                        g.drawLine(last.x + 1, last.y, owner.x + 1, owner.y);
                        g.drawLine(last.x - 1, last.y, owner.x - 1, owner.y);
                        g.drawLine(last.x, last.y + 1, owner.x, owner.y + 1);
                        g.drawLine(last.x, last.y - 1, owner.x, owner.y - 1);
                    }
                    g.setColor(180, 0, 0);
                    g.drawLine(last.x, last.y, center.x, center.y);
                }
            }
            // draw the guidance arrow
            if (this.navigating && keepWithPos || this.emulating) {
                if (track.namedIndex != -1) {
                    if ((rp = track.pointAt(track.namedIndex)) != null) {
                        RoutePoint target;
                        // When the named point is the next point, the target is owner if set;
                        // otherwise it is the point after the named one.
                        if (rp == track.lastPoint()) {
                            RoutePoint lp = track.lastPoint();
                            if (track.owner != null) {
                                lp = track.owner;
                            }
                            target = lp;
                        } else {
                            target = track.pointAt(track.namedIndex + 1);
                        }
                        Rect vr = this.map.getViewRect();
                        int arrowSize = 80;
                        // The arrow is at most 80 pixels and at most a third of the view height; a
                        // 180-pixel-high view gives 60.
                        if (arrowSize > vr.height / 3) {
                            arrowSize = (vr.height / 3);
                        }

                        // With size 80 and a 320-pixel view, the centre is at x 42 and y 320 - 40
                        // - 20 = 260.
                        int x0 = arrowSize / 2 + 2, y0 = vr.height - arrowSize / 2 - (arrowSize / 4);
                        g.setColor(0);
                        if (rp.coordinates != null) {
                            // Pairs are drawn from last to first, so the main red arrow at pair 0
                            // lands on top of the thinner blue ones.
                            for (int j = rp.coordinates.length / 2 - 1; j >= 0; j--) {
                                try {
                                    double ang = -(target.heading + rp.coordinates[j * 2 + 1]);
                                    ang = Math.PI * ang / 180.;
                                    if (j == 0) {
                                        int x1 = (int) Math.floor((arrowSize / 2) * Math.cos(ang));
                                        int y1 = (int) Math.floor((arrowSize / 2) * Math.sin(ang));
                                        g.setColor(200, 0, 0);
                                        CommonUtils.drawThickArrow(g, x0, y0, x0 + x1, y0 + y1, 7, true);
                                    } else {
                                        int x1 = (int) Math.floor((arrowSize / 2 - 2) * Math.cos(ang));
                                        int y1 = (int) Math.floor((arrowSize / 2 - 2) * Math.sin(ang));
                                        g.setColor(0, 0, 200);
                                        CommonUtils.drawThickArrow(g, x0, y0, x0 + x1, y0 + y1, 4, false);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } else {
                            // Example: equal headings give 90 degrees, so x1 is 0 and y1 is -40
                            // with size 80, an arrow pointing straight up.
                            double ang = (target.heading - rp.heading + 90);
                            ang = Math.PI * ang / 180.;
                            int x1 = (int) Math.floor((arrowSize / 2) * Math.cos(ang));
                            int y1 = -(int) Math.floor((arrowSize / 2) * Math.sin(ang));
                            g.setColor(200, 0, 0);
                            CommonUtils.drawThickArrow(g, x0, y0, x0 + x1, y0 + y1, 7, true);
                        }

                        g.setColor(200, 0, 0);
                        g.fillRect(x0 - 3, y0, 7, arrowSize / 4);
                        if (ledBlink) {
                            Image led = AppContext.loadImage("led.png");
                            g.drawImage(led, x0, y0, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        ledBlink = !ledBlink;
                        g.setColor(0, 0, 200);
                        String distText = null;
                        // Before any position update, the route's namedDistance is shown instead
                        // of 0.
                        if (this.remainingKm == 0) {
                            this.remainingKm = this.route.namedDistance;
                        }

                        // Over 10 km shows whole km (23.7 gives "23"); over 1 km shows one
                        // decimal; below that shows red metres (0.456 gives "456").
                        if (this.remainingKm > 10.0) {
                            distText = (int) this.remainingKm + "";
                        } else if (this.remainingKm > 1.0) {
                            distText = CommonUtils.formatDecimal(this.remainingKm, 1);
                        } else {
                            g.setColor(200, 0, 0);
                            int mval = (int) (this.remainingKm * 1000);
                            distText = mval + "";
                        }

                        int offx = 5;
                        // Each digit's drawn width moves offx, so the name text starts after the
                        // last digit.
                        for (int k = 0; k < distText.length(); k++) {
                            offx += CommonUtils.drawSevenSegmentDigit(g, distText.charAt(k), offx, vr.height - arrowSize / 2 + 2,
                                    arrowSize / 2 - 6, 6);
                        }
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
                        // The point's address is shown in place of its name when present.
                        String nextName = (rp.address != null) ? rp.address : rp.name;
                        CommonUtils.drawShadowedText(g, nextName,
                                offx + 5, vr.height - 3, Graphics.BOTTOM | Graphics.LEFT, 0xFFDCFFDC, 32);
                    }
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

    }


    // Controls the views of tips
    private void setTipsVisible(boolean bVisible) {
        // True puts the hide text on entry 102; false puts the show text.
        this.tipsHidden = bVisible;
        // If tips are shown, allow user to hide them
        if (this.tipsHidden) {
            this.menu.setTextByTag(102, "隐藏提示");
        }
        // If tips are hidden, allow user to show them
        else {
            this.menu.setTextByTag(102, "显示提示");
        }
    }

    /**
     * Sets the travel mode of the routes to the map's travel mode.
     */
    public final void onHide() {
        // Brings the route and the emulated copy to the map's travel mode, so paint's mode check
        // passes again.
        byte mode = this.map.getTravelMode();
        this.route.setTravelMode(mode);
        if (this.emulateRoute != null) {
            this.emulateRoute.setTravelMode(mode);
        }
    }

    /**
     * Moves the emulated position along the route, at most once a second.
     */
    public final void onDestroy() {
        // Moves the emulated position at most once per second.
        if (!this.route.ready) {
            return;
        }
        if (this.emulating) {
            long t = System.currentTimeMillis();
            if (t - this.lastTickTime <= 1000) {
                return;
            }
            this.lastTickTime = t;
            if (this.emulateRoute.selectedIndex >= 1) {
                // An index past the end is clamped to the last point.
                if (this.emulateRoute.selectedIndex > this.emulateRoute.pointCount()) {
                    this.emulateRoute.selectedIndex = this.emulateRoute.pointCount() - 1;
                }
                RoutePoint sp = null;
                sp = this.emulateRoute.pointAt(this.emulateRoute.selectedIndex);
                // The offset grows by speedStep and spills into earlier points. With a length of
                // 0.05 and an offset of 0.04, one tick gives 0.06, so the index drops by one and
                // the offset becomes 0.01.
                this.emulateOffset += this.speedStep;
                while (sp.length < this.emulateOffset &&
                        this.emulateRoute.selectedIndex > 0) {
                    this.emulateRoute.selectedIndex--;
                    this.emulateOffset -= sp.length;
                    sp = this.emulateRoute.pointAt(this.emulateRoute.selectedIndex);
                }
                if (this.emulateRoute.selectedIndex >= 1) {
                    Point ap = this.emulateRoute.pointAt(this.emulateRoute.selectedIndex - 1);
                    // The position is interpolated by offset / length from sp toward the previous
                    // point; 0.01 of 0.05 is a fifth of the way.
                    int px = (int) (sp.x + (ap.x - sp.x) * this.emulateOffset / sp.length);
                    int py = (int) (sp.y + (ap.y - sp.y) * this.emulateOffset / sp.length);
                    // Seconds of the day shifted by 8 hours, packed as hours << 16, minutes << 8
                    // and seconds; 3725 becomes 0x010205.
                    int secs = (int) ((System.currentTimeMillis() / 1000L + 1L * 3600 * 8) % (24 * 3600));
                    int info = ((secs / 3600) << 0x10) + (secs % 3600 / 60 << 8) + (secs % 3600 % 60);
                    //emulate the navigation
                    this.map.updatePosition(info, py, px, (int) (speedStep * 3600), sp.heading);
                } else {
                    // At index 0 the map only shows that point; the next tick sees index 0 and
                    // stops the emulation.
                    RoutePoint cp = this.emulateRoute.pointAt(this.emulateRoute.selectedIndex);
                    this.map.showPoint(cp);
                }
                ((MainCanvas) AppContext.screen).requestRepaint();
            } else {
                stopEmulate();
            }
        }
    }

}
