/*
 * Maps two BlackBerry hardware keys onto the soft menu keys of the current LCDUI screen when that
 * screen implements KeyEventListener: key code 4098 becomes leftMenuKey and Escape becomes
 * rightMenuKey. A press is consumed only when a screen takes it, and keyHandled makes the matching
 * release go to a screen too. Holding Escape through more than three seconds of repeats ends the
 * application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import net.rim.device.api.system.Application;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.ui.Keypad;
import net.rim.device.api.ui.UiApplication;

public final class KeyHandler implements KeyListener {

	private static KeyHandler instance = null;
	private static int repeatCount = 0;
	private static int upRepeats = 0;
	private boolean keyHandled = false;
	private long lastPressTime = System.currentTimeMillis();

	KeyHandler(){}

	public static void install() {
		if (instance == null) {
			instance = new KeyHandler();
		}
		((Application)UiApplication.getUiApplication()).addKeyListener(instance);
	}

	public static void uninstall() {
		((Application)UiApplication.getUiApplication()).removeKeyListener(instance);
	}

	public final boolean keyChar(char key, int status, int time) {
		return false;
	}

	/**
	 * null means the current screen takes no key events, and the key then passes through to the
	 * system.
	 */
	private static KeyEventListener getActiveScreen() {
		Display display = Display.getDisplay(GameApp.midlet);
		Displayable current = display.getCurrent();
		if (current instanceof KeyEventListener) {
			return (KeyEventListener) current;
		}
		return null;
	}

	public final boolean keyDown(int keyCode, int time) {
		repeatCount = 0;
		upRepeats = 0;
		if (Keypad.key(keyCode) == 4098) {
			KeyEventListener keh = getActiveScreen();
			if (keh != null) {
				keyHandled = true;
				keh.keyPressed(KeyMap.leftMenuKey);
				return true;
			}
		} else if (Keypad.key(keyCode) == Keypad.KEY_ESCAPE) {
			KeyEventListener keh = getActiveScreen();
			if (keh != null) {
				keyHandled = true;
				keh.keyPressed(KeyMap.rightMenuKey);
				return true;
			}
		}
		return false;
	}

	public final boolean keyRepeat(int keyCode, int time) {
		if (Keypad.key(keyCode) == 4098) {
			repeatCount++;
			upRepeats = 0;
			// The first ten repeats of key 4098 are swallowed; from the eleventh on they pass to
			// the system.
			if (repeatCount > 10) {
				return false;
			}
			return true;
		} else if (Keypad.key(keyCode) == Keypad.KEY_ESCAPE) {
			repeatCount = 0;
			// The timer starts at the first Escape repeat, not at the press. Any other key resets
			// upRepeats, so the next hold starts a new timer.
			if (upRepeats == 0) {
				lastPressTime = System.currentTimeMillis();
			}
			upRepeats++;
			// holding escape for more than three seconds ends the application
			if (System.currentTimeMillis() - lastPressTime > 3000L) {
				GameApp.destroyApp();
			}
			return true;
		}
		upRepeats = 0;
		repeatCount = 0;
		return false;
	}

	public final boolean keyStatus(int keyCode, int time) {
		return false;
	}

	public final boolean keyUp(int keyCode, int time) {
		boolean upHandled = false;
		// keyHandled is one flag for both keys. It is set on a handled press and cleared on every
		// release.
		if (keyHandled) {
			if (Keypad.key(keyCode) == 4098) {
				KeyEventListener keh = getActiveScreen();
				if (keh != null) {
					keh.keyReleased(KeyMap.leftMenuKey);
					upHandled = true;
				}
			} else if (Keypad.key(keyCode) == Keypad.KEY_ESCAPE) {
				KeyEventListener keh = getActiveScreen();
				if (keh != null) {
					keh.keyReleased(KeyMap.rightMenuKey);
					upHandled = true;
				}
			}
		}
		keyHandled = false;
		upRepeats = 0;
		repeatCount = 0;
		return upHandled;
	}
}
