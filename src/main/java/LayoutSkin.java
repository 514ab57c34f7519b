/**
 * Skin extension adding layout readiness, getting a layout by width and setting one.
 */
public abstract interface LayoutSkin extends Skin {

  public abstract boolean isLayoutReady();

  public abstract ItemHolder getLayout(int width);

  public abstract void setLayout(ItemHolder v);
}
