/*
 * Map pin that marks the current position and also serves as its popup menu. paintSelf draws a
 * heading arrow, a dot image or a grey circle, depending on the map model and the network surface,
 * and draws nothing while navigating. onClick rebuilds the menu from the same state, and choices
 * come back through handle because the pin is the menu's sender. The position-fix entry sends
 * fixX, fixY and the pin's point to ServerApi, and onResult chains a second request whose answer
 * moves the surface's pin and recentres the map. onClick turns canvas event queueing off, and each
 * handle path except the GPS info one turns it back on.
 */
import javax.microedition.lcdui.Graphics;

public final class GpsLocationPin extends MapPin implements ResponseListener {

    private MenuNode lockButton = new MenuNode(" 锁定 ");
    private MenuNode gpsButton = new MenuNode(" GPS信息 ");
    private MenuNode photoButton = new MenuNode(" 拍照 ");
    private MenuNode fixButton = new MenuNode(" 修正位置 ");
    private MenuNode closeGpsButton = new MenuNode(" 关闭GPS ");
    /**
     * Holds the view most recently added for the track-list skin in mode 0.
     */
    private MenuNode photoResult = null;

    private MenuNode routeButton = new MenuNode(" 图随路转 ");
    private MenuNode drivingNavButton = new MenuNode("驾车导航");
    private MenuNode busNavButton = new MenuNode("公交导航");
    /**
     * Item shared with the main screen; onClick adds it only when GameApp.maxRetries is not 2.
     */
    private MenuNode extraCommand = GameApp.mainScreen.speedAlertItem;

    /**
     * Set from the constructor's type: 0 offers the track-list view, any other value the fix
     * entry.
     */
    private int mode = 0;

    /**
     * Sent first in the fix upload string and reused for the follow-up query in onResult.
     */
    int fixX = 0;
    int fixY = 0;

    public GpsLocationPin(Waypoint photo, int type) {
        super(1);
        mode = type;
        kind = 4;
        menu = new MenuScreen();
        menu.setScreenStyle(1);
        menu.getRootNode();
        // Routes menu choices to handle.
        menu.sender = this;
        setAnchorFlags(0);
        setPosition(photo);
    }

    public final void paintSelf(Graphics g) {
        MapModel p = GameApp.getSkinModel();
        if (p.isNavigating()) return; // 导航中不显示定位图标
        int x = anchorX;
        int y = anchorY;
        Surface network = GameApp.getNetwork();
        // All drawing below needs an empty surface.
        if (network.isEmpty() || p.isNavigating()) {
            // The marker turns by the map rotation minus the heading.
            double sinAngle = Math.sin(Math.toRadians(p.getRotation() - p.getHeading()));
            double cosAngle = Math.cos(Math.toRadians(p.getRotation() - p.getHeading()));
            g.setColor(0x000080);
            if (p.isFollowing() && p.isFollowing()) {
                if (network.isVisible()) {
                    // While following, the arrow needs getCount above 2, against above 0
                    // otherwise; below that the dot image is drawn instead.
                    if (network.getCount() > 2) {
                        // Base corners sit 6 px either side of the anchor and the tip 15.6 px out,
                        // rotated with y flipped; at angle 0 the points are (x-6,y), (x,y-16) and
                        // (x+6,y), tip pointing up.
                        g.fillTriangle(x + GeoUtil.round(cosAngle * -6 - sinAngle * 0), y - GeoUtil.round(cosAngle * 0 + sinAngle * -6),
                                x + GeoUtil.round(cosAngle * 0 - sinAngle * 15.600000000000001), y - GeoUtil.round(cosAngle * 15.600000000000001 + sinAngle * 0),
                                x + GeoUtil.round(cosAngle * 6 - sinAngle * 0), y - GeoUtil.round(cosAngle * 0 + sinAngle * 6));
                    } else {
                        g.drawImage(GameApp.getImage("gps_dot.png"), x, y, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else {
                    // A hidden surface gives a grey 12 px circle with a black outline.
                    g.setColor(0xe0e0e0);
                    g.fillArc(x - 6, y - 6, 12, 12, 0, 360);
                    g.setColor(0x000000);
                    g.drawArc(x - 6, y - 6, 12, 12, 0, 360);
                }
            } else {
                if (network.isVisible()) {
                    if (network.getCount() > 0) {
                        g.fillTriangle(x + GeoUtil.round(cosAngle * -6 - sinAngle * 0), y - GeoUtil.round(cosAngle * 0 + sinAngle * -6),
                                x + GeoUtil.round(cosAngle * 0 - sinAngle * 15.600000000000001), y - GeoUtil.round(cosAngle * 15.600000000000001 + sinAngle * 0),
                                x + GeoUtil.round(cosAngle * 6 - sinAngle * 0), y - GeoUtil.round(cosAngle * 0 + sinAngle * 6));
                    } else {
                        g.drawImage(GameApp.getImage("gps_dot.png"), x, y, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else {
                    g.setColor(0xe0e0e0);
                    g.fillArc(x - 6, y - 6, 12, 12, 0, 360);
                    g.setColor(0x000000);
                    g.drawArc(x - 6, y - 6, 12, 12, 0, 360);
                }
            }
        }
    }

    public final void handle(MessageInfo source) {
        // Opens the info screen and leaves event queueing off.
        if (source == gpsButton) {
            GameApp.showPageOnStack(new GpsInfoScreen());
            return;
        }
        ((UiCanvas) GameApp.canvas).setQueueEvents(true);
        if (source == lockButton) {
            MapModel p = GameApp.getSkinModel();
            // Calls setNavigating with the opposite of isFollowing.
            p.setNavigating(!p.isFollowing());
            return;
        }
        if (source == photoButton) {
            GameApp.mainScreen.onMenuAction(10, photo);
            return;
        }
        if (source == fixButton) {
            // Takes two presses: the first only marks the pin selected, which onClick shows as
            // 修正完毕, and the second sends the fix and clears the mark.
            if (selected) {
                StringBuffer sb = new StringBuffer();
                Waypoint waypoint = photo;
                IntPoint point = waypoint;
                waypoint.changeState((byte) 1);
                // Builds "fixX,fixY,x,y", e.g. 100,200,3501,4802, and sends it as request 0 so
                // onResult follows up.
                sb.append(fixX).append(',').append(fixY).append(',').append(point.x).append(',').append(point.y);
                ServerApi.setCellInfo(0, sb.toString(), 1, this);
                selected = false;
            } else {
                selected = true;
            }
            return;
        }
        if (source == closeGpsButton) {
            GameApp.getSkinModel();
            GameApp.getNetwork().clear();
            return;
        }
        if (source == routeButton) {
            GameApp.getSkinModel().setRotateWithRoute(!GameApp.getSkinModel().isRotateWithRoute());
            return;
        }
        if (source == drivingNavButton) {
            GameApp.getSkinModel().planRoute();
            return;
        }
        if (source == busNavButton) {
            GameApp.getSkinModel().startNavigation();
            return;
        }
    }

    public final void onClick() {
        ((UiCanvas) GameApp.canvas).setQueueEvents(false);
        MenuNode root = menu.getRootNode();
        root.clearChildren();
        MapModel p = GameApp.getSkinModel();
        // With a route layer the menu holds just the two navigation entries plus GPS info and
        // close.
        if (p.hasRouteLayer()) {
            root.addChild(drivingNavButton);
            root.addChild(busNavButton);
        } else {
            // Lock appears only while the surface is visible, shown checked when the map is
            // following.
            if (GameApp.getNetwork().isVisible()) {
                if (!GameApp.getSkinModel().isFollowing()) {
                    lockButton.selected = false;
                } else {
                    lockButton.selected = true;
                }
                root.addChild(lockButton);
            }
            // Photo and the mode-dependent entry appear only when neither navigating nor
            // following. Mode 0 adds the view of the TrackListLauncher skin if one is found; any other mode adds
            // the fix entry.
            if (!p.isNavigating() && !p.isFollowing()) {
                root.addChild(photoButton);
                if (mode == 0) {
                    SkinManager skinManager = GameApp.getSkinManager();
                    Skin skin = skinManager.findSkin(TrackListLauncher.class);
                    if (skin != null) {
                        photoResult = skin.getView();
                        root.addChild(photoResult);
                    }
                } else {
                    root.addChild(fixButton);
                    // The fix entry can take focus only while the surface is visible.
                    if (GameApp.getNetwork().isVisible()) {
                        fixButton.focusable = true;
                    } else {
                        fixButton.focusable = false;
                    }
                    if (selected) {
                        fixButton.text = " 修正完毕 ";
                    } else {
                        fixButton.text = " 修正位置 ";
                    }
                }
            }
            if (GameApp.getSkinModel().isRotateWithRoute()) {
                routeButton.selected = true;
            } else {
                routeButton.selected = false;
            }
            root.addChild(routeButton);
            if (GameApp.maxRetries != 2) root.addChild(extraCommand);
        }
        // Every menu variant ends with these two.
        root.addChild(gpsButton);
        root.addChild(closeGpsButton);
        menu.refresh();
    }

    public final boolean containsPoint(int x, int y) {
        if (!enabled) return false;
        int screenX = anchorX;
        int screenY = anchorY;
        // Hit box is a square around the anchor with exclusive edges, e.g. anchor x 100 accepts 89
        // to 111 and rejects 88 and 112.
        if (x < screenX + 12 && x > screenX - 12 && y < screenY + 12 && y > screenY - 12) return true;
        return false;
    }

    public final void onResult(Request request) {
        // Shown for every result, whichever request it answers and even when it was not sent.
        GameApp.showMessage("更新成功！");
        if (request.id == 0) {
            // Request 0 was the fix upload, so ask for the position at fixX, fixY as request 1.
            ServerApi.requestCellInfo(1, fixX, fixY, this);
        } else {
            if (request.id == 1 && request.sent) {
                JsonItem data = request.getParsedResponse();
                // Status 0 carries longitude then latitude, which become a waypoint of state 1
                // that moves the surface's pin, if any, and centres the map.
                if (data.getIntAt(0) == 0) {
                    int lon = data.getIntAt(1);
                    int lat = data.getIntAt(2);
                    Waypoint waypoint = new Waypoint(lon, lat, (byte) 1);
                    MapPin pop = GameApp.getNetwork().getFont();
                    if (pop != null) pop.setPosition(waypoint);
                    GameApp.getSkinModel().centerOn(waypoint);
                }
            }
        }
    }

}
