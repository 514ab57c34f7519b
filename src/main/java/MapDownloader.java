/*
 * Asks the server for offline map packs near the view and downloads those the user accepts.
 * Request ids carry the kind in the low byte (0 for an info query, 1 for a file download) and the
 * layer index in the next byte, so onResult can route each reply. An info reply is checked against
 * already-queued URLs and the path rule, shown in a prompt, and on acceptance a DownloadTask is
 * queued and the file fetched into a temp buffer. The download reply copies that buffer to the
 * local path and reopens the layer.
 */
import java.util.Random;
import java.util.Vector;

final class MapDownloader implements ResponseListener {
    OfflineTileSource owner       = null;
    /**
     * Centre of the last info query, MAX_VALUE before the first; DownloadPoller measures moves
     * from it.
     */
    int               lastRequestX  = Integer.MAX_VALUE;
    int               lastRequestY  = Integer.MAX_VALUE;
    /**
     * Centre seen by the last poll, used to skip unchanged views.
     */
    int               viewX         = Integer.MAX_VALUE;
    int               viewY         = Integer.MAX_VALUE;

    /**
     * Per-layer arrays created by DownloadPoller and nulled by dispose; onResult returns early
     * while they are null.
     */
    Vector[]          pendingLists  = null;
    Vector[]          downloadLists = null;
    boolean[]         layerBusy     = null;

    MapDownloader(OfflineTileSource owner) {
        this.owner = owner;
    }

    final void checkLayer(Waypoint center, String name, int layerIndex) {
        lastRequestX = center.x;
        lastRequestY = center.y;
        // Layer 2 gives id 0x200: low byte 0 marks an info query; only the low 8 bits of the layer
        // index survive the decode.
        int id = (layerIndex << 8);
        ServerApi.requestVectorMapFileInfo(id, name,
                center.x, center.y, this);
    }

    public final void onResult(Request request) {

        if ((request.id & 0xFF) == 0) {

            if (downloadLists == null)
                return;
            int layerIndex = (int) ((request.id >> 8) & 0xFF);
            if (request.sent) {
                JsonItem json = request.getParsedResponse();
                // A reply without an "error" key carries url, path, size and type; a missing or
                // non-numeric size makes Integer.parseInt throw.
                if (json.getItemByKey("error") == null) {
                    String url = json.getStringByKey("url");
                    String localPath = json.getStringByKey("path");
                    int size = Integer.parseInt(json
                            .getStringByKey("size"));
                    String type = json.getStringByKey("type");
                    boolean queued = false;

                    for (int i = 0; i < downloadLists[layerIndex].size(); i++) {

                        DownloadTask d = (DownloadTask)
                        downloadLists[layerIndex]
                                .elementAt(i);
                        if (d.url.equals(url)) {
                            queued = true;
                            break;
                        }
                    }
                    // URL already queued: the busy flag stays set until that download replies.
                    if (queued) {
                    } else if (!isContainedPath(localPath)) {
                        layerBusy[layerIndex] = false;
                    } else {
                        // queued代表该文件是否已加入下载队列
                        String text = "发现离线地图包,是否下载?\n类型：";
                        // Known type tags add a display name; an unknown tag adds nothing.
                        if (type.equals("CONTOUR/")) {
                            text = text + "等高线";
                        } else if (type.equals("CITY/")) {
                            text = text + "城市信息";
                        } else if (type.equals("VILLAGE/")) {
                            text = text + "村镇信息";
                        } else if (type.equals("TRACK_WAY/")) {
                            text = text + "星途足迹";
                        } else if (type.equals("WATER/")) {
                            text = text + "水系-河流和湖泊";
                        }
                        // Integer division in MiB: 5,500,000 bytes shows 5M and anything under 1
                        // MiB shows 0M.
                        text = text + "\n大小：" + (size / 1024 / 1024) + "M\n";
                        text = text + "下载地址：" + url + "\n";
                        text = text + "本地路径：" + (localPath);

                        // Only a return of 1 queues the download; any other result frees the
                        // layer.
                        if (1 == MessageBox.show(null, "提示", text, 1, 30000)) {
                            DownloadTask task = new DownloadTask(this);
                            task.url = url;
                            task.localPath = localPath;

                            FileStorage ds = GameApp.createBuffer();
                            // Random seeded with url.hashCode() gives the same temp name for the
                            // same URL.
                            ds.open("temp/"
                                    + String.valueOf(new Random(url.hashCode())
                                            .nextInt()) + ".tmp");
                            // Low byte 1 marks a download reply for this layer.
                            int id = 1 | (layerIndex << 8);
                            // The task is queued before sending so the reply can find it by URL.
                            downloadLists[layerIndex].addElement(task);
                            ServerApi.sendWithCallback(id, url, ds, this);

                        } else {
                            layerBusy[layerIndex] = false;
                        }

                    }
                } else {
                    layerBusy[layerIndex] = false;
                }

            } else {
                layerBusy[layerIndex] = false;
            }
        }

        else if ((request.id & 0xFF) == 1) {
            if (downloadLists == null)
                return;
            int layerIndex = (int) ((request.id >> 8) & 0xFF);
            // Frees the layer before the lookup, so even an unmatched reply ends its round.
            layerBusy[layerIndex] = false;
            DownloadTask task = null;
            for (int i = 0; i < downloadLists[layerIndex].size(); i++) {
                DownloadTask t = (DownloadTask) downloadLists[layerIndex]
                        .elementAt(i);
                if (t.url.equals(request.url)) {
                    downloadLists[layerIndex].removeElementAt(i);
                    task = t;
                    break;
                }
            }
            if (task == null)
                return;
            if (request.sent) {
                // The temp buffer is rewound, the destination emptied, the bytes copied, then the
                // layer closed and reopened to read the new file.
                request.handler.seek(0);
                FileStorage ds = GameApp.createBuffer();
                ds.open(task.localPath);
                ds.truncate(0);
                request.handler.copyTo(ds);
                ds.closeFile();
                owner.layers[layerIndex].close();
                owner.layers[layerIndex].open();

                GameApp.getSkinModel().refreshTileLayer();
            }
            // The temp buffer is deleted and closed whether or not the download succeeded.
            request.handler.delete();
            request.handler.closeFile();
        }
        request.clear();
    }

    /**
     * False for null or for any path with a ".." component after backslashes become slashes:
     * "maps/../x" fails, "maps/a..b" passes.
     */
    private static boolean isContainedPath(String path) {
        if (path == null)
            return false;
        String[] parts = Utils.splitByChar(path.replace('\\', '/'), '/');
        for (int i = 0; i < parts.length; i++) {
            if ("..".equals(parts[i]))
                return false;
        }
        return true;
    }
}
