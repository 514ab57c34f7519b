/*
 * Holds one download's name, expected size, target ImageLoader, progress counter and received
 * bytes, initially null.
 */
package unnamed;

public final class DownloadTask {

    public String name;
    public long size;
    public ImageLoader target;
    public int progress = 0;
    public byte[] data = null;

    public DownloadTask(ImageLoader target, long size, String name) {
        this.target = target;
        this.name = name;
        this.size = size;
    }
}
