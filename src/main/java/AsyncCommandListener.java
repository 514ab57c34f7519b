/**
 * Callback that receives a command; CommandDispatchThread calls it on a separate thread.
 */
public interface AsyncCommandListener
{
    void handleCommand(MessageInfo command);
}
