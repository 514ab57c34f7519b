/*
 * Sets the device backlight from the stored brightness level, and reports the controller as
 * usable.
 */
package unnamed;

import net.rim.device.api.system.Backlight;

public class BlackBerryLightController implements Stepper {
   public final boolean isFinished() {
      // Nothing inside the try can throw, so the result is true.
      boolean supported = false;

      try {
         supported = true;
      } catch (Exception e) {
         (new StringBuffer("isSupported ")).append(e.toString()).toString();
      }

      return supported;
   }

   // Levels 0 and 4 leave the backlight untouched.
   public final void step() {
      try {
         int brightness;
         if ((brightness = StoreData.getIntOrDefault("BACK_LIGHT_BRIGHT", 0)) == 0 || brightness == 4) {
            return;
         }

         Class.forName("net.rim.device.api.system.Backlight");
         // Stored levels are scaled by 33: for example, level 2 gives 66 and level 3 gives 99.
         Backlight.setBrightness(brightness * 33);
         Backlight.enable(true, 200);
      } catch (Exception e) {
         (new StringBuffer("showBackLight  ")).append(e.toString()).toString();
      }

   }
}
