// Stand-in for BlackBerry net.rim.device.api.system.IDENInfo: the members the program calls
// (compile-level: the BlackBerry paths run only when microedition.platform starts with RIM or
// BlackBerry, never on this host).
package net.rim.device.api.system;

public final class IDENInfo {
	// the emulator has no iDEN radio
	public static byte[] getIMEI() {
		throw new IllegalStateException("no iDEN radio");
	}

	// one digit a byte
	public static String imeiToString(byte[] imei) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < imei.length; i++) {
			sb.append(imei[i]);
		}
		return sb.toString();
	}
}
