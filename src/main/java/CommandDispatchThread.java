/**
 * Runs one command on a fresh thread, so handleCommand is not called on the caller's thread. A
 * null command does nothing.
 */
public final class CommandDispatchThread extends Thread
{
    private CommandListener2 listener;
    private MessageInfo command;

    
    private CommandDispatchThread(CommandListener2 listener, MessageInfo command)
    {
        this.listener = listener;
        this.command = command;
    }

    public static void dispatch(CommandListener2 listener, MessageInfo command)
    {
        (new CommandDispatchThread(listener, command)).start();
    }

    public final void run()
    {
		if (this.command != null) {
			this.listener.handleCommand(this.command);
		} else {
			CommandListener2 listener = this.listener;
		}
    }
}
