import javax.microedition.location.Location;
import javax.microedition.location.LocationProvider;

/**
 * Asks the tracker's provider for a location about once a second and hands it to the tracker's
 * listener method. Used in mode 0, where the listener hears state changes only. Runs until
 * stopped is set.
 */
final class LocationPoller extends Thread {

    public volatile boolean stopped = false;
    private LocationTracker tracker = null;

    LocationPoller(LocationTracker tracker) {
        this.tracker = tracker;
    }

    public void run() {
        while (!stopped) {
            try {
                LocationProvider provider = tracker.provider;
                // -1 is the provider's default timeout
                Location location = provider.getLocation(-1);
                if (!stopped) tracker.locationUpdated(provider, location);
            } catch (Exception e) {
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }
}
