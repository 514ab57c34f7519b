/**
 * Component attached by SkinManager.loadSkins with its menu node; reports its view and readiness.
 */
public abstract interface Skin {

  public abstract boolean attach(SkinManager menu, MenuNode menuItem);

  public abstract MenuNode getView();

  public abstract boolean isReady();

}
