/**
 * One key, value and last-use time; a new slot has timestamp 0.
 */
public final class LruCacheSlot
{
	public Object key = null;
	public Object value = null;
	public long timestamp = 0L;

	LruCacheSlot(LruCache cache) {
	}
}
