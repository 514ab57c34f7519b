/*
 * Builds the skin list from a MenuRegistry's items: each item creates its skin, gets a menu widget
 * through GameApp.createWidget when it has a title, and is attached before being listed. findSkin
 * returns the first listed skin of a class or subtype and caches it; clearSkins empties the list
 * and cache. skinsByName is filled only by registerSkin and is not read by the other methods.
 */
import java.util.Hashtable;
import java.util.Vector;

public class SkinManager {
  public Vector skins = new Vector();
  public Hashtable skinsByName = new Hashtable();
  public Hashtable skinCache = new Hashtable();

  public void loadSkins() {
    try {
      MenuRegistry menuRegistry = new MenuRegistry();
      Vector menuItems = menuRegistry.menuItems;
      for (int i = 0; i < menuItems.size(); i++) {
        MenuItem item = (MenuItem) menuItems.elementAt(i);
        try {
          Skin skin = item.createPage();
          MenuNode menuItem = null;
          if (item.title != null) {
            String v = item.subtitle;
            // The subtitle holds backtick-separated integers, e.g. 3`7 gives {3, 7}; a non-numeric
            // part throws and this item is skipped.
            String[] vs = Utils.splitByChar(v, '`');
            int[] values = new int[vs.length];
            for (int j = 0; j < values.length; j++)
              values[j] = Integer.parseInt(vs[j]);
            menuItem = GameApp.createWidget(item.id, item.title, item.icon,
                (WaypointListener) skin, values);
          }
          skin.attach(this, menuItem);

          // Reached only when creation and attach succeed; the catch leaves a failing item out and
          // the loop goes on.
          skins.addElement(skin);
        } catch (Exception exception) {
          new StringBuffer().append("Regester skin[").append(item.title)
              .append("] failed : ").append(exception.toString()).toString();
          GameApp.hookStop();
          GameApp.hookResume();
        }
      }
    } catch (Exception exception) {
      GameApp.hookResume();
    }
  }

  public Skin findSkin(Class clazz) {
    Skin skin;
    if ((skin = (Skin) skinCache.get(clazz)) != null)
      return skin;
    // A miss is not cached, so each one rescans the whole list.
    for (int i = 0; i < skins.size(); i++) {
      skin = (Skin) skins.elementAt(i);
      if (clazz.isAssignableFrom(skin.getClass())) {
        skinCache.put(clazz, skin);
        return skin;
      }
    }
    return null;
  }

  public void clearSkins() {
    for (int i = 0; i < skins.size(); i++) {
      Skin skin = (Skin) skins.elementAt(i);
      skin.isReady();
    }
    skins.removeAllElements();
    skinCache.clear();
  }

  public void registerSkin(Skin skin, String name) {
    skinsByName.put(name, skin);
  }
}
