// Stand-in for the in-app browser's UI library: the command of an alert button.
import javax.microedition.lcdui.Command;

public final class AlertCommand extends Command {

	public AlertCommand(String label, int type, int priority) {
		super(label, type, priority);
	}

	/** The command handles its own button */
	public AlertCommand getHandler() {
		return this;
	}

	/** Closes the alert the button is shown on */
	public void handle(ButtonBar button) {
		BrowserDisplay.getInstance().close(button);
	}
}
