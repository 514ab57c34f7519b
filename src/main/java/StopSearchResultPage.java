/*
 * Lists bus stops returned by ServerApi.searchBusStations and lets the user view one on the map,
 * open its line, navigate to it, or show all of them; when a SearchResultListener is given, the
 * user can pick one instead. Pins this page adds are tracked in markers and removed again by tick,
 * which runs on construction, on show-all and before each new result is loaded. Each StopRecord
 * built in onResult is the row's data object, which the button handlers read back.
 */
import java.util.Vector;

public final class StopSearchResultPage extends MenuForm implements WaypointListener, ResponseListener {

    /**
     * Holds only pins created here; pins already on the map are reused but not tracked, so tick
     * leaves them.
     */
    private Vector markers = new Vector();
    private MenuNode viewButton = new MenuNode("查看位置");
    private MenuNode lineDetailButton = new MenuNode("线路详情");
    private MenuNode navButton = new MenuNode("导航到该地");
    private MenuNode showAllButton = new MenuNode("全部显示");
    private SearchResultListener stopSelector = null;
    private MenuNode selectButton = new MenuNode("选定");

    public StopSearchResultPage(ItemCounter counter, SearchResultListener selector) {
        super("搜索结果", counter);
        StringCache.getInstance();
        stopSelector = selector;
        MapModel md = GameApp.getSkinModel();
        md.removeExpiredMarks();
        addToRoot(viewButton);

        // Without a selector the page browses; with one it offers only viewing and selecting.
        if (stopSelector == null) {
            addToRoot(lineDetailButton);
            addToRoot(navButton);
            addItem(showAllButton);
            setBackText("\u8FD4\u56DE");
        }
        else {
            addItem(selectButton);
        }
        tick();
        addAdItem();
    }

    public final void onShowAll() {
        tick();
        super.onShowAll();
    }

    public final void handle(MessageInfo lp) {
        if (lp == null)
            return;
        if (lp == lineDetailButton) {
        	int i = selectedIndex;
        	if(i < 0)
        		return;
            StopRecord pp = (StopRecord) getSelectedItem().data;
            BusLineInfo item = new BusLineInfo();
            // The stop's flag and direction carry the line's id and name from the search reply.
            item.lineId = pp.flag;
            item.lineName = pp.direction;
            LineStopsPage stopsForm = new LineStopsPage(this, item);
            GameApp.showPageOnStack(stopsForm);
            // The stops page is pushed first and then asked to load, after which this list asks to
            // close.
            stopsForm.requestLine(item.lineId);
            requestClose();
        } else if (lp == viewButton) {
        	int i = selectedIndex;
        	if(i < 0)
        		return;
            StopRecord pp = (StopRecord) getSelectedItem().data;
            GameApp.getSkinModel().centerOn(pp.location);
            GameApp.showPage(this);
            MapPin m;
            // Kind 7 with the stop id finds a pin from an earlier view or show-all.
            m = GameApp.getSkinModel().getMarkAt(pp.stopId, 7);
            if (m == null) {
                m = new MapPin(7, pp.stopId, pp.location, pp.name, false, pp);
                m.setHidden(true);
                m.setLabel(pp.name);
                GameApp.getSkinModel().addMark(m);
                markers.addElement(m);
            }
            if (stopSelector == null) {
                m.setHidden(true);
            }
            else {
                // In pick mode the pin stays visible and reports to this page as its sender.
                m.setHidden(false);
                m.sender = this;
            }
            GameApp.showBlankPage();
        } else if (lp == navButton) {
        	int i = selectedIndex;
        	if(i < 0)
        		return;
            StopRecord pp = (StopRecord) getSelectedItem().data;
            GameApp.getSkinModel().setEndPoint(pp.location);
            GameApp.getSkinModel().centerOn(pp.location);
            GameApp.getSkinModel().clearRoute();
            requestClose();
        } else if (lp == showAllButton) {
        	ListRow f;
        	if (getItemCount() > 0) {
        		Vector recs = items;
                Waypoint v[] = new Waypoint[items.size()];
                for (int i = 0; i < recs.size(); i++) {
                	f = (ListRow) recs.elementAt(i);
                	// Rows with a renderer carry no StopRecord and are skipped, so their slots in
                	// v stay null.
                	if (f.hasRenderer()) continue;
                    StopRecord pp = (StopRecord) f.data;
                    MapPin m;
                    m = GameApp.getSkinModel().getMarkAt(pp.stopId, 7);
                    if (m == null) {
                        m = new MapPin(7, pp.stopId, pp.location, pp.name, false, pp);
                        m.setLabel(pp.name);
                        m.setHidden(true);
                        markers.addElement(m);
                        GameApp.getSkinModel().addMark(m);
                    }
                    m.setHidden(true);
                    v[i] = pp.location;
                }
                // Zooms the map to fit the collected stop positions.
                GameApp.getSkinModel().zoomToFit(v);
                GameApp.restartDisplay();
                GameApp.showPage(this);
                GameApp.showBlankPage();
            }
        } else if (selectButton == lp) {
        	int i = selectedIndex;
        	if(i < 0)
        		return;
            StopRecord pp = (StopRecord) getSelectedItem().data;
            // Hands the row index, name and position to the selector before closing.
            stopSelector.onResult(selectedIndex, pp.name, pp.location);
            requestClose();
        } else {
            super.handle(lp);
        }
    }

    public final void searchAround(IntRect rect, String cityName, String locationKw) {
        if (rect == null) {
            setTitle("公交车站搜索");
            if (GameApp.isNetworkAvailable()) {
                setEmptyMessage("数据获取中！");
                // Zero bounds with a keyword search the whole city; the request id is 0.
                ServerApi.searchBusStations(0, 0, 0, 0, 0, cityName, locationKw, 0, this);
            } else {
                setEmptyMessage("网络连接不可用！");
            }
        } else {
            setTitle("周边车站搜索");
            if (GameApp.isNetworkAvailable()) {
                setEmptyMessage("数据获取中！");
                ServerApi.searchBusStations(0, rect.left, rect.top, rect.width, rect.height, cityName, locationKw, 0, this);
            } else {
                setEmptyMessage("网络连接不可用！");
            }
        }
    }

    private void tick() {
        MapModel md = GameApp.getSkinModel();
        for (int a = 0; a < markers.size(); a++) {
            // Only pins added by this page are removed, and the vector is then emptied.
            md.removeMark((MapPin) markers.elementAt(a));
        }
        markers.removeAllElements();
    }
    
    /**
     * Element 0 is the count, and each stop then takes six fields: id, name, x, y, line id, line
     * name. Example: stop i = 1 has offset = 6 and reads fields 7..12.
     */
    public final void onResult(Request req) {
        if (req.sent) {
            tick();
            clearItemsKeepSelected(false);
            JsonItem j = req.getParsedResponse();

            int count = j.getIntAt(0);

            // each stop occupies six fields after the count
            int offset = 0;
            for (int i = 0; i < count; i++, offset += 6) {
                StopRecord sr = new StopRecord();
                sr.stopId = Integer.parseInt(j.getStringAt(offset + 1));
                // X is parsed from a string while y is read as an int, and the point takes the
                // map's current coordinate type.
                sr.location = new Waypoint(Integer.parseInt(j.getStringAt(offset + 3)), j.getIntAt(offset + 4), GameApp.getSkinModel().getCoordType());
                sr.flag = Integer.parseInt(j.getStringAt(offset + 5));
                sr.direction = j.getStringAt(offset + 6);
                sr.name = j.getStringAt(offset + 2);
                int index = addItem(sr.name, sr);
                ListRow m = getItem(index);
                // Adds the line name as a second entry on the row.
                m.addEntry(null, 0, " - " + sr.direction, -1, 0x404040, -1, false);
            }
        }
        else {
            setEmptyMessage("获取数据失败");
            // The return keeps the failure text from being replaced by the no-data message below.
            return;
        }
        // Set after every successful load, including one that added rows.
        setEmptyMessage("无数据");
    }
}
