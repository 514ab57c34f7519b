/**
 * Records one accepted pack download: source URL and local destination path.
 */
final class DownloadTask {
    String url       = null;
    String localPath = null;

    DownloadTask(MapDownloader owner) {
    }
}
