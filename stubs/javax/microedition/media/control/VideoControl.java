// Stand-in for JSR-135 javax.microedition.media.control.VideoControl, which microemu-midp lacks:
// the members the program calls. The camera stand-in (javax.microedition.media.Manager in stubs/)
// offers it for "capture://video".
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {
	int USE_DIRECT_VIDEO = 1;

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws MediaException;
}
