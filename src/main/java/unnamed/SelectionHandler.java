/*
 * Remembers the menu node last passed to onMenuAction, and on any command opens a new
 * TopicMapScreen; its option and enabled queries always report true.
 */
package unnamed;

public class SelectionHandler implements ActionTarget, ActionListener {

    public TreeNode selectedNode = null;

    public final boolean onMenuAction(SkinManager event, TreeNode menuNode) {
        selectedNode = menuNode;
        return false;
    }

    public final TreeNode getCurrent() {
        return selectedNode;
    }

    public final boolean setOption(String key, Object value) {
        return true;
    }

    public final boolean isEnabled() {
        return true;
    }

    public final void onCommand(Marker m) {
        ScreenHost bookList = new TopicMapScreen();
        AppController.pushScreen(bookList);
    }
}
