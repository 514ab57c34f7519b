/*
 * Synchronized queue of canvas messages: push merges by type and poll drains everything at once. A
 * type 7 message replaces the first queued type 7 in place, so only one is kept. A type 14
 * instance that is already queued is not added again.
 */
import java.util.Vector;

public final class MessageQueue
{
    public Vector messages = new Vector();
    public FrameLimiter timer = new FrameLimiter();

    public final synchronized void push(CanvasMessage message) {
		this.timer.throttle();
		if (message.type == 7) {
			CanvasMessage msg = null;
			for (int i = 0; i < this.messages.size(); i++) {
				msg = (CanvasMessage) this.messages.elementAt(i);
				if (msg.type == 7) {
					this.messages.setElementAt(message, i);
					message = null;
					break;
				}
			}
			if (message != null) {
				this.messages.addElement(message);
			}
		} else if ((message.type != 14) || (!this.messages.contains(message))) {
			this.messages.addElement(message);
		}
		// busy is cleared on every push, whichever branch ran.
		FrameLimiter t = this.timer;
		t.busy = false;
	}

	/**
	 * Takes out every queued message at once, oldest first, or returns null when none is queued.
	 */
	public final synchronized CanvasMessage[] poll() {
		CanvasMessage[] list = null;
		if (this.messages.size() > 0) {
			list = new CanvasMessage[this.messages.size()];
			this.messages.copyInto(list);
			this.messages.removeAllElements();
		}
		return list;
	}
}
