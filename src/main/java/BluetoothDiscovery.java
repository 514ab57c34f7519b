/*
 * Runs a Bluetooth general inquiry on its own thread and reports to a GpsDeviceList: status text,
 * each newly found device, and a final tick when the search is over or could not start. The run
 * thread blocks in runInquiry on this object's monitor. It wakes when the inquiryCompleted
 * callback, arriving on another thread, stores the result code in inquiryStatus and notifies it.
 * devices holds the devices already reported, so repeats are dropped.
 */
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

final class BluetoothDiscovery extends Thread implements DiscoveryListener {

    private Vector  devices               = new Vector();
    private Vector  services              = new Vector();
    private int     inquiryStatus;
    private UUID    uuids[];
    private DiscoveryAgent agent;
    private GpsDeviceList listener;

    BluetoothDiscovery(GpsDeviceList listener) {
        this.listener = listener;
    }

    public final void run() {
        boolean success = true;
        listener.showStatus("搜索开始,请稍候......");
       try {
            LocalDevice localDevice = LocalDevice.getLocalDevice();
             agent = localDevice.getDiscoveryAgent();
        } catch (Exception e) {
            listener.showStatus("Can't initialize bluetooth: " + e );
            success = false;
        }

        // tick is still called on failure so the listener learns the search has ended.
        if (!success) {
        	listener.tick();
        	return;
        }

        uuids = new UUID[1];
        // Serial Port profile (0x1101)
        uuids[0] = new UUID(4353L);

        runInquiry();
       listener.tick();
    }

    /**
     * Synchronized because wait needs this object's monitor. Returns true when the inquiry cannot
     * start, and false only when the wait is interrupted.
     */
    private synchronized boolean runInquiry() {
        devices.removeAllElements();
        try {
            agent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (BluetoothStateException e) {
            listener.showStatus("Can't start inquiry now: " + e);
            return true;
        }
        try {
            wait();
        } catch (InterruptedException e) {
            listener.showStatus("Unexpected interuption: " + e);
            return false;
        }
        switch (inquiryStatus) {
            case DiscoveryListener.INQUIRY_COMPLETED:
                if (devices.size() == 0) {
                  listener.showStatus("No devices in range");
                }
                break;
            // INQUIRY_ERROR falls through to the terminated case, so both clear devices, though
            // the listener has already been given each device found.
            case DiscoveryListener.INQUIRY_ERROR:
                 listener.showStatus("Device discovering error...");
            case DiscoveryListener.INQUIRY_TERMINATED:
                devices.removeAllElements();
                break;
        }
        return true;
    }

    // Method from DiscoveryListener
    public final void deviceDiscovered(RemoteDevice remoteDevice,
            DeviceClass deviceclass) {
       // indexOf compares with equals, so a device reported twice in one inquiry reaches the
       // listener once.
       if (devices.indexOf(remoteDevice) == -1) {
         listener.addRemoteDevice(remoteDevice);
            devices.addElement(remoteDevice);
        }
    }

    // Method from DiscoveryListener
    public final void inquiryCompleted(int discType) {
        inquiryStatus = discType;
        // notify must be called while holding the monitor. inquiryStatus is written first so the
        // woken thread reads the final code.
        synchronized (this) {
            notify();
        }
    }

    // Method from DiscoveryListener
    public final void servicesDiscovered(int transID, ServiceRecord records[]) {
        for (int i = 0; i < records.length; i++) {
            services.addElement(records[i]);
        }
    }

    // Method from DiscoveryListener
    public final void serviceSearchCompleted(int transID, int responseCode) {
        int index = -1;
        int trs[]=null;

        for (int i = 0; i < trs.length; i++) {
            if (trs[i] == transID) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            System.err.println("Unexpected transaction index: " + transID);
        } else {
        trs[index] = -1;
        }

        // Are there any search in progress?
        for (int i = 0; i<trs.length; i++) {
            if (trs[i] != -1) {
                return;
            }
        }
        synchronized(this) {
            notify();
        }
    }


}
