/*
 * Attaches show-menu and cancel commands to a MapForm and listens for them, asking the form to
 * refresh its menu when show-menu is chosen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class MenuBinder implements CommandListener {
	public MapForm view = null;
	public Command showMenuCommand = null;
	public Command cancelCommand = null;

	/**
	 * The view must be a Canvas, since the constructor casts it to set this listener.
	 */
	public MenuBinder(MapForm view) {
		this.view = view;
		showMenuCommand = new Command("显示菜单", Command.OK, 1);
		cancelCommand = new Command("取消", Command.OK, 2);

		((Displayable) view).addCommand(showMenuCommand);
		((Displayable) view).addCommand(cancelCommand);
		((Canvas) view).setCommandListener(this);
	}

	/**
	 * Cancel also reaches this listener but is ignored.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == showMenuCommand) {
			view.refreshMenu();
		}
	}
}
