/*
 * Turns a held key into repeated events pushed onto a PendingQueue. startPress records the key and
 * the time, and cancelPress stops it. Nothing happens unless poll is called repeatedly to check
 * the elapsed time.
 */
package unnamed;

public final class KeyRepeatTimer {
   public long pressTime = 0L;
   public boolean pressed = false;
   public boolean longPressFired = false;
   public int keyCode = 0;
   /**
    * Read from AppController.stateCache when the timer is built, so a later change to that field
    * is not seen here.
    */
   public PendingQueue listener = AppController.stateCache;

   public final void startPress(int keyCode) {
      this.pressed = true;
      this.longPressFired = false;
      this.pressTime = System.currentTimeMillis();
      this.keyCode = keyCode;
   }

   public final void cancelPress() {
      this.pressed = false;
      this.longPressFired = false;
   }

   // After a 500 ms hold, a held direction key repeats every 200 ms.
   public final void poll() {
      if (this.pressed) {
         long now = System.currentTimeMillis();
         if (!this.longPressFired) {
            // Example: if the key is pressed at t=0, a poll at 501 arms the repeat and restarts
            // the clock. The first push then comes at a poll after 701, not at 500.
            if (now - this.pressTime > 500L) {
               this.longPressFired = true;
               this.pressTime = now;
            }
         } else if (now - this.pressTime > 200L) {
            if (this.keyCode == KeyCodes.leftKey) {
               this.listener.push(new IndexedItem(4, KeyCodes.leftKey));
            } else if (this.keyCode == KeyCodes.upKey) {
               this.listener.push(new IndexedItem(4, KeyCodes.upKey));
            } else if (this.keyCode == KeyCodes.rightKey) {
               this.listener.push(new IndexedItem(4, KeyCodes.rightKey));
            } else if (this.keyCode == KeyCodes.downKey) {
               this.listener.push(new IndexedItem(4, KeyCodes.downKey));
            }

            // Other keys still restart the clock here but push nothing.
            this.pressTime = now;
            AppController.resetStartTime();
         }
      }

   }
}
