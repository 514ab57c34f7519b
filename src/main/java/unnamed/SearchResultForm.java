/*
 * A menu of search results whose items carry PoiInfo payloads, with commands to fetch details,
 * rate a result, view it on the map, route to it or toggle markers for all results. Markers this
 * form creates are kept in the markers vector, so clearMarkers removes exactly those from the map.
 * A marker already on the map for a kind is reused and not tracked. Details arrive through
 * onResponse, which shows the second field of the reply.
 */
package unnamed;

import java.util.Vector;

public final class SearchResultForm extends MenuScreen implements ActionListener,NetworkListener {

    public boolean showMarks = false;
    public final TreeNode detailCmd = new TreeNode("详情");
    public final TreeNode viewOnMapCmd = new TreeNode("在地图上查看");
    public final TreeNode navigateCmd = new TreeNode("导航到该地");
    public final TreeNode showMarksCmd = new TreeNode("显示所有标记");
    public final TreeNode rateCmd = new TreeNode("评价");

    public final TreeNode backCmd = new TreeNode("返回");

    /** 创建SearchResultForm */
    public SearchResultForm(ScreenHost parent) {
         // Commands are added here; result items come later through addResultItem.
         super("搜索结果", parent);
         AppController.getZoomBar().refreshMarks();
        this.addItem(detailCmd);
        this.addItem(viewOnMapCmd);
        this.addItem(navigateCmd);
        this.addItem(showMarksCmd);
        this.addItem(rateCmd);
        this.addItem(backCmd);
        clearMarkers();
    }

    public final void onCommand(Marker action) {
        if (action == null) {
            return;
        }

        if (action == detailCmd) {            
            // A negative selectedIndex means nothing is selected, so the detail, rate, view and
            // navigate commands each return early on it.
            if (selectedIndex < 0) {
                return;
            }

            if (!AppController.checkNetwork()) {
                return;
            }
            PoiInfo item = (PoiInfo) this.getSelectedItem().payload;           
            String url = ServerUrls.getAnchorDetailUrl(item.kind);           
            HttpRequest request = new HttpRequest(0L, url, this);
            // The request is retried once; the detail text comes back in onResponse.
            request.retries = 1;
            AppController.submitRequest(request);

        }else if(action == rateCmd){
            if (selectedIndex < 0) {
                return;
            }

            if (!AppController.checkNetwork()) {
                return;
            }
            PoiInfo item = (PoiInfo) this.getSelectedItem().payload;
            
            RatingForm imp = new RatingForm(item.kind);
            AppController.pushScreen(imp);
 
        } else if (action == viewOnMapCmd) {
            if (selectedIndex < 0) {
                return;
            }


            PoiInfo item = (PoiInfo) this.getSelectedItem().payload;           
            PoiDetailForm marker = null;
            // Navigation is stopped before recentering on the result; when the marker source has
            // data, its listener is set to null.
            if (AppController.getZoomBar().isNavigatingNow()) {
                AppController.getZoomBar().setNavigating(false);
            }
            MarkerSource src = (MarkerSource) AppController.getEngine().getComponent(MarkerSource.class);
            if (src.hasData()) {
                src.addListener(null);
            }
            AppController.getZoomBar().centerOn(item.position);
            AppController.canvas.setPendingPage(this);

            
            // getMarkAt with 3 looks for an existing marker of this result's kind. Only a newly
            // created marker is added to markers, so clearMarkers never removes one that was
            // already on the map.
            marker = ((PoiDetailForm)AppController.getZoomBar().getMarkAt(item.kind, 3));
            if (marker == null) {
                marker = new PoiDetailForm(item.kind, item.title, item.position, AppController.loadImage("red_circle.png"), item);
                marker.setClearButtonVisible(true);
                // Bubble text is the title alone when the remark is empty, otherwise title,
                // carriage return and remark, e.g. "Cafe\rOpen late".
                marker.bubbleText = item.title + ("".equals(item.remark) ? "" : "\r" + item.remark);
                AppController.getZoomBar().addMark(marker);
                markers.addElement(marker);
            }
            marker.setClearButtonVisible(true);
            AppController.returnToCanvas();
        } else if (action == navigateCmd) {
            if (selectedIndex < 0) {
                return;
            }
            PoiInfo item = (PoiInfo) this.getSelectedItem().payload;
            // Routing starts before this form closes through onBack and the canvas is pushed.
            AppController.getZoomBar().routeTo(item.position);
            this.onBack();
            AppController.pushScreen(AppController.canvas);
        } else if (action == showMarksCmd) {
            // Toggles the flag and the node's check mark together; turning it on also pushes the
            // canvas with this form set as the pending page.
            showMarks = !showMarks;
            ((TreeNode) action).marked = showMarks;
            applyMarkVisibility(showMarks);
            if (showMarks) {
                AppController.canvas.setPendingPage(this);
                AppController.pushScreen(AppController.canvas);
            }
        }
    }

     /**
      * Wraps the PoiInfo as the item payload that every command reads back through
      * getSelectedItem.
      */
     public final void addResultItem(PoiInfo item) {
        this.appendItem(0, item.title, item);
    }
     
     //<editor-fold defaultstate="collapsed" desc=" 以下代码处理标记点显示及清除 ">
    public Vector markers = new Vector();

    /**
     * When showing, each item's state is set to its kind, a marker is found or created, and its
     * position is collected; fitPoints then frames all positions, one array slot per item. When
     * hiding, only tracked markers are removed. The canvas is refreshed in both cases.
     */
    private void applyMarkVisibility(boolean show) {
        this.showMarks = show;

        if (showMarks) {           
            TransformPoint points[] = new TransformPoint[this.items.size()];
            for (int i = 0; i < this.items.size(); i++) {
                PoiInfo item = (PoiInfo) ((MenuItem) this.items.elementAt(i)).payload;
                item.state = item.kind;
                PoiDetailForm marker = (PoiDetailForm)AppController.getZoomBar().getMarkAt(item.kind, 3);
                if (marker == null) {
                    marker = new PoiDetailForm(item.kind, item.title, item.position, AppController.loadImage("red_circle.png"), item);
                    marker.bubbleText = item.title + ("".equals(item.remark) ? "" : "\r" + item.remark);
                    marker.setClearButtonVisible(true);
                    markers.addElement(marker);
                    AppController.getZoomBar().addMark(marker);
                }
                marker.setClearButtonVisible(true);
                points[i] = item.position;
            }
            AppController.getZoomBar().fitPoints(points);
        } else {
            clearMarkers();
        }
        AppController.refreshCanvas();
    }
        
    /**
     * Removes each tracked marker from the map, then empties the vector so a later call does not
     * remove them again.
     */
    private void clearMarkers() {
        MapController c = AppController.getZoomBar();
        for (int i = 0; i < markers.size(); i++) {           
            c.removeMark((MapMarker) markers.elementAt(i));
        }
        markers.removeAllElements();
    }
    //</editor-fold>

    public final void onResponse(HttpRequest request) {
        // The second field of the parsed reply is shown through showTip as the detail text.
        if (request.success) {
            Vector list = CommonUtils.parseStringList(request.data);
            CommonUtils.showTip(list.elementAt(1).toString(), -1);
        } else {
            CommonUtils.showTipAndWait("获取标注介绍失败");
        }
    }
}
