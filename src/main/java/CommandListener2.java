/**
 * Receives commands on the thread started by CommandDispatchThread.
 */
public interface CommandListener2
{
    void handleCommand(MessageInfo command);
}
