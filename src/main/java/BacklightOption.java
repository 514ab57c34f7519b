/**
 * Stands in as a platform control that reports no level, name or state, refuses every write and
 * always says it is available. Its reset flashes the display backlight for 100 only when the
 * stored BACK_LIGHT_BRIGHT setting is above zero.
 */
public class BacklightOption implements PlatformControl {

	
	public final int getLevel() {
		return -1;
	}

	
	public final boolean writeValue(String dev, String value) {
		return false;
	}

	
	public final String getName() {
		return "";
	}

	
	public final int getState() {
		return 0;
	}

	
	public final void reset() {
		int i;
		if ((i = PrefsCache.getIntOrDefault(
				"BACK_LIGHT_BRIGHT", 0)) > 0) {
			int flash = 100;
			GameApp.getDisplay().flashBacklight(flash);
		}
	}

	
	public final boolean isAvailable() {
		return true;
	}

}
