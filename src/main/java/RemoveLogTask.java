/**
 * Removes the given progress bar from GameApp.mainScreen when run.
 */
final class RemoveLogTask implements Runnable {
	RemoveLogTask(ProgressBar s) {
		logView = s;
	}
	public final void run() {
		GameApp.mainScreen.removeChild(logView);
	}
	private final ProgressBar logView;
}
