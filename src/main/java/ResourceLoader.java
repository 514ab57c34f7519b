/*
 * Runs a background thread that hands the owner's cached items to LoadRequest callbacks. Single
 * requests and whole request arrays wait in separate queues, and each pass drains all single
 * requests before taking one batch. A byte-array item goes to onDataLoaded and anything else to
 * setImage. With both queues empty, the thread waits on this object until an enqueue notifies it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

final class ResourceLoader implements Runnable {
	private boolean pending = false;
	private FrameLimiter signal = new FrameLimiter();
	private AbstractTaskQueue owner;
	private Vector pendingRequests;
	private Vector batchQueue;

	ResourceLoader(AbstractTaskQueue owner) {
		this.pendingRequests = new Vector();
		this.batchQueue = new Vector();
		this.owner = owner;
	}

	final void start() {
		new Thread(this, "CR").start();
	}

	public final void enqueue(LoadRequest request) {
		// Queue changes here and in run are bracketed by signal.throttle() and clearing
		// signal.busy.
		this.signal.throttle();
		this.pendingRequests.addElement(request);
		 this.signal.busy = false;
		 synchronized(this) {
			 notify();
		 }
	}

	public final void enqueueBatch(LoadRequest[] requests) {
		this.signal.throttle();
		this.batchQueue.addElement(requests);
		this.signal.busy = false;
		synchronized(this) {
			notify();
		}
	}

	/**
	 * Drops waiting batches only, without notifying; single requests and any batch that run has
	 * already taken are still served.
	 */
	final void cancelAll() {
		this.signal.throttle();
		this.batchQueue.removeAllElements();
		this.signal.busy = false;
	}

	public final void run() {
		try {
			GameApp.addThread();

			while (!this.owner.stopped) {
				Thread.sleep(20L);

				// Holds off while GameApp.elapsedMillis() is under 300, checking stopped every 50
				// ms.
				while (GameApp.elapsedMillis() < 300) {
					Thread.sleep(50L);

					if (this.owner.stopped) {
						break;
					}
				}
				boolean hasWork = false;
				LoadRequest[] loadRequests = null;

				// Single requests are served before queued batches
				if (pendingRequests.size() != 0) {
					signal.throttle();
					loadRequests = new LoadRequest[pendingRequests.size()];
					pendingRequests.copyInto(loadRequests);

					pendingRequests.removeAllElements();

					signal.busy = false;
				} else if (batchQueue.size() > 0) {
					this.signal.throttle();
					loadRequests = (LoadRequest[]) batchQueue.firstElement();
					batchQueue.removeElementAt(0);

					this.signal.busy = false;
				}

				if (loadRequests != null) {
					for (int i = 0; i < loadRequests.length; ++i) {
						LoadRequest request = loadRequests[i];
						if (request != null) {
							Object cachedItem = this.owner
									.getItem(request.key);
							if (cachedItem instanceof byte[]) {
								request.data = (byte[]) cachedItem;
								request.callback.onDataLoaded(request.data, request.key);
							} else {
								request.callback
										.setImage((Image) cachedItem, request.key);
							}

							hasWork = true;

							try {
								Thread.yield();
							} catch (Exception e) {
								GameApp.hookResume();
							}

						}
					}
				}

				if (hasWork == false) {
					synchronized (this) {
						try {
							// The queues are rechecked under the monitor that enqueue notifies on,
							// so a request added after this pass found none is not missed.
							if (pendingRequests.size() == 0 && batchQueue.size() == 0) {
								this.wait();
							}
						} catch (Exception e) {
							GameApp.hookResume();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			// An Error logs the time and starts a new thread on this object; an Exception ends the
			// loop without a restart.
			System.out.println((new StringBuffer()).append(System.currentTimeMillis())
					.append(e.toString()).toString());
			start();
			System.gc();
			e.printStackTrace();
		} finally {
			GameApp.removeThread();
		}
	}
}
