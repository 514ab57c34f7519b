/**
 * Map model contract that the pins and other shown code use. It covers coordinate conversion,
 * distances, marks, overlays, the view centre, zoom, rotation, route planning and navigation
 * state. It also inherits refresh from Refreshable and the per-index layer names and on/off states
 * from ItemSource. MapPin.setPosition relies on toScreenPoint to place a pin, and UserPin.tick
 * relies on distance to measure a probe step. Other pin code calls removeMark, selectMark,
 * centerOn and moveCenter.
 */
public interface MapModel extends Refreshable, ItemSource {
    byte getCoordType();

    byte getCoordTypeByName(String name);

    String getMapType();

    Waypoint clampCoordType(Waypoint point);

    void addMark(MapPin mark);

    MapPin addMarkAt(int type, String text, Waypoint point, boolean showText, boolean select);

    boolean addOverlay(ScreenPart overlay);

    void bringOverlayToFront(ScreenPart overlay);

    /**
     * Hit test used to find the mark under a screen point.
     */
    MapPin getMarkAt(int x, int y);

    void setNavigating(boolean navigating);

    boolean hasOverlay(String name);

    ScreenPart getTopOverlay();

    Waypoint getCenterPoint();

    Waypoint getCenterCopy();

    double distance(Waypoint from, Waypoint to);

    /**
     * UserPin.tick passes a point and its offset by a fixed probe, then scales the result to
     * convert a wanted travel distance into a coordinate delta.
     */
    double distance(int fromX, int fromY, int toX, int toY);

    int getHeading();

    int getTileHeight();

    int getTileWidth();

    void computeTileOffset(IntPoint source, IntPoint target);

    IntRect getViewBounds();

    int getRotation();

    ScreenPart getOverlayByName(String name);

    ItemList getNavLayer();

    boolean isRotateWithRoute();

    IntRect getViewport();

    boolean hasRouteLayer();

    void clearRoute();

    boolean isNavigationActive();

    int getZoomScale();

    void setRegion(String region);

    MapScreen getStatusBar();

    String getRegion();

    int getZoomLevel();

    int getMaxZoomCount();

    boolean isFollowing();

    boolean isNavigating();

    boolean isHighRes();

    boolean isRouteNavigating();

    /**
     * Converts a waypoint to screen pixels; MapPin.setPosition lays out the pin at the returned x
     * and y.
     */
    IntPoint toScreenPoint(Waypoint point);

    void animateTo(int x, int y);

    /**
     * UserPin.tick calls this to keep a locked user pin centred, but only while isNavigationActive
     * is false.
     */
    void moveCenter(int x, int y);

    void centerOn(Waypoint point);

    /**
     * PhotoPin calls this on the first tap of an unselected photo pin; a second tap on the
     * selected pin opens its detail dialog.
     */
    void selectMark(MapPin mark);

    void onLocationUpdate(int x, int y, int speed, int heading, int time);

    void removeExpiredMarks();

    ScreenPart removeOverlayAndRelease(ScreenPart overlay);

    /**
     * MapPin's hide menu entry calls this, then redraws the display.
     */
    void removeMark(MapPin mark);

    void removeMarksOfType(int type);

    void rebuildRoute();

    Waypoint screenToMap(int x, int y);

    boolean setMapType(String mapType, boolean reload);

    void setHighResolution(boolean highResolution);

    void setRotation(int rotation);

    void setRotateWithRoute(boolean rotate);

    void refreshTileLayer();

    void saveLayerStates();

    void setEndPoint(Waypoint point);

    void setStartPoint(Waypoint point);

    void navigateFromHere();

    void navigateToHere();

    Waypoint getEndPoint();

    Waypoint getStartPoint();

    void planRoute();

    void startNavigation();

    void startRouteCalc(ItemCounter source);

    void stopNavigation();

    void setRouteResult(Route route);

    int getMaxLabelSize();

    double getResolutionX();

    double getResolutionY();

    double getResolutionAt(int level);

    void setZoomControlVisible(boolean visible);

    void onVisibilityChanged(boolean visible);

    void zoomToFit(Waypoint[] points);

    void zoomToFitKeepCenter(Waypoint[] points, boolean keepCenter);

    void zoomToFitMaxLevel(Waypoint[] points, int maxLevel);

    void setZoomLevel(int level);

    void setSpeed(int speed);
}
