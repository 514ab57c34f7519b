/*
 * Menu screen for choosing the Bluetooth GPS device. The devices vector runs in parallel with the
 * listed items, so the selected index picks the stored connection string. The constructor restores
 * the last saved pair, and a search clears and replaces both lists. A SearchThread feeds addDevice
 * and ends with onSearchFinished, and a non-null searchThread field is what marks a search as
 * running.
 */
package unnamed;

import java.util.Vector;

import javax.bluetooth.RemoteDevice;

public class GpsDeviceList extends MenuScreen
{
  public TreeNode searchCommand = new TreeNode("搜索设备");
  public TreeNode openCommand = new TreeNode("打开设备");
  public TreeNode backCommand = new TreeNode("返回");
  public Vector devices = new Vector();
  public SearchThread searchThread = null;

  public GpsDeviceList()
  {
    super("GPS列表", null);

    String deviceName = StoreData.getString("gps_device_id");
    String deviceUrl;
    // The label read from gps_device_name and the id read from gps_device_id are restored only
    // when both exist, which keeps the two lists aligned.
    if (((deviceUrl = StoreData.getString("gps_device_name")) != null) && (deviceName != null)) {
      appendItem(deviceUrl, null);
      this.devices.addElement(deviceName);
    }
    addItem(this.openCommand);
    addItem(this.searchCommand);
    addItem(this.backCommand);
  }

  public final void addDevice(RemoteDevice remoteDevice)
  {
    try
    {
      String name = null;
      try {
        name = remoteDevice.getFriendlyName(false);
      }
      catch (Exception e) {
        e.printStackTrace();
      }

      if (name == null) {
        name = remoteDevice.getBluetoothAddress();
      }
      appendItem(name, null);

      String deviceId = new StringBuffer("btspp://").append(remoteDevice.getBluetoothAddress()).append(":1;authenticate=false;encrypt=false;master=false").toString();
      this.devices.addElement(deviceId);
    } catch (Exception e) {
      showMessage(e.getMessage());
    }
  }

  public final void onCommand(Marker command)
  {
    if (command == this.backCommand) {
      if (this.searchThread != null)
        showMessage("搜索尚未完成，请稍候！");
      else
        AppController.returnToCanvas();
    }
    else if (command == this.searchCommand) {
      // A second press while searching only drops the thread reference and clears the check mark,
      // and the list is left as it is.
      if (this.searchThread != null) {
        this.searchThread = null;
        this.searchCommand.marked = false;

        return;
      }
      clearItems();
      this.devices.removeAllElements();
      if (this.searchThread == null) {
        this.searchThread = new SearchThread(this);
        this.searchThread.start();
      }
      else {
        showMessage("搜索正在进行中.......");
      }
      this.searchCommand.marked = true;
    } else if (command == this.openCommand) {
      // The selected index is used directly in the devices vector, relying on it matching the item
      // order.
      if (this.selectedIndex >= 0) {
        String deviceId = (String)this.devices.elementAt(this.selectedIndex);
        String deviceName = getSelectedItem().label;
        StoreData.putString("gps_device_id", deviceId);
        StoreData.putString("gps_device_name", deviceName);
        AppController.getNotice().refresh();
        AppController.returnToCanvas();
      }
      else if (size() > 0) {
        CommonUtils.showTip("请先选择GPS设备!", 2000);
      }
      else
        onCommand(this.searchCommand);
    }
  }

  public final void onSearchFinished()
  {
    this.searchCommand.marked = false;
    this.searchThread = null;
    showMessage("搜索完成！");
  }

  public static void showMessage(String message) {
    CommonUtils.showTip(message, 2000);
  }

  public static void showMessageFor(String message, int duration) {
    CommonUtils.showTip(message, duration);
  }
}
