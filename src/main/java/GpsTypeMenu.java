/*
 * Lets the user pick how location is obtained and then starts that method. The constructor builds
 * rows tagged with integer codes, chosen by edition and platform. It preselects the row whose code
 * matches the saved gps_device_type preference, which defaults to 1. On confirmation, handle
 * clears the network object and saves the chosen code. Then, depending on the code, it either
 * pushes a device-selection form loaded by class name, or checks a platform capability and calls
 * ensureConnected before showing the blank page. Finally the menu closes.
 */
import java.util.Vector;

public final class GpsTypeMenu extends MenuForm implements WaypointListener {
    private MenuNode okItem;

    public GpsTypeMenu() {
        super("\u8bf7\u9009\u62e9\u5b9a\u4f4d\u65b9\u5f0f");
        this.okItem = new MenuNode("\u786e\u5b9a");
        new Vector();
        this.addItem(this.okItem);
        int i;
        int deviceType;
        // Edition 680 gets only code 2. Every other edition gets codes 1, 5 and 0, plus code 4
        // unless the device is one of the five listed platforms.
        if (GeoUtil.getEdition().equals("680")) {
            this.addItem("BlueZ GPS", new Integer(2));
        } else {
            this.addItem("\u4f4d\u7f6e\u670d\u52a1(\u5185\u7f6eGPS)", new Integer(1));
            if (!GameApp.isAndroid() && !GameApp.isBlackBerry() && !GameApp.isNokia() && !GameApp.isSamsung() && !GameApp.isSonyEricsson()) {
                this.addItem("\u4e32\u53e3 GPS", new Integer(4));
            }
            this.addItem("\u57fa\u7ad9\u5b9a\u4f4d", new Integer(5));
            this.addItem("\u84dd\u7259GPS", new Integer(0));
        }
        // If no row's code equals the saved value, setSelectedIndex is not called.
        deviceType = PrefsCache.getIntOrDefault("gps_device_type", 1);
        for (i = 0; i < this.getItemCount(); ++i) {
            Integer data;
            if ((data = (Integer) this.getItem(i).data).intValue() == deviceType) {
                this.setSelectedIndex(i);
            }
        }
        this.setShowNumbers(true);
    }

    public final void handle(final MessageInfo source) {
        if (source == this.okItem) {
            // The code is saved before its availability is checked, so an unsupported choice is
            // still remembered and preselected next time.
            GameApp.getNetwork().clear();
            final Integer type = (Integer) this.getItem(this.selectedIndex).data;
            PrefsCache.putIfChanged("gps_device_type", String.valueOf(type.intValue()));
            switch (type) {
                case 0: {
                    // Class.forName throws ClassNotFoundException instead of returning null when a
                    // class is absent, so a missing form class ends in the catch block, which
                    // shows the unsupported message.
                    try {
                        // Android and BlackBerry load their own form classes. Other platforms need
                        // the javax.bluetooth API present before the device list form is loaded.
                        if (GameApp.isAndroid()) {
                            Class formClass;
                            if ((formClass = Class.forName("GpsDeviceList")) != null) {
                                GameApp.showPageOnStack((ItemCounter) formClass.newInstance());
                            } else {
                                Utils.showMessage("\u4e0d\u652f\u6301\u8be5\u65b9\u5f0f\uff01");
                            }
                        } else if (GameApp.isBlackBerry()) {
                            Class formClass;
                            if ((formClass = Class.forName("SerialGpsList")) != null) {
                                GameApp.showPageOnStack((ItemCounter) formClass.newInstance());
                            } else {
                                Utils.showMessage("\u9ed1\u8393\u624b\u673a\u9700\u8981\u4f7f\u7528\u4e13\u7528\u7248\uff01");
                            }
                        } else {
                            Class bluetoothClass;
                            if ((bluetoothClass = Class.forName("javax.bluetooth.DeviceClass")) != null) {
                                Class formClass;
                                if ((formClass = Class.forName("GpsDeviceList")) != null) {
                                    GameApp.showPageOnStack((ItemCounter) formClass.newInstance());
                                } else {
                                    Utils.showMessage("\u4e0d\u652f\u6301\u8be5\u65b9\u5f0f\uff01");
                                }
                            } else {
                                Utils.showMessage("\u4e0d\u652f\u6301\u8be5\u65b9\u5f0f\uff01");
                            }
                        }
                    } catch (Exception e) {
                        Utils.showMessage("\u4e0d\u652f\u6301\u8be5\u65b9\u5f0f\uff01");
                        e.printStackTrace();
                    }
                    break;
                }
                case 1: {
                    try {
                        // Code 1 requires the javax.microedition.location API. When that class
                        // loads, the network object is asked to connect and the blank page is
                        // shown.
                        if (Class.forName("javax.microedition.location.LocationProvider") != null) {
                            GameApp.getNetwork().ensureConnected();
                            GameApp.showBlankPage();
                        } else {
                            Utils.showMessage("\u4e0d\u652f\u6301\u8be5\u65b9\u5f0f\uff01");
                        }
                    }
                    catch (Exception e) {
                        Utils.showMessage("\u4e0d\u652f\u6301\u8be5\u65b9\u5f0f\uff01");
                    }
                    break;
                }
                case 2: {
                    try {
                        Class formClass;
                        if ((formClass = Class.forName("maps.manufacturer.FileGpsEnumForm")) != null) {
                            GameApp.showPageOnStack((Screen) formClass.newInstance());
                        } else {
                            Utils.showMessage("\u4e0d\u652f\u6301\u8be5\u65b9\u5f0f\uff01");
                        }
                    } catch (Exception e) {
                        Utils.showMessage("\u4e0d\u652f\u6301\u8be5\u65b9\u5f0f\uff01");
                    }
                    break;
                }
                case 3: {
                    // Code 3 needs no device selection: it writes a fixed socket URL and name as
                    // the device preferences, then connects directly.
                    PrefsCache.putIfChanged("gps_device_id", "socket://127.0.0.1:4444");
                    PrefsCache.putIfChanged("gps_device_name", "\u865a\u62dfGPS");
                    GameApp.getNetwork().ensureConnected();
                    GameApp.showBlankPage();
                    break;
                }
                case 4: {
                    try {
                        // The microedition.commports system property names the serial ports; when
                        // it is unset, the serial form is not offered. Unlike the other codes, an
                        // exception here calls GameApp.hookResume instead of showing a message.
                        if (System.getProperty("microedition.commports") != null) {
                            Class formClass;
                            if ((formClass = Class.forName("SerialPortForm")) != null) {
                                GameApp.showPageOnStack((ItemCounter) formClass.newInstance());
                            } else {
                                Utils.showMessage("\u4e0d\u652f\u6301\u8be5\u65b9\u5f0f\uff01");
                            }
                        } else {
                            Utils.showMessage("\u4e0d\u652f\u6301\u8be5\u65b9\u5f0f\uff01");
                        }
                    } catch (Exception e) {
                        GameApp.hookResume();
                    }
                    break;
                }
                case 5: {
                    try {
                        // A non-zero value from GpsTracker.readCellInfo is taken to mean cell
                        // information is available, which code 5 requires.
                        if (GpsTracker.readCellInfo() != 0L) {
                            GameApp.getNetwork().ensureConnected();
                            GameApp.showBlankPage();
                        } else {
                            Utils.showMessage("\u4e0d\u652f\u6301\u8be5\u65b9\u5f0f\uff01");
                        }
                    } catch (Exception e) {
                        Utils.showMessage("\u4e0d\u652f\u6301\u8be5\u65b9\u5f0f\uff01");
                    }
                    break;
                }
                case 6: {
                    // Code 6 writes a fixed COM3 serial connection string as the device id before
                    // connecting.
                    PrefsCache.putIfChanged("gps_device_id", "comm:COM3;baudrate=9600;blocking=off;autocts=off;autorts=off");
                    PrefsCache.putIfChanged("gps_device_name", "comm");
                    GameApp.getNetwork().ensureConnected();
                    GameApp.showBlankPage();
                    break;
                }
                default:
                    break;
            }
            // Every code path, supported or not, ends by closing this menu.
            this.requestClose();
            return;
        }
        super.handle(source);
    }
}
