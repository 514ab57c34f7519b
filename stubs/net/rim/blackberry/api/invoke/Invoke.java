// Stand-in for BlackBerry net.rim.blackberry.api.invoke.Invoke: the members the program calls
// (compile-level: the BlackBerry paths run only when microedition.platform starts with RIM or
// BlackBerry, never on this host).
package net.rim.blackberry.api.invoke;

public final class Invoke {
	public static final int APP_TYPE_CAMERA = 14;

	// the emulator has no native camera application
	public static void invokeApplication(int appType, ApplicationArguments args) {
		throw new IllegalArgumentException("no application of type " + appType);
	}
}
