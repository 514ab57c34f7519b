public class DiaryLauncher implements WaypointListener, Skin {
    private MenuItem2 page;

    public DiaryLauncher() {
        page = null;
    }

    public final MenuItem2 getView() {
        return page;
    }

    public final boolean attach(SkinManager controller, MenuItem2 page2) {
        page = page2;
        return true;
    }

    public final boolean isReady() {
        return true;
    }

    /**
     * Every message opens a new MessageTarget; attach only stores the page returned by getView.
     */
    public final void handle(MessageInfo msg) {
        GameApp.showPageOnStack(new MessageTarget());
    }
}
