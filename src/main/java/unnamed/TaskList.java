/*
 * Pools HttpRequestThread workers in a Vector. nextIdle returns the first worker whose busy flag
 * is false, or null when all are busy, and releaseAll shuts each worker down before emptying the
 * pool.
 */
package unnamed;

import java.util.Vector;

/**
 * 线程池
 */
public final class TaskList {
	public Vector items = new Vector();

	public TaskList() {
	}

	public final void add(HttpRequestThread s) {
		items.addElement(s);
	}

	public final HttpRequestThread nextIdle() {
		HttpRequestThread x;
		for (int i = 0; i < items.size(); i++) {
			x = (HttpRequestThread) items.elementAt(i);
			if (!x.busy) {
				return x;
			}
		}
		return null;
	}

	public final void remove(HttpRequestThread s) {
		items.removeElement(s);
	}

	public final void releaseAll() {
		HttpRequestThread x;
		for (int i = 0; i < items.size(); i++) {
			x = (HttpRequestThread) items.elementAt(i);
			x.shutdown();
		}
		items.removeAllElements();
	}

}
