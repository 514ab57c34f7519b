/*
 * Tracks the ScreenHost on the display and switches to another one, calling hooks on the outgoing
 * and incoming hosts; resumeScreen and pauseScreen forward to the current host's onHide and
 * onShow.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

public final class ScreenManager {
    public ScreenHost current = null;
    public ScreenHost previous = null;

    public final void setScreen(ScreenHost host) {
	// A host equal to previous is ignored.
	if (host == previous) {
	    return;
	}
	if (this.current != null) {
	    // The outgoing host gets onResume; the incoming one gets onPause only after it is
	    // displayed.
	    this.current.onResume();
	}
	current = host;
	Displayable homeScreen = current.getDisplayable();
	// Alerts get a 1 ms timeout before being shown.
	if (homeScreen.getClass().getName().endsWith("Alert")) {
	    ((Alert) homeScreen).setTimeout(1);
	}
	AppController.getDisplay().setCurrent(homeScreen);
	this.current.onPause();
    }

    public final ScreenHost getScreen() {
	return current;
    }

    public final void resumeScreen() {
	if (this.current != null) {
	    this.current.onHide();
	}
    }

    public final void pauseScreen() {
	if (this.current != null) {
	    this.current.onShow();
	}
    }
}
