/**
 * Plain holder of map view settings; every field starts false or 0.
 */
public final class MapOptions {
    public boolean trafficVisible = false;
    public boolean labelsVisible = false;
    public int zoomLevel = 0;
    public int mapType = 0;
    public int pageIndex = 0;
}
