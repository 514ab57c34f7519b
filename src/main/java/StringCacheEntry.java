/**
 * Holds one cached string's record id, its key's hashCode and its stored timestamp.
 */
public final class StringCacheEntry
{  
  public StringCacheEntry(int recordId, int hash, long timestamp)
  {
    this.hash = hash;
    this.recordId = recordId;
    this.timestamp = timestamp;
  }
  
  public int hash;
  public long timestamp;
  public  int recordId;
}
