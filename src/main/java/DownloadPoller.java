/*
 * Checks whether the current map centre has offline data and, for each open layer lacking it, asks
 * the server for a pack. All state lives in the owner's MapDownloader: per-layer lists and busy
 * flags are created on the first poll, the last polled centre makes an unchanged view a no-op, and
 * a layer's busy flag is set when a query is sent. MapDownloader.onResult clears the flag when
 * that query's round ends.
 */
import java.util.Vector;

final class DownloadPoller implements Runnable {
    private OfflineTileSource owner;

    DownloadPoller(OfflineTileSource owner) {
        this.owner = owner;
    }

    public final void run() {
    	MapDownloader dl = owner.downloader;

        // the downloader is dropped when the map is switched or the pack check is turned off
        if (dl == null || !GameApp.isNetworkAvailable()) {
            return;
        }

        // Arrays are sized to the layer count and indexed like owner.layers.
        if (dl.pendingLists == null) {
            dl.pendingLists = new Vector[dl.owner.layers.length];
            dl.downloadLists = new Vector[dl.owner.layers.length];
            dl.layerBusy = new boolean[dl.owner.layers.length];
            for (int i = 0; i < dl.pendingLists.length; i++) {
                dl.pendingLists[i] = new Vector();
                dl.downloadLists[i] = new Vector();
            }
        }
        Waypoint center;
        // Same centre as the previous poll: nothing to check.
        if ((center = GameApp.getSkinModel().getCenterPoint()).x == dl.viewX
                && center.y == dl.viewY) {
            return;
        }

        dl.viewX = center.x;
        dl.viewY = center.y;
        for (int i = 0; i < dl.owner.layers.length; i++) {
        	VectorLayer layer;
            if ((layer = dl.owner.layers[i]).isOpen && !dl.layerBusy[i]) {
                // Any exception while checking a layer is swallowed so the remaining layers are
                // still tried.
                try {
                    if (!dl.owner.layers[i].hasDataAt(center.x,
                            center.y)) {
                        // With an empty pending list the query goes out at once; otherwise only
                        // after moving more than 50000 units on either axis from the last queried
                        // centre.
                        if (dl.pendingLists[i].size() == 0) {
                            dl.checkLayer(center,
                                    dl.owner.layers[i].layerName, i);
                            dl.layerBusy[i] = true;
                        } else {
                            if (Math.abs(center.x - dl.lastRequestX) > 50000
                                    || Math.abs(center.y
                                            - dl.lastRequestY) > 50000) {
                                dl.checkLayer(center,
                                        dl.owner.layers[i].layerName, i);
                                dl.layerBusy[i] = true;
                            }
                        }
                    } else {
                        // Data already present here, so pending entries for this layer are
                        // dropped.
                        dl.pendingLists[i].removeAllElements();
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
