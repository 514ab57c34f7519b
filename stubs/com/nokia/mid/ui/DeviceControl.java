// Stand-in for Nokia's com.nokia.mid.ui.DeviceControl: the member the program calls. The emulator
// has no light to drive.
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights(int num, int level) {
	}
}
