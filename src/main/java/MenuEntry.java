/**
 * One registered main-menu entry: its id and the menu item built for it.
 */
public final class MenuEntry {
	public int id;
	public MenuItem2 item;

	public MenuEntry(int id, MenuItem2 item) {
		this.id = id;
		this.item = item;
	}
}
