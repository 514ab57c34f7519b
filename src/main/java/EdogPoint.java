/**
 * Holds one point read from the record store: record id, server id, name, copied location, kind,
 * limit and direction.
 */
final class EdogPoint {
	int recordId = 0;
	int serverId = 0;
	String name = null;
	Waypoint location;
	int kind = 0;
	int speedLimit = 0;
	int direction = 0;

	EdogPoint(int id, int serverId, String n, Waypoint wp, int kind,
			int limit, int dir) {
		recordId = id;
		this.serverId = serverId;
		name = n;
		this.kind = kind;
		location = wp.copy();
		speedLimit = limit;
		this.direction = dir;
	}
}
