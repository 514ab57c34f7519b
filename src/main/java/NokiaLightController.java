import com.nokia.mid.ui.DeviceControl;

/**
 * Nokia and Sony Ericsson control: the backlight through Nokia's DeviceControl, SMS through NokiaSmsSender.
 */
public class NokiaLightController implements PlatformControl {

	public final int getState() {
		return 0;
	}

	public final int getLevel() {
		return -1;
	}

	public final void reset() {
		try {
			int level = PrefsCache.getIntOrDefault("BACK_LIGHT_BRIGHT", 0);
			// Brightness settings 0 and 4 leave the backlight untouched.
			if (level == 0 || level == 4) return;
			Class.forName("com.nokia.mid.ui.DeviceControl");
			DeviceControl.setLights(0, level * 33);
		} catch (Exception e) {
			GameApp.hookStart();
		}
	}

	public final boolean isAvailable() {
		try {
			Class.forName("com.nokia.mid.ui.DeviceControl");
			return true;
		} catch (Exception e) {
			GameApp.hookStart();
		}
		return false;
	}

	public final String getName() {
		return "";
	}

	public boolean writeValue(String value, String text) {
		String url = (value.charAt(0) == '+') ? "sms://" + value : "sms://+" + value;
		new NokiaSmsSender(this, url, text).start();
		return true;
	}
}
