/*
 * Lets the user pick a Bluetooth GPS device from a list and saves the choice. The constructor
 * shows the saved device, if there is one, as the first row. The search command clears the list,
 * hides itself and starts a `BluetoothSearchThread`. `addDevice` adds found devices, and
 * `onSearchFinished` restores the commands and clears `searchThread`. Opening a row stores its id
 * and name, restarts the notice and returns to the canvas.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class BlackBerryGpsDeviceList extends BaseList implements CommandListener {
	public Command searchCommand = new Command("搜索设备", Command.OK, 1);

	public Command openCommand = new Command("打开设备", Command.OK, 1);

	public Command backCommand = new Command("返回主界面", Command.BACK, 1);

	/**
	 * Kept parallel to the list rows: every `append` is paired with an `addElement`, so the
	 * selected row index also indexes its device id here.
	 */
	public Vector deviceIds = new Vector();

	public BluetoothSearchThread searchThread = null;

	public BlackBerryGpsDeviceList() {
		super("GPS列表(黑莓)", 3);
		String id = StoreData.getString("gps_device_id");
		String name;
		// The saved device is shown only when both its name and id are stored; it becomes row 0
		// and is preselected.
		if ((name = StoreData.getString("gps_device_name")) != null
				&& id != null) {
			append(name, null);
			this.deviceIds.addElement(id);
			setSelectedIndex(0, true);
		}
		setSelectCommand(openCommand);
		addCommand(this.backCommand);
		addCommand(this.searchCommand);
		setCommandListener(this);
	}

	public final void addDevice(String address, String name) {
		try {
			append(name, null);
			this.deviceIds.addElement(address);
		} catch (Exception exception) {
			showMessage(exception.getMessage());
		}
	}

	public void commandAction(Command command, Displayable display) {

		if (command == this.backCommand) {
			// Leaving is refused while `searchThread` is non-null, and only `onSearchFinished`
			// sets it back to null.
			if (this.searchThread != null) {
				showMessage("搜索尚未完成，请稍候！");
			} else {
				AppController.returnToCanvas();
			}
			return;
		}
		if (command == this.searchCommand) {
			if (size() > 0)
				setSelectedIndex(0, true);
			deleteAll();
			this.deviceIds.removeAllElements();
			// The search command stays hidden until `onSearchFinished` adds it back, so the menu
			// cannot start overlapping searches.
			removeCommand(this.searchCommand);
			if (this.searchThread == null) {
				this.searchThread = new BluetoothSearchThread(this);
				this.searchThread.start();
			} else {
				showMessage("搜索正在进行中.......");
			}
			return;
		}
		if (command == this.openCommand) {
			// An empty list or no selection gives -1 here, which falls through to the tip below.
			if (getSelectedIndex() >= 0) {
				String id = (String) this.deviceIds.elementAt(getSelectedIndex());
				String name = getString(getSelectedIndex());
				StoreData.putString("gps_device_id", id);
				StoreData.putString("gps_device_name", name);
				AppController.getNotice().restart();
				AppController.returnToCanvas();
				return;
			}
			CommonUtils.showTip("请先选择GPS设备!", 2000);
		}
	}

	public final void onSearchFinished() {
		if (this.deviceIds.size() > 0)
			setSelectedIndex(0, true);
		addCommand(this.backCommand);
		addCommand(this.searchCommand);
		this.searchThread = null;
		showMessage("搜索完成！");
	}

	public static void showMessage(String text) {
		CommonUtils.showTip(text, 2000);
	}

	public static void showMessageTimed(String text, int millis) {
		CommonUtils.showTip(text, millis);
	}
}
