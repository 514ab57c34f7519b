/*
 * A toggleable watcher that, while active, requests the regeo URL for the map centre and shows the
 * reply as a timed message. start registers with the AppController and marks a query as due.
 * onPress marks one due again once the coordinates move 5000 or more on either axis from the last
 * queried point. onDestroy sends the request when allowed, and onResponse clears the in-flight
 * flag. ready keeps at most one request outstanding, and lastShotTime spaces requests at least two
 * seconds apart.
 */
package unnamed;

import java.util.Vector;

public class RegionWatcher extends Widget implements ActionTarget, ActionListener, NetworkListener {
    public long lastShotTime = 0;
    public boolean ready = true;
    public boolean dirty = false;
    public boolean active = false;
    public int lastX, lastY;
    public TreeNode target = null;

    public final TreeNode getCurrent() {
        return this.target;
    }

    public final boolean onMenuAction(SkinManager e, TreeNode target) {
        // Selecting the menu entry remembers the node and activates the watcher.
        this.target = target;
        this.start();
        return true;
    }

    public final void start() {
        owner = AppController.getInstance();
        owner.addListener(this);
        dirty = true;
        active = true;
    }

    public final void stop() {
        AppController.getInstance().removeListener(this);
        active = false;
        AppController.getInstance().showTimedMessage("");
        AppController.refreshCanvas();
    }

    public final void onCommand(Action item) {
        if (active) {
            stop();
        } else {
            start();
        }
        ((TreeNode) item).marked = active;
    }

    final public void onPress(int x, int y) {
        if (active) {
            // query the region again only after a large move away from the last queried point
            if (Math.abs(x - lastX) >= 5000 || Math.abs(y - lastY) >= 5000) {
                // Resetting the time pushes the next request at least two seconds past this move,
                // so a continuing drag is not queried at every step.
                lastShotTime = System.currentTimeMillis();
                dirty = true;
            }
        }
    }

    final public void onShow() {
    }

    final public boolean isEnabled() {
        return true;
    }

    final public boolean setOption(String key, Object value) {
        return true;
    }

    final public void onResponse(HttpRequest req) {
        ready = true;
        if (active) {
            if (req.success) {
                Vector result = CommonUtils.parseStringList(req.data);
                // The first field is a status code; only a "0" reply shows the second field.
                if (((String) result.elementAt(0)).equals("0")) {
                    AppController.getInstance().showTimedMessage((String) result.elementAt(1));
                }
            }
        }
    }

    public final void onDestroy() {
        // A request goes out only if the stored setting is 1 (the default when unset), the main
        // canvas is on screen, and a network is available.
        if (StoreData.getIntOrDefault("SCREEN_SHOW_REGION", 1) == 1
                && AppController.canvas == AppController.currentScreen()
                && AppController.hasNetwork()) {
            if (!dirty) {
                return;
            }
            long now = System.currentTimeMillis();
            // Throttle: a call 1500 ms after the last request returns early, and dirty stays true
            // so a later call sends it.
            if (now - lastShotTime < 2 * 1000 || !ready) {
                return;
            }
            dirty = false;
            lastShotTime = now;
            // The queried point is stored so onPress can measure movement from it.
            final PixelPoint point = owner.getCenterCoord();
            lastX = point.pixelX;
            lastY = point.pixelY;
            String url = ServerUrls.getRegeoUrl(point.pixelX, point.pixelY);
            HttpRequest req = new HttpRequest(0, url, this);
            req.retries = 1;
            req.timeout = 60 * 1000;
            AppController.submitRequest(req);
            // Set back to true by onResponse; until then, no further request is sent.
            ready = false;
        }
    }
}
