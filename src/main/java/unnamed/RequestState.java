/*
 * Groups the state of one request: request and response GpsFix buffers, the connection, finished
 * and cancelled flags, received data, retry count, status code, keep-alive flag and ViewState
 * parts. It has fields only and no logic.
 */
package unnamed;

public final class RequestState {
    public GpsFix requestBuffer = new GpsFix();
    public GpsFix responseBuffer = new GpsFix();
    public DataChannel connection = null;
    public boolean finished = false;
    public boolean cancelled = false;
    public byte[] data = null;
    public int retryCount = 0;
    public int statusCode = 0;
    public boolean keepAlive = false;
    public ViewState[] parts = null;
}
