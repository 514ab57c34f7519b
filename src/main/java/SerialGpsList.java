/*
 * Lists BlackBerry Bluetooth serial ports as GPS candidates. A saved device is shown first. A
 * BluetoothSearchThread fills the list through addDevice and ends with tick. Opening a device
 * stores its address and name in PrefsCache, closes the list and asks the network layer to
 * connect.
 */
import java.util.Vector;

public class SerialGpsList extends MenuForm {
	private MenuNode searchCommand = new MenuNode(
			"搜索设备");
	private MenuNode openCommand = new MenuNode(
			"打开设备");
	/**
	 * Element i is the address for list item i, filled together with the items by addDevice.
	 */
	private Vector devices = new Vector();
	private BluetoothSearchThread searchThread = null;

	public SerialGpsList() {
		super("GPS列表(黑莓)", null);

		setEmptyMessage("无数据");
		String addr = PrefsCache.get("gps_device_id");
		String name;
		if ((name = PrefsCache.get("gps_device_name")) != null
				&& addr != null) {
			addItem(name, (Object) (null));
			this.devices.addElement(addr);
		}
		addItem(openCommand);
		addItem(this.searchCommand);
	}

	public final void addDevice(String addr, String name) {
		try {
			addItem(name, (Object) (null));
			this.devices.addElement(addr);
		} catch (Exception _t) {
			setEmptyMessage(_t.getMessage());
		}
	}

	
	/**
	 * Search always clears the list and addresses. A new thread starts only when none is running,
	 * so repeated presses do not run parallel searches.
	 */
	public final void handle(MessageInfo event) {
		if (event == this.searchCommand) {
			clearItems();
			this.devices.removeAllElements();
			this.searchCommand.selected = true;
			clearItems();
			devices.removeAllElements();
			if (searchThread == null) {
				searchThread = new BluetoothSearchThread(this);
				searchThread.start();
			}
			setEmptyMessage("搜索正在进行中.......");
		} else if (event == this.openCommand) {
			// The bound on devices keeps the open and search command items from being read as
			// devices.
			if (this.selectedIndex >= 0 && this.selectedIndex < this.devices.size()) {
				String value = (String) this.devices.elementAt(this.selectedIndex);
				String name = getItemText(this.selectedIndex);
				PrefsCache.putIfChanged("gps_device_id", value);
				PrefsCache.putIfChanged("gps_device_name", name);
				this.requestClose();
				GameApp.getNetwork().ensureConnected();
			}
		} else {
			super.handle(event);
		}
		reset();
	}

	
	/**
	 * Runs from the search thread's finally block, so the running search is cleared even after an
	 * error.
	 */
	public final void tick() {
		reset();
		this.searchCommand.selected = false;
		this.searchThread = null;
		setEmptyMessage("搜索完成，找不到设备！");
	}

	
	public final void showStatus(String value) {
		setEmptyMessage(value);
	}
}
