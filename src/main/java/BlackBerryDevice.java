/*
 * Bridges BlackBerry device services into ScreenControl: a cached battery level, trackball tuning,
 * backlight brightness from a stored preference, an IMEI-based device name, SMS sending on a
 * background thread, and radio state packed into one int. show and hide add and remove the shared
 * KeyHandler.
 */
import net.rim.device.api.system.Backlight;
import net.rim.device.api.system.DeviceInfo;
import net.rim.device.api.system.GPRSInfo;
import net.rim.device.api.system.IDENInfo;
import net.rim.device.api.system.RadioInfo;
import net.rim.device.api.ui.Trackball;

public class BlackBerryDevice implements ScreenControl {

	private long lastBatteryCheck = 0;
	private int batteryLevel = 0;

	public final int getLevel() {
		try {
			long now = GameApp.startMillis;
			// GameApp.startMillis serves as the clock here. The cached level is refreshed only
			// when more than 300000 ms (five minutes) have passed, and lastBatteryCheck starting
			// at 0 makes the first call read it.
			if (now - this.lastBatteryCheck > 300000L) {
				final Class c = Class.forName("net.rim.device.api.system.DeviceInfo");
				if (c != null) {
					batteryLevel = DeviceInfo.getBatteryLevel();
				}
				this.lastBatteryCheck = now;
			}
			return this.batteryLevel;
		}catch(Exception e){
    		new StringBuffer("getBatteryLevel  ").append(e.toString()).toString();
  	GameApp.hookStop();
       }
       return -1;
	}

	public final void show() {
		KeyHandler.install();
	}

	public final void hide(){
		KeyHandler.uninstall();
	}

	public final void setActive(boolean active) {
        if (Trackball.isSupported()) {
            if (active) {
            	Trackball.setFilter(4);
                Trackball.setSensitivityX(100);
                Trackball.setSensitivityY(100);
            } else {
            	Trackball.setFilter(-1);
                Trackball.setSensitivityX(70);
                Trackball.setSensitivityY(70);
            }
        }
    }

    public final void reset() {
        try {
        	int level=PrefsCache.getIntOrDefault("BACK_LIGHT_BRIGHT",0);
        	// Levels 0 and 4 leave the backlight untouched; any other level is scaled by 33, so
        	// level 2 gives brightness 66.
        	if (level==0||level==4) return ;
        	Class.forName("net.rim.device.api.system.Backlight");
            Backlight.setBrightness(level*33);
            Backlight.enable(true, 200);
        }catch(Exception e){
        	new StringBuffer("showBackLight  ").append(e.toString()).toString();
        GameApp.hookStart();
        }
    }

    public final boolean isAvailable() {
        return true;
    }

    public final String getName(){
       // The IDEN IMEI is tried first. Any exception switches to the GPRS IMEISV text, and if that
       // also fails the result is an empty string.
       StringBuffer sb=new StringBuffer();
	     boolean ok=true;
	     try {
	      sb.append(IDENInfo.imeiToString(IDENInfo.getIMEI()));
	     }catch(Exception e){
	    	 ok=false;
	     }
	     if (!ok){
	      try {
	       sb.append(GPRSInfo.imeisvToString(GPRSInfo.getIMEI(),false));
	      } catch (Exception e2) {
	      }
	     }
	     return sb.toString();

    }

    public final boolean writeValue(String value, String text) {

        String url;
      url=(value.charAt(0)=='+')?"sms://"+value:"sms://+"+value;

      new BlackBerrySmsSender(this,url,text).start();
        return true;
    }

	public final int getState() {
		int props=RadioInfo.getState();
		// A radio state other than 1 gives 0, and a signal level of -256 gives 1. Otherwise a
		// level of -85 gives (85 << 8) | 2 = 21762.
		if (props!=1) return 0;
		props=RadioInfo.getSignalLevel();
		if(props==-256) return 1;
		// signal strength in the upper bits, flag 2 in the low bits
		return ( 2 | ( (Math.abs(props)) << 8));
	}

}
