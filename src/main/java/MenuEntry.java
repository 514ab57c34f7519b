/**
 * One registered main-menu entry: its id and the menu item built for it.
 */
public final class MenuEntry {
	public int id;
	public MenuNode item;

	public MenuEntry(int id, MenuNode item) {
		this.id = id;
		this.item = item;
	}
}
