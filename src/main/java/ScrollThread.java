/**
 * Thread, started on construction, that calls GameApp.restartDisplay every 250 ms until AdBanner
 * sets stopped.
 */
final class ScrollThread extends Thread
{
	private int delay;

	volatile boolean stopped = false;

	/**
	 * 创建一个 ScrollThread
	 */
	ScrollThread(AdBanner ad, int speed)
	{
		this.delay = 250;
		start();
	}

	public final void run()
	{
		try
		{
			while ( !stopped )
			{
				GameApp.restartDisplay();
				Thread.sleep( this.delay );
			}
		}
		catch ( Exception ex )
		{
		}
	}

}
