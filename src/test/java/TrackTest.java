import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * Tracks, through the track list (hotkey 22, module TrackListLauncher): recorded from a receiver's NMEA fixes
 * into tracks/<name>.ltt, exported as GPX and KML and imported back, published to and downloaded
 * from the stand-in server.
 */
public class TrackTest {
	private static boolean registered = false;

	@Test
	public void theFixesOfARecordingAreReadBackFromItsFile() throws Exception {
		TrackListScreen list = trackList();
		// no track started on connecting; every fix kept, as recorded and as shown (轨迹设置: 原始)
		String[] settings = { PrefsCache.get("TAR"), PrefsCache.get("TRM"), PrefsCache.get("TDM") };
		PrefsCache.putIfChanged("TAR", "0");
		PrefsCache.putIfChanged("TRM", "1");
		PrefsCache.putIfChanged("TDM", "1");
		ServerSocket receiver = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		receiver.setSoTimeout(20000);
		PrefsCache.putIfChanged("gps_device_type", "0");
		PrefsCache.putIfChanged("gps_device_id", "socket://127.0.0.1:" + receiver.getLocalPort());
		Phone.press((Widget) GameApp.mainScreen, " 我的位置 ");
		Socket device = receiver.accept();
		OutputStream gps = device.getOutputStream();
		fix(gps, 0);
		Phone.waitFor("the fix", new Phone.Check() {
			public boolean holds() {
				return GameApp.getNetwork().isVisible();
			}
		});

		// an empty name is let go without a track
		list = trackList();
		int rows = list.getItemCount();
		Phone.press(list, "新建轨迹");
		Phone.answer("");
		assertEquals(rows, list.getItemCount());
		Phone.press(list, "新建轨迹");
		Phone.answer("trk-rec");
		final MapLayer live = GameApp.getItemList().itemAt("trk-rec".hashCode(), 0);
		for (int i = 1; i < 5; i++) {
			final int count = i;
			if (i == 3) {
				list = trackList();
				select(list, "trk-rec");
				Phone.press(list, "增加标记");
				AddPointForm mark = (AddPointForm) Phone.shown(AddPointForm.class);
				Phone.type(mark, "描述", "trk-mark");
				Phone.press(mark, " 增加 ");
			}
			fix(gps, i);
			Phone.waitFor("point " + i, new Phone.Check() {
				public boolean holds() {
					return live.getCount() == count;
				}
			});
		}
		// back from the list keeps the recording, and the list opens again
		list = trackList();
		Phone.press(list, " 返回 ");
		list = trackList();
		select(list, "trk-rec");
		Phone.press(list, "停止记录");
		Phone.onLoop(new Runnable() {
			public void run() {
				GameApp.getNetwork().clear();
			}
		});
		receiver.close();
		select(list, "trk-rec");
		Phone.press(list, "取消显示");

		Route track = read("trk-rec");
		assertEquals(4, track.getCount());
		for (int i = 0; i < 4; i++) {
			TrackPoint p = track.getItem(i);
			assertEquals(11637340 + 200 * (i + 1), p.x, 1);
			assertEquals(3990730 + 100 * (i + 1), p.y, 1);
			assertEquals(40 + 3 * (i + 1), p.elevation);
			assertEquals((int) ((10 + i + 1) * 1.852 + 0.5), p.speed);
		}
		assertEquals("trk-mark", ((GpsWaypoint) track.getItem(2)).name);

		// shown in the map editor: point 1 deleted, point 0 moved, saved over the file
		select(list, "trk-rec");
		Phone.press(list, "显示轨迹");
		final RouteEditor editor = (RouteEditor) GameApp.getSkinModel().getOverlayByName("trk-rec");
		command(editor, 120, null);
		command(editor, 123, new Integer(1));
		command(editor, 121, new Integer(0));
		Phone.onLoop(new Runnable() {
			public void run() {
				GameApp.getSkinModel().centerOn(new Waypoint(11637000, 3990000, (byte) 1));
				editor.onPress(0, 0);
			}
		});
		command(editor, 120, null);
		command(editor, 126, null);
		// the hotkey 添加轨迹段 hands no point: the new segment starts at the map centre
		Phone.onLoop(new Runnable() {
			public void run() {
				GameApp.mainScreen.onMenuAction(33, null);
			}
		});
		Route segment = (Route) ((SatellitePlot) ((java.util.Vector) Phone.field(editor, "items")).lastElement()).series;
		assertEquals(11637000, segment.getItem(0).x, 2);
		command(editor, 106, null);
		track = read("trk-rec");
		assertEquals(3, track.getCount());
		assertEquals(11637000, track.getItem(0).x, 2);
		assertEquals(3990000, track.getItem(0).y, 2);
		assertEquals("trk-mark", ((GpsWaypoint) track.getItem(1)).name);
		list = trackList();
		remove(list, "trk-rec");
		close(list);
		PrefsCache.putIfChanged("TAR", settings[0] == null ? "1" : settings[0]);
		PrefsCache.putIfChanged("TRM", settings[1] == null ? "0" : settings[1]);
		PrefsCache.putIfChanged("TDM", settings[2] == null ? "0" : settings[2]);
	}

	@Test
	public void aTrackExportedAsGpxAndAsKmlIsImportedBackWithItsPoints() throws Exception {
		TrackListScreen list = trackList();
		put(list, "trk-out");
		Route before = read("trk-out");
		for (int format = 1; format >= 0; format--) {
			select(list, "trk-out");
			Phone.press(list, "导出轨迹");
			OptionList formats = (OptionList) Phone.shown(OptionList.class);
			formats.setSelectedIndex(format);
			Phone.press(formats, " 确定 ");
			closeMessage("转换成功");
			remove(list, "trk-out");

			Phone.press(list, "导入轨迹");
			FileBrowser files = (FileBrowser) Phone.shown(FileBrowser.class);
			select(files, format == 1 ? "trk-out.gpx" : "trk-out.kml");
			Phone.press(files, "选定");
			Route after = read("trk-out");
			assertEquals(before.getCount(), after.getCount());
			for (int i = 0; i < before.getCount(); i++) {
				assertEquals(before.getItem(i).x, after.getItem(i).x, 1);
				assertEquals(before.getItem(i).y, after.getItem(i).y, 1);
				assertEquals(before.getItem(i).elevation, after.getItem(i).elevation);
			}
		}
		remove(list, "trk-out");

		// after a file-access SecurityException import is refused
		Phone.onLoop(new Runnable() {
			public void run() {
				GameApp.disableLocalMap(false);
			}
		});
		Phone.press(list, "导入轨迹");
		closeMessage("本版本不支持轨迹导入");
		close(list);
		java.lang.reflect.Field valid = GameApp.class.getDeclaredField("skinValid");
		valid.setAccessible(true);
		valid.setBoolean(GameApp.getInstance(), true);
	}

	@Test
	public void aKmlsNamedPolygonBeforeTheTrackKeepsTheWaypointAfterIt() throws Exception {
		TrackListScreen list = trackList();
		file("trk-poly.kml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml><Document>"
				+ "<Placemark><name>area</name><Polygon><outerBoundaryIs><LinearRing><coordinates>"
				+ "116.39,39.9 116.4,39.9 116.4,39.91 116.39,39.9</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>"
				+ "<Placemark><name></name><LineString><coordinates>116.39,39.905,50 116.393,39.903,60 116.396,39.901,70</coordinates></LineString></Placemark>"
				+ "<Placemark><name>trk-pin</name><Point><coordinates>116.393,39.903,60</coordinates></Point></Placemark>"
				+ "</Document></kml>");
		Phone.press(list, "导入轨迹");
		FileBrowser files = (FileBrowser) Phone.shown(FileBrowser.class);
		select(files, "trk-poly.kml");
		Phone.press(files, "选定");
		Route after = read("trk-poly");
		assertEquals(3, after.getCount());
		// the waypoint takes the place of the line's vertex under it
		assertTrue(after.getItem(1) instanceof GpsWaypoint);
		assertEquals("trk-pin", ((GpsWaypoint) after.getItem(1)).name);
		remove(list, "trk-poly");
		close(list);
	}

	@Test
	public void aPublishedTrackIsListedDownloadedAgainAndDeleted() throws Exception {
		TrackListScreen list = trackList();
		put(list, "trk-pub");
		byte[] sent = bytes("trk-pub");
		select(list, "trk-pub");
		Phone.press(list, "发布轨迹");
		closeMessage("上传轨迹成功!");
		remove(list, "trk-pub");

		// the one at a map point (the map-tap menu's 下载轨迹)
		Phone.onLoop(new Runnable() {
			public void run() {
				GameApp.getSkinModel().centerOn(new Waypoint(11639300, 3990300, (byte) 1));
				IntPoint at = GameApp.getSkinModel().toScreenPoint(new Waypoint(11639300, 3990300, (byte) 1));
				MapActionMenu menu = new MapActionMenu();
				menu.showMenu(at.x, at.y);
				((Widget) Phone.field(menu, "menu")).requestClose();
				menu.handle((MessageInfo) Phone.field(menu, "downloadTrackButton"));
			}
		});
		Phone.waitFor("the track at the point", new Phone.Check() {
			public boolean holds() {
				return GameApp.getItemList().itemAt("trk-pub".hashCode(), 0) != null;
			}
		});
		assertEquals(3, GameApp.getItemList().itemAt("trk-pub".hashCode(), 0).getCount());
		Phone.onLoop(new Runnable() {
			public void run() {
				GameApp.getSettingsStore().deleteKey("trk-pub");
			}
		});

		UploadTask published = published(list);
		assertEquals("trk-pub(" + sent.length + ")", published.getItemText(0));
		Phone.press(published, "下载轨迹");
		Phone.waitFor("the download", new Phone.Check() {
			public boolean holds() {
				return !GameApp.getSettingsStore().hasKey("trk-pub");
			}
		});
		assertTrue(java.util.Arrays.equals(sent, bytes("trk-pub")));
		remove(list, "trk-pub");

		final UploadTask again = published(list);
		Phone.press(again, "删除轨迹");
		Phone.waitFor("the server's delete", new Phone.Check() {
			public boolean holds() {
				return again.getItemCount() == 0;
			}
		});
		Phone.onLoop(new Runnable() {
			public void run() {
				again.handle(again.backButton);
			}
		});
		close((TrackListScreen) Phone.shown(TrackListScreen.class));
	}

	@Test
	public void aDownloadTheServerHasNoTrackForLeavesTheTrackFreeToDelete() throws Exception {
		TrackListScreen list = trackList();
		// as 发布的轨迹's 下载轨迹 does, for an id the server has no track for
		Phone.onLoop(new Runnable() {
			public void run() {
				GameApp.getSettingsStore().putBytes("trk-gone", null);
				GameApp.getSettingsStore().setIndexedName(0, "trk-gone");
			}
		});
		Phone.waitFor("the server's answer", new Phone.Check() {
			public boolean holds() {
				return !GameApp.getSettingsStore().hasKey("trk-gone");
			}
		});
		remove(list, "trk-gone");
		close(list);
	}

	/** 发布的轨迹 with its one row selected. */
	private static UploadTask published(TrackListScreen list) throws Exception {
		Phone.press(list, "发布的轨迹");
		final UploadTask published = (UploadTask) Phone.shown(UploadTask.class);
		Phone.waitFor("the published track", new Phone.Check() {
			public boolean holds() {
				return published.getItemCount() == 1;
			}
		});
		published.setSelectedIndex(0);
		return published;
	}

	/** The track list through hotkey 22, logged in as this test's user. */
	private static TrackListScreen trackList() throws Exception {
		if (!registered || GameApp.userInfo.userId <= 0 || !"trkuser".equals(PrefsCache.get("account_id"))) {
			Phone.logIn("trkuser", "secret1", !registered);
			registered = true;
		}
		if (!(GameApp.getCurrentPage() instanceof TrackListScreen)) {
			Phone.onLoop(new Runnable() {
				public void run() {
					GameApp.mainScreen.onMenuAction(22, null);
				}
			});
		}
		return (TrackListScreen) Phone.shown(TrackListScreen.class);
	}

	/** A track of three points with heights, stored through the track store. */
	private static void put(TrackListScreen list, final String name) throws Exception {
		final Route route = new Route();
		route.units = 1;
		for (int i = 0; i < 3; i++) {
			TrackPoint p = new TrackPoint(11639000 + 300 * i, 3990500 - 200 * i, (byte) 1);
			p.elevation = 50 + 10 * i;
			route.appendPoint(p);
		}
		Phone.onLoop(new Runnable() {
			public void run() {
				GeoFile file = new GeoFile();
				file.features.addElement(route);
				GameApp.getSettingsStore().putBytes(name, file.toBinary());
			}
		});
		assertTrue(row(list, name) > 0);
	}

	private static void close(TrackListScreen list) throws Exception {
		Phone.press(list, " 返回 ");
		Phone.shown(MapScreen.class);
	}

	private static void remove(TrackListScreen list, String name) throws Exception {
		select(list, name);
		Phone.press(list, "删除轨迹");
		assertEquals(0, row(list, name));
	}

	private static byte[] bytes(String name) {
		FileStorage file = GameApp.createBuffer();
		file.open("tracks/" + name + ".ltt");
		byte[] data = new byte[file.size()];
		file.read(data, 0, data.length);
		file.closeFile();
		return data;
	}

	/** Writes a file to be imported into tracks/, where the import's file browser starts. */
	private static void file(final String name, final String text) throws Exception {
		Phone.onLoop(new Runnable() {
			public void run() {
				FileStorage file = GameApp.createBuffer();
				file.open("tracks/" + name);
				file.truncate(0);
				file.writeString(text);
				file.closeFile();
			}
		});
	}

	/** The track file read back, in WGS-84. */
	private static Route read(String name) {
		Route route = new Route();
		route.units = 1;
		assertTrue(route.load(bytes(name)));
		return route;
	}

	/** The NMEA sentences of fix i: north-east in steps of 0.001 degrees, climbing and speeding up. */
	private static void fix(OutputStream gps, int i) throws Exception {
		String lat = String.format("%09.4f", 3954.438 + 0.06 * i);
		String lon = String.format("%010.4f", 11622.404 + 0.12 * i);
		gps.write(nmea("GPRMC,0215" + (10 + i) + ".00,A," + lat + ",N," + lon + ",E," + (10 + i) + ".0,45.0,200510,,,A"));
		gps.write(nmea("GPGGA,0215" + (10 + i) + ".00," + lat + ",N," + lon + ",E,1,08,1.1," + (40 + 3 * i) + ".0,M,-8.5,M,,"));
		gps.flush();
	}

	private static byte[] nmea(String body) {
		int sum = 0;
		for (int i = 0; i < body.length(); i++) {
			sum ^= body.charAt(i);
		}
		return ("$" + body + "*" + Integer.toHexString(0x100 | sum).substring(1).toUpperCase() + "\r\n").getBytes();
	}

	/** The editor's menu command, with the point index its menu gives it. */
	private static void command(final RouteEditor editor, int id, Object data) throws Exception {
		final MenuNode item = new MenuNode(id, "", (MenuNode) null);
		item.data = data;
		Phone.onLoop(new Runnable() {
			public void run() {
				editor.handle(item);
			}
		});
	}

	/** Selects the row naming the track or file; on the track list its menu opens (the left key). */
	private static void select(final ScrollableListView list, final String name) throws Exception {
		Phone.shown(list.getClass());
		final int row = row(list, name) - 1;
		assertTrue(name, row >= 0);
		Phone.onLoop(new Runnable() {
			public void run() {
				list.setSelectedIndex(row);
				if (list instanceof TrackListScreen) {
					MenuForm form = (MenuForm) list;
					form.handle(form.okButton);
					form.onSetVisible(form.menuModel, false);
				}
			}
		});
	}

	/** 1 + the index of the row naming the file or the track (after its states, as "记录 -"), else 0. */
	private static int row(ScrollableListView list, String name) {
		for (int i = 0; i < list.getItemCount(); i++) {
			String text = list.getItemText(i);
			text = text.substring(text.indexOf(" -") + (text.indexOf(" -") < 0 ? 1 : 2));
			if (text.equals(name) || text.startsWith(name + "(")) {
				return i + 1;
			}
		}
		return 0;
	}

	private static void closeMessage(String text) throws Exception {
		MessageBox box = (MessageBox) Phone.shown(MessageBox.class);
		assertEquals(text, Phone.field(box, "message"));
		Phone.press(box, " 确定 ");
	}
}
