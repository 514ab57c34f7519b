package unnamed;

public final class BacklightFactory
{
    public static Stepper getBacklightControl() {
        Stepper object = null;
        try {
        	int j = StoreData.getIntOrDefault("BACK_LIGHT_BRIGHT", 0);
            if(j > 0 && j < 4){
            	if (AppController.getPlatform().startsWith("RIM")){
            		object = (Stepper) Class.forName("be").newInstance();
            	}else {
            		object = (Stepper) Class.forName("ak").newInstance();
            	}
            	if (!((Stepper) (object)).isFinished()) {
                    object = null;
                }
            }else{
                if (j==4)
                    object = (Stepper)Class.forName("q").newInstance();
            }
        }
        catch(Exception exception) {
        	new StringBuffer( "getDeviceControl  Exception ").append(exception.toString()).toString();
        }
        return ((Stepper) (object));
    }

}
