package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Asks for a track name and saves the given track data under it.
 */
public final class AddTraceForm extends BaseForm implements CommandListener {
    public TextField nameField = new TextField("轨迹名", "", 16, 0);

	public StringItem hintItem = new StringItem("", "请输入轨迹名称!");

    // standard command bindings
    public Command addCommand = new Command("增加", Command.OK, 1);
    public Command cancelCommand = new Command("取消", Command.BACK, 2);

    // parent screen to show when we're through
    public ScreenHost returnScreen;
	public byte[] data = null;

    public AddTraceForm(ScreenHost returnScreen, byte[] data2) {
        super("");

		data = data2;

        // assign return screen
        this.returnScreen = returnScreen;
        
        // assign UI elts
        this.append(nameField);
        this.append(hintItem);
                
        // bind cmds
        this.addCommand(addCommand);
        this.addCommand(cancelCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == addCommand) {
            boolean added = AppController.getMenu().saveTrace(nameField.getString(), data);
			if (!added) {
				return;
			}
            // go back to the parent screen
            AppController.pushScreen(returnScreen);
        } else if (c == cancelCommand) {
            // go back to the parent screen
            AppController.pushScreen(returnScreen);
        }
    } // commandAction
} // AddTraceForm
