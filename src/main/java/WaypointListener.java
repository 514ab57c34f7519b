/**
 * Callback that receives a MessageInfo through its single method, handle.
 */
public interface WaypointListener
{
    void handle(MessageInfo msg);
}
