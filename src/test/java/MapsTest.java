import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Browse the map, base maps and offline packs, layers, weather, profile,
 * diary and the region name, from the map screen against the stand-in. Each test puts
 * back the base map it found.
 */
public class MapsTest {
	private String mapType;

	@Before
	public void onMap() throws Exception {
		if (GameApp.midlet == null || GameApp.userInfo.userId <= 0) {
			Phone.logIn("maps", "secret1");
		}
		Phone.shown(MapScreen.class);
		mapType = GameApp.getSkinModel().getMapType();
	}

	@After
	public void backToTheMap() throws Exception {
		Phone.shown(MapScreen.class);
		chooseMap(mapType);
	}

	@Test
	public void aChosenBaseMapShowsItsTilesAndFollowsKeysDragsAndFlings() throws Exception {
		chooseMap("GOOGLE");
		LayerManager map = GameApp.getMapView();
		int zoom = map.getZoomLevel();
		double pixel = map.getResolutionX();
		drawnTile("地图", zoom);
		final int x = map.getCenterPoint().x;
		Phone.key(KeyMap.rightKey);
		Phone.waitFor("the pan", new Phone.Check() {
			public boolean holds() {
				return GameApp.getSkinModel().getCenterPoint().x > x;
			}
		});
		// dragged 120 px to the left, let go at 600 px/s: the fling adds 600 / 8 px
		final int dragged = (int) (GameApp.getSkinModel().getCenterPoint().x + 190 * pixel);
		GameApp.canvas.pointerPressed(150, 100);
		for (int i = 1; i <= 4; i++) {
			Thread.sleep(50);
			GameApp.canvas.pointerDragged(150 - i * 30, 100);
		}
		GameApp.canvas.pointerReleased(30, 100);
		Phone.waitFor("the drag and fling", new Phone.Check() {
			public boolean holds() {
				return GameApp.getSkinModel().getCenterPoint().x > dragged;
			}
		});
		Phone.key(KeyMap.num1Key);
		drawnTile("地图", zoom + 1);
	}

	@Test
	public void anOutdoorPackOfferedByTheServerDownloadsAndDraws() throws Exception {
		try {
			outdoorWithThePackCheckAt(new Waypoint(11640740, 3990420, (byte) 1));
			acceptTheCityPack();
			// without packs the vector tiles are all clear
			Phone.waitFor("the city names drawn", new Phone.Check() {
				public boolean holds() {
					TileSprite[][] tiles = (TileSprite[][]) Phone.field(vectors(), "tiles");
					for (int i = 0; i < tiles.length * tiles[0].length; i++) {
						TileImage tile = tiles[i / tiles[0].length][i % tiles[0].length].tile;
						if (tile != null && tile.ready && tile.image != null && opaque(tile.image)) {
							return true;
						}
					}
					return false;
				}
			});
		} finally {
			PrefsCache.putIfChanged("MPAD", "0");
		}
	}

	@Test
	public void aPackIsStillOfferedAfterAPlaceTheServerHasNoPackFor() throws Exception {
		try {
			// 乌鲁木齐, outside the city pack: the server answers with an error
			outdoorWithThePackCheckAt(new Waypoint(8761680, 4382560, (byte) 1));
			Phone.shown(MapScreen.class);
			// the pack check there is answered (with the error) before the map moves to 北京
			Thread.sleep(3000);
			Phone.onLoop(new Runnable() {
				public void run() {
					GameApp.getSkinModel().centerOn(new Waypoint(11640740, 3990420, (byte) 1));
				}
			});
			acceptTheCityPack();
		} finally {
			PrefsCache.putIfChanged("MPAD", "0");
		}
	}

	@Test
	public void mapDataReadsToItsEndAndAPackPointWithoutANameStillDraws() throws Exception {
		// the correction table, 356 pairs of floats, read a byte at a time up to the -1 at its end
		InputStream table = Utils.openResource("/res/b/f.dat");
		int n = 0;
		while (table.read() != -1) {
			n++;
		}
		assertEquals(356 * 2 * 4, n);
		// point feature, labelled subtype, x, y, an empty name, style
		Feature point = Feature.read(new DataInputStream(new ByteArrayInputStream(new byte[] {1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0})));
		new LabelRenderer().render(new Feature[] {point}, new Rect(0, 0, 256, 256), 10, Image.createImage(256, 256).getGraphics());
	}

	@Test
	public void leavingTheOutdoorMapWithAPackCheckQueuedKeepsTheLoopRunning() throws Exception {
		chooseMap("OUTDOOR");
		PrefsCache.putIfChanged("MPAD", "1");
		try {
			Phone.onLoop(new Runnable() {
				public void run() {
					// a vector tile made by the loader queues a pack check on the loop
					((OfflineTileSource) vectors().tileSource).getItem((8L << 40) + (97L << 20) + 211);
					GameApp.getSkinModel().setMapType("GOOGLE", false);
				}
			});
			final boolean[] onMap = new boolean[1];
			Phone.onLoop(new Runnable() {
				public void run() {
					onMap[0] = GameApp.getCurrentPage() instanceof MapScreen;
				}
			});
			// the loop answers, and no question about the outdoor pack holds it
			assertTrue(onMap[0]);
		} finally {
			PrefsCache.putIfChanged("MPAD", "0");
		}
	}

	@Test
	public void aLayerTickAddsItsOverlayAndClearingItRemovesIt() throws Exception {
		chooseMap("GOOGLE");
		tickLayers(new String[] {"路况"});
		assertEquals("TRAFFIC_GOOGLE", ((MapTileLayer) GameApp.getSkinModel().getOverlayByName("路况")).mapKey);
		drawnTile("路况", GameApp.getSkinModel().getZoomLevel());
		tickLayers(new String[] {"路况"});
		assertNull(GameApp.getSkinModel().getOverlayByName("路况"));

		// the server's published anchors of the ticked categories
		final int[] anchor = new int[1];
		Phone.onLoop(new Runnable() {
			public void run() {
				AnchorRecord record = new AnchorRecord();
				record.name = "maps的营地";
				record.position = GameApp.getSkinModel().getCenterPoint();
				record.category = "户外";
				record.published = 1;
				ServerApi.addAnchor(0, record, new ResponseListener() {
					public void onResult(Request request) {
						anchor[0] = Integer.parseInt(request.getParsedResponse().getStringAt(1));
					}
				});
			}
		});
		tickLayers(new String[] {"标注", "户外"});
		Phone.waitFor("the anchor", new Phone.Check() {
			public boolean holds() {
				return anchor[0] > 0 && GameApp.getSkinModel().getMarkAt(anchor[0], 3) != null;
			}
		});
		tickLayers(new String[] {"标注"});
		assertNull(GameApp.getSkinModel().getMarkAt(anchor[0], 3));
	}

	@Test
	public void weatherAndProfileShowTheServersAnswers() throws Exception {
		Phone.onLoop(new Runnable() {
			public void run() {
				GameApp.getSkinModel().centerOn(new Waypoint(12147370, 3123040, (byte) 1));
			}
		});
		assertTrue(Phone.boxText(" 天气 ", "天气预报-上海").indexOf("\n今天：") > 0);
		String account = PrefsCache.get("account_id");
		assertTrue(Phone.boxText(" 资料 ", "个人信息-" + account).indexOf("\n帐号：" + account + "\n") > 0);
	}

	@Test
	public void aDiaryPostIsWrittenAndListed() throws Exception {
		// the main menu hands a module's item to the module
		java.util.Vector entries = ((MapScreen) GameApp.getCurrentPage()).menuRegistry.entries;
		for (int i = 0; i < entries.size(); i++) {
			final MenuNode item = ((MenuEntry) entries.elementAt(i)).item;
			if (" 日记 ".equals(item.text)) {
				Phone.onLoop(new Runnable() {
					public void run() {
						item.sender.handle(item);
					}
				});
			}
		}
		final MessageTarget diary = (MessageTarget) Phone.shown(MessageTarget.class);
		Phone.press(diary, "新贴");
		final ContentInputBox box = (ContentInputBox) Phone.shown(ContentInputBox.class);
		Phone.onLoop(new Runnable() {
			public void run() {
				box.setString("今天去了天安门");
				box.commandAction((Command) Phone.field(box, "sendCommand"), box);
			}
		});
		Phone.waitFor("the post listed", new Phone.Check() {
			public boolean holds() {
				return GameApp.getCurrentPage() == diary && diary.getItemCount() > 0
						&& ((String) diary.getItem(0).data).startsWith(PrefsCache.get("account_id") + " (")
						&& ((String) diary.getItem(0).data).endsWith(")：今天去了天安门");
			}
		});
		Phone.onLoop(new Runnable() {
			public void run() {
				diary.handle(diary.backButton);
			}
		});
	}

	@Test
	public void theRegionNameFollowsTheMap() throws Exception {
		region(new Waypoint(11720100, 3908420, (byte) 1), "天津");
		region(new Waypoint(11640740, 3990420, (byte) 1), "北京");
	}


	/** 选地图, then the row of the type and its 确定. */
	/** 选地图 OUTDOOR with the pack check on, from a GOOGLE map at place with no pack cached. */
	private static void outdoorWithThePackCheckAt(final Waypoint place) throws Exception {
		chooseMap("GOOGLE");
		Phone.onLoop(new Runnable() {
			public void run() {
				// no pack from an earlier run in the phone's cache folder
				FileStorage pack = GameApp.createBuffer();
				pack.open("CITY/cities.lvd");
				pack.delete();
				pack.closeFile();
				GameApp.getSkinModel().centerOn(place);
				GameApp.getSkinModel().setZoomLevel(8);
			}
		});
		PrefsCache.putIfChanged("MPAD", "1");
		Phone.press((MapScreen) GameApp.getCurrentPage(), " 选地图 ");
		pick("OUTDOOR");
	}

	/** The city pack's offer, taken with its 确定 on the keypad: the box holds the loop thread until it is closed. */
	private static void acceptTheCityPack() throws Exception {
		MessageBox offer = (MessageBox) Phone.shown(MessageBox.class);
		assertTrue(((String) Phone.field(offer, "message")).startsWith("发现离线地图包,是否下载?\n类型：城市信息"));
		Phone.key(KeyMap.enterKey);
	}

	private static void chooseMap(String type) throws Exception {
		if (!type.equals(GameApp.getSkinModel().getMapType())) {
			Phone.press((MapScreen) GameApp.getCurrentPage(), " 选地图 ");
			pick(type);
			Phone.shown(MapScreen.class);
		}
	}

	private static void pick(String type) throws Exception {
		final MapTypeMenu menu = (MapTypeMenu) Phone.shown(MapTypeMenu.class);
		for (int i = 0; i < menu.getItemCount(); i++) {
			if (type.equals(menu.getItem(i).data)) {
				menu.setSelectedIndex(i);
			}
		}
		Phone.press(menu, " 确定 ");
	}

	/** Waits for a tile of the zoom level that the named tile layer has drawn from the stand-in. */
	private static void drawnTile(final String layer, final int zoom) throws Exception {
		Phone.waitFor("a tile of " + layer + " at " + zoom, new Phone.Check() {
			public boolean holds() {
				MapTileLayer tiles = (MapTileLayer) GameApp.getSkinModel().getOverlayByName(layer);
				TileSprite[][] sprites = (TileSprite[][]) Phone.field(tiles, "tiles");
				for (int i = 0; i < sprites.length * sprites[0].length; i++) {
					TileSprite sprite = sprites[i / sprites[0].length][i % sprites[0].length];
					if (sprite.visible && sprite.tile != null && sprite.tile.ready && sprite.tile.image != null
							&& sprite.tile.requestId >> 40 == zoom) {
						return true;
					}
				}
				return false;
			}
		});
	}

	private static MapTileLayer vectors() {
		return (MapTileLayer) GameApp.getSkinModel().getOverlayByName("OUTDOOR_VECTORS");
	}

	private static boolean opaque(Image image) {
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < pixels.length; i++) {
			if (pixels[i] >>> 24 != 0) {
				return true;
			}
		}
		return false;
	}

	/** 图层, the rows' ticks, then 确定. */
	private static void tickLayers(String[] names) throws Exception {
		Phone.press((MapScreen) GameApp.getCurrentPage(), "图层");
		final LayerController layers = (LayerController) Phone.shown(LayerController.class);
		for (int n = 0; n < names.length; n++) {
			for (int i = 0; i < layers.getItemCount(); i++) {
				if (names[n].equals(layers.getItem(i).title)) {
					layers.setSelectedIndex(i);
				}
			}
			Phone.press(layers, " 选中 ");
		}
		Phone.press(layers, " 确定 ");
		Phone.shown(MapScreen.class);
	}

	private static void region(final Waypoint place, final String name) throws Exception {
		Phone.onLoop(new Runnable() {
			public void run() {
				GameApp.getSkinModel().centerOn(place);
			}
		});
		Phone.waitFor(name, new Phone.Check() {
			public boolean holds() {
				return name.equals(GameApp.getSkinModel().getRegion());
			}
		});
	}
}
