/*
 * Asks the user for a directory name and hands it to the FileBrowser that opened it. Create
 * returns to the browser only when createDirectory reports success. Cancel returns with nothing
 * created.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class CreateDirDialog extends BaseTextScreen implements
		CommandListener {

	private FileBrowser browser = null;
	private javax.microedition.lcdui.Command cancelCommand = new Command(
			"取消", Command.BACK, 1);
	private javax.microedition.lcdui.Command createCommand = new Command(
			"创建", Command.OK, 1);

	CreateDirDialog(FileBrowser browser) {
		super("请输入目录名", "", 100);
		this.browser = browser;
		super.setCommandListener(this);
		super.addCommand(this.cancelCommand);
		super.addCommand(this.createCommand);
	}

	
	public final void commandAction(javax.microedition.lcdui.Command c, Displayable d) {
		if (c == this.createCommand) {
			String dirName = super.getString();
			// On failure createDirectory has already shown a message, so the dialog stays open and
			// the name can be edited and retried.
			if (this.browser.createDirectory(dirName)) {
				GameApp.showPageOnStack(this.browser);
			}
		} else if (c == this.cancelCommand) {
			GameApp.showPageOnStack(this.browser);
		}
	}

}
