/*
 * Menu handler that records the chosen menu item and, on a command, pushes its NavListener screen.
 */
package unnamed;

public class ScreenHandler implements ActionTarget, Handler {
	public NavListener screen = null;
	public MenuItem target = null;

	public final boolean onMenuAction(Context ctx, MenuItem currentMenu) {
		this.target = currentMenu;
		return true;
	}

	public final boolean isEnabled() {
		return true;
	}

	public final MenuItem getCurrent() {
		return this.target;
	}

	public final boolean setOption(String key, Object value) {
		return true;
	}

	/**
	 * The NavListener is created on first use and reused, so every command pushes the same screen
	 * instance.
	 */
	public final void onCommand(Action command) {
		if (this.screen == null)
			this.screen = new NavListener();

		AppContext.pushScreen(this.screen);
	}
}
