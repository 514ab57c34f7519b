/**
 * Menu entry that creates one TrackListScreen on its first attach and pushes that screen onto the
 * page stack when handled. isReady disposes the screen, so attach must run before isReady.
 */
public class TrackListLauncher implements WaypointListener, Skin {
    private TrackListScreen tracks;
    private MenuNode page;

    public TrackListLauncher() {
        tracks = null;
        page = null;
    }

    public final MenuNode getView() {
        return page;
    }

    public final boolean isReady() {
        tracks.dispose();
        return true;
    }

    public final boolean attach(SkinManager controller, MenuNode page2) {
        if (tracks == null) {
            tracks = new TrackListScreen();
        }
        page = page2;
        return true;
    }

    public final void handle(MessageInfo msg) {
        GameApp.showPageOnStack(tracks);
    }
}
