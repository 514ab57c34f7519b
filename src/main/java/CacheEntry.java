final class CacheEntry
{
    FeatureArchive data       = null;

    String fileName   = null;

    Rect  bounds     = null;

    long          lastAccess = 0;

    CacheEntry(MapLayer2 owner) {
    }
}
