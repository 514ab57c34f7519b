/*
 * Runs a BlackBerry Bluetooth serial-port lookup off the UI thread and feeds each port's string
 * form and device name back to the owning SerialGpsList.
 */
import net.rim.device.api.bluetooth.BluetoothSerialPort;
import net.rim.device.api.bluetooth.BluetoothSerialPortInfo;

final class BluetoothSearchThread extends Thread {
	private SerialGpsList owner = null;

	BluetoothSearchThread(SerialGpsList owner) {
		this.owner = owner;
	}

	
	public final void run() {
		owner.showStatus("搜索开始,请稍候......");
		try {
			BluetoothSerialPortInfo[] devices = BluetoothSerialPort.getSerialPortInfo();
			for (int i = 0; i < devices.length; ++i) {
				owner.addDevice(devices[i].toString(), devices[i].getDeviceName());
			}
		} catch (Exception ex) {
			owner.showStatus("Can't initialize bluetooth: " + ex);
		} finally {
			// Runs even after a failure, so the owner always clears its running search and resets
			// the list.
			this.owner.tick();
		}
	}

}
