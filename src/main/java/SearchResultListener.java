/**
 * Receives the chosen result's server id, name and position; returning true makes the result page
 * remove its pins.
 */
public interface SearchResultListener {
    public boolean onResult(int serverId, String name, Waypoint position);
}
