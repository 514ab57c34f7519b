/**
 * A thread which passes the negative command of a component to its command
 * handler.
 */
final class SecondaryCommandThread extends Thread {

	/** The component whose command is run */
	private final BrowserWidget component;

	/** Creates a new Thread */
	SecondaryCommandThread(BrowserDisplay disp, BrowserWidget c) {
		this.component = c;
	}

	/** Passes the negative command to the command handler */
	public final void run() {
			// The handler and the command are read when the thread runs, not when it is created. A
			// null handler throws here.
			this.component.commandListener.handleCommand(this.component.negativeCommand, this.component);
	}
}
