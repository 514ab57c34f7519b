/*
 * Caches the device battery level read from DeviceInfo and reads it again only once five minutes
 * have passed since the last read.
 */
package unnamed;

import net.rim.device.api.system.DeviceInfo;

public class BatteryMonitor {
   public long lastCheckTime = 0L;
   public int batteryLevel = 0;

   public BatteryMonitor() {
      // The returned platform object is not kept.
      AppController.getPlatform();
   }

   // 获取电池电量
   public final int getBatteryLevel() {
      try {
         // lastCheckTime starts at 0, so the first call always reads the device.
         long currTime = System.currentTimeMillis();
         // refresh at most every five minutes
         if (currTime - lastCheckTime > 5*60*1000) {
            // If the class can't be loaded, the exception path returns -1 and lastCheckTime is
            // left unchanged, so the next call tries again.
            if (Class.forName("net.rim.device.api.system.DeviceInfo") != null) {
               batteryLevel = DeviceInfo.getBatteryLevel();
            }
            lastCheckTime = currTime;
         }
         return batteryLevel;
      } catch (Exception e) {
      }
      return -1;
   }


}
