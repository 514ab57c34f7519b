// Stand-in for Motorola's com.motorola.multimedia.Lighting: the member the program calls. The
// emulator has no backlight to drive, so the call is printed to stdout.
package com.motorola.multimedia;

public class Lighting {

	public static void backlightOn() {
		System.out.println("Backlight on");
	}
}
