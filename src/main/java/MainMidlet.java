/*
 * Entry point that hands the platform's start, pause and destroy calls to the shared GameApp
 * instance.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet
{
    protected void destroyApp(boolean unconditional)
            throws MIDletStateChangeException
    {
        // Refuses a conditional destroy so the application keeps running.
        if (unconditional)
            GameApp.destroyApp();
        else
            throw new MIDletStateChangeException();
    }


    protected void pauseApp()
    {
        GameApp.pauseApp();
    }


    protected void startApp()
    {
        GameApp.getInstance().startApp(this);
    }

}
