/**
 * Sleeps for delay milliseconds on its own thread, then posts the task to MainLoop, which runs it
 * during its next pass.
 */
final class DelayedPostThread extends Thread
{
    private MainLoop loop;
	private final int delay;
	private final Runnable task;
    
	DelayedPostThread(MainLoop loop, int delay, Runnable task) {
		this.loop = loop;
		this.delay = delay;
		this.task = task;
	}

	public final void run() {
		try {
			Thread.sleep(this.delay);
			this.loop.post(this.task);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
