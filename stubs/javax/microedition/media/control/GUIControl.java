// Stand-in for JSR-135 javax.microedition.media.control.GUIControl, which microemu-midp lacks:
// the members the program calls. The camera stand-in (javax.microedition.media.Manager in stubs/)
// offers it for "capture://video".
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
	Object initDisplayMode(int mode, Object arg);
}
