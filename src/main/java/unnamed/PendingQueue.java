package unnamed;

import java.util.Vector;

/**
 * Collects entries so they can be taken out together as a batch.
 */
public final class PendingQueue {
	public Vector items = new Vector();

    public PendingQueue() { }

	/**
	 * Adds an entry to the pending queue.
	 */
	public final synchronized void push(Tag tag) {
		items.addElement(tag);
	}

	/**
	 * Removes and returns all pending entries, or null when there are none.
	 */
    public final synchronized Tag[] drain() {
		Tag[] list = null;
		if (items.size() > 0) {
			list = new Tag[items.size()];
			items.copyInto(list);
			items.removeAllElements();
		}
		return list;
    }
} // PendingQueue
