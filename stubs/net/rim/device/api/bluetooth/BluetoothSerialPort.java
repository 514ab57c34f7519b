// Stand-in for BlackBerry net.rim.device.api.bluetooth.BluetoothSerialPort: the members the program calls
// (compile-level: the BlackBerry paths run only when microedition.platform starts with RIM or
// BlackBerry, never on this host).
package net.rim.device.api.bluetooth;

public final class BluetoothSerialPort {
	// no device is paired with the emulator
	public static BluetoothSerialPortInfo[] getSerialPortInfo() {
		return new BluetoothSerialPortInfo[0];
	}
}
