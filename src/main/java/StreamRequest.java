/*
 * A Request placed in queue slot 1 with the default empty root, which also remembers the
 * HttpFetchThread running it; reset drops that thread.
 */
import java.io.ByteArrayOutputStream;

public final class StreamRequest extends Request
{
  private ByteArrayOutputStream buffer = null;
  public HttpFetchThread worker = null;

  public StreamRequest(long id, ResponseListener listener)
  {
    super(id, null, 1, listener);
  }

  public final void reset()
  {
    super.reset();
    this.worker = null;
  }

  public final void clear()
  {
    super.clear();
  }
}
