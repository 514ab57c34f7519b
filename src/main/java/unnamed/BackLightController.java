/*
 * Stepper that reapplies the stored backlight level through the Nokia DeviceControl API. It loads
 * that class by name first, so a device without it only reaches the catch blocks.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

public class BackLightController
  implements Stepper
{
  public final void step()
  {
    try
    {
      int level = StoreData.getIntOrDefault("BACK_LIGHT_BRIGHT", 0);
      // Levels 0 and 4 are left unchanged; any other level is scaled by 33, so level 2 sets
      // brightness 66.
      if ((level != 0) && (level != 4)) {
        Class.forName("com.nokia.mid.ui.DeviceControl");

        DeviceControl.setLights(0, level * 33);
      }
    }
    catch (Exception e) {
      new StringBuffer("showBackLight  ").append(e.toString()).toString();
    }
  }

  public final boolean isFinished()
  {
    boolean supported = false;
    try {
      // isFinished is true only when the DeviceControl class can be loaded.
      Class.forName("com.nokia.mid.ui.DeviceControl");
      supported = true;
    } catch (Exception e) {
      new StringBuffer("isSupported ").append(e.toString()).toString();
    }
    return supported;
  }
}
