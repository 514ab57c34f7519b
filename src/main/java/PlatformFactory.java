public final class PlatformFactory {
	private static PlatformControl instance = null;
	/**
	 * The instance is cached once created. The vendor class is chosen by platform, with fallback
	 * to "BacklightOption" when the vendor class is unavailable.
	 */
	public static PlatformControl getInstance(){
		if(instance!=null) return instance;
		try{
			if(GameApp.isBlackBerry()){
				instance = (PlatformControl)Class.forName("BlackBerryDevice").newInstance();
			}else if(GameApp.isNokia() || GameApp.isSonyEricsson()){
				instance = (PlatformControl)Class.forName("NokiaLightController").newInstance();
			}else if(GameApp.isSamsung()){
				instance = (PlatformControl)Class.forName("SamsungLightController").newInstance();
			}else if(GameApp.isMotorola()){
				instance = (PlatformControl)Class.forName("MotorolaLightController").newInstance();
			}else if(GameApp.isAndroid()){
				instance = (PlatformControl)Class.forName("engine.platform.implement.AndroidDeviceControl").newInstance();
			}
			if(instance != null){
				if(!instance.isAvailable()){
					instance = (PlatformControl)Class.forName("BacklightOption").newInstance();
				}
			}
			if(instance != null){
				if(!instance.isAvailable()){
					instance = null;
				}
			}
			// Reached again when even "BacklightOption" reported unavailable, so it is returned regardless.
			// After an exception the result is null and the next call retries.
			if(instance == null){
				instance = (PlatformControl)Class.forName("BacklightOption").newInstance();
			}
		}catch(Exception ex){
			GameApp.hookResume();
		}
		return instance;
	}
}
