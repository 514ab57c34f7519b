// The start's launcher: does the host's part (server stand-in, HTTP proxy, Bluetooth GPS stand-in), then opens MicroEmulator's window.
import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Does the host's part of the start, then opens MicroEmulator's window (org.microemu.app.Main)
 * with the given arguments: the server stand-in on a loopback port, with the JVM's HTTP proxy
 * pointing the program's host name at it, and the Bluetooth GPS stand-in on BlueCove's emulated
 * stack, which the MIDlet's threads then use.
 */
public final class StartHost {
	public static void main(String[] args) throws Exception {
		int port = StandInServer.start(Integer.getInteger("server.port", 0).intValue());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		gpsdevice.BluetoothGpsDevice.start();
		EmulatorTestsHelper.useThreadLocalEmulator();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		org.microemu.app.Main.main(args);
	}
}
