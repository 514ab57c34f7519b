/*
 * Runs one Bluetooth device inquiry on its own thread and passes each newly found device to a
 * GpsDeviceList, then calls onSearchFinished whether or not setup or the inquiry worked. run gets
 * the discovery agent, and inquire starts a general inquiry with this object as listener and
 * blocks in wait() until inquiryCompleted stores the result and notifies. The service-search
 * callbacks collect records and notify only after every transaction id is marked -1.
 */
package unnamed;

import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public final class SearchThread extends Thread implements DiscoveryListener {
	private DiscoveryAgent discoveryAgent;
	private Vector foundDevices = new Vector();
	private Vector serviceRecords = new Vector();
	private boolean cancelled;
	private int inquiryResult;
	private int transactionIds[];
	private UUID[] uuids;
	public GpsDeviceList deviceList;


	public SearchThread(GpsDeviceList gpsDeviceList) {
		this.deviceList = gpsDeviceList;
	}

	public final void run() {
		boolean initOk = false;
		// The start message is shown for a 60 000 ms duration argument.
		GpsDeviceList.showMessageFor("搜索开始,请稍候......", 1000 * 60);
		try {
			discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			initOk = true;
		} catch (Exception ex) {
			GpsDeviceList.showMessage("Can't initialize bluetooth: " + ex);
		}
		if (!initOk) {
			deviceList.onSearchFinished();
			return;
		}
		uuids = new UUID[1];
		uuids[0] = new UUID(0x1101);

		inquire();
		deviceList.onSearchFinished();
	}

	/**
	 * The lock is held from startInquiry until wait releases it, so a fast inquiryCompleted blocks
	 * at its synchronized block and its notify cannot arrive before this thread waits.
	 */
	private synchronized boolean inquire() {
		foundDevices.removeAllElements();
		try {
			discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
		} catch (BluetoothStateException ex) {
			GpsDeviceList.showMessage("Can't start inquiry now: " + ex);
			return true;
		}
		try {
			this.wait();
		} catch (InterruptedException ex) {
			GpsDeviceList.showMessage("Unexpected interuption: " + ex);
			return false;
		}
		if (cancelled) {
			return false;
		}
		switch (inquiryResult) {
			case DiscoveryListener.INQUIRY_COMPLETED:
				if (foundDevices.size() == 0) {
					GpsDeviceList.showMessage("No devices in range");
				}
				break;
			// An error shows a message and then falls through to clear the found devices, the same
			// as termination.
			case DiscoveryListener.INQUIRY_ERROR:
				GpsDeviceList.showMessage("Device discovering error...");
			case DiscoveryListener.INQUIRY_TERMINATED:
				foundDevices.removeAllElements();
				break;
			default:
				break;
		}
		return true;
	}

	// DiscoveryListener interface

	public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
		// The same device reported twice is passed to the list only once.
		if (foundDevices.indexOf(remoteDevice) == -1) {
			deviceList.addDevice(remoteDevice);
			foundDevices.addElement(remoteDevice);
		}
	}

	public final void inquiryCompleted(int discType) {
		inquiryResult = discType;
		synchronized (this) {
			this.notify();
		}
	}

	public final void servicesDiscovered(int transID, ServiceRecord[] records) {
		for (int i = 0; i < records.length; i++) {
			serviceRecords.addElement(records[i]);
		}
	}

	/**
	 * Marks the finished transaction as -1 and wakes the waiting thread only once every id is -1.
	 */
	public final void serviceSearchCompleted(int transID, int respCode) {
		int idx = -1;
		for (int i = 0; i < transactionIds.length; i++) {
			if (transactionIds[i] == transID) {
				idx = i;
				break;
			}
		}
		if (idx == -1) {
			System.err.println("Unexpected transaction index: " + transID);
		} else {
			transactionIds[idx] = -1;
		}

		// check if all transactions completed
		for (int i = 0; i < transactionIds.length; i++) {
			if (transactionIds[i] != -1) {
				return;
			}
		}

		synchronized (this) {
			this.notify();
		}
	}
}
