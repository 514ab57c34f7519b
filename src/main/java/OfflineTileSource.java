/*
 * Renders map tiles from local vector layers and returns them as images. The constructor builds
 * one VectorLayer per "name,int,int" entry of a '|'-separated string. getItem decodes a tile id,
 * draws every layer into a shared 256 by 256 buffer, makes pure black transparent and, while the
 * MPAD setting is 1, posts a DownloadPoller so missing packs can be offered. dispose releases
 * layers and the downloader's lists before calling super.dispose.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OfflineTileSource extends AbstractTaskQueue {

    VectorLayer[]     layers     = null;
    /**
     * Reused by every getItem call to read back the drawn tile.
     */
    private int[]   pixels     = new int[256 * 256];

    private Image    tileImage         = null;
    private Graphics tileGraphics      = null;

    /**
     * Created on demand while MPAD is 1, dropped when it is not.
     */
    MapDownloader   downloader = null;

    @SuppressWarnings("unused")
    public OfflineTileSource(String layerNames) {
        long time1 = System.currentTimeMillis();
        if (layerNames != null) {
            String[] strings = Utils.splitByChar(layerNames,'|');
            if (strings.length > 0) {
                layers = new VectorLayer[strings.length];
                for (int i = 0; i < layers.length; i++) {
                    String[] props = Utils.splitByChar(strings[i], ',');
                    // Fields two and three are parsed as ints; a short entry or a non-number
                    // throws.
                    layers[i] = new VectorLayer(props[0], Integer
                            .parseInt(props[1]), Integer.parseInt(props[2]));
                }
            }
        }
    }

    /**
     * Acts on the first layer with that name; an unknown name does nothing.
     */
    public final void openLayer(String name) {
        for (int i = 0; i < layers.length; i++) {
            if (layers[i].layerName.equals(name)) {
                layers[i].open();
                break;
            }
        }
    }

    public final void closeLayer(String name) {
        for (int i = 0; i < layers.length; i++) {
            if (layers[i].layerName.equals(name)) {
                layers[i].close();
                break;
            }
        }
    }

    public final boolean isLayerOpen(String name) {
        for (int i = 0; i < layers.length; i++) {
            if (layers[i].layerName.equals(name)) {
                VectorLayer layer = layers[i];
                return layer.isOpen;
            }
        }
        return false;
    }

    public final Object getItem(long id) {
        try {

            if (tileImage == null)
                tileImage = Image.createImage(256, 256);
            if (tileGraphics == null)
                tileGraphics = tileImage.getGraphics();

            // Id layout: zoom from bit 40 up, y in bits 20 to 39, x in bits 0 to 19;
            // (5<<40)|(3<<20)|7 gives zoom 5, y 3, x 7.
            int level = (int) (id >> 40);
            long t1 = System.currentTimeMillis();

            int zoom    = (int)(id >> 40);
            int y       = (int)(id >> 20)&0xFFFFF;
            int x       = (int)(id&0xFFFFF);

            // Tile extent is 36,000,000 / 2^zoom units and the origin is x * extent - 18,000,000;
            // at zoom 2, x 1 starts at -9,000,000 with extent 9,000,000.
            double degrees  = (3600000.0*10)/(1<<zoom);
            Rect tileRect,loadRect;
            tileRect = new Rect((int)(x*degrees)-(180*100000),(int)(y*degrees)-(180*100000),degrees,degrees);
            // Extends the tile by a tenth on each side, 1.2 times its size, as the area passed to
            // each layer.
            loadRect = new Rect(tileRect.x-tileRect.width/10,tileRect.y-tileRect.height/10,tileRect.width*1.2,tileRect.height*1.2);

            // Black background that the pixel pass below turns transparent.
            tileGraphics.setColor(0);
            tileGraphics.fillRect(0,0, 256, 256);

            for (int i = 0; i < layers.length; i++)
                layers[i].draw(loadRect, level, tileRect,tileGraphics);

            tileGraphics.setColor(0x000000);

            tileImage.getRGB(pixels,0, 256, 0, 0, 256, 256);

            // Any pixel with RGB exactly 0, background or drawn, becomes fully transparent for the
            // alpha image.
            for (int i = 0; i < pixels.length; i++) {
                if ((pixels[i] & 0xffffff) == 0)
                    pixels[i] = 0;
            }
            Image image = Image.createRGBImage(pixels, 256, 256, true);
            // MPAD defaults to 1, so download checks run unless the setting is changed.
            if (GameApp.getIntSetting("MPAD", 1) == 1) {
                if (downloader == null) {
                    downloader = new MapDownloader(this);
                }
                GameApp.mainPage.post(new DownloadPoller(this));
            } else {
                downloader=null;
            }
            return image;

        } catch (Exception ex) {
            return null;
        }
    }

    public final void start() {
    }

    /**
     * All keys get the same priority.
     */
    public final int priorityOf(long key) {
        return 1;
    }

    public final void store(long key, byte[] body) {
    }

    public final void cancel(long key) {
    }

    /**
     * Exceptions during cleanup are printed so super.dispose still runs.
     */
    public final void dispose() {
        try {
            tileGraphics = null;
            tileImage = null;
            pixels = null;
            if (layers != null) {
                for (int i = 0; i < layers.length; i++) {
                    layers[i].releaseAll();
                    layers[i] = null;
                }
                layers = null;
            }
            if (downloader != null) {
            	MapDownloader md;
                if ((md = downloader).pendingLists != null) {
                    for (int i = 0; i < (md).pendingLists.length; i++) {
                        (md).pendingLists[i].removeAllElements();
                        (md).downloadLists[i].removeAllElements();
                    }
                    (md).pendingLists = null;
                    (md).downloadLists = null;
                    (md).layerBusy = null;
                }
                (md).owner = null;
                downloader = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.dispose();
    }
}
