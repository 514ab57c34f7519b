/**
 * Callbacks a SettingsStore can register through addListener; each event comes in a key-only form
 * and most also carry an int value, covering adds, removals, updates, hiding, showing and locking.
 */
public interface SettingsListener {

  public abstract void onIntAdded(String key, int value);

  public abstract void onKeyAdded(String key);

  public abstract void onKeyRemoved(String key);

  public abstract void onIntRemoved(String key, int value);

  public abstract void onIntUpdated(String key, int value);

  public abstract void onKeyUpdated(String key);

  public abstract void onKeyHidden(String key);

  public abstract void onIntHidden(String key, int value);

  public abstract void onKeyShown(String key);

  public abstract void onIntShown(String key, int value);

  public abstract void onKeyLocked(String key);

}
