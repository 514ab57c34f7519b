// Stand-in for JSR-179 javax.microedition.location.QualifiedCoordinates: the members the program calls.
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {
	private final float horizontalAccuracy;

	public QualifiedCoordinates(double latitude, double longitude, float altitude, float horizontalAccuracy) {
		super(latitude, longitude, altitude);
		this.horizontalAccuracy = horizontalAccuracy;
	}

	public float getHorizontalAccuracy() {
		return horizontalAccuracy;
	}
}
