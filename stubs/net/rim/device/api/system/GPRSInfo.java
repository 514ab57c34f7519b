// Stand-in for BlackBerry net.rim.device.api.system.GPRSInfo: the members the program calls
// (compile-level: the BlackBerry paths run only when microedition.platform starts with RIM or
// BlackBerry, never on this host).
package net.rim.device.api.system;

public final class GPRSInfo {
	// the emulator has no GSM radio
	public static byte[] getIMEI() {
		throw new IllegalStateException("no GPRS radio");
	}

	// one digit a byte; the software version digits are not kept
	public static String imeisvToString(byte[] imeisv, boolean includeSoftwareVersion) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < imeisv.length; i++) {
			sb.append(imeisv[i]);
		}
		return sb.toString();
	}

	// no radio, so no serving cell: id and area code 0
	public static GPRSCellInfo getCellInfo() {
		return new GPRSCellInfo();
	}

	public static final class GPRSCellInfo {

		public int getCellId() {
			return 0;
		}

		public int getLAC() {
			return 0;
		}
	}
}
