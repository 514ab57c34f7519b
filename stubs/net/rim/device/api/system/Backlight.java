// Stand-in for BlackBerry net.rim.device.api.system.Backlight: the members the program calls
// (compile-level: the BlackBerry paths run only when microedition.platform starts with RIM or
// BlackBerry, never on this host). The emulator has no backlight to drive.
package net.rim.device.api.system;

public final class Backlight {

	public static void setBrightness(int percentage) {
	}

	public static void enable(boolean enable, int seconds) {
	}
}
