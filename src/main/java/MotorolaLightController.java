/*
 * Implements PlatformControl with the Motorola Lighting class. reset turns the backlight on unless
 * the BACK_LIGHT_BRIGHT preference is 0 or 4. isAvailable reports whether that class can be
 * loaded, and writeValue sends an SMS on an SmsSender thread. State, level and name are fixed
 * values.
 */
import com.motorola.multimedia.Lighting;

public class MotorolaLightController implements PlatformControl {

	public final int getState() {
		return 0;
	}
	public final int getLevel() {
		return -1;
	}


    public final void reset() {
        try {
        	int level=PrefsCache.getIntOrDefault("BACK_LIGHT_BRIGHT",0);
        	if (level==0||level==4) return ;
            Class.forName("com.motorola.multimedia.Lighting");
        	Lighting.backlightOn();
        }catch(Exception e){
        	new StringBuffer("showBackLight  ").append(e.toString()).toString();
        GameApp.hookStart();
        }
    }

    public final boolean isAvailable() {
    	boolean exists=false;
        try{
           Class.forName("com.motorola.multimedia.Lighting");
           exists=true;
        }catch(Exception e){
        	new StringBuffer("isSupported ").append(e.toString()).toString();
        GameApp.hookStart();
        }
       return exists;
    }

    public final String getName(){
    return "";
    }

    public final boolean writeValue(String value, String text) {

       String url;
      // value must be non-empty. A leading plus is added when missing, and true comes back before
      // the message is sent.
      url=(value.charAt(0)=='+')?"sms://"+value:"sms://+"+value;

      new SmsSender(this,url,text).start();
        return true;
    }


}
