// Stand-in for JSR-179 javax.microedition.location.Criteria: the members the program calls. The
// one provider (fed by the GPS stand-in's NMEA log) gives altitude, speed and course at no cost, so
// it meets every criterion and the settings are not kept.
package javax.microedition.location;

public class Criteria {

	public void setCostAllowed(boolean costAllowed) {
	}

	public void setAltitudeRequired(boolean altitudeRequired) {
	}

	public void setSpeedAndCourseRequired(boolean speedAndCourseRequired) {
	}

	public void setPreferredPowerConsumption(int level) {
	}
}
