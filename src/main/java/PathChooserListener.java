/**
 * Accepts a null path outright, or a path for which GeoUtil.prepareCacheDir succeeds, and marks
 * the owning StorageLocator's directoryReady flag whenever it accepts.
 */
public final class PathChooserListener
implements FileAcceptor {
    private StorageLocator owner;

    public PathChooserListener(StorageLocator owner) {
        this.owner = owner;
    }

    public final boolean accept(String path) {
        if (path == null) {
            this.owner.directoryReady = true;
            return true;
        }
        boolean result = GeoUtil.prepareCacheDir(path);
        if (result) {
            this.owner.directoryReady = true;
        }
        return result;
    }
}
