// Stand-in for BlackBerry net.rim.device.api.bluetooth.BluetoothSerialPortInfo: the members the program calls
// (compile-level: the BlackBerry paths run only when microedition.platform starts with RIM or
// BlackBerry, never on this host).
package net.rim.device.api.bluetooth;

public final class BluetoothSerialPortInfo {
	private final String deviceName;

	BluetoothSerialPortInfo(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceName() {
		return deviceName;
	}
}
