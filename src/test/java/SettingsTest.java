import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import org.junit.Test;

/**
 * The settings pages, each stored under its key and written to the record the next start
 * reads (key_data, key_map_data), then read back by the page opened again.
 */
public class SettingsTest {
	@Test
	public void theBasicSettingsKeepTheSosContactAndATestedCacheFolder() throws Exception {
		map();
		final String dir = GameApp.getImageCacheDir();
		final String lud = PrefsCache.get("LUD");
		try {
			CacheDirSetting form = (CacheDirSetting) open(" 基本设置 ", CacheDirSetting.class);
			Phone.type(form, "紧急呼叫电话", "13800138000");
			Phone.type(form, "呼叫人", "sett");
			// 自定义 opens the browser, whose 选定 fills 目录
			SelectionField choice = (SelectionField) Phone.field(form, "cacheDirChoice");
			choose(choice, "自定义");
			FileBrowser browser = (FileBrowser) Phone.shown(FileBrowser.class);
			root(browser, "e/");
			Phone.press(browser, "选定");
			Phone.shown(CacheDirSetting.class);
			InputBox typed = (InputBox) Phone.find(form, "目录");
			assertEquals("e/", typed.getText());
			// the row is laid out below the choice
			assertTrue(typed.bounds.top > choice.bounds.top);

			// a folder the file system can't open is refused with the error, and the page stays
			Phone.type(form, "目录", "nowhere/maps");
			Phone.press(form, "保存");
			assertTrue(((String) Phone.field(Phone.shown(MessageBox.class), "message")).startsWith("缓存目录错误"));
			Phone.shown(CacheDirSetting.class);
			// a new folder is made, written and read back
			Phone.type(form, "目录", "e/sett-maps");
			Phone.press(form, "保存");
			Phone.shown(MapScreen.class);
			assertEquals("13800138000", stored("EMC"));
			assertEquals("sett", stored("EMN"));
			assertEquals("e/sett-maps/", stored("ImageCacheDir"));

			form = (CacheDirSetting) open(" 基本设置 ", CacheDirSetting.class);
			assertEquals("13800138000", ((InputBox) Phone.find(form, "紧急呼叫电话")).getText());
			choice = (SelectionField) Phone.field(form, "cacheDirChoice");
			assertEquals("自定义", choice.getOption(choice.selectedIndex));
			assertEquals("e/sett-maps/", ((InputBox) Phone.find(form, "目录")).getText());
			Phone.type(form, "目录", dir);
			Phone.press(form, "保存");
			Phone.shown(MapScreen.class);
		} finally {
			restore(dir, lud);
		}
	}

	@Test
	public void aFolderChosenInTheFirstRunBrowserGetsTheCacheFolders() throws Exception {
		map();
		final String dir = GameApp.getImageCacheDir();
		final String lud = PrefsCache.get("LUD");
		final StorageLocator locator = new StorageLocator();
		// the emulator's roots are large and writable: the folder is found without asking
		assertTrue(locator.findLogDirectory().endsWith("gpslook/"));
		try {
			Phone.onLoop(new Runnable() {
				public void run() {
					GameApp.showPageOnStack(new FileBrowser(null, new PathChooserListener(locator), "请选择地图缓存目录", null, false, null));
				}
			});
			FileBrowser browser = (FileBrowser) Phone.shown(FileBrowser.class);
			root(browser, "e/");
			Phone.press(browser, "选定");
			assertTrue(locator.directoryReady);
			assertEquals("e/", GameApp.getImageCacheDir());
			FileConnection maps = (FileConnection) Connector.open("file:///e/MAP/");
			assertTrue(maps.isDirectory());
			maps.close();
			Phone.shown(MapScreen.class);
		} finally {
			restore(dir, lud);
		}
	}

	@Test
	public void aNavigationSettingIsStoredAndShownAgain() throws Exception {
		ConfigForm form = (ConfigForm) open(" 导航设置 ", ConfigForm.class);
		SelectionField alert = option(form, "超速告警");
		int was = alert.selectedIndex;
		choose(alert, was == 1 ? "关闭" : "开启");
		Phone.press(form, "保存");
		Phone.shown(MapScreen.class);
		assertEquals(String.valueOf(1 - was), stored("SPEED_ALERT"));
		form = (ConfigForm) open(" 导航设置 ", ConfigForm.class);
		alert = option(form, "超速告警");
		assertEquals(1 - was, alert.selectedIndex);
		choose(alert, was == 1 ? "开启" : "关闭");
		Phone.press(form, "保存");
		Phone.shown(MapScreen.class);
	}

	@Test
	public void aHotKeyIsBoundStoredUsedOnTheMapAndUnbound() throws Exception {
		HotKeySettingForm form = (HotKeySettingForm) open(" 快捷键 ", HotKeySettingForm.class);
		String bound = "放大地图 (" + GameApp.canvas.getKeyName(KeyMap.num7Key) + ")";
		row(form, "放大地图 (无)");
		Phone.key(KeyMap.num7Key);
		titled(form, bound);
		Phone.press(form, "保存");
		Phone.shown(MapScreen.class);
		assertTrue(("|" + PrefsCache.get("HOT_KEY_DATA")).indexOf("|2|" + KeyMap.num7Key + "|") >= 0);
		final int zoom = GameApp.getSkinModel().getZoomLevel();
		Phone.key(KeyMap.num7Key);
		Phone.waitFor("the zoom in", new Phone.Check() {
			public boolean holds() {
				return GameApp.getSkinModel().getZoomLevel() == zoom + 1;
			}
		});

		form = (HotKeySettingForm) open(" 快捷键 ", HotKeySettingForm.class);
		row(form, bound);
		Phone.key(KeyMap.leftKey);
		titled(form, "放大地图 (无)");
		Phone.press(form, "保存");
		Phone.shown(MapScreen.class);
		assertTrue(("|" + PrefsCache.get("HOT_KEY_DATA")).indexOf("|2|-2147483648|") >= 0);
	}

	@Test
	public void anUnmappedKeyOnAKeypadPhoneStartsTheKeyMatchingWhichStoresTheKeys() throws Exception {
		map();
		int[] keys = {KeyMap.leftMenuKey, KeyMap.rightMenuKey, KeyMap.enterKey, KeyMap.leftKey, KeyMap.upKey,
				KeyMap.rightKey, KeyMap.downKey, KeyMap.num0Key, KeyMap.num1Key, KeyMap.num2Key, KeyMap.num3Key,
				KeyMap.num4Key, KeyMap.num5Key, KeyMap.num6Key, KeyMap.num7Key, KeyMap.num8Key, KeyMap.num9Key,
				KeyMap.starKey};
		PrefsCache.putInt("autokeymap_enable", 1);
		GameApp.busy = false;
		try {
			Phone.key(35);
			Phone.shown(AutoKeyMapForm.class);
		} finally {
			GameApp.busy = true;
		}
		// the same keys again, each half a second apart, and one more key to end
		StringBuffer record = new StringBuffer("CUSTEM|");
		String[] names = (String[]) Phone.field(GameApp.getCurrentPage(), "keyNames");
		for (int i = 0; i <= keys.length; i++) {
			Thread.sleep(600);
			Phone.key(i < keys.length ? keys[i] : KeyMap.num5Key);
			if (i < keys.length) {
				record.append(names[i]).append('|').append(keys[i]).append('|');
			}
		}
		MessageBox confirm = (MessageBox) Phone.shown(MessageBox.class);
		assertTrue(((String) Phone.field(confirm, "message")).startsWith("确认设定请按【确定】"));
		Phone.key(KeyMap.enterKey);
		Phone.shown(MapScreen.class);
		assertEquals(record.toString(), GeoUtil.readRecord("key_map_data"));
		assertEquals(keys[2], KeyMap.enterKey);
		assertEquals("0", PrefsCache.get("autokeymap_enable"));
	}

	/** The value the next start reads for the key: its pair in the stored record. */
	private static String stored(String key) {
		Vector pairs = Utils.parseEscapedList('|', GeoUtil.readRecord("key_data"));
		for (int i = 0; i + 1 < pairs.size(); i += 2) {
			if (key.equals(pairs.elementAt(i))) {
				return (String) pairs.elementAt(i + 1);
			}
		}
		return null;
	}

	private static void map() throws Exception {
		if (GameApp.midlet == null || GameApp.userInfo.userId <= 0) {
			Phone.logIn("sett", "secret1");
		}
		Phone.shown(MapScreen.class);
	}

	/** The map's menu item, and the page it opens. */
	private static ItemCounter open(String item, Class page) throws Exception {
		map();
		Phone.press((MapScreen) GameApp.getCurrentPage(), item);
		return Phone.shown(page);
	}

	private static SelectionField option(ConfigForm form, String title) {
		SelectionField[] fields = (SelectionField[]) Phone.field(form, "optionFields");
		for (int i = 0; i < fields.length; i++) {
			if (title.equals(Phone.field(fields[i], "title"))) {
				return fields[i];
			}
		}
		throw new AssertionError("no " + title);
	}

	/** The option picked in the field's choice list. */
	private static void choose(final SelectionField field, String text) throws Exception {
		final int index = field.options.indexOf(text);
		Phone.onLoop(new Runnable() {
			public void run() {
				field.onChoice(0, index, null);
			}
		});
	}

	/** Up to the browser's list of roots (it opens where the last browser with a path was), and the root's row. */
	private static void root(final FileBrowser browser, String name) throws Exception {
		while (!"".equals(Phone.field(browser, "currentPath"))) {
			row(browser, "..");
			Phone.onLoop(new Runnable() {
				public void run() {
					browser.activateSelected();
				}
			});
		}
		row(browser, name);
	}

	/** The cache folder as it was, and the last browsed folder where the track import looks. */
	private static void restore(String dir, String lud) {
		GameApp.setImageCacheDir(dir);
		PrefsCache.putIfChanged("LUD", lud != null ? lud : dir + "tracks/");
		PrefsCache.save();
	}

	/** Selects the list's row with the title. */
	private static void row(final MenuForm list, final String title) throws Exception {
		Phone.onLoop(new Runnable() {
			public void run() {
				for (int i = 0; i < list.getItemCount(); i++) {
					if (title.equals(list.getItem(i).title)) {
						list.setSelectedIndex(i);
						return;
					}
				}
				throw new AssertionError("no row " + title);
			}
		});
	}

	/** Waits for the list's selected row to read so. */
	private static void titled(final MenuForm list, final String title) throws Exception {
		Phone.waitFor(title, new Phone.Check() {
			public boolean holds() {
				return title.equals(list.getSelectedItem().title);
			}
		});
	}

}
