// Stand-in for Nokia's com.nokia.mid.ui.DeviceControl: the member the program calls. The emulator
// has no light to drive, so the level asked for is printed to stdout.
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights(int num, int level) {
		System.out.println("Lights " + num + ": " + level);
	}
}
