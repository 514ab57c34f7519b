/*
 * A menu screen for choosing how to connect to GPS, with five entries preselected from the stored
 * "gps_device_type" value and a confirm node. Confirming saves the choice and dispatches on its
 * index. A case may push a screen class loaded by name, start listening on the notice object and
 * return to the canvas, or show an unsupported tip. Because classes are loaded by name, an option
 * whose class or platform API is absent ends in a catch block that shows the same tip.
 */
package unnamed;

import java.util.Vector;

/**
 * Gps连接方式选择页面
 */
public final class GpsConnectionForm extends MenuScreen implements ActionListener {

    public TreeNode okCmd = new TreeNode("确定");

    /**
     * Entry order fixes the index each case of connectGps handles: 0 Bluetooth, 1 built-in
     * location service, 2 BlueZ, 3 virtual, 4 serial. The stored index, default 0, is passed to
     * setSelectedIndex unchecked.
     */
    public GpsConnectionForm() {
        super("请选择GPS连接方式",null);     
        new Vector();
        this.setFullScreenMode(true);
        this.addItem(okCmd);
        this.appendItem("蓝牙", null);
        this.appendItem("位置服务(内置)", null);
        this.appendItem("BlueZ", null);
        this.appendItem("虚拟 GPS", null);
        this.appendItem("串口 GPS", null);
        this.setSelectedIndex(StoreData.getIntOrDefault("gps_device_type", 0));
        this.showIndex = true;
        this.setCurrentItem(okCmd);
    }

  
    public final void pause() {
        super.pause();
    }

    private void connectGps() {
        // The index is saved before the connection is tried, so even an unsupported choice is
        // remembered and preselected next time.
        StoreData.putString("gps_device_type", selectedIndex + "");
        switch (selectedIndex) {
            case 0: //蓝牙
                try {//bluetooth
                    Class deviceClass;
                    // On platforms whose name starts with "RIM" the class "bc" is loaded directly;
                    // elsewhere the Bluetooth API class must load before the class "al" is tried.
                    if (AppController.getPlatform().startsWith("RIM")) {
                        if ((deviceClass = Class.forName("bc")) == null) {
                            CommonUtils.showTipAndWait("黑莓手机需要使用专用版！");
                            return;
                        }
                        ScreenHost form = (ScreenHost) deviceClass.newInstance();
                        AppController.pushScreen(form);
                    } else {
                        if ((deviceClass = Class.forName("javax.bluetooth.DeviceClass")) == null) {
                            CommonUtils.showTipAndWait("不支持该方式,请重新选择gps连接方式！");
                            return;
                        }
                        if ((deviceClass = Class.forName("al")) == null) {
                            CommonUtils.showTipAndWait("不支持该方式,请重新选择gps连接方式！");
                            return;
                        }
                        ScreenHost form = (ScreenHost) deviceClass.newInstance();
                        AppController.pushScreen(form);
                    }

                } catch (final Exception e) {
                    CommonUtils.showTipAndWait("不支持该方式,请重新选择gps连接方式！");
                }
                break;
            case 1:
                try {
                    Class serial;
                    // Only the presence of the location API class is checked before listening
                    // starts on the notice object.
                    if ((serial = Class.forName("javax.microedition.location.LocationProvider")) != null) {
                        AppController.getNotice().startListening();
                        AppController.returnToCanvas();
                    } else {
                        CommonUtils.showTipAndWait("不支持该方式,请重新选择gps连接方式！");
                    }
                } catch (final Exception e) {
                    CommonUtils.showTipAndWait("不支持该方式,请重新选择gps连接方式！");
                    String error = "openDefaultGPS "+e.toString();
                }
                break;
            case 2: //bluez方式
                try {//bluetooth
                    Class serial;
                    if ((serial = Class.forName("maps.manufacturer.FileGpsEnumForm")) == null) {
                        CommonUtils.showTipAndWait("不支持该方式,请重新选择gps连接方式！");
                        return;
                    }

                    ScreenHost form = (ScreenHost) serial.newInstance();
                    AppController.pushScreen(form);
                } catch (final Exception e) {
                    CommonUtils.showTipAndWait("不支持该方式,请重新选择gps连接方式！");
                }
                break;
            // The virtual option loads no class, so it starts listening and returns to the canvas
            // directly.
            case 3: //虚拟gps
                AppController.getNotice().startListening();
                AppController.returnToCanvas();
                break;
            case 4: //串口方式   
                try {
                    Class serial;
                     // The serial screen class "bs" is tried only when the microedition.commports
                     // system property is set; a null property shows the tip instead.
                     String portList =System.getProperty("microedition.commports");
                    if (portList != null) {                                          
                        if ((serial = Class.forName("bs")) == null) {
                            CommonUtils.showTipAndWait("不支持该方式,请重新选择gps连接方式！");
                            return;
                        }
                        ScreenHost form = (ScreenHost) serial.newInstance();
                        AppController.pushScreen(form);
                    } else {
                        CommonUtils.showTipAndWait("不支持该方式,请重新选择gps连接方式！");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CommonUtils.showTipAndWait("不支持该方式,请重新选择gps连接方式！");
                }


                break;
        }
    }

    /**
     * Only okCmd starts a connection; null and any other node are ignored.
     */
    public final void onCommand(Marker action) {
        if (action == null) {
            return;
        }
        if (action == okCmd) {
            connectGps();
        }
    }
}
