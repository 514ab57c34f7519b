/*
 * Lists Bluetooth devices as GPS candidates and stores the one the user opens. A previously saved
 * device is shown first. A BluetoothDiscovery thread calls addRemoteDevice for each device found
 * and tick when it finishes. Opening saves the device's connection string and name in PrefsCache,
 * closes the list and asks the network layer to connect.
 */
import java.util.Vector;

import javax.bluetooth.RemoteDevice;

public class GpsDeviceList extends MenuForm {
	private MenuNode searchCommand = new MenuNode(
			"搜索设备");
	private MenuNode openCommand = new MenuNode(
			"打开设备");
	/**
	 * Parallel to the device items: element i is the connection string for the item at index i.
	 */
	private Vector devices = new Vector();
	private BluetoothDiscovery searchThread = null;

	public GpsDeviceList() {
		super("GPS列表", null);
		setEmptyMessage("无数据");
		String addr = PrefsCache.get("gps_device_id");
		String name;
		if ((name = PrefsCache.get("gps_device_name")) != null
				&& addr != null) {
			addItem(name, null);
			this.devices.addElement(addr);
		}
		addItem(openCommand);
		addItem(this.searchCommand);
	}

	public final void addRemoteDevice(RemoteDevice device) {
		try {
			String name = null;
			try {
				name = device.getFriendlyName(false);
			} catch (Exception ex) {
				GameApp.hookResume();
			}
			if (name == null) {
				name = device.getBluetoothAddress();
			}
			addItem(name, null);
			// Builds an RFCOMM serial URL on channel 1 with no authentication or encryption.
			String addr = "btspp://" + device.getBluetoothAddress()
					+ ":1;authenticate=false;encrypt=false;master=false";
			this.devices.addElement(addr);
		} catch (Exception _t) {
			setEmptyMessage(_t.getMessage());
		}
	}

	
	/**
	 * Blocks leaving the list while a search is running.
	 */
	public final boolean updateLayout() {
		if (searchThread != null) {
			setEmptyMessage("搜索尚未完成，请稍候！");
			return false;
		}
		return super.updateLayout();
	}

	
	public final void handle(MessageInfo event) {
		// A second press while searching only forgets the thread and unmarks the command. The
		// discovery itself is not stopped here.
		if (event == this.searchCommand) {
			if (searchThread == null) {
				clearItems();
				devices.removeAllElements();
				if (searchThread == null) {
					searchThread = new BluetoothDiscovery(this);
					searchThread.start();
				}
				setEmptyMessage("搜索正在进行中.......");
				this.searchCommand.selected = true;
			} else {
				searchThread = null;
				this.searchCommand.selected = false;
			}
		} else if (event == this.openCommand) {
			if (super.selectedIndex >= 0) {
				String value = (String) this.devices.elementAt(this.selectedIndex);
				String name = getSelectedItem().getTitle();
				PrefsCache.putIfChanged("gps_device_id", value);
				PrefsCache.putIfChanged("gps_device_name", name);
				this.requestClose();
				GameApp.getNetwork().ensureConnected();
			} else {
				if (getItemCount() > 0) {
					Utils.showMessageTimed("请先选择GPS设备!", 2000);
				} else {
					// With nothing listed and nothing selected, open falls back to starting a
					// search.
					handle((MessageInfo) this.searchCommand);
				}
			}
		} else {
			super.handle(event);
		}
		reset();
	}

	
	/**
	 * Called when discovery ends; clears the running state so back and a new search work again.
	 */
	public final void tick() {
		this.searchCommand.selected = false;
		this.searchThread = null;
		setEmptyMessage("搜索完成，找不到GPS设备！");
		reset();
	}

	
	public final void showStatus(String value) {
		setEmptyMessage(value);
	}
}
