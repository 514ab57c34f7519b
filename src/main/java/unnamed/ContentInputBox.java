/*
 * Collects text for the DiaryScreen given to the constructor. The send command passes the entered
 * string to sendReply and then shows that screen again, while cancel only shows it again.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * 内容输入框
 */
public final class ContentInputBox extends InputBase implements CommandListener {
    public DiaryScreen callback = null;
    public Command cancelCommand, sendCommand;

    public ContentInputBox(final DiaryScreen s) {
        super("内容", "", 1024);
        cancelCommand = new Command("取消", Command.BACK, 1);
        sendCommand = new Command("发送", Command.OK, 1);
        this.callback = s;
        addCommand(cancelCommand);
        addCommand(sendCommand);
        setCommandListener(this);
    }

    public void commandAction(final Command c,
            final Displayable s) {
        // 取消
        if (c == cancelCommand) {
            AppController.pushScreen(callback);
        } else if (c == sendCommand) {
            // sendReply is called before the diary screen is pushed back, so cancel differs from
            // send only in skipping the reply.
            callback.sendReply(getString());
            AppController.pushScreen(callback);
        }
    }
}
