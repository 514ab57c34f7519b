import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Full-screen text editor. Both commands first go back to returnTo (the current page when it is
 * null); OK then hands the text to the callback with the reason code and point, and cancel hands
 * back null.
 */
public final class TextInputForm extends BaseTextScreen implements CommandListener {
	public Waypoint point = null;
	public String value = null;
	private ResultCallback callback = null;
	private int reason = 0;
	private Command cancelCommand = new Command("取消", Command.BACK, 1);
	private Command okCommand = null;

	public TextInputForm(String title, String text, ItemCounter returnTo, ResultCallback callback, int reason) {
		this(title, text, returnTo, callback, reason, "确定");
	}

	public TextInputForm(String title, String text, ItemCounter returnTo, ResultCallback callback, int reason, String okLabel) {
		super(title, text, 1024);
		this.parentScreen = returnTo;
		this.callback = callback;
		this.reason = reason;
		this.okCommand = new Command(okLabel, Command.OK, 1);
		super.addCommand(this.cancelCommand);
		super.addCommand(this.okCommand);
		super.setCommandListener(this);
	}

	/**
	 * Called when the box is shown: a value set after construction replaces the text.
	 */
	public final void onHide() {
		if (this.value != null) {
			super.setString(this.value);
			this.value = null;
		}
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == this.okCommand) {
			String text = super.getString();
			goBack();
			if (this.callback != null) {
				this.callback.onResult(this.reason, text, this.point);
			}
		} else if (c == this.cancelCommand) {
			goBack();
			if (this.callback != null) {
				this.callback.onResult(this.reason, null, this.point);
			}
		}
	}
}
