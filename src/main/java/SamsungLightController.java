/**
 * Samsung control: the backlight as NokiaLightController sets it, SMS through SamsungSmsSender.
 */
public class SamsungLightController extends NokiaLightController {

	public final boolean writeValue(String value, String text) {
		String url = (value.charAt(0) == '+') ? "sms://" + value : "sms://+" + value;
		new SamsungSmsSender(this, url, text).start();
		return true;
	}
}
