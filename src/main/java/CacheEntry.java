/**
 * Groups a feature archive with its file name, bounds and last-access stamp.
 */
final class CacheEntry
{
    FeatureArchive data       = null;

    String fileName   = null;

    Rect  bounds     = null;

    long          lastAccess = 0;

    CacheEntry(VectorLayer owner) {
    }
}
