/*
 * Drives a tiled map view. It holds the view state (center in map units, zoom level, rotation and
 * viewport) and an ordered Vector of Panel layers, and it pushes every change to that state to
 * each layer through onCenterChanged, onZoomChanged, setRotation and onResize. Screen pixels and
 * map coordinates are converted both ways using a resolution that doubles with each zoom level,
 * after TransformPoint values are brought into the coordinate type chosen by the current map type.
 * GPS data arrives through onBounds, onGpsFix and onPosition, and route requests go out as
 * HttpRequests whose replies return to onResponse, which builds the navigation layer. loadMap sets
 * the tile geometry and zoom range and installs the map layer at index 0, while center, zoom, end
 * point and TransformPoint offsets are persisted through StoreData.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapController implements NetworkListener, TaskCallback, PositionListener {
    /**
     * When true, panning and taps that no layer handles go through finishDrag, which shifts the
     * per-type coordinate offsets instead of moving the center.
     */
    public boolean autoFollow;
    /**
     * Snapshot of the view center in coordinate type 1, taken by setAutoFollow(true) and returned
     * by getStartPoint.
     */
    public TransformPoint savedLocation;
    public PixelPoint savedPixel;
    /**
     * Speed threshold; a value above 0 enables the slow-down announcement in onBounds. It is read
     * from and saved to the SPEED_VALUE option.
     */
    public int speed;
    /**
     * System time in ms of the last speed announcement, used to space announcements at least 10
     * seconds apart.
     */
    public long lastAlertTime;
    /**
     * Id of the route start marker layer, or -1 while none has been created.
     */
    public int startMarkerId;
    public int endMarkerId;
    /**
     * Shown in the top text line only when there is no navigator and the notice source is not
     * running.
     */
    public String region;
    public Image markerImage;
    /**
     * Created in the constructor only when START_SOFTLADAR is stored as 1, so every use checks for
     * null.
     */
    public RoadAlertTracker edogLayer;
    /**
     * Packed as hours << 16 | minutes << 8 | seconds and unpacked by formatSpeed.
     */
    public int gpsTime;
    public int gpsSpeed;
    /**
     * While true, onBounds moves the view center to each new GPS position.
     */
    public boolean trackingMode;
    public MapForm owner;
    /**
     * null or "" selects the default map; SATELLITE, TERRAIN, SOGOU, MAPABC and GOOGLE are built
     * in; any other value names a folder under oursmap/ that holds a map.cfg.
     */
    public String mapType;
    public TransformPoint endPoint;
    public TransformPoint startPoint;
    public MapView mapLayer;
    /**
     * Navigation layer; setNavigator also inserts it into layers at index 1.
     */
    public NavigationScreen navigator;
    public MarkerLayer markLayer;
    public ScrollBar scaleBar;
    /**
     * Panel layers, painted from index 0 upward (so index 0 is drawn first) and offered touches
     * from the last index down.
     */
    public Vector layers;
    public int selectedLayerIndex;
    /**
     * Chooses the pan step: 10 pixels' worth of map units when true, 1 pixel's worth when false.
     */
    public boolean fineZoom;
    /**
     * Lower bound for centerX; setCenter keeps centerX within originX to originX + maxOffsetX.
     */
    public int originX;
    public int originY;
    /**
     * Map units per screen pixel at zoom level 0; each zoom level multiplies it by 2.
     */
    public double resolutionX;
    public double resolutionY;
    public int tileSize;
    public int maxOffsetX;
    public int maxOffsetY;
    /**
     * Tile source for config-file maps only; built-in map types take theirs from ServerUrls.
     */
    public String mapBasePath;
    /**
     * Current view center in map units of the getMapTypeCode coordinate type; centerX is the
     * longitude-like axis and centerY grows upward.
     */
    public int centerY;
    public int centerX;
    /**
     * Last raw GPS position from onBounds, in coordinate type 1 and scaled by 100000.
     */
    public int latitude;
    public int longitude;
    public int height;
    public int starNum;
    /**
     * Scale bar length in meters at zoom 0; getScaleBarMeters shifts it left by the zoom level.
     */
    public int scaleBarBase;
    public int scaleBarWidth;
    public int tileWidth;
    public int tileHeight;
    public int maxZoom;
    /**
     * Derived in configureMap from the map extent and used by getZoomDivisor.
     */
    public int baseZoom;
    public int minZoom;
    /**
     * Current level, kept within minZoom..maxZoom by setZoomLevel; higher levels show more map
     * units per pixel.
     */
    public int zoomLevel;
    public boolean rotateWithRoute;
    /**
     * View rotation in degrees, applied when projecting and set by updateRotation (0 unless
     * rotate-with-route is on).
     */
    public int rotation;
    public int heading;
    /**
     * Screen area of the map; width and height come from setViewSize.
     */
    public Rect viewport;
    /**
     * Pending intermediate centers of an animated move, built by moveTo and consumed by
     * undoRecenter; null when no animation is running.
     */
    public PixelPoint[] animationPath;
    public int animationIndex;

    /** Great-circle distance in km; both points are compared in coordinate type 1. */
    public final double distanceKm(TransformPoint from, TransformPoint to) {
        // When both points are type 0 no conversion happens. In every other case, any point not
        // already in type 1 is replaced by its copy() result before convertTo runs, so convertTo
        // is applied to that copy.
        if (from.state != to.state || from.state != 0) {
            if (from.state != 1) {
                (from = from.copy()).convertTo((byte) 1);
            }
            if (to.state != 1) {
                (to = to.copy()).convertTo((byte) 1);
            }
        }
        // Stored coordinates are degrees times 100000, so 12345678 becomes 123.45678 degrees.
        // Latitude is passed first.
        return haversineKm(from.latitude / 100000.0, from.longitude / 100000.0, to.latitude / 100000.0, to.longitude / 100000.0);
    }

    /**
     * Same formula on raw scaled integers with no coordinate conversion, so the caller must give
     * both points in one coordinate system.
     */
    public final double distanceKm(final int lat1, final int lng1, final int lat2, final int lng2) {
        return haversineKm(lat1 / 100000.0, lng1 / 100000.0, lat2 / 100000.0, lng2 / 100000.0);
    }

    /**
     * Haversine formula: a = sin²(Δlat/2) + cos(lat1)·cos(lat2)·sin²(Δlng/2), then distance =
     * 2·R·asin(√a) with R = 6378.137 km. Two points 1° of latitude apart on one meridian give Δ =
     * 0.017453 rad, √a ≈ 0.0087265, and 2 × 0.0087266 × 6378.137 ≈ 111.3 km.
     */
    private static double haversineKm(final double lat1, final double lng1, final double lat2, final double lng2) {
        final double radLat1 = toRad(lat1);
        final double radLat2 = toRad(lat2);
        final double deltaLat = radLat1 - radLat2;
        final double deltaLng = toRad(lng1) - toRad(lng2);
        return 2.0
                * MathUtils.asin(Math.sqrt(MathUtils.square(Math.sin(deltaLat / 2.0)) + Math.cos(radLat1) * Math.cos(radLat2) * MathUtils.square(Math.sin(deltaLng / 2.0))))
                * 6378.137;
    }

    private static double toRad(final double degrees) {
        return degrees * 3.141592653589793 / 180.0;
    }

    /**
     * Fields first take the default map geometry (200-pixel tiles, 1.28 units per pixel). The
     * marker layer becomes the first layer, and configureMap later puts the map layer in front of
     * it at index 0.
     */
    public MapController() {
        this.autoFollow = false;
        this.savedLocation = null;
        this.savedPixel = null;
        this.speed = 0;
        this.lastAlertTime = 0L;
        this.startMarkerId = -1;
        this.endMarkerId = -1;
        this.region = "";
        this.markerImage = null;
        this.edogLayer = null;
        this.trackingMode = false;
        this.owner = null;
        this.mapType = null;
        this.endPoint = null;
        this.startPoint = null;
        this.mapLayer = null;
        this.navigator = null;
        this.markLayer = null;
        this.scaleBar = null;
        this.layers = new Vector();
        this.selectedLayerIndex = -1;
        this.fineZoom = true;
        this.originX = 0;
        this.originY = 0;
        this.resolutionX = 1.28;
        this.resolutionY = 1.28;
        this.tileSize = 16;
        this.maxOffsetX = 9000000;
        this.maxOffsetY = 18000000;
        this.mapBasePath = null;
        this.centerY = 0;
        this.centerX = 0;
        this.latitude = 0;
        this.longitude = 0;
        this.height = 0;
        this.starNum = 0;
        this.scaleBarBase = 50;
        this.scaleBarWidth = 46;
        this.tileWidth = 200;
        this.tileHeight = 200;
        this.maxZoom = 0;
        this.baseZoom = 0;
        this.minZoom = 0;
        this.zoomLevel = 0;
        this.rotateWithRoute = false;
        this.rotation = 0;
        this.heading = 0;
        this.viewport = new Rect();
        this.animationPath = null;
        this.animationIndex = -1;
        try {
            // Offsets are loaded before any layer exists, so coordinate conversions made during
            // construction already use the stored values.
            TransformPoint.loadOffsets();
            this.markLayer = new MarkerLayer();
            this.markLayer.name = "`MARK_LAYER`";
            this.markLayer.controller = this;
            this.addLayer(this.markLayer);
            // The road alert layer exists only when the stored START_SOFTLADAR flag equals 1. It
            // is added as a layer and asked to check nearby points right away.
            if (StoreData.getIntOrDefault("START_SOFTLADAR", 0) == 1) {
                if (this.edogLayer == null) {
                    this.edogLayer = new RoadAlertTracker();
                    this.edogLayer.name = "`EDOG_LAYER`";
                    this.edogLayer.controller = this;
                    this.addLayer(this.edogLayer);
                }
                this.edogLayer.checkNearbyPoints();
            }
            this.scaleBar = new ScrollBar();
            this.scaleBar.setOrigin(0, 18);
            // Subscribes this controller to the notice source on channels 0 and 1.
            AppController.getNotice().addListener(this, 0);
            AppController.getNotice().addListener(this, 1);
            // The scale bar starts hidden when the SCREEN_SHOW_ZOOM option is 0.
            if (AppController.getOption("SCREEN_SHOW_ZOOM", 1) == 0) {
                this.setScaleBarVisible(false);
            }
            try {
                // Restores the end point that setEndPoint stores as "longitude|latitude|state".
                // Only a value with exactly three fields is used, and a parse failure is printed
                // and skipped without affecting the rest of the setup.
                String s = StoreData.getString("nav_end_point");
                if (s != null) {
                   Vector points = CommonUtils.splitByString(s, "|");
                   if (points.size() == 3) {
                      this.endPoint = new TransformPoint(Integer.parseInt((String)points.elementAt(0)), Integer.parseInt((String)points.elementAt(1)), (byte)Integer.parseInt((String)points.elementAt(2)));
                   }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            this.speed = AppController.getOption("SPEED_VALUE", 0);
        } catch (Exception ex2) {
            new StringBuffer("MapController Init failed : ").append(ex2.toString()).toString();
        }
        this.markerImage = AppController.loadImage("marker.png");
    }

    /**
     * Saves center, zoom and offsets through saveSettings.
     */
    public final void execute() {
        this.saveSettings();
    }

    public final void updateEdog() {
        if (this.edogLayer != null) {
            this.edogLayer.reloadMarks();
        }
    }

    public final String getMapType() {
        return (this.mapType == null) ? "" : this.mapType;
    }

    /**
     * Maps the map type to the coordinate type used for centerX and centerY: null or "" gives 0,
     * SATELLITE and TERRAIN give 2, SOGOU gives 3, MAPABC and GOOGLE give 4, and any config-file
     * map gives 1.
     */
    public final byte getMapTypeCode() {
        byte b;
        if (this.mapType == null || this.mapType.equals("")) {
            b = 0;
        } else if ("SATELLITE".equals(this.mapType) || "TERRAIN".equals(this.mapType)) {
            b = 2;
        } else if ("SOGOU".equals(this.mapType)) {
            b = 3;
        } else if ("MAPABC".equals(this.mapType) || "GOOGLE".equals(this.mapType)) {
            b = 4;
        } else {
            b = 1;
        }
        return b;
    }

    /**
     * Layer names must be unique: a duplicate is rejected with a timed message built from the
     * layer's name and returns false. A new layer is attached to this controller, appended on top
     * and becomes the selected index. The canvas refresh is requested either way.
     */
    public final boolean addLayer(final Panel element) {
        AppController.refreshCanvas();
        if (!this.hasLayer(element.getName())) {
            element.attach(this);
            this.layers.addElement(element);
            this.selectedLayerIndex = this.layers.size() - 1;
            return true;
        }
        AppController.showTimedMessage(element.getName() + "已存在");
        return false;
    }

    /**
     * Same duplicate check and attach as addLayer, but places the layer at the given index.
     * configureMap uses it to put the map at 0 and setNavigator to put the navigator at 1.
     */
    private boolean insertLayer(final Panel element, final int index) {
        AppController.refreshCanvas();
        if (!this.hasLayer(element.getName())) {
            element.attach(this);
            this.layers.insertElementAt(element, index);
            this.selectedLayerIndex = this.layers.size() - 1;
            return true;
        }
        AppController.showTimedMessage(element.getName() + "已存在");
        return false;
    }

    /**
     * Unpacks gpsTime and zero-pads each part to two digits. With speed 60 and gpsTime (9 << 16) |
     * (5 << 8) | 30 = 590366, the result is "60km/h 09:05:30".
     */
    private String formatSpeed() {
        final int gpsSpeed = this.gpsSpeed;
        final int gpsTime = this.gpsTime;
        final int seconds = gpsTime & 0xFF;
        final int minutes = gpsTime >> 8 & 0xFF;
        final int hours = gpsTime >> 16;
        return new StringBuffer(String.valueOf(gpsSpeed)).append("km/h ")
                .append(hours > 9 ? String.valueOf(hours) : new StringBuffer("0").append(hours).toString()).append(":")
                .append(minutes > 9 ? String.valueOf(minutes) : new StringBuffer("0").append(minutes).toString()).append(":")
                .append(seconds > 9 ? String.valueOf(seconds) : new StringBuffer("0").append(seconds).toString()).toString();
    }

    /**
     * Draws one line of text into a box whose x and y are relative to the viewport. A width or
     * lineHeight of 0 or less defaults to the text width or the font height. The clip is narrowed
     * to the box and restored afterwards.
     */
    private void drawText(final Graphics graphics, String text, final int x, final int y, int width, int lineHeight, final int anchor) {
        if (text == null || text.equals("")) {
            return;
        }
        final Font font = AppController.font;
        graphics.setFont(font);
        if (width <= 0) {
            width = font.stringWidth(text);
        }
        if (lineHeight <= 0) {
            lineHeight = font.getHeight();
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, lineHeight);
        // The anchor uses Graphics bits: RIGHT (8) puts the point at the right edge and HCENTER
        // (1) at the middle, otherwise the left edge is used. Callers pass 17 (TOP | HCENTER), so
        // anchorX = x + width / 2 and anchorY = y.
        int anchorX;
        if ((anchor & 0x8) != 0x0) {
            anchorX = x + width;
        } else if ((anchor & 0x1) != 0x0) {
            anchorX = x + width / 2;
        } else {
            anchorX = x;
        }
        int anchorY;
        if ((anchor & 0x20) != 0x0) {
            anchorY = y + lineHeight;
        } else if ((anchor & 0x2) != 0x0) {
            anchorY = y + lineHeight / 2;
        } else {
            anchorY = y;
        }
        CommonUtils.drawShadowedText(graphics, text, this.viewport.x + anchorX, this.viewport.y + anchorY, anchor, -1327693860, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * While navigation emulation runs, draws a 12-pixel arrow as two triangles that share the tip
     * and the viewport center, turned by rotation minus heading. Otherwise it draws a 10-pixel red
     * crosshair, but only when tracking is off and the engine component shown is not active.
     */
    private void drawPositionIndicator(final Graphics graphics) {
        final int cy = this.viewport.centerY();
        final int cx = this.viewport.centerX();
        if (isNavigating()) {
            // With rotation 0 and heading 0 the tip is at (cx, cy - 12) and the wings are at (cx ∓
            // 12, cy + 10), so the arrow points up. A heading of 90 gives sin = -1 and moves the
            // tip to (cx + 12, cy), pointing right.
            final double sin = Math.sin(Math.toRadians(this.rotation - this.heading));
            final double cos = Math.cos(Math.toRadians(this.rotation - this.heading));
            final double tipLen = 12;
            final double leftTip = -tipLen;
            final double leftDepth = leftTip * 0.8;
            final double rightTip = tipLen;
            final double rightDepth = leftTip * 0.8;
            final int tipX = cx + MathUtils.round(0.0 * cos - tipLen * sin);
            final int tipY = cy - MathUtils.round(tipLen * cos + 0.0 * sin);
            final int leftX = cx + MathUtils.round(leftTip * cos - leftDepth * sin);
            final int leftY = cy - MathUtils.round(leftDepth * cos + leftTip * sin);
            final int rightX = cx + MathUtils.round(rightTip * cos - rightDepth * sin);
            final int rightY = cy - MathUtils.round(rightDepth * cos + rightTip * sin);
            // Red stands out on satellite imagery; navy is used on every other map type.
            if ("SATELLITE".equals(this.mapType)) {
                graphics.setColor(255, 0, 0);
            } else {
                graphics.setColor(0, 0, 128);
            }
            graphics.fillTriangle(tipX, tipY, leftX, leftY, cx, cy);
            graphics.fillTriangle(tipX, tipY, rightX, rightY, cx, cy);
        } else if (!this.trackingMode && !((dh)AppController.getEngine().getComponent(dh.class)).isActive()) {
            graphics.setColor(255, 0, 0);
            graphics.drawLine(cx - 5, cy, cx + 5, cy);
            graphics.drawLine(cx, cy - 5, cx, cy + 5);
        }
    }

    /**
     * Scans from the top layer down and stops at the first layer whose name matches.
     */
    private boolean hasLayer(final String s) {
        for (int i = this.layers.size() - 1; i >= 0; --i) {
            if (((Panel)this.layers.elementAt(i)).hasName(s)) {
                return true;
            }
        }
        return false;
    }

    public final void setMarksVisible(final int type, final int key, final boolean visible) {
        this.markLayer.setMarkerFlag(type, key, visible);
    }

    /**
     * Calls transitionTo on the argument only when its state differs from the current map type,
     * and returns that same reference. Callers therefore get their own object back rather than a
     * new one.
     */
    public final TransformPoint normalizeCoord(final TransformPoint transformPoint) {
        final byte mapTypeCode = this.getMapTypeCode();
        if (transformPoint.state != mapTypeCode) {
            transformPoint.transitionTo(mapTypeCode);
        }
        return transformPoint;
    }

    public final void addMark(final MapMarker mapMarker) {
        this.markLayer.addMarkerObject(mapMarker);
    }

    /**
     * withIcon chooses between the shared marker.png image and no image. The point is converted to
     * the map type before it is handed to the marker layer.
     */
    public final MapMarker createMark(final int id, final String s, final TransformPoint transformPoint, final boolean b, final boolean withIcon) {
        return this.markLayer.addMarker(id, s, this.normalizeCoord(transformPoint), b, withIcon ? this.markerImage : null);
    }

    public final MapMarker createMarkWithIcon(final int id, final String s, final TransformPoint transformPoint, final boolean b, final Image image, final int type) {
        return this.markLayer.addMarkerOfType(id, s, this.normalizeCoord(transformPoint), b, image, type);
    }

    public final MapMarker getMarkAt(final int id, final int type) {
        return this.markLayer.findMarker(id, type);
    }

    public final void refreshMarks() {
        this.markLayer.removeExpired();
    }

    public final void clearAllMarks() {
        this.markLayer.removeMarkers();
    }

    public final void removeMark(final MapMarker mapMarker) {
        this.markLayer.removeMarker(mapMarker);
    }

    /**
     * Removes the marker that has this id and type from the marker layer.
     */
    public final void updateMark(final int id, final int type) {
        this.markLayer.removeMarkerByKey(id, type);
    }

    public final void removeMarkAt(final int type) {
        this.markLayer.removeMarkersOfType(type);
    }

    /**
     * Builds a new point from the current center on each call, tagged with the current map type
     * code.
     */
    public final TransformPoint getCenterCoord() {
        return new TransformPoint(this.centerX, this.centerY, this.getMapTypeCode());
    }

    public final Rect getViewport() {
        return this.viewport;
    }

    public final int getHeading() {
        return this.heading;
    }

    /**
     * Negative headings are moved into 0..359, so -30 becomes 330. The stored time, speed and
     * heading are updated before navigation emulation is fed and the view is recentered on the
     * given position.
     */
    public final void onGpsFix(final int gpsTime, final int latitude, final int longitude, final int gpsSpeed, int heading) {
        ((GameView)this.owner).requestRepaint();
        if (heading < 0) {
            heading += 360;
        }
        if (this.edogLayer != null) {
            this.edogLayer.onPosition(new TransformPoint(longitude, latitude, this.getMapTypeCode()), gpsSpeed, heading);
        }
        this.gpsTime = gpsTime;
        this.gpsSpeed = gpsSpeed;
        this.heading = heading;
        if (this.navigator != null && this.navigator.emulating) {
            this.setNavigationPosition(longitude, latitude, gpsSpeed, false);
        }
        this.setCenter(longitude, latitude);
    }

    /**
     * Finds which tile lies under the viewport's left and bottom edges and where that tile's
     * top-left corner falls on screen. The screen position goes into the first argument and the
     * tile column and row into the second. With center 1000, origin 0, resolution 1.28 and width
     * 240: offsetX = 781 - 120 = 661, tile column 661 / 200 = 3, and the tile starts at viewport.x
     * - 61.
     */
    public final void computeTileOrigins(final PixelPoint pixelPoint, final PixelPoint pixelPoint2) {
        final int offsetX = (int)((this.centerX - this.originX) / this.getResolutionX() - this.viewport.width / 2);
        // Map y grows upward, so this offset reaches the bottom edge of the view. The tile's top
        // is then tileHeight minus the remainder above the viewport bottom.
        final int offsetY = (int)((this.centerY - this.originY) / this.getResolutionY() - this.viewport.height / 2);
        final int tileY = offsetY / this.tileHeight;
        final int tileX = offsetX / this.tileWidth;
        final int screenX = this.viewport.x - offsetX % this.tileWidth;
        final int screenY = this.viewport.y + this.viewport.height - (this.tileHeight - offsetY % this.tileHeight);
        pixelPoint.pixelX = screenX;
        pixelPoint.pixelY = screenY;
        pixelPoint2.pixelX = tileX;
        pixelPoint2.pixelY = tileY;
    }

    /**
     * Map-unit rectangle centered on the view center. Each half-extent is the viewport's center
     * coordinate times the resolution.
     */
    public final Rect getViewBounds() {
        final double resolutionX = this.getResolutionX();
        final double resolutionY = this.getResolutionY();
        return new Rect((int)(this.centerX - this.viewport.centerX() * resolutionX), (int)(this.centerY - this.viewport.centerY() * resolutionY), this.viewport.centerX() * resolutionX * 2.0, this.viewport.centerY() * resolutionY * 2.0);
    }

    public final int getRotation() {
        return this.rotation;
    }

    public final Panel findLayer(final String s) {
        for (int i = 0; i < this.layers.size(); ++i) {
            final Panel panel;
            if ((panel = (Panel) this.layers.elementAt(i)).hasName(s)) {
                return panel;
            }
        }
        return null;
    }

    /**
     * Keeps the current rotation while the direction stays inside a window from rotation - 60 to
     * rotation + 60, and outside it snaps to the nearest multiple of 90. The gap between the 60°
     * window and the 45° snap boundary stops the view flipping back and forth. With rotation 0 the
     * window wraps: 330 keeps 0, and 100 gives (145 / 90) × 90 = 90. With rotation 90 the window
     * is 30..150, so 160 gives 180.
     */
    private int snapRotation(final int direction) {
        final int upper = this.rotation + 15 + 45;
        final int lower = upper - 120;
        if (lower < 0) {
            if (direction > upper && direction < lower + 360) {
                return (direction + 45) / 90 * 90;
            }
            return this.rotation;
        } else {
            if (direction > upper || direction < lower) {
                return (direction + 45) / 90 * 90;
            }
            return this.rotation;
        }
    }

    public final boolean isRotateWithRoute() {
        return this.rotateWithRoute;
    }

    public final MapMarker findMarkAt(final int x, final int y) {
        return this.markLayer.findMarkerAt(x, y);
    }

    public final int getZoomLevel() {
        return this.zoomLevel;
    }

    /**
     * Mean of both axis resolutions at the current zoom; moveTo uses it to measure a move's length
     * in pixels.
     */
    private double getAverageResolution() {
        return (this.resolutionX + this.resolutionY) * (1 << this.zoomLevel) / 2.0;
    }

    /**
     * Base resolution times 2^zoomLevel; for example 1.28 at level 3 gives 10.24 map units per
     * pixel.
     */
    public final double getResolutionX() {
        return this.resolutionX * (1 << this.zoomLevel);
    }

    private double getResolutionY() {
        return this.resolutionY * (1 << this.zoomLevel);
    }

    public final boolean isNavigating() {
        return this.navigator != null && this.navigator.emulating;
    }

    public final boolean isFineZoom() {
        return this.fineZoom;
    }

    public final boolean isNavigationPaused() {
        return this.navigator != null && this.navigator.navigating;
    }

    /**
     * The argument is converted to the map type in place. Its offset from the center is divided by
     * the resolution, y is flipped because screen y grows downward, and the result is rotated by
     * -rotation around the viewport center. A point 1280 units east at resolution 1.28 lands 1000
     * pixels right of center before rotation.
     */
    public final PixelPoint toScreenPoint(final TransformPoint transformPoint) {
        final TransformPoint normalizeCoord = this.normalizeCoord(transformPoint);
        final PixelPoint pixelPoint = new PixelPoint(this.viewport.centerX() + (int)((normalizeCoord.longitude - this.centerX) / this.getResolutionX()), this.viewport.centerY() - (int)((normalizeCoord.latitude - this.centerY) / this.getResolutionY()));
        CommonUtils.rotatePointRadians(pixelPoint, new PixelPoint(this.viewport.centerX(), this.viewport.centerY()), Math.toRadians(-this.rotation));
        return pixelPoint;
    }

    /**
     * The step is 10 or 1 pixels' worth of map units, rounded to nearest, and a step of exactly 1
     * becomes 2. At resolution 0.5364 without fine zoom, 0.536 + 0.5 truncates to 1 and is raised
     * to 2. The vector is remapped for rotations 90, 180 and 270 so the pan follows screen
     * direction; any other rotation uses the unrotated vector.
     */
    public final void panDown() {
        int step = (int)(((this.fineZoom ? 10 : 1) * this.getResolutionY()) + 0.5);
        if (step == 1) {
            ++step;
        }
        int dx = 0;
        int dy = step;
        final int rotation = this.rotation;
        if (rotation == 90) {
            dx = step;
            dy = 0;
        } else if (rotation == 180) {
            dx = 0;
            dy = -step;
        } else if (rotation == 270) {
            dx = -step;
            dy = 0;
        }
        // In auto-follow mode the shifted point feeds finishDrag, which changes the coordinate
        // offsets. Otherwise the view moves, with animation if moveTo chooses it.
        if (this.autoFollow) {
            this.finishDrag(new TransformPoint(this.centerX + dx, this.centerY + dy, this.getMapTypeCode()));
        } else {
            this.moveTo(this.centerX + dx, this.centerY + dy);
        }
    }

    /**
     * Same step rule as panDown with the vector reversed.
     */
    public final void panUp() {
        int step = (int)(((this.fineZoom ? 10 : 1) * this.getResolutionY()) + 0.5);
        if (step == 1) {
            ++step;
        }
        int dx = 0;
        int dy = -step;
        final int rotation = this.rotation;
        if (rotation == 90) {
            dx = -step;
            dy = 0;
        } else if (rotation == 180) {
            dx = 0;
            dy = step;
        } else if (rotation == 270) {
            dx = step;
            dy = 0;
        }
        if (this.autoFollow) {
            System.out.println(new StringBuffer("u=").append(step).toString());
            this.finishDrag(new TransformPoint(this.centerX + dx, this.centerY + dy, this.getMapTypeCode()));
        } else {
            this.moveTo(this.centerX + dx, this.centerY + dy);
        }
    }

    /**
     * Same step rule as panDown along the x axis. The step is still taken from the y resolution.
     */
    public final void panRight() {
        int step = (int)(((this.fineZoom ? 10 : 1) * this.getResolutionY()) + 0.5);
        if (step == 1) {
            ++step;
        }
        int dx = step;
        int dy = 0;
        final int rotation = this.rotation;
        if (rotation == 90) {
            dx = 0;
            dy = -step;
        } else if (rotation == 180) {
            dx = -step;
        } else if (rotation == 270) {
            dx = 0;
            dy = step;
        }
        if (this.autoFollow) {
            this.finishDrag(new TransformPoint(this.centerX + dx, this.centerY + dy, this.getMapTypeCode()));
        } else {
            this.moveTo(this.centerX + dx, this.centerY + dy);
        }
    }

    /**
     * Mirror of panRight.
     */
    public final void panLeft() {
        int step = (int)(((this.fineZoom ? 10 : 1) * this.getResolutionY()) + 0.5);
        if (step == 1) {
            ++step;
        }
        int dx = -step;
        int dy = 0;
        final int rotation = this.rotation;
        if (rotation == 90) {
            dx = 0;
            dy = step;
        } else if (rotation == 180) {
            dx = step;
        } else if (rotation == 270) {
            dx = 0;
            dy = -step;
        }
        if (this.autoFollow) {
            this.finishDrag(new TransformPoint(this.centerX + dx, this.centerY + dy, this.getMapTypeCode()));
        } else {
            this.moveTo(this.centerX + dx, this.centerY + dy);
        }
    }

    /**
     * Converts the point to the map type in place before centering on it.
     */
    public final void centerOn(final TransformPoint transformPoint) {
        final TransformPoint normalizeCoord = this.normalizeCoord(transformPoint);
        this.setCenter(normalizeCoord.longitude, normalizeCoord.latitude);
    }

    /**
     * Each axis is clamped to its origin plus extent, so with originX 0 a request for -5 becomes
     * 0. An unchanged center returns before any layer callback or repaint. Layers are told from
     * the top down, through onCenterAnimated while an animation path is pending and through
     * onCenterChanged otherwise.
     */
    public final void setCenter(int centerX, int centerY) {
        if (centerX < this.originX) {
            centerX = this.originX;
        }
        if (centerX > this.originX + this.maxOffsetX) {
            centerX = this.originX + this.maxOffsetX;
        }
        if (centerY < this.originY) {
            centerY = this.originY;
        }
        if (centerY > this.originY + this.maxOffsetY) {
            centerY = this.originY + this.maxOffsetY;
        }
        if (centerX == this.centerX && centerY == this.centerY) {
            return;
        }
        this.centerX = centerX;
        this.centerY = centerY;
        if (this.animationPath == null) {
            for (int i = this.layers.size() - 1; i >= 0; --i) {
                ((Panel)this.layers.elementAt(i)).onCenterChanged(centerX, centerY);
            }
        } else {
            for (int i = this.layers.size() - 1; i >= 0; --i) {
                ((Panel)this.layers.elementAt(i)).onCenterAnimated(centerX, centerY);
            }
        }
        AppController.refreshCanvas();
    }

    private void setNavigationPosition(final int x, final int y, final int gpsSpeed, final boolean flag) {
        if (this.navigator != null) {
            this.navigator.onLocationUpdate(x, y, gpsSpeed, flag);
        }
    }

    /**
     * Only requests with timestamp 0 are handled, which is what calcRoute submits. The reply list
     * has a status at index 0 (a negative status means index 1 holds a message to show), the
     * coordinate type at index 2, and route points from index 3 on. Any parse or index error is
     * printed and dropped.
     */
    public final void onResponse(final HttpRequest httpRequest) {
        try {
            if (httpRequest.timestamp != 0L) {
                return;
            }
            AppController.showMessage("路径计算完毕", 1);
            final Vector stringList = CommonUtils.parseStringList(httpRequest.data);
            if (Integer.parseInt((String)stringList.elementAt(0)) < 0) {
                CommonUtils.showTipAndWait((String)stringList.elementAt(1));
                return;
            }
            Integer.parseInt((String)stringList.elementAt(1));
            final int coordType = Integer.parseInt((String)stringList.elementAt(2));
            final Route route = new Route();
            // The route is filled from the reply points in the reply's coordinate type, then
            // wrapped in a new NavigationScreen that replaces any existing navigator through
            // setNavigator.
            route.loadPoints(stringList, 3, (byte)coordType);
            route.setReversed(true);
            final NavigationScreen navigationScreen = new NavigationScreen();
            navigationScreen.controller = this;
            navigationScreen.name = "当前导航";
            navigationScreen.addEntry(route, "提示点");
            navigationScreen.clear();
            this.setNavigator(navigationScreen);
            ((GameView)this.owner).requestRepaint();
            // When the notice source is running, the start is announced and tracking is switched
            // on unless it is already on.
            if (AppController.getNotice().isRunning()) {
                AppController.recordEvent("导航现在开始 请注意安全");
                if (!this.trackingMode) {
                    this.setNavigating(true);
                }
            }
            AppController.showScreen((ScreenHost)null);
        } catch (Exception ex) {
            ex.printStackTrace();
            ex.toString();
        }
    }

    public final void setScaleBarVisible(final boolean visible) {
        this.scaleBar.visible = visible;
    }

    /**
     * Layers are painted from index 0 upward. The top line then shows, in order of preference, the
     * navigator's distance text with speed and time, the GPS status line, or the region name.
     */
    public final void draw(final Graphics graphics, final boolean b) {
        for (int i = 0; i < this.layers.size(); ++i) {
            ((Panel)this.layers.elementAt(i)).paint(graphics, b);
        }
        String s = "";
        if (AppController.getNotice().isRunning()) {
            s = this.formatSpeed();
        }
        if (this.navigator != null) {
            this.drawText(graphics, this.navigator.distanceText + " " + s, 0, 0, this.viewport.width, -1, 17);
        } else if (AppController.getNotice().isRunning()) {
            // GPS status starts with an optional satellite count (left out when zero) and
            // altitude, controlled by the SCREEN_SHOW_STAR_NUM and SCREEN_SHOW_HEIGHT options,
            // followed by speed and time.
            String status = "";
            if (StoreData.getIntOrDefault("SCREEN_SHOW_STAR_NUM", 0) == 1) {
                final StringBuffer append = new StringBuffer(String.valueOf(status));
                String stars;
                if (this.starNum == 0) {
                    stars = "";
                } else {
                    stars = new StringBuffer(String.valueOf(this.starNum)).append("* ").toString();
                }
                status = append.append(stars).toString();
            }
            if (StoreData.getIntOrDefault("SCREEN_SHOW_HEIGHT", 0) == 1) {
                status = new StringBuffer(String.valueOf(status)).append(this.height).append("m ").toString();
            }
            this.drawText(graphics, new StringBuffer(String.valueOf(status)).append(this.formatSpeed()).toString(), 0, 0, this.viewport.width, -1, 17);
            final int height = AppController.font.getHeight();
            if (StoreData.getIntOrDefault("SCREEN_SHOW_LNGLAT", 0) == 1) {
                // Converts scaled degrees to degrees, minutes and seconds by taking fractional
                // parts. 11650000 becomes 116.5°, which gives 116 degrees, 30 minutes and 0
                // seconds, with seconds formatted to 2 decimals. Positive values get E or N, and
                // zero or negative values get W or S.
                final double lng = this.longitude / 100000.0;
                final double lngMinutes = (lng - (int)lng) * 60.0;
                final double lngSeconds = (lngMinutes - (int)lngMinutes) * 60.0;
                final double lat = this.latitude / 100000.0;
                final double latMinutes = (lat - (int)lat) * 60.0;
                final double latSeconds = (latMinutes - (int)latMinutes) * 60.0;
                this.drawText(graphics, new StringBuffer().append((lng > 0.0) ? 'E' : 'W').append((int)lng).append('-').append((int)lngMinutes).append("-")
                        .append(CommonUtils.formatDecimal(lngSeconds, 2)).append(" ").append((lat > 0.0) ? 'N' : 'S').append((int)lat).append('-')
                        .append((int)latMinutes).append("-").append(CommonUtils.formatDecimal(latSeconds, 2)).toString(), 0, height, this.viewport.width, -1, 17);
                AppController.font.getHeight();
            }
        } else if (!AppController.isTimedOut() && !"".equals(this.region) && StoreData.getIntOrDefault("SCREEN_SHOW_REGION", 1) == 1) {
            this.drawText(graphics, this.region, 0, 0, this.viewport.width, -1, 17);
        }
        if (this.scaleBar.visible) {
            this.scaleBar.paint(graphics);
        }
        this.drawPositionIndicator(graphics);
        // Places the scale bar: bottom right above a large-font line during route overlay;
        // otherwise, unless the app reports a time-out, bottom center when there is no time bar,
        // or bottom right above the time bar.
        if (this.isRouteOverlay()) {
            this.drawRouteLength(graphics, this.viewport.x + this.viewport.width - this.scaleBarWidth / 2, this.viewport.y + this.viewport.height - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight());
        } else if (!AppController.isTimedOut()) {
            if (AppController.canvas.timeBarHeight == 0) {
                this.drawRouteLength(graphics, this.viewport.x + this.viewport.width / 2, this.viewport.y + this.viewport.height);
            } else {
                this.drawRouteLength(graphics, this.viewport.x + this.viewport.width - this.scaleBarWidth / 2, this.viewport.y + this.viewport.height - AppController.canvas.timeBarHeight);
            }
        }
    }

    /**
     * True while navigation emulation runs, or while tracking is on and the navigator's navigating
     * flag is set.
     */
    public final boolean isRouteOverlay() {
        return (this.trackingMode && this.isNavigationPaused()) || this.isNavigating();
    }

    /**
     * Draws the scale bar: a bar scaleBarWidth pixels wide with 2-pixel end ticks, whose left end
     * is 23 pixels left of x, and the label centered above it. The label is scaleBarBase <<
     * zoomLevel meters, shown in whole km above 1000. With base 50, level 3 gives "400 m" and
     * level 5 gives 1600, shown as "1 km".
     */
    private void drawRouteLength(final Graphics graphics, final int x, final int y) {
        graphics.setFont(AppController.font);
        final int baseY = y - 2;
        final int left = x - 23;
        if (this.getMapTypeCode() == 2) {
            graphics.setColor(255, 50, 50);
        } else {
            graphics.setColor(0, 64, 128);
        }
        final int scaleBarWidth = this.scaleBarWidth;
        graphics.fillRect(left, baseY - 2, scaleBarWidth, 2);
        graphics.fillRect(left, baseY - 2 - 2, 2, 2);
        graphics.fillRect(left + scaleBarWidth - 2, baseY - 2 - 2, 2, 2);
        String s = "";
        final int scaleBarMeters = this.getScaleBarMeters();
        if (scaleBarMeters > 1000) {
            final int km = scaleBarMeters / 1000;
            if (km > 10) {
                s = new StringBuffer(String.valueOf(s)).append(km).append(" km").toString();
            } else {
                s = new StringBuffer(String.valueOf(km)).append(" km").toString();
            }
        } else {
            s = new StringBuffer(String.valueOf(scaleBarMeters)).append(" m").toString();
        }
        graphics.drawString(s, left + 23, baseY - 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public final TransformPoint getStartPoint() {
        return this.savedLocation;
    }

    public final PixelPoint getStartPixel() {
        return this.savedPixel;
    }

    /**
     * Turning on stores the current center in type 1 and its pixel position for the current map
     * type. Turning off keeps the old snapshot.
     */
    public final void setAutoFollow(final boolean autoFollow) {
        if (autoFollow) {
            final TransformPoint centerCoord = this.getCenterCoord();
            centerCoord.transitionTo((byte)1);
            this.savedLocation = new TransformPoint(centerCoord);
            this.savedPixel = GeoLocator.toPixelPoint(centerCoord, this.getMapTypeCode());
        }
        this.autoFollow = autoFollow;
    }

    /**
     * Returns false during route overlay. The scale bar gets the touch first and applies its
     * selected zoom. Layers are then tried from the top down and the first one that accepts ends
     * the search. A touch nobody takes returns false, unless auto-follow is on, in which case
     * finishDrag is called with the touched point.
     */
    public final boolean onTouch(final int x, final int y) {
        if (this.isRouteOverlay()) {
            return false;
        }
        if (this.scaleBar.handlePress(x, y)) {
            if (this.zoomLevel != this.scaleBar.selectedIndex) {
                this.setZoomLevel(this.scaleBar.selectedIndex);
            }
            return true;
        }
        boolean handled = false;
        for (int i = this.layers.size() - 1; i >= 0; --i) {
            if (((Panel)this.layers.elementAt(i)).handleTouch(x, y)) {
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (!this.autoFollow) {
                return false;
            }
            this.finishDrag(this.screenToCoord(x, y));
        }
        return true;
    }

    /**
     * Moves the per-type offset so the touched or panned point is treated as the current center.
     * For example, a center longitude of 100000 and a target of 100500 add 500 to offsetX for the
     * current map type code. The target, the center and every marker on the marker layer are
     * brought to type 1 before the offsets change, and centerOn then converts the type-1 center
     * back through normalizeCoord.
     */
    private void finishDrag(final TransformPoint transformPoint) {
        final byte mapTypeCode = this.getMapTypeCode();
        final TransformPoint centerCoord = this.getCenterCoord();
        transformPoint.transitionTo((byte)1);
        centerCoord.transitionTo((byte)1);
        final MarkerLayer markerLayer;
        final Vector markers = (markerLayer = (MarkerLayer)this.findLayer("`MARK_LAYER`")).markers;
        for (int i = 0; i < markers.size(); ++i) {
            ((MapMarker)markers.elementAt(i)).target.transitionTo((byte)1);
        }
        final int[] offsetX = TransformPoint.offsetX;
        offsetX[mapTypeCode] += transformPoint.longitude - centerCoord.longitude;
        final int[] offsetY = TransformPoint.offsetY;
        offsetY[mapTypeCode] += transformPoint.latitude - centerCoord.latitude;
        markerLayer.refreshSelection();
        this.centerOn(centerCoord);
    }

    /**
     * Requests a canvas refresh before storing the new region name.
     */
    public final void setRegion(final String region) {
        AppController.refreshCanvas();
        this.region = region;
    }

    public final String getRegion() {
        return this.region;
    }

    /**
     * Takes the next animation step from the current index down toward index 0, which holds the
     * final target. When the index drops below 0 the path is cleared before setCenter, so the last
     * step reaches layers through onCenterChanged. Every call also runs update on every layer,
     * with or without animation.
     */
    public final void undoRecenter() {
        if (this.animationPath != null) {
            final int pixelX = this.animationPath[this.animationIndex].pixelX;
            final int pixelY = this.animationPath[this.animationIndex].pixelY;
            --this.animationIndex;
            if (this.animationIndex < 0) {
                this.animationPath = null;
            }
            this.setCenter(pixelX, pixelY);
        }
        for (int i = this.layers.size() - 1; i >= 0; --i) {
            ((Panel)this.layers.elementAt(i)).update();
        }
    }

    /**
     * Pushes a new NearbySearchForm.
     */
    public static void showInfoDialog() {
        AppController.pushScreen(new NearbySearchForm());
    }

    /**
     * Starts a nearby request on a new SearchResultsForm before pushing it.
     */
    public static void showMenu() {
        final SearchResultsForm searchResultsForm = new SearchResultsForm();
        searchResultsForm.requestNearby();
        AppController.pushScreen((ScreenHost)searchResultsForm);
    }

    public static void showSettings() {
        AppController.pushScreen(new PlaceSearchForm());
    }

    /**
     * Forgets the navigator if that is the layer being removed, resets rotation through
     * updateRotation(0) and asks the owner to repaint before taking the panel out of the layer
     * list.
     */
    public final Panel removeLayer(final Panel panel) {
        if (panel == this.navigator) {
            this.navigator = null;
        }
        this.updateRotation(0);
        ((GameView)this.owner).requestRepaint();
        this.layers.removeElement(panel);
        return panel;
    }

    /**
     * Routes from the current view center to the stored end point.
     */
    public final void routeToEnd() {
        this.calcRoute(this.getCenterCoord(), this.endPoint);
    }

    /**
     * Reuses the type-6 marker found under startMarkerId and moves it to the new point. When there
     * is no id yet, or the marker is gone, a new RouteMapLayer of kind 0 is added and its id is
     * kept.
     */
    public final void setStartPoint(final TransformPoint startPoint) {
        this.startPoint = startPoint;
        if (this.startMarkerId != -1) {
            final MapMarker markAt;
            if ((markAt = this.getMarkAt(this.startMarkerId, 6)) == null) {
                final RouteMapLayer routeMapLayer = new RouteMapLayer(-1, this.startPoint, 0);
                this.addLayer(routeMapLayer);
                this.startMarkerId = routeMapLayer.id;
            }
            else {
                markAt.setTarget(this.startPoint);
            }
        }
        else {
            final RouteMapLayer routeMapLayer2 = new RouteMapLayer(-1, this.startPoint, 0);
            this.addLayer(routeMapLayer2);
            this.startMarkerId = routeMapLayer2.id;
        }
    }

    /**
     * Same marker handling as setStartPoint with kind 1. The point is then stored as
     * "longitude|latitude|state" under nav_end_point, which the constructor reads back.
     */
    public final void setEndPoint(final TransformPoint endPoint) {
        this.endPoint = endPoint;
        if (this.endMarkerId != -1) {
            final MapMarker markAt;
            if ((markAt = this.getMarkAt(this.endMarkerId, 6)) == null) {
                final RouteMapLayer routeMapLayer = new RouteMapLayer(-1, this.endPoint, 1);
                this.addLayer(routeMapLayer);
                this.endMarkerId = routeMapLayer.id;
            }
            else {
                markAt.setTarget(this.endPoint);
            }
        }
        else {
            final RouteMapLayer routeMapLayer2 = new RouteMapLayer(-1, this.endPoint, 1);
            this.addLayer(routeMapLayer2);
            this.endMarkerId = routeMapLayer2.id;
        }
        StoreData.putString("nav_end_point", new StringBuffer().append(endPoint.longitude).append("|").append(endPoint.latitude).append("|").append(endPoint.state).toString());
    }

    /**
     * Writes center, coordinate type and zoom under the keys that restoreState reads, then saves
     * the TransformPoint offsets.
     */
    private void saveSettings() {
        final TransformPoint centerCoord = this.getCenterCoord();
        StoreData.putString("coord_type", String.valueOf(centerCoord.state));
        StoreData.putString("map_lng", String.valueOf(centerCoord.longitude));
        StoreData.putString("map_lat", String.valueOf(centerCoord.latitude));
        StoreData.putString("map_level", String.valueOf(this.zoomLevel));
        TransformPoint.saveOffsets();
    }

    /**
     * Inverse of toScreenPoint: the pixel is rotated by +rotation around the viewport center, then
     * its offset is scaled by the resolution with y flipped. At resolution 1.28, a pixel 100 right
     * and 50 below center maps to centerX + 128 and centerY - 64.
     */
    public final TransformPoint screenToCoord(final int x, final int y) {
        final PixelPoint pixelPoint = new PixelPoint(x, y);
        CommonUtils.rotatePointRadians(pixelPoint, new PixelPoint(this.viewport.centerX(), this.viewport.centerY()), Math.toRadians(this.rotation));
        return new TransformPoint((int)(this.centerX + (pixelPoint.pixelX - this.viewport.centerX()) * this.getResolutionX()), this.centerY - (int)((pixelPoint.pixelY - this.viewport.centerY()) * this.getResolutionY()), this.getMapTypeCode());
    }

    /**
     * Returns the lowest level from minZoom up to maxZoom - 1 whose x resolution is at least the
     * requested one, or maxZoom when none is. Base 0.5364 asked for 10.24 gives level 5, since
     * level 4 yields 8.58 and level 5 yields 17.17.
     */
    private int zoomForResolution(final double resolution) {
        for (int i = this.minZoom; i < this.maxZoom; ++i) {
            if (this.resolutionX * (1 << i) >= resolution) {
                return i;
            }
        }
        return this.maxZoom;
    }

    public final int getTileSize() {
        return this.tileSize;
    }

    /**
     * With restore false, the old x resolution and the center in type 1 are captured first, so the
     * new map opens at the nearest matching zoom over the same place. Built-in types get fixed
     * settings; any other type reads oursmap/<type>/map.cfg. It returns false when that file is
     * missing or reading or applying it throws. Rotate-with-route is turned off first.
     */
    public final boolean loadMap(final String mapType, final boolean restore) {
        AppController.setQueueLimit(0);
        this.setRotateWithRoute(false);
        double resolutionX = 0.0;
        TransformPoint centerCoord = null;
        if (!restore) {
            resolutionX = this.getResolutionX();
            (centerCoord = this.getCenterCoord()).transitionTo((byte)1);
        }
        if (mapType == null || mapType.equals("") || mapType.equals("SATELLITE") || mapType.equals("TERRAIN") || mapType.equals("SOGOU") || mapType.equals("MAPABC") || mapType.equals("GOOGLE")) {
            this.mapType = mapType;
            if ("SATELLITE".equals(mapType)) {
                // configureMap argument order: tile width and height, max and min zoom, origin x
                // and y, extent x and y, resolution x and y, scale bar meters and width, base
                // path, tile size.
                this.configureMap(256, 256, 18, 0, -18000000, -18000000, 36000000, 36000000, 0.5364418029785156, 0.5364418029785156, 25, 55, null, 20);
            } else if ("TERRAIN".equals(mapType)) {
                this.configureMap(256, 256, 18, 3, -18000000, -18000000, 36000000, 36000000, 0.5364418029785156, 0.5364418029785156, 25, 55, null, 20);
            } else if ("MAPABC".equals(mapType) || "GOOGLE".equals(mapType)) {
                this.configureMap(256, 256, 18, 1, -18000000, -18000000, 36000000, 36000000, 0.5364418029785156, 0.5364418029785156, 25, 55, null, 20);
            } else if ("SOGOU".equals(mapType)) {
                this.configureMap(256, 256, 17, 1, -16384000, -16384000, 32768000, 32768000, 0.48828125, 0.48828125, 25, 55, null, 20);
            } else {
                this.configureMap(200, 200, 14, 0, 0, 0, 18000000, 6000000, 1.28, 1.28, 50, 46, null, 16);
            }
            // Resizing again passes the viewport size to the newly created map layer; it is
            // skipped while the view size is still unknown.
            if (this.viewport.width != 0 && this.viewport.height != 0) {
                this.setViewSize(this.viewport.width, this.viewport.height);
            }
            this.scaleBar.setRange(this.minZoom, this.maxZoom);
            if (restore) {
                this.restoreState();
            } else {
                // The center captured in type 1 is converted into the new map type before being
                // applied, and the image cache is cleared because cached tiles belong to the
                // previous map.
                final int zoomForResolution = this.zoomForResolution(resolutionX);
                centerCoord.transitionTo(this.getMapTypeCode());
                this.setZoomAndCenter(zoomForResolution, centerCoord.longitude, centerCoord.latitude);
                this.scaleBar.selectedIndex = zoomForResolution;
                ImageCacheUtil.getCacheManager().clear();
            }
        } else {
            final CacheFile fileStore = AppController.getFileStore();
            if (!fileStore.fileExists(new StringBuffer("oursmap/").append(mapType).append("/map.cfg").toString())) {
                new StringBuffer("找不到地图配置文件 oursmap/").append(mapType).append("/map.cfg").toString();
                CommonUtils.showTipAndWait(new StringBuffer("找不到地图配置文件 oursmap/").append(mapType).append("/map.cfg").toString());
                return false;
            }
            try {
                fileStore.openFor(new StringBuffer("oursmap/").append(mapType).append("/map.cfg").toString());
                final byte[] array = new byte[fileStore.getSize()];
                fileStore.read(array, 0, array.length);
                fileStore.closeFile();
                // Decodes the config as UTF-8. Extents are given as right minus left and bottom
                // minus top.
                final MapConfig mapConfig = new MapConfig(new String(array, "UTF-8"));
                this.mapType = mapType;
                this.configureMap(mapConfig.tileWidth, mapConfig.tileHeight, mapConfig.maxZoom, 0, mapConfig.left, mapConfig.top, mapConfig.right - mapConfig.left, mapConfig.bottom - mapConfig.top, mapConfig.resolutionX, mapConfig.resolutionY, mapConfig.scaleBarBase, 46, mapConfig.mapBasePath, 16);
                if (this.viewport.width != 0 && this.viewport.height != 0) {
                    this.setViewSize(this.viewport.width, this.viewport.height);
                }
                this.scaleBar.setRange(this.minZoom, this.maxZoom);
                if (restore) {
                    this.restoreState();
                } else {
                    final int zoomForResolution2 = this.zoomForResolution(resolutionX);
                    centerCoord.transitionTo(this.getMapTypeCode());
                    this.setZoomAndCenter(zoomForResolution2, centerCoord.longitude, centerCoord.latitude);
                    this.scaleBar.selectedIndex = zoomForResolution2;
                    ImageCacheUtil.getCacheManager().clear();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        // Every layer is told about the change after the new geometry and center are in place.
        for (int i = 0; i < this.layers.size(); ++i) {
            ((Panel)this.layers.elementAt(i)).onMapChanged();
        }
        return true;
    }

    /**
     * Local path prefix: built-in types use their name followed by a slash, "" for the default
     * map, and config maps use "oursmap/<type>/".
     */
    public final String getMapPathPrefix() {
        String s;
        if (this.mapType == null || this.mapType.equals("")) {
            s = "";
        } else if (this.mapType.equals("SATELLITE")) {
            s = "SATELLITE/";
        } else if (this.mapType.equals("TERRAIN")) {
            s = "TERRAIN/";
        } else if (this.mapType.equals("SOGOU")) {
            s = "SOGOU/";
        } else if (this.mapType.equals("MAPABC")) {
            s = "MAPABC/";
        } else if (this.mapType.equals("GOOGLE")) {
            s = "GOOGLE/";
        } else {
            s = new StringBuffer("oursmap/").append(this.mapType).append("/").toString();
        }
        return s;
    }

    /**
     * Built-in types take their tile source from ServerUrls; config maps use the path loaded from
     * map.cfg.
     */
    public final String getMapBasePath() {
        String mapBasePath;
        if (this.mapType == null || this.mapType.equals("")) {
            mapBasePath = ServerUrls.getImageUrl();
        } else if (this.mapType.equals("SATELLITE")) {
            mapBasePath = ServerUrls.getSatelliteImageUrl();
        } else if (this.mapType.equals("TERRAIN")) {
            mapBasePath = ServerUrls.getTerrainImageUrl();
        } else if (this.mapType.equals("SOGOU")) {
            mapBasePath = ServerUrls.getSogouImageUrl();
        } else if (this.mapType.equals("MAPABC")) {
            mapBasePath = ServerUrls.getMapabcImageUrl();
        } else if (this.mapType.equals("GOOGLE")) {
            mapBasePath = ServerUrls.getGoogleImageUrl();
        } else {
            mapBasePath = this.mapBasePath;
        }
        return mapBasePath;
    }

    /**
     * For example, base 50 at level 4 gives 800 meters.
     */
    private int getScaleBarMeters() {
        return this.scaleBarBase * (1 << this.zoomLevel);
    }

    /**
     * Shift binds lower than subtraction, so this is 1 << (baseZoom - zoomLevel); baseZoom 10 at
     * level 7 gives 8.
     */
    public final int getZoomDivisor() {
        return 1 << this.baseZoom - this.zoomLevel;
    }

    /**
     * baseZoom comes from the number of zoom-0 tiles across the x extent, passed through
     * MathUtils.round and log2Floor. The default map gives 18000000 / 1.28 / 200 = 70312.5, which
     * rounds to 70313. A new MapView is built on every call. It replaces an existing layer named
     * 地图 at index 0, is inserted at 0 when another layer is first, or is appended when the list is
     * empty.
     */
    private void configureMap(final int tileWidth, final int tileHeight, final int maxZoom, final int minZoom, final int originX, final int originY, final int maxOffsetX, final int maxOffsetY, final double resolutionX, final double resolutionY, final int scaleBarBase, final int scaleBarWidth, final String mapBasePath, final int tileSize) {
        this.mapBasePath = mapBasePath;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.maxZoom = maxZoom;
        this.minZoom = minZoom;
        this.baseZoom = MathUtils.log2Floor(MathUtils.round(maxOffsetX / resolutionX / tileWidth));
        this.originX = originX;
        this.originY = originY;
        this.maxOffsetX = maxOffsetX;
        this.maxOffsetY = maxOffsetY;
        this.resolutionX = resolutionX;
        this.resolutionY = resolutionY;
        this.mapLayer = new MapView();
        this.mapLayer.name = "地图";
        this.mapLayer.controller = this;
        this.scaleBarBase = scaleBarBase;
        this.scaleBarWidth = scaleBarWidth;
        this.tileSize = tileSize;
        if (this.layers.size() == 0) {
            this.addLayer(this.mapLayer);
        } else if (((Panel)this.layers.firstElement()).getName().equals("地图")) {
            this.layers.setElementAt(this.mapLayer, 0);
        } else {
            this.insertLayer(this.mapLayer, 0);
        }
    }

    /**
     * A stored "NaN" counts as missing. The stored position and zoom are used only when level,
     * longitude and latitude are all present; otherwise a fixed default center at zoom 8 is used.
     * A stored coordinate type replaces the default type 1 even when the position falls back to
     * the default.
     */
    private void restoreState() {
        final String level = StoreData.getString("map_level");
        String lng = StoreData.getString("map_lng");
        String lat = StoreData.getString("map_lat");
        final String coordType = StoreData.getString("coord_type");
        if (lat != null && lat.equals("NaN")) {
            lat = null;
        }
        if (lng != null && lng.equals("NaN")) {
            lng = null;
        }
        final TransformPoint transformPoint = new TransformPoint(11639780, 3990340, (byte)1);
        int zoom = 8;
        if (level != null && lng != null && lat != null) {
            transformPoint.longitude = Integer.parseInt(lng);
            transformPoint.latitude = Integer.parseInt(lat);
            zoom = Integer.parseInt(level);
        }
        if (coordType != null && !coordType.equals("")) {
            transformPoint.state = (byte)Integer.parseInt(coordType);
        }
        this.normalizeCoord(transformPoint);
        this.setZoomAndCenter(zoom, transformPoint.longitude, transformPoint.latitude);
    }

    public final void setFineZoom(final boolean fineZoom) {
        this.fineZoom = fineZoom;
    }

    public final Navigator getNavigator() {
        return this.navigator;
    }

    /**
     * The argument must be a NavigationScreen, because it is cast to one. Any previous navigator
     * is refreshed and removed, and the new one is inserted at index 1, just above the map layer.
     * init runs only while the zoom bar is not suspended.
     */
    public final void setNavigator(final Navigator navigator) {
        if (this.navigator != null) {
            this.navigator.refresh();
            this.removeLayer(this.navigator);
        }
        this.navigator = (NavigationScreen)navigator;
        this.insertLayer((NavigationScreen)navigator, 1);
        if (!AppController.getZoomBar().isSuspended()) {
            navigator.init();
        }
    }

    /**
     * With rotate-with-route off the rotation always returns to 0. Layers get setRotation only
     * when the value actually changes.
     */
    public final void updateRotation(final int direction) {
        int newRotation;
        if (this.rotateWithRoute) {
            newRotation = this.snapRotation(direction);
        } else {
            newRotation = 0;
        }
        if (newRotation != this.rotation) {
            this.rotation = newRotation;
            for (int i = this.layers.size() - 1; i >= 0; --i) {
                ((Panel)this.layers.elementAt(i)).setRotation(this.rotation);
            }
        }
    }

    /**
     * Only a real change shows a message and recomputes rotation. Turning it off resets rotation
     * to 0 at once.
     */
    public final void setRotateWithRoute(final boolean rotateWithRoute) {
        if (rotateWithRoute != this.rotateWithRoute) {
            if (rotateWithRoute) {
                AppController.showMessage("图随路转开启！", 2);
            } else {
                AppController.showMessage("图随路转关闭！", 2);
            }
            this.rotateWithRoute = rotateWithRoute;
            this.updateRotation(0);
        }
    }

    /**
     * The scale bar switches to compact form at 240 pixels of height or less, and every layer is
     * told the new size.
     */
    public final void setViewSize(final int width, final int height) {
        this.viewport.width = width;
        this.viewport.height = height;
        this.scaleBar.setCompact(height <= 240);
        for (int i = this.layers.size() - 1; i >= 0; --i) {
            ((Panel)this.layers.elementAt(i)).onResize(width, height);
        }
    }

    /**
     * Jumps directly when ANIMATE_EFFECT is 0 or when either axis moves 200 pixels or more.
     * Otherwise the move is split into steps of about viewport.centerX() / 10 pixels each, so that
     * value must be at least 10. The center itself is not moved here; undoRecenter advances it one
     * step per call.
     */
    public final void moveTo(final int x, final int y) {
        if (StoreData.getIntOrDefault("ANIMATE_EFFECT", 1) == 0) {
            this.setCenter(x, y);
            return;
        }
        final int dx = x - this.centerX;
        final int dy = y - this.centerY;
        if (Math.abs(dx / this.getResolutionX()) < 200.0 && Math.abs(dy / this.getResolutionY()) < 200.0) {
            // Example: centerX() 120 gives 12 pixels per step. A 192-unit move at resolution 1.28
            // is 150 pixels, giving 12 steps, an 11-entry path and stepX 16, with path[10] = x -
            // 160 and path[0] = x. With one step or none the view jumps.
            final int steps = (int)(Math.sqrt((double)dx * dx + (double)dy * dy) / this.getAverageResolution()) / (this.viewport.centerX() / 10);
            if (steps > 1) {
                // intermediate centers, consumed from the last index down to the target at index 0
                this.animationPath = new PixelPoint[steps - 1];
                final int stepX = dx / steps;
                final int stepY = dy / steps;
                for (int i = steps - 2; i >= 0; --i) {
                    this.animationPath[i] = new PixelPoint(x - stepX * i, y - stepY * i);
                }
                this.animationIndex = steps - 2;
                return;
            }
            this.setCenter(x, y);
            return;
        }
        this.setCenter(x, y);
    }

    /**
     * Uses the last GPS position as the start when the notice source is running, otherwise the
     * view center if no start is set. Start and end must differ by 50 or more in |Δx| + |Δy|, so
     * 30 + 15 = 45 is refused. A network connection is required. Instead of requesting a route, it
     * places the end marker and opens a TransferPlanScreen with both points.
     */
    public final void routeFromCurrent() {
        this.stopNavigation();
        if (AppController.getNotice().isRunning() && this.centerX != 0 && this.latitude != 0) {
            this.setStartPoint(new TransformPoint(this.longitude, this.latitude, (byte)1));
        }
        if (this.startPoint == null) {
            this.setStartPoint(this.getCenterCoord());
        }
        if (this.endPoint != null) {
            if (Math.abs(this.startPoint.longitude - this.endPoint.longitude) + Math.abs(this.startPoint.latitude - this.endPoint.latitude) < 50) {
                CommonUtils.showTipAndWait("导航的起点和终点距离太近！");
            } else {
                if (!AppController.hasNetwork()) {
                    CommonUtils.showTipAndWait("该功能需要网络支持！");
                    return;
                }
                // Both points are converted to the map type in place, so the stored start and end
                // change type as well.
                final byte mapTypeCode = this.getMapTypeCode();
                this.startPoint.transitionTo(mapTypeCode);
                this.endPoint.transitionTo(mapTypeCode);
                if (this.endMarkerId != -1) {
                    final MapMarker markAt;
                    if ((markAt = this.getMarkAt(this.endMarkerId, 6)) == null) {
                        final RouteMapLayer routeMapLayer = new RouteMapLayer(-1, this.endPoint, 1);
                        this.addLayer(routeMapLayer);
                        this.endMarkerId = routeMapLayer.id;
                    }
                    else {
                        markAt.setTarget(this.endPoint);
                    }
                }
                else {
                    final RouteMapLayer routeMapLayer2 = new RouteMapLayer(-1, this.endPoint, 1);
                    this.addLayer(routeMapLayer2);
                    this.endMarkerId = routeMapLayer2.id;
                }
                final TransferPlanScreen transferPlanScreen = new TransferPlanScreen(null);
                transferPlanScreen.setEndpoints(this.startPoint, this.endPoint);
                AppController.pushScreen((ScreenHost)transferPlanScreen);
            }
        } else {
            CommonUtils.showTipAndWait("请选择导航的终点！");
        }
    }

    /**
     * Same start choice and distance check as routeFromCurrent, then it requests a driving route
     * through calcRoute.
     */
    public final void routeToEndPoint() {
        this.stopNavigation();
        if (AppController.getNotice().isRunning() && this.centerX != 0 && this.latitude != 0) {
            this.setStartPoint(new TransformPoint(this.longitude, this.latitude, (byte)1));
        }
        if (this.startPoint == null) {
            this.setStartPoint(this.getCenterCoord());
        }
        if (this.endPoint != null) {
            if (Math.abs(this.startPoint.longitude - this.endPoint.longitude) + Math.abs(this.startPoint.latitude - this.endPoint.latitude) < 50) {
                CommonUtils.showTipAndWait("导航的起点和终点距离太近！");
            } else {
                this.calcRoute(this.startPoint, this.endPoint);
            }
        } else {
            CommonUtils.showTipAndWait("请选择导航的终点！");
        }
    }

    /**
     * Stores and marks the end point before routing to it.
     */
    public final void routeTo(final TransformPoint endPoint) {
        this.setEndPoint(endPoint);
        this.routeToEndPoint();
    }

    /**
     * Both arguments are converted to the map type in place, and endPoint is replaced by a new
     * point built from the converted destination. Coordinates go into the URL as "x,y" pairs. The
     * request uses timestamp 0 and this controller as listener, which is the only timestamp
     * onResponse accepts.
     */
    private void calcRoute(final TransformPoint transformPoint, final TransformPoint transformPoint2) {
        if (!AppController.hasNetwork()) {
            CommonUtils.showTipAndWait("该功能需要网络支持！");
            return;
        }
        final byte mapTypeCode = this.getMapTypeCode();
        transformPoint.transitionTo(mapTypeCode);
        transformPoint2.transitionTo(mapTypeCode);
        this.endPoint = new TransformPoint(transformPoint2.longitude, transformPoint2.latitude, mapTypeCode);
        if (this.endMarkerId != -1) {
            final MapMarker markAt;
            if ((markAt = this.getMarkAt(this.endMarkerId, 6)) == null) {
                final RouteMapLayer routeMapLayer = new RouteMapLayer(-1, this.endPoint, 1);
                this.addLayer(routeMapLayer);
                this.endMarkerId = routeMapLayer.id;
            }
            else {
                markAt.setTarget(this.endPoint);
            }
        }
        else {
            final RouteMapLayer routeMapLayer2 = new RouteMapLayer(-1, this.endPoint, 1);
            this.addLayer(routeMapLayer2);
            this.endMarkerId = routeMapLayer2.id;
        }
        final String searchNavUrl = ServerUrls.searchNavUrl(new StringBuffer(String.valueOf(transformPoint.longitude)).append(",").append(transformPoint.latitude).toString(), new StringBuffer(String.valueOf(transformPoint2.longitude)).append(",").append(transformPoint2.latitude).toString());
        AppController.showTimedMessage("路径计算中");
        if (AppController.getNotice().isRunning()) {
            AppController.recordEvent("路径计算中 请稍候");
        }
        AppController.submitRequest(new HttpRequest(0L, searchNavUrl, this));
    }

    /**
     * Acts only when isNavigationPaused is true; the navigator is refreshed, removed and cleared.
     */
    public final void stopNavigation() {
        if (this.isNavigationPaused()) {
            this.navigator.refresh();
            this.removeLayer(this.navigator);
            this.navigator = null;
        }
    }

    /**
     * Advances the selection and wraps to -1 after the last layer.
     */
    public final void nextLayer() {
        ++this.selectedLayerIndex;
        if (this.selectedLayerIndex < this.layers.size()) {
            this.layers.elementAt(this.selectedLayerIndex);
        } else {
            this.selectedLayerIndex = -1;
        }
    }

    /**
     * The new zoom is set during setCenter so layers see it while recentering, then the old value
     * is put back so setZoomLevel sees a change. Without that, setZoomLevel would return early and
     * layers would miss onZoomChanged.
     */
    private void setZoomAndCenter(final int zoomLevel, final int x, final int y) {
        final int previousZoom = this.zoomLevel;
        this.zoomLevel = zoomLevel;
        this.setCenter(x, y);
        this.zoomLevel = previousZoom;
        this.setZoomLevel(zoomLevel);
    }

    /**
     * Lowers the level by one, halving map units per pixel; setZoomLevel ignores steps outside the
     * range.
     */
    public final void zoomOut() {
        this.setZoomLevel(this.zoomLevel - 1);
    }

    public final void zoomIn() {
        this.setZoomLevel(this.zoomLevel + 1);
    }

    /**
     * Projects each non-null point once, then simulates zoom steps on those pixels instead of
     * projecting again: halving the resolution doubles each offset from the viewport center, and
     * doubling it halves the offset. Null entries are skipped, and projecting converts each point
     * to the map type in place.
     */
    public final void fitPoints(final TransformPoint[] points) {
        boolean fits = true;
        final PixelPoint[] screenPoints = new PixelPoint[points.length];
        final Rect viewport = this.viewport;
        for (int i = 0; i < points.length; ++i) {
            if (points[i] != null) {
                screenPoints[i] = this.toScreenPoint(points[i]);
                if (!viewport.contains(screenPoints[i].pixelX, screenPoints[i].pixelY)) {
                    fits = false;
                }
            }
        }
        // While every point still fits after doubling, the level is lowered, stopping at minZoom.
        // A point 100 pixels right of a 120-pixel center moves to 320 when doubled, which leaves a
        // 240-wide view, so no step is taken.
        if (fits) {
            while (fits) {
                if (this.zoomLevel == this.minZoom) {
                    return;
                }
                fits = true;
                for (int i = 0; i < screenPoints.length; ++i) {
                    if (screenPoints[i] != null) {
                        screenPoints[i].pixelX = (screenPoints[i].pixelX - viewport.centerX()) * 2 + viewport.centerX();
                        screenPoints[i].pixelY = (screenPoints[i].pixelY - viewport.centerY()) * 2 + viewport.centerY();
                        if (!viewport.contains(screenPoints[i].pixelX, screenPoints[i].pixelY)) {
                            fits = false;
                        }
                    }
                }
                if (fits) {
                    this.zoomOut();
                }
            }
            return;
        }
        // When some point is outside, the level is raised one at a time and offsets halved, using
        // integer division, until all fit or maxZoom is reached.
        while (!fits) {
            if (this.zoomLevel == this.maxZoom) {
                return;
            }
            this.zoomIn();
            fits = true;
            for (int i = 0; i < points.length; ++i) {
                if (screenPoints[i] != null) {
                    screenPoints[i].pixelX = (screenPoints[i].pixelX - viewport.centerX()) / 2 + viewport.centerX();
                    screenPoints[i].pixelY = (screenPoints[i].pixelY - viewport.centerY()) / 2 + viewport.centerY();
                    if (!viewport.contains(screenPoints[i].pixelX, screenPoints[i].pixelY)) {
                        fits = false;
                    }
                }
            }
        }
    }

    /**
     * An out-of-range or unchanged level leaves zoom as it is and only resets the scale bar
     * selection to the current level. A real change zeroes the queue limit and notifies the layers
     * from the top down.
     */
    public final void setZoomLevel(final int selectedIndex) {
        if (selectedIndex > this.maxZoom || selectedIndex < this.minZoom || this.zoomLevel == selectedIndex) {
            this.scaleBar.selectedIndex = this.zoomLevel;
            return;
        }
        AppController.setQueueLimit(0);
        this.zoomLevel = selectedIndex;
        this.scaleBar.selectedIndex = this.zoomLevel;
        for (int i = this.layers.size() - 1; i >= 0; --i) {
            ((Panel)this.layers.elementAt(i)).onZoomChanged();
        }
    }

    public final int getTileWidth() {
        return this.tileWidth;
    }

    public final int getTileHeight() {
        return this.tileHeight;
    }

    /**
     * Turning tracking on recenters at once on the notice source's current marker, if there is
     * one.
     */
    public final void setNavigating(final boolean trackingMode) {
        this.trackingMode = trackingMode;
        if (this.trackingMode) {
            final MapMarker currentMarker = AppController.getNotice().getCurrentMarker();
            if (currentMarker != null) {
                this.centerOn(currentMarker.target);
            }
        }
    }

    public final boolean isTrackingMode() {
        return this.trackingMode;
    }

    /**
     * Satellite count and altitude are truncated toward zero for display.
     */
    public final void onPosition(final double satellites, final double altitude) {
        this.starNum = (int)satellites;
        this.height = (int)altitude;
    }

    /**
     * The time is stored and a repaint requested even for a repeated position. An identical
     * latitude and longitude then returns before speed, heading or center change.
     */
    public final void onBounds(final int gpsTime, final int latitude, final int longitude, final int extra, final int gpsSpeed, int direction) {
        this.gpsTime = gpsTime;
        ((GameView)this.owner).requestRepaint();
        if (latitude == this.latitude && longitude == this.longitude) {
            return;
        }
        this.latitude = latitude;
        this.longitude = longitude;
        // Announces a slow-down when a positive limit is exceeded, at most once every 10000 ms:
        // with a limit of 60, a reading of 72 speaks, and readings over the next 10 seconds stay
        // silent.
        if (this.speed > 0 && gpsSpeed > this.speed && System.currentTimeMillis() - this.lastAlertTime > 10000L) {
            this.lastAlertTime = System.currentTimeMillis();
            AppController.recordEvent("请减速慢行");
        }
        final NavigationScreen navigationScreen;
        // While navigation is emulated, real fixes update only the stored position and the speed
        // alert.
        if ((navigationScreen = this.navigator) != null && navigationScreen.emulating) {
            return;
        }
        this.gpsSpeed = gpsSpeed;
        // The road alert layer receives this point while it is still type 1; normalizeCoord
        // converts the same object right afterwards.
        final TransformPoint transformPoint = new TransformPoint(longitude, latitude, (byte)1);
        if (this.edogLayer != null) {
            this.edogLayer.onPosition(transformPoint, gpsSpeed, direction);
        }
        this.normalizeCoord(transformPoint);
        final int mapX = transformPoint.longitude;
        final int mapY = transformPoint.latitude;
        if (direction < 0) {
            direction += 360;
        }
        // Rotation follows the heading unless isNavigationPaused is true, and the center follows
        // only in tracking mode while the engine component shown is not active.
        if (!this.isNavigationPaused()) {
            this.updateRotation(direction);
        }
        this.heading = direction;
        if (this.trackingMode && !((dh)AppController.getEngine().getComponent(dh.class)).isActive()) {
            this.setCenter(mapX, mapY);
        }
        if (this.isNavigationPaused()) {
            this.setNavigationPosition(mapX, mapY, this.gpsSpeed, false);
        }
    }

    /**
     * Stores the threshold and saves it as the SPEED_VALUE option.
     */
    public final void setSpeed(final int speed) {
        this.speed = speed;
        AppController.setOption("SPEED_VALUE", speed);
    }

    /**
     * Asks the map layer to load the tiles of the current view.
     */
    public final void redrawMapLayer() {
        this.mapLayer.loadVisibleTiles();
    }
}
