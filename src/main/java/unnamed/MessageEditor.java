/*
 * Text box for writing a message for an AboutForm. Send passes the text to the owner's sendMessage
 * and then shows the owner, while cancel only shows the owner again.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class MessageEditor extends InputBase implements CommandListener
{
	public Command cancelCommand = new Command("取消", Command.BACK, 1);
	public Command sendCommand = new Command("发送", Command.OK, 1);
	public AboutForm owner = null;

	public MessageEditor(AboutForm aboutForm) {
		super("内容", "", 1024);
		owner = aboutForm;
		addCommand(cancelCommand);
		addCommand(sendCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command cmd, Displayable display) {
		if (cmd == cancelCommand) {
			AppController.pushScreen(owner);
		} else if (cmd == sendCommand) {
			owner.sendMessage(getString());
			AppController.pushScreen(owner);
		}
	}
}
