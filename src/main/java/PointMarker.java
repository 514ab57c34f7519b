/**
 * A route point marker placed on screen while a route is drawn; markers are painted after the
 * line so they lie on top of it.
 */
final class PointMarker {
	int index;
	int x;
	int y;
	boolean round;
	boolean highlighted;
	TrackPoint point = null;

	PointMarker(int index, int x, int y, boolean round, boolean highlighted) {
		this.index = index;
		this.x = x;
		this.y = y;
		this.round = round;
		this.highlighted = highlighted;
	}
}
