// Stand-in for JSR-135 javax.microedition.media.control.GUIControl, which microemu-midp lacks:
// the members the program calls. No player on this host offers it (MicroEmulator's
// Manager.createPlayer("capture://video") returns null).
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
	Object initDisplayMode(int mode, Object arg);
}
