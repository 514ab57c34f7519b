/**
 * Holds a root's path, total size in bytes and writability, used to rank candidate storage roots.
 */
final class StorageRoot {
    String path;
    long totalBytes;
    boolean writable;

    StorageRoot(StorageLocator locator, String path, long totalSize, boolean isWritable) {
        this.path = path;
        this.totalBytes = totalSize;
        this.writable = isWritable;
    }
}
