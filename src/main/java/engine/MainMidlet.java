/*
 * Hands the MIDlet lifecycle to AppContext: startApp gets its instance then starts it, pauseApp
 * stops the loader, and a conditional destroy is refused by throwing.
 */
package engine;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppContext;

public class MainMidlet extends MIDlet {
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		if (unconditional == true) {
			AppContext.blockMenu();
		} else {
			throw new MIDletStateChangeException();
		}
	}

	public void pauseApp() {
		AppContext.stopLoader();
	}

	public void startApp() throws MIDletStateChangeException {
		AppContext.getInstance();
		AppContext.startApp(this);
	}
	
}
