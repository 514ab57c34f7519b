package unnamed;

import com.nokia.mid.ui.DeviceControl;

public class BackLightController
  implements Stepper
{
  public final void step()
  {
    try
    {
      int i = StoreData.getIntOrDefault("BACK_LIGHT_BRIGHT", 0);
      if ((i != 0) && (i != 4)) {
        Class.forName("com.nokia.mid.ui.DeviceControl");

        DeviceControl.setLights(0, i * 33);
      }
    }
    catch (Exception localException) {
      new StringBuffer("showBackLight  ").append(localException.toString()).toString();
    }
  }

  public final boolean isFinished()
  {
    boolean bool = false;
    try {
      Class.forName("com.nokia.mid.ui.DeviceControl");
      bool = true;
    } catch (Exception localException) {
      new StringBuffer("isSupported ").append(localException.toString()).toString();
    }
    return bool;
  }
}
