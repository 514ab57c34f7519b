public class TrackListLauncher implements WaypointListener, Skin {
    private TrackListScreen tracks;
    private MenuItem2 page;

    public TrackListLauncher() {
        tracks = null;
        page = null;
    }

    public final MenuItem2 getView() {
        return page;
    }

    public final boolean isReady() {
        // Disposes the track list but keeps the reference, so a later attach reuses the same
        // instance and handle shows it.
        tracks.dispose();
        return true;
    }

    public final boolean attach(SkinManager controller, MenuItem2 page2) {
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
