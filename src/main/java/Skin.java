/**
 * A page that SkinManager attaches to its menu item; the item is null when the menu entry has no
 * title.
 */
public abstract interface Skin {

  public abstract boolean attach(SkinManager menu, MenuItem2 menuItem);

  public abstract MenuItem2 getView();

  public abstract boolean isReady();

}
