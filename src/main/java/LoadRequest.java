/**
 * Holds one load job: callback, cache key, path, retry count and the loaded bytes.
 */
public final class LoadRequest
{
  public TileImage callback = null;
  
  String path = null;
  
  public long key = 0L;
  
  public int retries = 0;
  
  public byte[] data = null;
  
  public LoadRequest(TileImage callback, long key, String path)
  {
    this.callback = callback;
    this.path = path;
    this.key = key;
  }
}
