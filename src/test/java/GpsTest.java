import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Positioning: a receiver's NMEA sentences through GpsManager's parser to the fix, the GPS pin
 * and GpsInfoScreen; bad sentences; the cell-id source and its correction against the server's cell
 * table (stubs/data/cells.txt, the phone's cell from -DCELLID/-DLAC).
 */
public class GpsTest {
	private static final String RMC = "$GPRMC,021516.00,A,3954.4380,N,11622.4040,E,35.3,90.0,200510,,,A*57\r\n";
	private static final String GGA = "$GPGGA,021516.00,3954.4380,N,11622.4040,E,1,08,1.1,49.4,M,-8.5,M,,*4E\r\n";

	private ServerSocket receiver = null;
	private String autoRecord = null;

	@Before
	public void noTrackRecording() throws Exception {
		onMap();
		// a connect would otherwise start a track, and the next one ask (modally) to resume it
		autoRecord = PrefsCache.get("TAR");
		PrefsCache.putIfChanged("TAR", "0");
	}

	@After
	public void disconnect() throws Exception {
		Phone.onLoop(new Runnable() {
			public void run() {
				GameApp.getNetwork().clear();
			}
		});
		PrefsCache.putIfChanged("TAR", autoRecord == null ? "1" : autoRecord);
		if (receiver != null) {
			receiver.close();
		}
	}

	@Test
	public void theReceiversSentencesBecomeTheFixThePinAndTheGpsInfo() throws Exception {
		OutputStream gps = fixed();
		final Surface manager = GameApp.getNetwork();
		GpsFix fix = manager.wrapItem(null);
		assertEquals(39.9073, fix.latitude, 1e-9);
		assertEquals(116.3734, fix.longitude, 1e-9);
		assertEquals(35.3 * 1.852, fix.speed, 1e-9);
		assertEquals(90, fix.course, 0);
		assertEquals(49, fix.altitude);
		assertEquals(1.1, fix.hdop, 0);
		// 02:15:16 UTC at UTC+8
		assertEquals((10 << 16) + (15 << 8) + 16, fix.timeOfDay);
		final MapPin pin = manager.getFont();
		Phone.waitFor("the pin on the fix", new Phone.Check() {
			public boolean holds() {
				Waypoint fix = manager.getModel();
				fix.changeState(pin.getPhoto().state);
				return pin.getPhoto().isSameAs(fix);
			}
		});

		Phone.press(pin, " GPS信息 ");
		GpsInfoScreen info = (GpsInfoScreen) shown(GpsInfoScreen.class);
		Phone.press(info, "星图");
		gps.write(("$GPGSA,A,3,02,05,07,09,13,17,20,,,,,,1.9,1.1,1.5*31\r\n"
				+ "$GPGSV,2,1,08,02,45,120,42,05,30,200,38,07,61,310,45,09,15,040,30*72\r\n"
				+ "$GPGSV,2,2,08,13,52,075,44,17,24,255,35,20,70,160,47,28,11,330,27*7C\r\n").getBytes());
		final MapOptions[] sky = (MapOptions[]) Phone.field(info, "satellites");
		Phone.waitFor("eight satellites", new Phone.Check() {
			public boolean holds() {
				return sky[7].trafficVisible;
			}
		});
		// the fourth satellite of a message ends in the checksum; 28 is not in the solution
		assertEquals("15 40 30 true", sky[3].zoomLevel + " " + sky[3].mapType + " " + sky[3].pageIndex + " " + sky[3].labelsVisible);
		assertEquals("11 330 27 false", sky[7].zoomLevel + " " + sky[7].mapType + " " + sky[7].pageIndex + " " + sky[7].labelsVisible);
		assertFalse(sky[8].trafficVisible);
		Phone.press(info, " 返回 ");

		Phone.press(pin, " 关闭GPS ");
		assertFalse(manager.isEmpty());
		assertNull(manager.getFont());
	}

	@Test
	public void aMalformedSentenceIsSkippedAndAVoidOneLeavesNoFix() throws Exception {
		OutputStream gps = connect();
		gps.write("$GPGGA,021516.00,3954.4380,N*31\r\n".getBytes());
		Thread.sleep(1000);
		gps.write((RMC + GGA).getBytes());
		final Surface manager = GameApp.getNetwork();
		Phone.waitFor("the fix after the malformed sentence", new Phone.Check() {
			public boolean holds() {
				return manager.isVisible() && manager.wrapItem(null).satelliteCount == 8;
			}
		});
		gps.write("$GPRMC,021524.00,V,,,,,,,200510,,,N*7B\r\n".getBytes());
		Phone.waitFor("no fix", new Phone.Check() {
			public boolean holds() {
				return !manager.isVisible();
			}
		});
		assertNull(manager.getModel());
	}

	@Test
	public void aGsaNamingAnSbasSatelliteDoesNotLoseTheFixAfterIt() throws Exception {
		OutputStream gps = fixed();
		final Surface manager = GameApp.getNetwork();
		Phone.press(manager.getFont(), " GPS信息 ");
		GpsInfoScreen info = (GpsInfoScreen) shown(GpsInfoScreen.class);
		Phone.press(info, "星图");
		// satellite 48 (SBAS) in the solution, and the next fix in the same read
		gps.write(("$GPGSA,A,3,02,05,48,,,,,,,,,,1.9,1.1,1.5*35\r\n"
				+ "$GPRMC,021517.00,A,3954.5000,N,11622.4040,E,35.3,90.0,200510,,,A*5C\r\n").getBytes());
		Phone.waitFor("the fix after the GSA", new Phone.Check() {
			public boolean holds() {
				return manager.isVisible() && Math.abs(manager.wrapItem(null).latitude - (39 + 54.5 / 60)) < 1e-6;
			}
		});
		Phone.press(info, " 返回 ");
	}

	@Test
	public void theLocationApiTheSerialPortAndBluetoothEachGiveTheLogsFix() throws Exception {
		// 手动: a poller asks the provider for each fix
		PrefsCache.putIfChanged("LOCATION_SERVICE_MODE", "1");
		pick(shown(GpsTypeMenu.class, " GPS设置 "), "位置服务(内置GPS)", "确定");
		logFix();
		pick(shown(GpsTypeMenu.class, " GPS设置 "), "串口 GPS", "确定");
		pick(shown(SerialPortForm.class, null), "COM0", "选定");
		logFix();
		pick(shown(GpsTypeMenu.class, " GPS设置 "), "蓝牙GPS", "确定");
		final GpsDeviceList devices = (GpsDeviceList) shown(GpsDeviceList.class, null);
		Phone.press(devices, "搜索设备");
		Phone.waitFor("the search", new Phone.Check() {
			public boolean holds() {
				return Phone.field(devices, "searchThread") == null && devices.getItemCount() > 0;
			}
		});
		pick(devices, "EmuDevice0B1000000000", "打开设备");
		logFix();
		PrefsCache.putIfChanged("LOCATION_SERVICE_MODE", "0");
	}

	@Test
	public void theCellSourceTakesItsFixFromTheServerAndACorrectionIsKept() throws Exception {
		pick(shown(GpsTypeMenu.class, " GPS设置 "), "基站定位", "确定");
		GpsFix fix = cellFix(116.391);
		assertEquals(39.905, fix.latitude, 1e-6);

		final MapPin pin = GameApp.getNetwork().getFont();
		Phone.press(pin, " 修正位置 ");
		Phone.onLoop(new Runnable() {
			public void run() {
				// the armed pin goes to the map centre
				GameApp.getSkinModel().centerOn(new Waypoint(11640000, 3991000, (byte) 1));
				GameApp.showMessage(null);
			}
		});
		Phone.press(pin, " 修正位置 ");
		Phone.waitFor("the server's answer", new Phone.Check() {
			public boolean holds() {
				return GameApp.getMessage() != null && GameApp.getMessage().startsWith("更新成功！");
			}
		});
		Phone.onLoop(new Runnable() {
			public void run() {
				GameApp.getNetwork().clear();
				GameApp.getNetwork().ensureConnected();
			}
		});
		assertEquals(39.91, cellFix(116.4).latitude, 2e-4);
	}

	/** The log's first fixes: on 39.9073 N, driving east. */
	private static void logFix() throws Exception {
		Phone.waitFor("the log's fix", new Phone.Check() {
			public boolean holds() {
				return GameApp.getNetwork().isVisible() && Math.abs(GameApp.getNetwork().wrapItem(null).latitude - 39.9073) < 1e-6;
			}
		});
	}

	private static GpsFix cellFix(final double longitude) throws Exception {
		Phone.waitFor("the cell fix", new Phone.Check() {
			public boolean holds() {
				return GameApp.getNetwork().isVisible() && Math.abs(GameApp.getNetwork().wrapItem(null).longitude - longitude) < 2e-4;
			}
		});
		return GameApp.getNetwork().wrapItem(null);
	}

	/** Connected, with the fix of RMC and GGA and its eight satellites. */
	private OutputStream fixed() throws Exception {
		OutputStream gps = connect();
		gps.write((RMC + GGA).getBytes());
		Phone.waitFor("the fix", new Phone.Check() {
			public boolean holds() {
				return GameApp.getNetwork().isVisible() && GameApp.getNetwork().wrapItem(null).satelliteCount == 8;
			}
		});
		return gps;
	}

	/** Stores a receiver on a loopback socket as the GPS device, connects through 我的位置. */
	private OutputStream connect() throws Exception {
		Widget map = onMap();
		receiver = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		receiver.setSoTimeout(20000);
		PrefsCache.putIfChanged("gps_device_type", "0");
		PrefsCache.putIfChanged("gps_device_id", "socket://127.0.0.1:" + receiver.getLocalPort());
		PrefsCache.putIfChanged("gps_device_name", "gps");
		Phone.press(map, " 我的位置 ");
		Socket device = receiver.accept();
		return device.getOutputStream();
	}

	private static Widget onMap() throws Exception {
		if (GameApp.midlet == null || GameApp.userInfo.userId <= 0) {
			Phone.logIn("gpsuser", "secret1");
		}
		return shown(MapScreen.class);
	}

	/** Selects the row and presses the command. */
	private static void pick(final Widget page, String row, String command) throws Exception {
		final ScrollableListView list = (ScrollableListView) page;
		for (int i = 0; i < list.getItemCount(); i++) {
			if (row.equals(list.getItemText(i))) {
				list.setSelectedIndex(i);
			}
		}
		Phone.press(page, command);
	}

	/** The page shown, after pressing the map's menu item when one is named. */
	private static Widget shown(final Class page, String mapItem) throws Exception {
		if (mapItem != null) {
			Phone.press(onMap(), mapItem);
		}
		return shown(page);
	}

	private static Widget shown(final Class page) throws Exception {
		return (Widget) Phone.shown(page);
	}
}
