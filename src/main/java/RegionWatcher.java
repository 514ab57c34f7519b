// 地址页面
public class RegionWatcher extends AbstractMapItem implements WaypointListener, Skin, ResponseListener {
    private long startTime = 0;
    /**
     * True when no region request is outstanding; onResult sets it again.
     */
    private boolean isReady = true;
    private boolean needSend = false;
    /**
     * True while the overlay is registered and the region is shown; handle toggles it.
     */
    private boolean isFocused = false;
    // 最后查询时的地图中心点xy
    private int px;
    private int py;

    private MenuNode page;

    public RegionWatcher() {
        page = null;
    }

    public final MenuNode getView() {
        return page;
    }

    public final boolean attach(SkinManager controller, MenuNode page2) {
        page = page2;
        subscribeGps();

        return true;
    }

    private void subscribeGps() {
        // Registers the overlay and queues a query, which onClose sends once its gates pass.
        GameApp.getSkinModel().addOverlay(this);
        needSend = true;
        isFocused = true;
    }

    public final void handle(MessageInfo msg) {
        // Each message toggles the region display; turning it off removes the overlay, clears the
        // region text and redraws.
        if (isFocused) {
            RegionWatcher self = this;
            GameApp.getSkinModel().removeOverlayAndRelease(self);
            self.isFocused = false;
            GameApp.getSkinModel().setRegion("");

            GameApp.restartDisplay();
        } else {
            subscribeGps();
        }

        ((MenuNode) msg).setSelected(isFocused);
    }

    public final void onPress(int x, int y) {
        // Queues a new query once x or y is 5000 or more from the last queried centre, for example
        // px 100000 with x 105000.
        if (isFocused && (Math.abs(x - px) >= 5000 || Math.abs(y - py) >= 5000)) {
            startTime = GameApp.startMillis;
            needSend = true;
        }
    }

    public final void onShow() {
    }

    public final boolean isReady() {
        return true;
    }

    public final void onResult(Request pPRequest) {
        // isReady is freed before the focus check, so a reply that arrives after hiding still
        // allows later requests.
        isReady = true;

        // 未显示区域时忽略
        if (!isFocused) {
            return;
        }

        if (pPRequest.sent) {
            JsonItem vJsonRegeoResult = pPRequest.getParsedResponse();

            // 判断返回代码
            if (vJsonRegeoResult.getIntAt(0) != 0) {
                return;
            }

            // Reached only when the code at index 0 is 0; index 1 holds the region text given to
            // the skin model.
            String region = vJsonRegeoResult.getStringAt(1);
            GameApp.getSkinModel().setRegion(region);
        }
    }

    /**
     * Sends when a query is queued, 2000 have passed since the last send or move, no reply is
     * pending, the network is available, SCREEN_SHOW_REGION is at its default of 1, and the main
     * screen is current. A failed gate keeps the query queued.
     */
    public final void onClose() {
        if (!needSend) {
            return;
        }

        long currTime = GameApp.startMillis;
        if ((currTime - startTime) < 2000 || !isReady) {
            return;
        }

        if (!GameApp.isNetworkAvailable()) {
            return;
        }

        if (PrefsCache.getIntOrDefault("SCREEN_SHOW_REGION", 1) == 1) {

            if (GameApp.mainScreen == GameApp.getCurrentPage()) {
                // 执行查询
                needSend = false;
                startTime = currTime;

                // The centre sent is stored in px and py for the distance test in onPress.
                Waypoint centre = parent.getCenterPoint();
                px = centre.x;
                py = centre.y;
                ServerApi.requestRegeo(0, centre.x, centre.y, this);

                isReady = false;
            }
        }
    }
}
