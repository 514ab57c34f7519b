/*
 * Coordinates keyed load requests between a server fetch and a ResourceLoader worker. submit ranks
 * requests by priorityOf and sends the first priority-0 request for each key to ServerApi when
 * downloading is allowed; the rest go to the worker. onResult stores accepted data through store,
 * attaches it to every pending request for that key, and clears those requests. The pending Vector
 * is shared by submit, onResult and remove, and subclasses supply priorityOf, getItem, store,
 * cancel and start.
 */
import java.util.Vector;

public abstract class AbstractTaskQueue implements ResponseListener, TaskQueueListener {
    public boolean stopped = false;
    /**
     * Created and started by the constructor. Once dispose clears it, results and batches are no
     * longer enqueued.
     */
    private ResourceLoader worker = null;
    /**
     * Requests waiting for a server response; several may share a key.
     */
    private Vector pending = new Vector();
    // alphabet for writing a key as text, five bits per character
    private static char[] BASE32_CHARS = {'4', 'K', '7', 'H', 'U', 'I', 'C', 'R', 'B', 'L', 'J', '1', 'E', 'A', 'F', 'D', '2', 'P', '5', '3', '6', 'T', 'S', 'N', 'Q', '9', 'O', '0', 'V', 'G', 'M', '8'};

    public AbstractTaskQueue() {
        this.worker = new ResourceLoader(this);
        this.worker.start();
    }

    public final void stop() {
        if (this.worker != null) {
            this.worker.cancelAll();
        }
    }

    public final void remove(long key) {
        // Walks backwards so that removing an element does not skip the one after it, and calls
        // GameApp.setRefresh once per matching request.
        for (int i = this.pending.size() - 1; i >= 0; i--) {
            LoadRequest loadRequest = (LoadRequest) this.pending.elementAt(i);
            if (loadRequest.key == key) {
                GameApp.setRefresh(key);
                this.pending.removeElementAt(i);
            }
        }
    }

    private void addNew(Vector requests) {
        for (int i = 0; i < requests.size(); i++) {
            LoadRequest loadRequest = (LoadRequest) requests.elementAt(i);
            this.pending.addElement(loadRequest);
            boolean alreadyPending = false;
            // The bound size() - 1 leaves out the request just appended, so only earlier entries
            // count as duplicates.
            for (int j = 0; j < this.pending.size() - 1; j++) {
                if (((LoadRequest) this.pending.elementAt(j)).key == loadRequest.key) {
                    alreadyPending = true;
                    break;
                }
            }
            // only the first pending request for a key starts a download
            if (!alreadyPending) {
                ServerApi.requestMapTile(loadRequest.key, loadRequest.key, loadRequest.path, this);
            }
        }
    }

    public final void onResult(Request request) {
        byte[] data = null;
        // accept data that starts with a known tile marker or a GIF or PNG header
        if (request.sent && (data = request.getResponseData()) != null && data.length != 0 && (data[0] == 0 || data[0] == 1 || data[0] == -1 || data[0] == 2 || (data[0] == 71 && data.length >= 3 && data[1] == 73 && data[2] == 70) || Utils.isPng(data, 0, data.length))) {
            store(request.id, data);
            byte[] tileData = data;
            for (int i = this.pending.size() - 1; i >= 0; i--) {
                LoadRequest loadRequest = (LoadRequest) this.pending.elementAt(i);
                if (loadRequest.key == request.id) {
                    loadRequest.data = tileData;
                    if (this.worker != null) {
                        this.worker.enqueue(loadRequest);
                    }
                }
            }
        }
        // Runs whether or not the data passed the check, so a failed key leaves nothing pending
        // and a later submit can request it again.
        for (int i = this.pending.size() - 1; i >= 0; i--) {
            LoadRequest loadRequest = (LoadRequest) this.pending.elementAt(i);
            if (loadRequest.key == request.id) {
                this.pending.removeElementAt(i);
            }
        }
    }

    protected abstract int priorityOf(long key);

    /**
     * Empties the caller's Vector and keeps each priority in the retries field, then sorts so
     * lower values come first, e.g. priorities 2, 0, 1 become 0, 1, 2.
     */
    public final void submit(Vector queue) {
        LoadRequest[] requests = new LoadRequest[queue.size()];
        queue.copyInto(requests);
        queue.removeAllElements();
        for (int i = 0; i < requests.length; i++) {
            requests[i].retries = priorityOf(requests[i].key);
        }
        LoadRequest[] sorted = requests;
        int length = requests.length;
        for (int i = 0; i < sorted.length; i++) {
            if (sorted[i] != null) {
                for (int j = i + 1; j < length; j++) {
                    if (sorted[j] != null && sorted[j].retries < sorted[i].retries) {
                        LoadRequest swap = sorted[j];
                        sorted[j] = sorted[i];
                        sorted[i] = swap;
                    }
                }
            }
        }
        // Priority-0 requests are downloaded only when the network is available and auto-download
        // is on, and are nulled out of the array; with priorities 0, 1, 2 the worker then gets
        // null, 1, 2.
        if (GameApp.isNetworkAvailable() && GameApp.autoDownloadMap) {
            Vector toDownload = new Vector();
            for (int i = 0; i < requests.length; i++) {
                if (requests[i] != null && requests[i].retries == 0) {
                    toDownload.addElement(requests[i]);
                    requests[i] = null;
                }
            }
            if (toDownload.size() > 0) {
                addNew(toDownload);
            }
        } else {
            // Without downloading, priority-0 requests are dropped rather than given to the
            // worker.
            for (int i = 0; i < requests.length; i++) {
                if (requests[i].retries == 0) {
                    requests[i] = null;
                }
            }
        }
        if (this.worker != null) {
            this.worker.enqueueBatch(requests);
        }
    }

    public void dispose() {
        this.stopped = true;
        this.worker = null;
    }

    /**
     * Writes the lowest five bits first as an index into BASE32_CHARS: key 33 gives index 1, then
     * after shifting to 1, index 1 again.
     */
    public static String toBase32(long key) {
        StringBuffer buffer = new StringBuffer(7);
        while (key != 0) {
            buffer.append(BASE32_CHARS[(int) (key & 31)]);
            key >>= 5;
        }
        return buffer.toString();
    }

    public abstract Object getItem(long key);

    public abstract void store(long key, byte[] data);
}
