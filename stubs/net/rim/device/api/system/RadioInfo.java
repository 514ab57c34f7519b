// Stand-in for BlackBerry net.rim.device.api.system.RadioInfo: the members the program calls
// (compile-level: the BlackBerry paths run only when microedition.platform starts with RIM or
// BlackBerry, never on this host).
package net.rim.device.api.system;

public final class RadioInfo {
	public static final int STATE_OFF = 0;
	public static final int LEVEL_NO_COVERAGE = -256;

	// the emulator has no radio
	public static int getState() {
		return STATE_OFF;
	}

	public static int getSignalLevel() {
		return LEVEL_NO_COVERAGE;
	}
}
