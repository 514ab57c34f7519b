/*
 * Adapts an LCDUI Form to the ScreenHost callbacks: onPause forwards to the overridable
 * onActivate, the other hooks do nothing, and getDisplayable returns the form itself.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public abstract class BaseForm extends Form implements ScreenHost
{
    public BaseForm(String s)
    {
        super(s);
    }

    public final void onPause()
    {
        onActivate();
    }

    public final void onResume()
    {
   
    }

    public void onActivate()
    {
    }

    public final Displayable getDisplayable()
    {
        return this;
    }

    public final void onHide()
    {

    }

    public final void onShow()
    {

    }
}
