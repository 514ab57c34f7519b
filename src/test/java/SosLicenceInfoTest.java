import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The SOS popup with its SMS through the platform control to the SMS radio and its call, the
 * licence pages against the licence service that always refuses, and the info, help and
 * update items.
 */
public class SosLicenceInfoTest {
	@Test
	public void onANokiaTheSosSmsCarriesThePositionToTheRadioAndTheCallDials() throws Exception {
		map();
		// the control PlatformFactory picks for the phone's platform; the emulator's own sends nothing
		assertTrue(control("SAMSUNG-SGH-E250") instanceof SamsungLightController);
		assertTrue(control("MicroEmulator") instanceof BacklightOption);
		PlatformControl nokia = control("Nokia6300/07.21");
		assertTrue(nokia instanceof NokiaLightController);
		PrefsCache.putIfChanged("EMC", "13800138000");
		PrefsCache.putIfChanged("EMN", "sett");
		final ByteArrayOutputStream radio = new ByteArrayOutputStream();
		PrintStream out = System.out;
		PlatformControl own = GameApp.soundSettings;
		GameApp.soundSettings = nokia;
		System.setOut(new PrintStream(radio, true, "UTF-8"));
		try {
			// the hold comes after a press, which may have opened the map action menu
			Phone.onLoop(new Runnable() {
				public void run() {
					new MapActionMenu().showMenu(120, 160);
				}
			});
			sos();
			// its items' keys reach the loop thread, where the SMS item may ask and wait
			assertEquals(Boolean.TRUE, Phone.field(GameApp.canvas, "queueEvents"));
			Phone.key(KeyMap.downKey);
			Phone.key(KeyMap.enterKey);
			assertTrue(message().startsWith("\n1、此功能请慎用"));
			Phone.key(KeyMap.enterKey);
			// without a GPS fix it asks to use the map centre
			Phone.waitFor("the SMS", new Phone.Check() {
				public boolean holds() throws Exception {
					if (GameApp.getCurrentPage() instanceof MessageBox && message().startsWith("GPS位置未定位")) {
						Phone.key(KeyMap.enterKey);
						Thread.sleep(500);
					}
					return radio.toString("UTF-8").indexOf("SMS to ") >= 0;
				}
			});
			assertEquals("短信已发送！", message());
			Phone.press((MessageBox) GameApp.getCurrentPage(), " 确定 ");
			assertTrue(radio.toString("UTF-8"), radio.toString("UTF-8").trim()
					.matches("SMS to sms://\\+13800138000: sett在\\[E\\d+\\.\\d+,N\\d+\\.\\d+\\]处遇险，速联系！"));

			sos();
			Phone.key(KeyMap.enterKey);
			Phone.waitFor("the call", new Phone.Check() {
				public boolean holds() throws Exception {
					return radio.toString("UTF-8").indexOf("the following URL: tel:13800138000") >= 0;
				}
			});
		} finally {
			System.setOut(out);
			GameApp.soundSettings = own;
		}
		Phone.shown(MapScreen.class);
	}

	@Test
	public void aLicenceImportIsRefusedAndNothingIsStored() throws Exception {
		map();
		Phone.press((MapScreen) GameApp.getCurrentPage(), " 许可 ");
		LicenseListPage list = (LicenseListPage) Phone.shown(LicenseListPage.class);
		assertEquals(0, list.getItemCount());
		Phone.press(list, "导入许可");
		LicenseImportPage page = (LicenseImportPage) Phone.shown(LicenseImportPage.class);
		status(page, "12ab", "错误：序列号不是数字！");
		// a device-bound licence needs the IMEI, which the emulator's control doesn't give
		((SelectionField) Phone.field(page, "typeField")).selectedIndex = 0;
		status(page, "123456", "错误：无法获取IMEI，不能使用该类型许可！");
		((SelectionField) Phone.field(page, "typeField")).selectedIndex = 1;
		status(page, "123456", "序列号不存在！");
		assertEquals(null, License.listLicenses());
		Phone.backToMap();
	}

	@Test
	public void aboutAndServiceShowTheServersTextsAndSystemInfoAndUpdateWorkLocally() throws Exception {
		map();
		assertTrue(Phone.boxText(" 关于 ", "关于远途-关于").indexOf("\n发行渠道：") > 0);
		assertTrue(Phone.boxText(" 客服 ", "客户服务-客户服务").length() > 0);
		assertTrue(Phone.boxText(" 系统信息 ", "系统信息").indexOf("\n缓存目录：" + GameApp.getImageCacheDir() + "\n") > 0);

		// 更新 clears the tiles on screen, and they are drawn again
		final MapScreen map = (MapScreen) GameApp.getCurrentPage();
		final TileSprite[][] sprites = (TileSprite[][]) Phone.field(GameApp.getSkinModel().getOverlayByName("地图"), "tiles");
		final int[] left = new int[1];
		Phone.onLoop(new Runnable() {
			public void run() {
				map.handle((MessageInfo) Phone.field(map, "updateItem"));
				left[0] = tiles(sprites);
			}
		});
		assertEquals(0, left[0]);
		Phone.waitFor("the tiles again", new Phone.Check() {
			public boolean holds() {
				return tiles(sprites) > 0;
			}
		});
	}

	private static int tiles(TileSprite[][] sprites) {
		int n = 0;
		for (int i = 0; i < sprites.length * sprites[0].length; i++) {
			n += sprites[i / sprites[0].length][i % sprites[0].length].tile != null ? 1 : 0;
		}
		return n;
	}

	private static void map() throws Exception {
		if (GameApp.midlet == null || GameApp.userInfo.userId <= 0) {
			Phone.logIn("sett", "secret1");
		}
		Phone.shown(MapScreen.class);
	}

	/** The control PlatformFactory makes on a phone whose platform is so named. */
	private static PlatformControl control(String platform) throws Exception {
		String was = System.getProperty("microedition.platform");
		System.setProperty("microedition.platform", platform);
		set(GameApp.class, "platform", null);
		set(PlatformFactory.class, "instance", null);
		try {
			return PlatformFactory.getInstance();
		} finally {
			System.setProperty("microedition.platform", was);
			set(GameApp.class, "platform", null);
			set(PlatformFactory.class, "instance", GameApp.soundSettings);
		}
	}

	private static void set(Class owner, String name, Object value) throws Exception {
		java.lang.reflect.Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The hold that opens the SOS popup: MapScreen's action 29. */
	private static void sos() throws Exception {
		final MapScreen map = (MapScreen) Phone.shown(MapScreen.class);
		Phone.onLoop(new Runnable() {
			public void run() {
				map.onMenuAction(29, null);
			}
		});
		assertTrue(Phone.find(map, " 发送紧急短信  ") != null);
	}

	private static String message() throws Exception {
		return (String) Phone.field(Phone.shown(MessageBox.class), "message");
	}

	/** The serial typed and 导入 pressed: the page's status line. */
	private static void status(final LicenseImportPage page, String serial, final String status) throws Exception {
		Phone.type(page, "序列号", serial);
		Phone.press(page, " 导入 ");
		Phone.waitFor(status, new Phone.Check() {
			public boolean holds() {
				return status.equals(((InputBox) Phone.field(page, "statusField")).text4);
			}
		});
	}
}
