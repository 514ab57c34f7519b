/*
 * Shows one bus line's stops as a menu and can draw the whole line on the map canvas. The stop
 * list (searchLine) and the map track (the show-on-map command) both come from the same URL, built
 * from the line id. Each is read from a string cache when present, otherwise fetched over HTTP.
 * onResponse tells the two replies apart by the request tag, 1 for stops and 0 for the track, and
 * caches the raw reply so later calls skip the network. The busy flag makes the track be built
 * only once per screen.
 */
package unnamed;

import java.util.Vector;

public final class BusLineScreen extends MenuScreen implements NetworkListener
{

    /**
     * 车站位置
     */
    public final TreeNode stationLabel = new TreeNode("车站位置");
    /**
     * 在地图上显示路线
     */
    public final TreeNode returnLabel = new TreeNode("在地图上显示路线");
    /**
     * 返回
     */
    public final TreeNode backLabel = new TreeNode("返回");

    /**
     * Set by showResults once the route is on the map; this class never clears it, and onCommand
     * passes its negation to each stop marker.
     */
    public boolean       busy   = false;
    /**
     * Page shown again by the back command.
     */
    public Page   previous = null;
    /**
     * Line whose title heads the screen and whose id builds the request URL; parseLines replaces
     * its entries.
     */
    public CategoryInfo      info = null;

    public StringCache cache = StringCache.getInstance();

    public BusLineScreen(Page previous,CategoryInfo info  )
    {
        super( info.title,previous ) ;
        this.previous = previous ;
        this.info = info ;

        this.addItem(stationLabel);
        this.addItem(returnLabel);
        addItem(backLabel);


    }


    /**
     * Expects element 0 to be a numeric coordinate type and the rest to be triples of x, y and
     * name, so size minus one must be a multiple of three. Stops with an empty name are skipped.
     * Each stop is inserted at position 0, so the menu lists them in reverse: for
     * ["2","100","200","A","110","210","B"] both stops get type 2 and B appears above A.
     */
    private void parseLines(Vector list)
    {
        clearItems();
        info.entries = new Vector();
        int size = list.size();
        byte type = (byte)Integer.parseInt( (String)list.elementAt(0));
        for(int i=1;i<size;i+=3){
            String name = (String)list.elementAt(i+2);
            if(name.equals(""))continue ;
            BusStop line = new BusStop();
            line.stopName = name;
            line.location = new TransformPoint( Integer.parseInt((String)list.elementAt(i)),Integer.parseInt( (String)list.elementAt(i+1)),type);
            info.entries.addElement(line);
            insertItem(0,line.stopName, line);
        }
    }
    /**
     * Cached replies are stored '|'-joined by onResponse, so splitting on '|' yields the same list
     * the network path parses.
     */
    public final void searchLine(int id)
    {
        String url = ServerUrls.getBusLineTrackUrl(id);
        String resp = this.cache.get(url);
        if(resp!=null){
            parseLines(CommonUtils.splitEscaped('|' ,resp));
        }
        else if(AppController.hasNetwork() ){
            // Tag 1 routes the reply to the stop-list branch of onResponse; the placeholder row
            // has no payload.
            HttpRequest evt = new HttpRequest(1,url,this);
            AppController.submitRequest(evt);
            appendItem("正在查找公交线路,请稍候", null);
        }else{
            appendItem("该功能需要网络支持！", null);
        }

    }
    public final void onCommand(Action command)
    {
        int n = selectedIndex ;
        if(command== backLabel ){
            AppController.pushScreen(previous);
        }
        else if(command== stationLabel ){
            // Only rows built by parseLines carry a BusStop payload; placeholder and message rows
            // have none and are ignored.
            if(n>=0 && getItem(n).payload!=null){
                BusStop line = (BusStop)getItem(n).payload;
                ZoomBar bar = AppController.getZoomBar();
                bar.centerOn(line.location);
                // The canvas is told to return to this screen before it is pushed, then a marker
                // for the stop is added on the map centred on it.
                AppController.canvas.setPage(this);
                AppController.pushScreen(AppController.canvas) ;
                MapMarker mark = new MapMarker(0,0,line.location,line.stopName,!busy,null);
                bar.addMark(mark);
                mark.setClearButtonVisible(true);
            }
        }
        else if(command == returnLabel ){
            // Same URL as searchLine but tag 0, so the reply is treated as track points and passed
            // to showResults.
            String url = ServerUrls.getBusLineTrackUrl(this.info.id);
            String resp = this.cache.get(url);
            if(resp!=null){
                CommonUtils.showTip("正在操作,请稍候...", 60001);
                showResults(CommonUtils.splitEscaped('|' , resp));
            }
            else if(AppController.hasNetwork() ){
                CommonUtils.showTip("正在操作,请稍候...", 60001);
                HttpRequest evt = new HttpRequest(0,url ,this);
                AppController.submitRequest(evt);
            }else{
                CommonUtils.showTipAndWait("该功能需要网络支持！");
            }
        }

    }

    private void showResults(Vector list)
    {
        // Once a route has been built, later requests just bring the canvas back rather than
        // building a new navigator.
        if(busy ){
            AppController.pushScreen(AppController.canvas);
            AppController.canvas.requestRepaint();
            AppController.canvas.setPage(this);
            return ;
        }busy =true ;

        Route line = new Route() ;
        // Element 0 gives the coordinate type and the points start at index 1, the same layout
        // parseLines reads.
        line.loadPoints(list, 1, (byte)Integer.parseInt( (String)list.elementAt(0)));
        NavigationScreen result = new NavigationScreen() ;
        result.title = this.info.title;
        result.addEntry(line,"站名");
        AppController.getZoomBar().setNavigator(result);
        AppController.canvas.setPage(this);
        AppController.pushScreen(AppController.canvas);
        AppController.canvas.requestRepaint();
    }
    public final void onResponse(HttpRequest evt)
    {
        // timestamp carries the tag given to HttpRequest: 0 for the map track, 1 for the stop
        // list.
        if(evt.timestamp==0 ){
            {
                try{
                    if(!evt.success){
                        CommonUtils.showTipAndWait("操作失败!" );
                        return ;
                    }
                    Vector list = CommonUtils.parseStringList(evt.data);
                    // A negative first element counts as a failed lookup: nothing is shown or
                    // cached.
                    int result = Integer.parseInt((String)list.elementAt(0));
                    if(result>=0) {
                        showResults(list);
                        // The reply is cached only after showResults returns; if it throws, the
                        // catch below skips caching, so the next request goes to the network
                        // again.
                        String resp = CommonUtils.joinVector('|', list);
                        this.cache.put(evt.url,resp);
                    }

                }catch(Exception ex){
                    ex.printStackTrace();
                }

            }
        }
        else if(evt.timestamp==1 ){
            {
                try{
                    if(!evt.success){
                        CommonUtils.showTipAndWait("网络操作失败!" );
                        return ;
                    }
                    Vector list = CommonUtils.parseStringList(evt.data);
                    int result = Integer.parseInt((String)list.elementAt(0));
                    if(result>=0) {
                        // As above, a stop list that fails to parse is not cached.
                        parseLines(list);
                        String resp = CommonUtils.joinVector('|', list);
                        this.cache.put(evt.url ,resp);
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }

            }
        }

    }
}
