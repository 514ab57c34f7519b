/**
 * One bus stop; search results store its line's id in flag and the line's name in direction.
 */
public final class StopRecord {
    String name;
    Waypoint location;
    String direction;
    int flag;
    int stopId;
}
