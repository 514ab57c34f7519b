package unnamed;

import java.util.TimerTask;

/**
 * Timer task that forwards each tick to the view.
 */
public final class RefreshTask extends TimerTask {
    public MapController view;

    public RefreshTask(MapController view) {
        this.view = view;
    }

    public final void run() {
        view.routeToEnd();
    }
}
