/*
 * Shows offset points near the map centre as markers on the zoom bar's map, fetched from a server
 * and keyed by id in `overlays`. `onCommand` toggles the layer: `start` registers it and takes the
 * view size as the movement threshold, and `stop` removes it and all its markers. Panning past the
 * threshold, hiding or showing the layer sets `needsRefresh`. `onDestroy` then sends one query at
 * a time, and `onResponse` reconciles the markers with the result.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class OffsetPointLayer extends Widget implements ActionTarget, ActionListener, NetworkListener {
    public Hashtable overlays = new Hashtable();
    public long lastUpdateTime = 0L;
    /**
     * False while a request is in flight; `onResponse` sets it back to true whether or not the
     * request succeeded.
     */
    public boolean canQuery = true;
    /**
     * Set when the view has changed and cleared just before a query is sent.
     */
    public boolean needsRefresh = false;
    public boolean active = false;
    /**
     * Map centre in pixels at the last query; movement is measured from here, not from the
     * previous press.
     */
    public int lastX = 0;
    public int lastY = 0;
    public int thresholdX = 0;
    public int thresholdY = 0;
    public TreeNode screen = null;

    public OffsetPointLayer() {
    }

    public final TreeNode getCurrent() {
        return this.screen;
    }

    public final boolean onMenuAction(SkinManager event, TreeNode node) {
        this.screen = node;
        return true;
    }

    public final void start() {
        this.owner = AppController.getZoomBar();
        this.owner.addLayer(this);
        this.needsRefresh = true;
        this.active = true;
        Rect rect = this.owner.getViewSize();
        this.thresholdX = rect.width;
        this.thresholdY = rect.height;
    }

    public final void stop() {
        AppController.getZoomBar().removeLayer(this);
        Enumeration enumeration = this.overlays.elements();

        while(enumeration.hasMoreElements()) {
            MapMarker marker = (MapMarker)enumeration.nextElement();
            this.owner.removeLayer(marker);
        }

        this.active = false;
        this.needsRefresh = false;
        this.overlays.clear();
        AppController.refreshCanvas();
    }

    // A new query is due once the map has moved by at least the view extent.
    public final void onPress(int x, int y) {
        // With a 240-pixel-wide view and `lastX` 100, a press at x 340 differs by 240 ≥ 240, so a
        // refresh is requested.
        if (this.active && (Math.abs(x - this.lastX) >= this.thresholdX || Math.abs(y - this.lastY) >= this.thresholdY)) {
            this.lastUpdateTime = System.currentTimeMillis();
            this.needsRefresh = true;
        }

    }

    public final void onHide() {
        if (this.active) {
            // Markers are dropped and the layer is marked dirty, so they are fetched again later.
            this.clearOverlays();
            this.markDirty();
        }

    }

    public final void markDirty() {
        this.lastUpdateTime = System.currentTimeMillis();
        this.needsRefresh = true;
    }

    public final void onShow() {
        // The view size may have changed, so the thresholds are taken again before refreshing.
        Rect rect = this.owner.getViewSize();
        this.thresholdX = rect.width;
        this.thresholdY = rect.height;
        this.markDirty();
    }

    public final boolean isEnabled() {
        return true;
    }

    public final void onCommand(Marker command) {
        TreeNode node = (TreeNode)command;
        if (this.active) {
            this.stop();
            // The node's `marked` flag mirrors whether the layer is active.
            node.marked = false;
        } else {
            this.start();
            node.marked = true;
        }

    }

    public final boolean setOption(String key, Object value) {
        return true;
    }

    public final void onResponse(HttpRequest response) {
        this.canQuery = true;
        if (response.success) {
            Vector vector = CommonUtils.parseStringList(response.data);
            int count;
            // The first list element is the record count; zero or less removes every current
            // marker.
            if ((count = Integer.parseInt((String)vector.elementAt(0))) > 0) {
                Hashtable hashtable = new Hashtable();

                // Each record has five fields: id, x, y and the two label values.
                for(int i = count - 1; i >= 0; --i) {
                    // Record i occupies elements 5i+1 to 5i+5. With a count of 2, record 0 uses
                    // elements 1–5 and record 1 uses 6–10.
                    int id = Integer.parseInt((String)vector.elementAt(i * 5 + 1));
                    String xText = (String)vector.elementAt(i * 5 + 2);
                    String yText = (String)vector.elementAt(i * 5 + 3);
                    String labelXText = (String)vector.elementAt(i * 5 + 4);
                    String labelYText = (String)vector.elementAt(i * 5 + 5);
                    int x = Integer.parseInt(xText);
                    int y = Integer.parseInt(yText);
                    int labelX = Integer.parseInt(labelXText);
                    int labelY = Integer.parseInt(labelYText);
                    DeletableMarker marker;
                    // Markers that are still reported move from the old table into the new one, so
                    // whatever is left in `overlays` afterwards is stale.
                    if (this.overlays.containsKey(Integer.valueOf(id))) {
                        hashtable.put(Integer.valueOf(id), this.overlays.get(Integer.valueOf(id)));
                        this.overlays.remove(Integer.valueOf(id));
                    } else if ((marker = (DeletableMarker)this.owner.findMarker(id, 5)) != null) {
                        marker.setPosition(new TransformPoint(x, y, (byte)1));
                        marker.setLabel((new StringBuffer(String.valueOf(labelX))).append(",").append(labelY).toString());
                        marker.update();
                        hashtable.put(Integer.valueOf(id), marker);
                    } else {
                        marker = new DeletableMarker(Integer.valueOf(id), (new StringBuffer(String.valueOf(labelX))).append(",").append(labelY).toString(), new TransformPoint(x, y, (byte)1));
                        AppController.getZoomBar().addLayer(marker);
                        hashtable.put(Integer.valueOf(id), marker);
                    }
                }

                // Remaining old markers are absent from the response and are removed from the map.
                Enumeration enumeration = this.overlays.elements();

                while(enumeration.hasMoreElements()) {
                    MapMarker marker = (MapMarker)enumeration.nextElement();
                    this.owner.removeLayer(marker);
                }

                this.overlays.clear();
                this.overlays = hashtable;
                AppController.refreshCanvas();
            } else {
                Enumeration enumeration = this.overlays.elements();

                while(enumeration.hasMoreElements()) {
                    MapMarker marker = (MapMarker)enumeration.nextElement();
                    this.owner.removeLayer(marker);
                }

                this.overlays.clear();
            }
        }

    }

    public final void clearOverlays() {
        Enumeration enumeration = this.overlays.elements();

        while(enumeration.hasMoreElements()) {
            MapMarker marker = (MapMarker)enumeration.nextElement();
            this.owner.removeLayer(marker);
        }

        this.overlays.clear();
    }

    public final void onDestroy() {
        // At zoom level 2 or below, no query is made.
        if (this.owner.getZoomLevel() <= 2) {
        } else {
            if (AppController.hasNetwork() && this.needsRefresh) {
                long now;
                // `markDirty` stamps `lastUpdateTime`, so a query waits 2 s after the last change:
                // dirty at 1000 ms, a call at 2500 ms returns, and one at 3000 ms proceeds.
                if ((now = System.currentTimeMillis()) - this.lastUpdateTime < 2000L) {
                    return;
                }

                if (!this.canQuery) {
                    return;
                }

                TransformPoint point = this.owner.getCenter();
                this.lastX = point.pixelX;
                this.lastY = point.pixelY;
                // Cleared before sending, so a failed response does not trigger another query
                // until something marks the layer dirty again.
                this.needsRefresh = false;
                this.lastUpdateTime = now;
                // The request covers the current view extent around the centre.
                String url = ServerUrls.getNearOffsetPointsUrl(point, this.thresholdX, this.thresholdY);
                HttpRequest request;
                (request = new HttpRequest(0L, url, this)).retries = 1;
                request.timeout = 60000;
                AppController.submitRequest(request);
                this.canQuery = false;
            }

        }
    }
}
