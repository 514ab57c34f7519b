/*
 * Lists the serial ports named by the microedition.commports system property. When one is chosen,
 * it stores the port's connection string and name and reopens the GPS notice service. devicePaths
 * holds one connection string per list entry in the same order, so the list's selected index picks
 * the path. On construction, the port saved by the last choice is selected again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * 串口列表
 */
public class SerialPortListForm extends BaseList implements CommandListener {
    public Command openDeviceCommand;
    public Command backCommand;
    public Vector devicePaths = new Vector();

    public SerialPortListForm() {
        super("串口列表", Choice.IMPLICIT);
        openDeviceCommand = new Command("打开设备", Command.OK, 2);
        backCommand = new Command("返回主界面", Command.BACK, 1);

        if (size() > 0) {
            setSelectedIndex(0, true);
        }
        loadPorts();

        // 如果上次使用的是串口，则默认选择上次使用的串口
        String prevDeviceId = StoreData.getString("gps_device_id");
        String prevDeviceName = StoreData.getString("gps_device_name");

        if ((prevDeviceId != null) && (prevDeviceName != null)) {
            for (int i = 0; i < size(); i++) {
                if (prevDeviceName.equals(getString(i))) {
                    setSelectedIndex(i, true);
                }
            }
        }

        setSelectCommand(openDeviceCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public final void loadPorts() {
        try {
            // Any exception while reading or splitting is swallowed, leaving whatever entries were
            // already added.
            String ports = System.getProperty("microedition.commports");

            if (ports == null) {
                CommonUtils.showTipAndWait("找不到支持的串口！");

                return;
            }

            // 使用逗号分隔
            String[] nameList = CommonUtils.splitByChar(ports, ',');

            for (int i = 0; i < nameList.length; i++) {
                this.append(nameList[i], null);

                // 创建串口的ID
                String deviceId = "comm:" + nameList[i]
                        + ";bitsperchar=8;stopbits=1;parity=none";

                devicePaths.addElement(deviceId);
            }
        } catch (Exception e) {
        }
    }

    public void commandAction(final Command c,
            final Displayable d) {
        // 返回
        if (c == backCommand) {
            AppController.pushScreen(AppController.canvas);
        } else if (c == openDeviceCommand) {
            try {
                // 获得打开设备ID
                String devicePath = (String) devicePaths.elementAt(getSelectedIndex());
                // 获取设备名称
                String deviceName = getString(getSelectedIndex());

                // 关闭GPS服务
                if (AppController.getNotice().isOpen()) {
                    // The service is closed before the new id and name are saved and reopened only
                    // after, so it is never open while the stored device changes.
                    AppController.getNotice().close();
                }

                // 存储设备ID
                StoreData.putString("gps_device_id",
                        devicePath);
                // 存储设备名称
                StoreData.putString("gps_device_name",
                        deviceName);

                // 启动GPS监听服务
                AppController.getNotice().open();
                AppController.pushScreen(AppController.canvas);
            } catch (Exception ex) {
                try {
                    CommonUtils.showTipAndWait("打开设备失败！");
                } catch (Exception e) {
                }
            }
        }
    }
}
