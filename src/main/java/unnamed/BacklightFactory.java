/*
 * Chooses a backlight Stepper from the stored BACK_LIGHT_BRIGHT level. Levels 1 to 3 load one of
 * two classes by name, depending on whether the platform string starts with "RIM", and keep the
 * instance only if isFinished() returns true. Level 4 loads a third class. Any other level, or any
 * exception, returns null.
 */
package unnamed;

public final class BacklightFactory
{
    public static Stepper getBacklightControl() {
        Stepper control = null;
        try {
        	int level = StoreData.getIntOrDefault("BACK_LIGHT_BRIGHT", 0);
            if(level > 0 && level < 4){
            	if (AppController.getPlatform().startsWith("RIM")){
            		control = (Stepper) Class.forName("be").newInstance();
            	}else {
            		control = (Stepper) Class.forName("ak").newInstance();
            	}
            	if (!control.isFinished()) {
                    control = null;
                }
            }else{
                if (level==4)
                    control = (Stepper)Class.forName("q").newInstance();
            }
        }
        catch(Exception exception) {
        	new StringBuffer( "getDeviceControl  Exception ").append(exception.toString()).toString();
        }
        return control;
    }

}
