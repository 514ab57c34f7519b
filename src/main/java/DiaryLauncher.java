/**
 * Menu entry that keeps the page passed to attach and returns it from getView; each handled
 * message pushes a new MessageTarget page onto the stack.
 */
public class DiaryLauncher implements WaypointListener, Skin {
    private MenuNode page;

    public DiaryLauncher() {
        page = null;
    }

    public final MenuNode getView() {
        return page;
    }

    public final boolean attach(SkinManager controller, MenuNode page2) {
        page = page2;
        return true;
    }

    public final boolean isReady() {
        return true;
    }

    public final void handle(MessageInfo msg) {
        GameApp.showPageOnStack(new MessageTarget());
    }
}
