final class ShutdownThread extends Thread
{
  private final long startTime;
  private final int seconds;
  
  
  ShutdownThread(MessageReceiver owner, long startTime, int seconds)
  {
    this.startTime = startTime;
    this.seconds = seconds;
  }
  
  public final void run()
  {
    // Checks once a second whether the given seconds have passed since startTime on
    // GameApp.startMillis, then exits the app.
    while (true)
    {
      long time = GameApp.startMillis;
      if (time - startTime < seconds * 1000)
      {
        try
        {
          Thread.sleep(1000);
        }
        catch (Exception ex)
        {
        }
      }
      else
      {
        break;
      }
    }
    GameApp.destroyApp();
  }
  
}
