/**
 * Calls a listener's handleCommand on a new thread, one thread per dispatch call, so the caller
 * returns at once. When the command is null, the thread ends without calling the listener.
 */
public final class CommandDispatchThread extends Thread
{
    private AsyncCommandListener listener;
    private MessageInfo command;

    
    private CommandDispatchThread(AsyncCommandListener listener, MessageInfo command)
    {
        this.listener = listener;
        this.command = command;
    }

    public static void dispatch(AsyncCommandListener listener, MessageInfo command)
    {
        (new CommandDispatchThread(listener, command)).start();
    }

    public final void run()
    {
		if (this.command != null) {
			this.listener.handleCommand(this.command);
		} else {
			AsyncCommandListener listener = this.listener;
		}
    }
}
