/*
 * Background search that fills the owning BlackBerry device list with every Bluetooth serial port
 * the platform reports, after showing a timed progress tip. It ends by calling the owner's
 * onSearchFinished, whether or not the lookup threw.
 */
package unnamed;

import net.rim.device.api.bluetooth.BluetoothSerialPort;
import net.rim.device.api.bluetooth.BluetoothSerialPortInfo;

public final class BluetoothSearchThread extends Thread
{
  public BlackBerryGpsDeviceList owner;

  public BluetoothSearchThread(BlackBerryGpsDeviceList window)
  {
    owner = window;
  }

  public final void run()
  {
    BlackBerryGpsDeviceList.showMessageTimed("搜索开始,请稍候......", 60000);
    
    try {
      BluetoothSerialPortInfo[] portInfos = BluetoothSerialPort.getSerialPortInfo();
      for(int i = 0;i < portInfos.length;i ++)
      {
        // Each port's toString text is passed as the device identifier and its device name as the
        // label.
        owner.addDevice(portInfos[i].toString(),portInfos[i].getDeviceName());
      }
    } catch (Exception e) {
      BlackBerryGpsDeviceList.showMessage(new StringBuffer("Can't initialize bluetooth: ").append(e).toString());
    }

    owner.onSearchFinished();
  }
}
