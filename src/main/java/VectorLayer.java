/*
 * Indexes a directory of ".lvd" feature files by their bounds and draws their features for a map
 * area. open builds the index through loadEntries, and draw loads a file's features only when its
 * bounds meet the visible area. Loaded entries are tracked in the entries vector, and evictStale
 * or releaseAll free their data. open, close and draw are synchronized on the layer; releaseAll
 * and hasDataAt are not.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class VectorLayer {

    /**
     * Holds only entries whose data is loaded, while entryArray indexes every valid file, loaded
     * or not.
     */
    private Vector              entries     = new Vector();
    private CacheEntry[]        entryArray  = null;

    private LayerRenderer       renderer    = null;

    /**
     * draw renders only for levels from minZoom to maxZoom inclusive; with 0 and 20, level 21
     * releases all data instead of drawing.
     */
    private int                 maxZoom     = 20;
    private int                 minZoom     = 0;

    public String               layerName   = null;

    public boolean              isOpen      = false;

    public final synchronized void open() {
        if (isOpen)
            return;
        loadEntries();
        isOpen = true;
    }

    public final synchronized void close() {
        if (!isOpen)
            return;
        // releaseAll also clears the index, so the next open rebuilds it.
        releaseAll();
        isOpen = false;
    }

    @SuppressWarnings("unused")
    public VectorLayer(String layerName, int minLevel, int maxZoom) {
        this.minZoom = minLevel;
        this.maxZoom = maxZoom;
        this.layerName = layerName;

        long time1 = System.currentTimeMillis();
        open();
    }

    /**
     * Every element of entries must have non-null data, since release is called on it; draw adds
     * an entry only after assigning its data.
     */
    public final void releaseAll() {

        int size = entries.size();
        if (size > 0) {
            for (Enumeration en = entries.elements(); en.hasMoreElements();) {
            	CacheEntry po;
                (po = (CacheEntry) en.nextElement()).data.release();
                po.data = null;
            }
            entries.removeAllElements();
        }
        entryArray = null;
        renderer = null;

    }

    private boolean loadEntries() {
        // The renderer is chosen by directory name, ignoring case; an unknown name leaves renderer
        // null, and that null is still passed on at draw time.
        if (layerName.equalsIgnoreCase("CONTOUR/")) {
            renderer = new ContourRenderer();
        } else if (layerName.equalsIgnoreCase("VILLAGE/")
                || layerName.equalsIgnoreCase("CITY/")) {
            renderer = new LabelRenderer();
        } else if (layerName.equalsIgnoreCase("TRACK_WAY/")) {
            renderer = new RouteRenderer();
        } else if (layerName.equalsIgnoreCase("WATER/")) {
            renderer = new PolygonRenderer();
        } else {
            System.out.println("Can not find Reander for Layer " + layerName);
        }
        FileStorage ds = GameApp.createBuffer();
        ds.open(layerName);
        String[] fileNames = ds.listFiles();
        ds.closeFile();

        Vector v = new Vector();
        try {

            for (int i = 0; i < fileNames.length; i++) {
                if (!fileNames[i].endsWith(".lvd"))
                    continue;
                CacheEntry e = new CacheEntry(this);
                e.fileName = fileNames[i];
                ds = GameApp.createBuffer();
                ds.open(layerName + fileNames[i]);
                // Files that fail validation are left out of the index.
                if (!FeatureArchive.validate(ds)) {
                    ds.closeFile();
                    continue;
                }
                // Only the bounds are kept and the archive is released at once, so data stays null
                // until draw loads it.
                FeatureArchive fa = new FeatureArchive(ds);
                e.bounds = fa.bounds;
                fa.release();
                v.addElement(e);
            }
            entryArray = new CacheEntry[v.size()];
            v.copyInto(entryArray);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void evictStale() {
        int size = entries.size();
        if (0 < size) {
            // Walks backwards so removeElementAt does not shift entries not yet visited.
            for (int i = size - 1; i >= 0; i--) {
            	CacheEntry po;
                // Age is measured against GameApp.startMillis; an entry last drawn at 1000 is
                // evicted once startMillis passes 61000.
                if (GameApp.startMillis - (po = (CacheEntry) entries.elementAt(i)).lastAccess > 60000L) {
                    po.data.release();
                    po.data = null;
                    entries.removeElementAt(i);
                }
            }
        }
    }

    /**
     * Scans the bounds of every indexed file, loaded or not, and throws when there is no index,
     * such as after releaseAll.
     */
    public final boolean hasDataAt(int longitude, int latitude) throws Exception {
        try {
            if (entryArray != null) {
                for (int j = 0; j < entryArray.length; j++) {
                    CacheEntry e = entryArray[j];
                    if (e.bounds.contains(longitude, latitude)) {
                        return true;
                    }
                }
                return false;
            }
            throw new Exception("DataSource is not Open");
        } finally {

        }
    }

    public final synchronized void draw(Rect visibleBounds, int level,
            Rect tileRect, Graphics graphics) {
        if (!isOpen){
            return;
        }

        // Leaving the zoom range drops the index too, and the next in-range draw rebuilds it
        // below.
        if (level > maxZoom || level < minZoom) {
            releaseAll();
            return;
        }
        if (entryArray == null)
            loadEntries();
        try {

            for (int j = 0; j < entryArray.length; j++) {
                CacheEntry e = entryArray[j];
                if (!e.bounds.intersects(visibleBounds))
                    continue;
                // An entry joins entries only on its first load, so it is never listed twice.
                if (e.data == null) {
                    e.data = new FeatureArchive(layerName + e.fileName);
                    entries.addElement(e);
                }
                e.lastAccess = GameApp.startMillis;
                FeatureArchive data = e.data;

                // feature content is loaded lazily on first draw
                if (data.tileData == null) {
                    System.currentTimeMillis();
                    data.load();
                }
                data.tileData.draw(visibleBounds, level, data, tileRect, graphics, renderer);
            }
            // Entries drawn in this call carry the current startMillis, so this pass never evicts
            // them.
            evictStale();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
