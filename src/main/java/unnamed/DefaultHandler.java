/*
 * Menu handler that records the chosen menu item and pushes a new DiaryScreen on each command;
 * options are accepted and ignored.
 */
package unnamed;

public class DefaultHandler implements ActionTarget, Handler {
	public MenuItem owner = null;

	public final MenuItem getCurrent() {
		return this.owner;
	}

	public final boolean onMenuAction(Context context, MenuItem item) {
		this.owner = item;
		return true;
	}

	public final boolean setOption(String key, Object value) {
		return true;
	}

	public final boolean isEnabled() {
		return true;
	}

	public final void onCommand(Action action) {
		AppContext.pushScreen(new DiaryScreen());
	}
}
