// Stand-in for a Bluetooth GPS receiver: on BlueCove's in-process emulated Bluetooth stack
// (bluecove-emu), a device with a serial port (SPP) service on RFCOMM channel 1 that sends the GPS
// stand-in's NMEA log (gpsdevice.NmeaLog, -Dgps.nmea) in a loop, one epoch a second, to one client
// at a time.
// Usage, before the emulator starts: gpsdevice.BluetoothGpsDevice.start();
package gpsdevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

public final class BluetoothGpsDevice implements Runnable {

	/**
	 * Starts the emulated Bluetooth stack's server in this JVM and the GPS device on a stack of its
	 * own.
	 */
	public static void start() throws BluetoothStateException {
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.runNewEmulatorStack(new BluetoothGpsDevice());
	}

	public void run() {
		try {
			LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
			// the first service of the device gets channel 1
			StreamConnectionNotifier service = (StreamConnectionNotifier) MicroeditionConnector
					.open("btspp://localhost:" + new UUID(0x1101) + ";name=GPS;authenticate=false;encrypt=false");
			while (true) {
				StreamConnection client = service.acceptAndOpen();
				InputStream in = new NmeaLog();
				try {
					OutputStream out = client.openOutputStream();
					byte[] buffer = new byte[512];
					int n;
					while ((n = in.read(buffer, 0, buffer.length)) != -1) {
						out.write(buffer, 0, n);
						out.flush();
					}
				} catch (IOException e) {
					// the client went away
				}
				in.close();
				try {
					client.close();
				} catch (IOException e) {
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
