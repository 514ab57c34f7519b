// Stand-in for the in-app browser's UI library: the command callback of its widgets.
import javax.microedition.lcdui.Command;

public interface CommandHandler {

	/** Called with the command that was fired and the widget it was fired on */
	void handleCommand(Command c, BrowserWidget w);
}
