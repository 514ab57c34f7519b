/*
 * A screen that gives its Displayable and gets show, pause, resume and hide callbacks.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public interface ScreenHost {
    public Displayable getDisplayable();
    
    public void onShow();
    
    public void onPause();
    
    public void onResume();
    
    public void onHide();
} // ScreenHost
