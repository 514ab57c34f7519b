/**
 * Fixed cache of 15 slots, matched by key equality. put reuses the slot whose key matches.
 * Otherwise it overwrites the first slot with the smallest timestamp, so unused slots (timestamp
 * 0) fill in index order before any eviction. Timestamps come from GameApp.startMillis, so every
 * use within one loop pass gets the same time. get scans every slot and returns null on a miss.
 */
public final class LruCache
{
    public LruCacheSlot[] entries = null;


	public LruCache(int capacity) {
		this.entries = new LruCacheSlot[15];
		for (int i = 0; i < this.entries.length; i++) {
			this.entries[i] = new LruCacheSlot(this);
		}
	}

	public final void put(Object key, Object value) {
		int evict = 0;
		long minTime = this.entries[0].timestamp;
		for (int j = 0; j < this.entries.length; j++) {
			LruCacheSlot e = this.entries[j];
			if (key.equals(e.key)) {
				evict = j;
				break;
			}
			if (e.timestamp < minTime) {
				minTime = e.timestamp;
				evict = j;
			}
		}
		LruCacheSlot entry = this.entries[evict];
		entry.key = key;
	entry.timestamp = GameApp.startMillis;
		entry.value = value;
	}

	/**
	 * A hit refreshes the slot's timestamp, so recently read entries are evicted last.
	 */
	public final Object get(Object key) {
		for (int i = 0; i < this.entries.length; i++) {
			LruCacheSlot e = this.entries[i];
			if (key.equals(e.key)) {
				e.timestamp = GameApp.startMillis;
				return e.value;
			}
		}
		return null;
	}

	public final String toString() {
		String s = "Cache len " + this.entries.length + "\n";
		for (int i = 0; i < this.entries.length; i++) {
			LruCacheSlot e = this.entries[i];
			if (e.key != null) {
				s = s + i + " " + e.key.toString() + "\n";
			}
		}

		return s;
	}
}
