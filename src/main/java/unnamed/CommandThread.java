/*
 * Runs a menu command on a new thread: dispatch hands the command to a handler. Without a handler,
 * run instead passes the event to the listener when both are set.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class CommandThread extends Thread {
	public CommandHandler target = null;
	public ActionListener listener = null;
	public Command command = null;
	public Marker event = null;

	public static void dispatch(CommandHandler target, Command command) {
		CommandThread thread = new CommandThread();
		thread.target = target;
		thread.command = command;
		thread.start();
	}

	public final void run() {
		if (target != null) {
			if (command != null) {
				target.handleCommand(command);
			}
		} else if (listener != null && event != null) {
			listener.onCommand(event);
		}
	}
}
