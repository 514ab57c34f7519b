/**
 * After 1 s, creates BlackBerryDevice by name and activates it only while the main screen exists and is busy.
 */
final class DelayedLoadThread extends Thread
{
	DelayedLoadThread(MainLoop loop) {
	}

	public final void run() {
		try {
			Thread.sleep(1000L);
			ScreenControl js = (ScreenControl)Class.forName("BlackBerryDevice").newInstance();
			if ((GameApp.mainScreen == null) || (!GameApp.mainScreen.isActiveScreen())) return;
			js.setActive(true);
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
}
