// Stand-in for BlackBerry net.rim.device.api.ui.Keypad: the members the program calls
// (compile-level: the BlackBerry paths run only when microedition.platform starts with RIM or
// BlackBerry, never on this host).
package net.rim.device.api.ui;

public final class Keypad {
	public static final char KEY_ESCAPE = 27;

	// a keycode holds the key in its upper 16 bits and the status in the lower
	public static char key(int keycode) {
		return (char) (keycode >>> 16);
	}
}
