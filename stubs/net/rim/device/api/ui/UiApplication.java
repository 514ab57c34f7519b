// Stand-in for BlackBerry net.rim.device.api.ui.UiApplication: the members the program calls
// (compile-level: the BlackBerry paths run only when microedition.platform starts with RIM or
// BlackBerry, never on this host).
package net.rim.device.api.ui;

import net.rim.device.api.system.Application;

public class UiApplication extends Application {
	private static final UiApplication application = new UiApplication();

	public static UiApplication getUiApplication() {
		return application;
	}
}
