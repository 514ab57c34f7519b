// Stand-in for JSR-179 javax.microedition.location.LocationProvider: the members the program
// calls. The provider reports the fixes of the GPS stand-in's NMEA log (gpsdevice.NmeaLog, one
// epoch per second from getInstance on); with no log, or before the log's first fix, it answers as
// a phone without a fix: invalid locations, and getLocation times out.
package javax.microedition.location;

import gpsdevice.NmeaLog;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public class LocationProvider {
	public static final int AVAILABLE = 1;
	public static final int TEMPORARILY_UNAVAILABLE = 2;

	private final String[] epochs = NmeaLog.load();
	private final long startTime = System.currentTimeMillis();
	private volatile Thread reporter = null;

	private LocationProvider() {
	}

	public static LocationProvider getInstance(Criteria criteria) throws LocationException {
		return new LocationProvider();
	}

	/**
	 * interval -1 is the default of one second, 0 asks for state changes only; a null listener
	 * stops the reports.
	 */
	public void setLocationListener(final LocationListener listener, int interval, int timeout, int maxAge) {
		reporter = null;
		if (listener == null) {
			return;
		}
		final long period = (interval < 0 ? 1 : interval) * 1000L;
		reporter = new Thread() {
			public void run() {
				int state = 0;
				while (reporter == this) {
					Location location = current();
					int newState = location.isValid() ? AVAILABLE : TEMPORARILY_UNAVAILABLE;
					if (newState != state) {
						state = newState;
						listener.providerStateChanged(LocationProvider.this, state);
					}
					if (period > 0) {
						listener.locationUpdated(LocationProvider.this, location);
					}
					try {
						Thread.sleep(period > 0 ? period : 1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		reporter.start();
	}

	/**
	 * Waits up to timeout seconds (-1: one minute) for a fix.
	 */
	public Location getLocation(int timeout) throws LocationException, InterruptedException {
		long end = System.currentTimeMillis() + (timeout < 0 ? 60 : timeout) * 1000L;
		while (true) {
			Location location = current();
			if (location.isValid()) {
				return location;
			}
			if (System.currentTimeMillis() >= end) {
				throw new LocationException("timeout");
			}
			Thread.sleep(Math.min(1000, Math.max(1, end - System.currentTimeMillis())));
		}
	}

	// the log's epoch of this second: $GPRMC gives the fix, $GPGGA the altitude and HDOP
	private Location current() {
		if (epochs.length == 0) {
			return new Location(false, null, 0, 0, System.currentTimeMillis());
		}
		String[] rmc = null;
		String[] gga = null;
		String text = epochs[(int) ((System.currentTimeMillis() - startTime) / 1000 % epochs.length)];
		int start = 0;
		int end;
		while ((end = text.indexOf("\r\n", start)) != -1) {
			String sentence = text.substring(start, end);
			int star = sentence.indexOf('*');
			String[] fields = split(star == -1 ? sentence : sentence.substring(0, star));
			if (sentence.startsWith("RMC", 3)) {
				rmc = fields;
			} else if (sentence.startsWith("GGA", 3)) {
				gga = fields;
			}
			start = end + 2;
		}
		if (rmc == null || !"A".equals(rmc[2])) {
			return new Location(false, null, 0, 0, System.currentTimeMillis());
		}
		double latitude = degrees(rmc[3], rmc[4]);
		double longitude = degrees(rmc[5], rmc[6]);
		float altitude = Float.NaN;
		float accuracy = Float.NaN;
		if (gga != null && !"0".equals(gga[6])) {
			altitude = Float.parseFloat(gga[9]);
			// HDOP times a typical 5 m range error
			accuracy = Float.parseFloat(gga[8]) * 5;
		}
		float speed = rmc[7].length() == 0 ? Float.NaN : Float.parseFloat(rmc[7]) * 1852f / 3600f;
		float course = rmc[8].length() == 0 ? Float.NaN : Float.parseFloat(rmc[8]);
		return new Location(true, new QualifiedCoordinates(latitude, longitude, altitude, accuracy),
				speed, course, time(rmc[1], rmc[9]));
	}

	// ddmm.mmmm or dddmm.mmmm with its hemisphere
	private static double degrees(String value, String hemisphere) {
		double v = Double.parseDouble(value);
		double d = Math.floor(v / 100);
		d += (v - d * 100) / 60;
		return "S".equals(hemisphere) || "W".equals(hemisphere) ? -d : d;
	}

	// hhmmss.ss and ddmmyy, UTC
	private static long time(String hms, String dmy) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.set(Calendar.YEAR, 2000 + Integer.parseInt(dmy.substring(4, 6)));
		c.set(Calendar.MONTH, Integer.parseInt(dmy.substring(2, 4)) - 1);
		c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dmy.substring(0, 2)));
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms.substring(0, 2)));
		c.set(Calendar.MINUTE, Integer.parseInt(hms.substring(2, 4)));
		c.set(Calendar.SECOND, Integer.parseInt(hms.substring(4, 6)));
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime().getTime();
	}

	private static String[] split(String sentence) {
		Vector fields = new Vector();
		int start = 0;
		int comma;
		while ((comma = sentence.indexOf(',', start)) != -1) {
			fields.addElement(sentence.substring(start, comma));
			start = comma + 1;
		}
		fields.addElement(sentence.substring(start));
		String[] result = new String[fields.size()];
		fields.copyInto(result);
		return result;
	}
}
