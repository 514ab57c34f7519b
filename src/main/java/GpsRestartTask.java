/*
 * Scheduled by GpsManager.tick() after a silent receiver; reconnects when isEmpty() reports false.
 */
import java.util.TimerTask;

final class GpsRestartTask extends TimerTask
{
    public final void run()
    {
        if( GameApp.getNetwork().isEmpty() == false )
        {
            GameApp.getNetwork().ensureConnected();
        }
    }
}
