/**
 * A thread which passes the positive command of a component to its command
 * handler.
 */
final class PrimaryCommandThread extends Thread {

	/** The component whose command is run */
	private final BrowserWidget component;

	/** Creates a new Thread */
	PrimaryCommandThread(BrowserDisplay disp, BrowserWidget c) {
		this.component = c;
	}

	/** Passes the positive command to the command handler */
	public final void run() {
		// The handler and the command are read when the thread runs, not when it is created. A
		// null handler throws here.
		this.component.commandListener.handleCommand(this.component.positiveCommand, this.component);
	}
}
