/*
 * Stepper that flashes the backlight on step and reports itself finished at once.
 */
package unnamed;

public class BacklightHandler implements Stepper {

   public final void step() {
      AppController.getDisplay().flashBacklight(100);
   }

   public final boolean isFinished() {
      return true;
   }

}
