// Stand-in for BlackBerry net.rim.device.api.system.DeviceInfo: the members the program calls
// (compile-level: the BlackBerry paths run only when microedition.platform starts with RIM or
// BlackBerry, never on this host).
package net.rim.device.api.system;

public final class DeviceInfo {
	// the emulator has no battery
	public static int getBatteryLevel() {
		throw new IllegalStateException("no battery");
	}
}
