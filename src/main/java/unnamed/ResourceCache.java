package unnamed;

import java.util.Vector;

public abstract class ResourceCache implements ActionListener, Refreshable {
	public boolean closed = false;
	public Vector pendingTasks = new Vector();
	public Vector activeTasks = new Vector();

	public abstract byte[] loadBytes(long id);
	public abstract void storeBytes(long id, byte[] data);
	public abstract void discard(long id);

	public final void retryLoad(long id) {
		for (int i = 0; i < activeTasks.size(); ++i) {
			DownloadTask task = (DownloadTask) activeTasks.elementAt(i);
			if (task.size == id) {
				AppContext.setQueueDelay(id);
				break;
			}
		}
	}

	/**
	 * Prepares HTTP requests from download tasks and submits them.
	 * 
	 * @param pending
	 *            vector of pending download tasks
	 */
	public final void enqueue(Vector pending) {
		Vector requests = new Vector();
		for (int i = 0; i < pending.size(); ++i) {
			DownloadTask task = (DownloadTask) pending.elementAt(i);
			if (task.name == null || task.name.equals(""))
				continue;

			activeTasks.addElement(task);

			// skip current request if another request of the
			// same item is already being processed
			boolean busy = false;
			for (int j = 0; j < activeTasks.size() - 1; ++j) {
				DownloadTask running = (DownloadTask) activeTasks
						.elementAt(j);
				if (running.size == task.size) {
					busy = true;
					break;
				}
			}
			if (busy)
				continue;

			HttpRequest request = new HttpRequest(task.size, task.name,
					0, this);
			request.retries = 3;
			request.timeout = 60000;
			requests.addElement(request);
		}

		if (requests.size() > 0)
			AppContext.submitRequests(requests);
	}

	public final void onResponse(HttpRequest response) {
		byte[] tileData = null;
		if (response.success) {
			if (response.data[0] == 0 || response.data[0] == 1
					|| response.data[0] == -1 || response.data[0] == 2
					|| response.data[0] == 'G' && response.data[1] == 'I'
					&& response.data[2] == 'F'
					|| CommonUtils.isValidPng(response.data, 0,
							response.data.length)) {
				storeBytes(response.timestamp, response.data);
				tileData = response.data;
			} else if (response.retries > 0) {
				AppContext.submitRequest(response);
				return;
			}
		}

		for (int j = 0; j < activeTasks.size(); ++j) {
			DownloadTask task = (DownloadTask) activeTasks.elementAt(j);
			if (task.size == response.timestamp) {
				task.target.onDataLoaded(tileData, task.size);
				activeTasks.removeElementAt(j);
				--j;
			}
		}
	}

	public final void refresh() {
		DownloadTask[] processed = null;
		synchronized (pendingTasks) {
			if (pendingTasks.size() == 0)
				return;

			DownloadTask[] samples = new DownloadTask[pendingTasks.size()];
			pendingTasks.copyInto(samples);
			pendingTasks.removeAllElements();
			processed = samples;
		}

		for (int i = 0; i < processed.length; ++i) {
			DownloadTask task = processed[i];
			processed[i] = null;
			task.target.onDataLoaded(task.data, task.size);
		}
		((Screen) AppContext.canvas).requestRepaint();
	}

	public abstract int getPriority(long coord);

	/**
	 * Assigns priorities to the given download tasks and sorts them.
	 * With network and automatic map download on, tasks of priority 0
	 * are downloaded right away; all tasks are then handed to a loader
	 * thread.
	 * 
	 * @param queue vector of DownloadTask objects to be prioritized
	 */
	public final void schedule(Vector queue) {
		DownloadTask[] tasks = new DownloadTask[queue.size()];
		queue.copyInto(tasks);
		queue.removeAllElements();

		// assign priorities to tasks
		for (int j = 0; j < tasks.length; ++j) {
			tasks[j].progress = getPriority(tasks[j].size);
		}

		// sort tasks by priority
		sortByPriority(tasks);

		if (AppContext.hasNetwork()) {
			if (Prefs.getIntOrDefault(
					"AUTO_DOWNLOAD_MAP", 1) == 1) {
				// download priority 0 tasks immediately
				Vector pending = new Vector();
				for (int t = 0; t < tasks.length; ++t) {
					if (tasks[t] != null
							&& tasks[t].progress == 0) {
						pending.addElement(tasks[t]);
						tasks[t] = null;
					}
				}
				enqueue(pending);
			}
		}

		// hand the remaining tasks to a loader thread
		TrackLoadThread trackLoadThread = new TrackLoadThread(tasks, this,
				this.pendingTasks);
		trackLoadThread.start();
	}

	/**
	 * Sort the given download tasks by their priority values
	 * ascendingly. Objects with 0 (highest) priority value will
	 * be in the first elements of the array while lower priority
	 * tasks will have larger indexes.
	 * 
	 * @param tasks Array of tasks to be ranked
	 */
	public static void sortByPriority(DownloadTask[] tasks) {
		int count = tasks.length;
		for (int j = 0; j < tasks.length; ++j) {
			if (tasks[j] == null)
				continue;

			for (int k = j + 1; k < count; ++k) {
				if (tasks[k] == null || tasks[k].progress >= tasks[j].progress) {
					continue;
				}
				DownloadTask tmp = tasks[k];
				tasks[k] = tasks[j];
				tasks[j] = tmp;
			}
		}
	}

	public void stop() {
		closed = true;
		AppContext.removeJob(this);
	}
}
