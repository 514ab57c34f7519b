// Stand-in for JSR-179 javax.microedition.location.Location: the members the program calls.
package javax.microedition.location;

public class Location {
	private final boolean valid;
	private final QualifiedCoordinates coordinates;
	private final float speed;
	private final float course;
	private final long timestamp;

	Location(boolean valid, QualifiedCoordinates coordinates, float speed, float course, long timestamp) {
		this.valid = valid;
		this.coordinates = coordinates;
		this.speed = speed;
		this.course = course;
		this.timestamp = timestamp;
	}

	public boolean isValid() {
		return valid;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}

	/** Metres per second. */
	public float getSpeed() {
		return speed;
	}

	public float getCourse() {
		return course;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
