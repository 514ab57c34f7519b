/**
 * Keyed store contract extending Refreshable, so GameApp.shutdown calls its refresh during
 * teardown, and GameApp.getSettingsStore supplies a lazily made TrackManager as the instance.
 * Entries are reached by string key or by index and hold bytes, ints or strings, with boolean
 * results from most put methods. Keys also carry dirty, locked and enabled states and can be
 * touched or cleared, and SettingsListener callbacks are added and removed here.
 */
public abstract interface SettingsStore extends Refreshable {

  public abstract void addListener(SettingsListener settingsListener);

  public abstract void removeListener(SettingsListener settingsListener);

  public abstract String[] getKeys();

  public abstract int indexOf(String key);

  public abstract boolean containsKey(String key);

  public abstract void clear();

  public abstract boolean isEmpty();

  public abstract boolean removeKey(String key);

  public abstract RouteEditor getEntry(String key);

  public abstract void deleteKey(String key);

  public abstract void setVersion(int version);

  public abstract boolean putBytes(String key, byte[] data);

  public abstract boolean putInt(String key, int value);

  public abstract boolean putString(String key, String value);

  public abstract boolean equalsBytes(byte[] bytes, String key);

  public abstract boolean containsBytes(byte[] bytes, String key);

  public abstract void clearKey(String key);

  public abstract void setIndexedName(int i, String s);

  public abstract void flush();

  public abstract void setPage(ItemCounter itemCounter);

  public abstract void putBytesRaw(String key, byte[] bytes);

  public abstract void setOption(Waypoint waypoint, boolean enabled);

  public abstract void touchKey(String key);

  public abstract boolean hasKey(String key);

  public abstract boolean isDirty(String key);

  public abstract boolean isLocked(String key);

  public abstract boolean isEnabled(String key);

}
