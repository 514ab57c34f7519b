/*
 * Shows the stops of one bus line as a list and can draw the line's route on the map. Stops and
 * route come either from one cache entry keyed by line id or from ServerApi.getBusLineTrack. For
 * that call, request id 1 loads stops, and id 0 draws the route and writes the cache. overlayIndex
 * ties the page to its map overlay: it is -1 when none is shown, otherwise the route id, and it is
 * reset through LineStopsCloseListener.
 */
import java.util.Vector;

/**
 * 公交线路站点列表。
 */
public final class LineStopsPage extends MenuForm implements ResponseListener {

    private BusLineInfo line = null;
    private MenuNode stationButton = new MenuNode("车站位置");
    final MenuNode showMapButton = new MenuNode("显示路线图");
    /**
     * Set by showLine to the route item id; -1 means this page has no route overlay.
     */
    int overlayIndex = -1;
    private StringCache cache = StringCache.getInstance();

    public LineStopsPage(ItemCounter counter, BusLineInfo line) {
        super(line.lineName, counter);
        this.line = line;
        addToRoot(stationButton);
        addItem(showMapButton);
        updateLayout();
    }

    private void loadStops(Vector v) {
        line.stops = new Vector();
        int l = v.size();
        StopRecord stop;
        // Element 0 is the coordinate type shared by every stop point.
        byte coordType = (byte) Integer.parseInt(v.elementAt(0).toString());
        // after the coordinate type, each stop is an (x, y, name) triple
        for (int i = 1; i < l; i += 3) {
            String stopName = (String) v.elementAt(i + 2);
            // Nameless entries are skipped, so the list may be shorter than the number of triples.
            if (stopName.equals("")) {
                continue;
            }
            stop = new StopRecord();
            stop.name = stopName;
            stop.location = new Waypoint(Integer.parseInt(v.elementAt(i + 0).toString()), Integer.parseInt(v.elementAt(i + 1).toString()), coordType);
            line.stops.addElement(stop);
			// Inserting at index 0 reverses the order: stops A, B, C from the reply are listed C,
			// B, A, while line.stops keeps A, B, C.
			insertItem(0, stop.name, stop);
        }
    }

    public final void requestLine(int lineId) {
        String key = "BUS_LINE_" + lineId;

        // The route reply in onResult writes this same key, so a line whose route was drawn
        // earlier loads its stops without a request.
        String allRecords = cache.getString(key);
        if (allRecords == null) {
            if (GameApp.isNetworkAvailable()) {
                // Request id 1 sends the reply to the stop branch of onResult.
                ServerApi.getBusLineTrack(1, lineId, key, this);
            }
            else {
                Utils.showMessage("\u8BE5\u529F\u80FD\u9700\u8981\u7F51\u7EDC\u652F\u6301\uFF01");
            }
            return;
        }

        Vector v = Utils.parseEscapedList('|', allRecords);
        loadStops(v);
    }

    public final void handle(MessageInfo lp) {
        int i = selectedIndex;
        if (lp == stationButton) {
            if (i >= 0) {
                ListRow f = getItem(i);
                StopRecord pp = (StopRecord) f.data;
                MapModel md = GameApp.getSkinModel();
                md.centerOn(pp.location);
                GameApp.showPage((ItemCounter) this);
                GameApp.showBlankPage();
                // The flag argument is true only while overlayIndex is -1.
                MapPin m = new MapPin(0, 0, pp.location, pp.name, overlayIndex == -1, null);
                md.addMark(m);
                m.setHidden(true);
            }
        } else if (lp == showMapButton) {
            // A non-negative overlayIndex means the route is already on the map, so it is taken
            // off; its close listener restores the caption. The return skips the caption change
            // below.
            if (overlayIndex >= 0) {
                GameApp.getItemList().setPosition(overlayIndex, 3);
                return;
            } else {
                String key = "BUS_LINE_" + line.lineId;
                String cached = cache.getString(key);
                if (cached != null) {
                    Vector track = Utils.parseEscapedList('|', cached);
                    showLine(track);
                    GameApp.showPage((ItemCounter) this);
                    GameApp.showBlankPage();
                } else if (GameApp.isNetworkAvailable()) {
                    // Request id 0 sends the reply to showLine, and the key goes along so onResult
                    // can cache the reply under it.
                    ServerApi.getBusLineTrack(0, line.lineId, key, this);
                    GameApp.showMessage("\u6B63\u5728\u64CD\u4F5C,\u8BF7\u7A0D\u5019...");
                    GameApp.showPage((ItemCounter) this);
                    GameApp.showBlankPage();
                }
                else {
                    Utils.showMessage("\u8BE5\u529F\u80FD\u9700\u8981\u7F51\u7EDC\u652F\u6301\uFF01");
                    return;
                }
            }
            // Reached after a cached draw or a sent request, so the caption switches even while
            // the route is still loading.
            showMapButton.text = "\u53D6\u6D88\u663E\u793A";
        } else {
            super.handle(lp);
        }
    }

    private void showLine(Vector v) {
        Route rt = new Route();
        // Points start at element 1, after the coordinate type.
        byte coordType = (byte) Integer.parseInt(v.elementAt(0).toString());
        rt.loadPoints(v, 1, coordType);

        ItemList dr = GameApp.getItemList();
        RouteOptions ro = dr.createItem(rt.id, 3, line.lineName, rt, "车站", false, true, true);
        // Lets the overlay item call clear on this page's listener.
        ro.extra = new LineStopsCloseListener(this);
        overlayIndex = rt.id;
    }

    public final void onResult(Request req) {
        if (req.id == 0) {
            try {
                if (req.sent) {
                    JsonItem r = req.getParsedResponse();
                    // Element 0 serves both as the status, which must be non-negative, and, in
                    // showLine, as the coordinate type; a reply of one element counts as failure.
                    if (r.size() > 1 && r.getIntAt(0) >= 0) {
                        Vector v = r.getItemsRange(0, r.size(), false);
                        showLine(v);
                        // The whole reply, element 0 included, is stored so later reads parse it
                        // the same way.
                        String allRecords = Utils.joinEscaped('|', v);
                        cache.putString((String) req.attachment, allRecords);
                        return;
                    }
                }
                else {
                    Utils.showMessage("网络操作失败!");
                    return;
                }
                Utils.showMessage("\u83B7\u53D6\u6570\u636E\u5931\u8D25");
            } catch (Exception e) {
                // Exceptions only trigger hookResume; no message is shown for them.
                GameApp.hookResume();
            }
        } else if (req.id == 1) {
            try {
                if (req.sent) {
                    JsonItem r = req.getParsedResponse();
                    if (r.size() > 1 && r.getIntAt(0) >= 0) {
                        Vector v = r.getItemsRange(0, r.size(), false);
                        loadStops(v);
                        return;
                    }
                    else {
                        Utils.showMessage("\u7EBF\u8DEF\u4E0D\u5B58\u5728!");
                        return;
                    }
                }
                Utils.showMessage("网络操作失败!");
            } catch (Exception e) {
                GameApp.hookResume();
            }
        }
    }
}
