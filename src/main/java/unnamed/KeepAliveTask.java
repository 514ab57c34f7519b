/*
 * Timer task that shows the application notice again whenever it is hidden.
 */
package unnamed;

import java.util.TimerTask;

public final class KeepAliveTask extends TimerTask
{

    public final void run()
    {
        if(!AppController.getNotice().isVisible()){
            AppController.getNotice().show();
        }
    }
}
