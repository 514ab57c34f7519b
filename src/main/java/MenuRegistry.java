/*
 * Fills menuItems in a fixed order with one MenuItem for each class looked up by name, each with a
 * number and an optional label, string and icon path. The po class is added only on BlackBerry.
 */
import java.util.Vector;

public final class MenuRegistry {

    // 所有item对应的配置
    public Vector menuItems;

    public MenuRegistry() {
        menuItems = new Vector();
        try {

            menuItems.addElement(new MenuItem(Class.forName("DiaryLauncher"), 26,
                    " 日记 ", "20" + "`0", "images_3/help_bbs.png"));

            menuItems.addElement(new MenuItem(Class.forName("TrackListLauncher"), 27,
                    " 轨迹 ", "3" + "`4", "images_2/my_tracks.png"));

            menuItems.addElement(new MenuItem(Class.forName("FriendTracker"),
                    202, null, null, null));
            menuItems.addElement(new MenuItem(Class.forName("AnchorLayer"), -1, null, null, null));
            menuItems.addElement(new MenuItem(Class.forName("RegionWatcher"), 209,
                    null, "", null));

            if (GameApp.isBlackBerry()) {
                menuItems.addElement(new MenuItem(Class.forName("po"), -1, null, null,
                        null));
            }

        } catch (Exception e) {
            // Any failing lookup or constructor stops the list at that point; items added before
            // it remain.
            GameApp.hookResume();
        }
    }

}
