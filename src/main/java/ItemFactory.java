import java.util.Vector;

/**
 * Registry of the main menu's entries. Each entry holds a menu item built once; the menu is put
 * together from them by id.
 */
public final class ItemFactory {
	public Vector entries = new Vector();

	/**
	 * Without a listener, a chosen item goes to the menu's sender.
	 */
	public final MenuEntry register(int id, String title, String icon) {
		return registerWithListener(id, title, icon, null);
	}

	public final MenuEntry registerWithListener(int id, String title, String icon, WaypointListener listener) {
		MenuNode item = new MenuNode(id, title, null);
		item.iconName = icon;
		item.sender = listener;
		MenuEntry entry = new MenuEntry(id, item);
		entries.addElement(entry);
		return entry;
	}

	/**
	 * Entry of a loaded module. The module's menu path is not needed here, since the menu finds
	 * the entry by its id.
	 */
	public final MenuEntry createEntry(int id, String title, String icon, WaypointListener listener, int[] path) {
		return registerWithListener(id, title, icon, listener);
	}
}
