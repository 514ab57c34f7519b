// Stand-in for BlackBerry net.rim.device.api.ui.Trackball: the members the program calls
// (compile-level: the BlackBerry paths run only when microedition.platform starts with RIM or
// BlackBerry, never on this host). The emulator has no trackball.
package net.rim.device.api.ui;

public final class Trackball {

	public static boolean isSupported() {
		return false;
	}

	public static void setFilter(int filter) {
	}

	public static void setSensitivityX(int sensitivity) {
	}

	public static void setSensitivityY(int sensitivity) {
	}
}
