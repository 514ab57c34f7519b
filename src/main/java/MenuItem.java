/**
 * Holds a menu entry's title, subtitle, icon name and id together with a page class, and creates a
 * fresh page from that class on demand.
 */
public final class MenuItem {
    private Class itemClass;

    public String title;
    public String subtitle;
    public String icon;
    public int id;

    /**
     * 
     * @param className
     *            this class must implements interface Skin
     */

    public MenuItem(Class className, int id, String title, String subTitle, String icon) {
        this.title = null;
        this.subtitle = null;
        this.icon = null;
        this.id = -1;
        this.itemClass = className;
        this.id = id;
        this.title = title;
        this.subtitle = subTitle;
        this.icon = icon;
    }

    public final Skin createPage() {
        try {
            // Needs a public no-argument constructor; any failure, including a non-Skin class,
            // calls GameApp.hookResume and yields null.
            Skin newItem = (Skin) this.itemClass.newInstance();
            return newItem;
        } catch (Exception e) {
            GameApp.hookResume();
        }

        return null;
    }

}
