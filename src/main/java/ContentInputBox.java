/*
 * A text box of up to 1024 characters with cancel and send commands; send hands the typed string
 * to the MessageTarget, and both commands return to that target through the page stack.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ContentInputBox extends BaseTextScreen implements CommandListener {
	private Command cancelCommand;
	private Command sendCommand;
	private MessageTarget listener = null;
	public ContentInputBox(MessageTarget listener) {
		super("内容", "", 1024);
		cancelCommand = new Command("取消", Command.BACK, 1);
		sendCommand = new Command("发送", Command.OK, 1);
		super.addCommand(cancelCommand);
		super.addCommand(sendCommand);
		super.setCommandListener(this);
		this.listener = listener;
	}

	public final void commandAction(Command c, Displayable d) {
		if(c == cancelCommand){
			GameApp.showPageOnStack(listener);
		}else if(c == sendCommand){
			// The text is sent before navigating back.
			listener.send(getString());
			GameApp.showPageOnStack(listener);
		}
	}
}
