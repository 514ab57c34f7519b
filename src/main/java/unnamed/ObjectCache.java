/*
 * Holds a fixed number of key/value pairs and replaces the least recently used one. Both get and
 * put stamp the entry they touch with the current time. put overwrites either the entry with an
 * equal key or the one with the oldest stamp.
 */
package unnamed;

/**
 * 对象的缓存，用于缓存一些数据。
 * 注意，缓存满时替换最久未使用的数据。
 */
public final class ObjectCache {
    /**
     * Allocated at full size up front. Empty slots have a null key and time 0, so they are filled
     * before any used slot is replaced.
     */
    public ObjectCache.Entry[] list = null;

    /**
     * 构造方法。
     * @param cacheSize 缓存的数量
     */
    public ObjectCache(final int cacheSize) {
        // Every slot gets its own Entry, so get and put never see a null slot.
        list = new ObjectCache.Entry[cacheSize];
        // 初始化
        for (int i = 0; i < list.length; i++) {
            list[i] = new ObjectCache.Entry();
        }
    }

    /**
     * 获取
     */
    public Object get(final Object key) {
        // 查找一个
        for (int i = 0; i < list.length; i++) {
            // equals is called on the argument, so a null key throws NullPointerException.
            if (key.equals(list[i].key)) {
                list[i].time = System.currentTimeMillis();

                return list[i].value;
            }
        }

        // 找不到则返回空
        return null;
    }

    /**
     * 插入，如果有的话，则使用替换。
     */
    public void put(final Object key, final Object value) {
        // 查找最长时间不用的
        long oldestTime = list[0].time;
        // Slot 0 is the first candidate, so put needs a cache size of at least 1.
        int oldest = 0;

        // 查找当前或最长时间未用到对象
        for (int i = 0; i < list.length; i++) {
            // A slot with an equal key wins even if an older slot was seen before it, because the
            // break overrides the candidate.
            if (key.equals(list[i].key)) {
                oldest = i;

                break;
            }
            // 还没有
            else {
                // Strict less-than keeps the lowest index among equal stamps; with times 5, 3, 0
                // the slot at index 2 is chosen.
                if (list[i].time < oldestTime) {
                    oldestTime = list[i].time;
                    oldest = i;
                }
            }
        }

        // 填入
        list[oldest].key = key;
        list[oldest].time = System.currentTimeMillis();
        list[oldest].value = value;
    }

    /**
     * 输出
     */
    public String toString() {
        // Lists only occupied slots, each with its index and key.
        String r = "Cache len " + list.length
                + "\n";

        for (int i = 0; i < list.length; i++) {
            if (list[i].key != null) {
                r += i + " " + list[i].key.toString() + "\n";
            }
        }

        return r;
    }

    /**
     * 缓存入口
     */
    private static final class Entry {
        public Object key = null;
        public Object value = null;
        public long time = 0;
    }
}
