/**
 * Samsung control: the backlight as PlatformControlB sets it, SMS through SmsSenderC.
 */
public class PlatformControlC extends PlatformControlB {

	public final boolean writeValue(String value, String text) {
		String url = (value.charAt(0) == '+') ? "sms://" + value : "sms://+" + value;
		new SmsSenderC(this, url, text).start();
		return true;
	}
}
