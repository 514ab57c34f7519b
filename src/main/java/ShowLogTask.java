/**
 * Passes the given progress bar to mainScreen.onSetVisible with false.
 */
final class ShowLogTask implements Runnable  {
	ShowLogTask(ProgressBar s) {
		logView = s;
	}
	public final void run() {
		GameApp.mainScreen.onSetVisible(logView,false);
	}
	private final ProgressBar logView;
}
