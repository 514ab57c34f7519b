import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Anchors added at a map point through the map-tap menu's action, geo-fence zones and
 * speed-camera points, each through its own pages, its record store and the stand-in server.
 */
public class AnchorZoneCameraTest {
	private static final Waypoint POINT = new Waypoint(11639700, 3990800, (byte) 1);

	@Test
	public void anAnchorIsSavedPublishedDownloadedAndDeletedOnTheServersWord() throws Exception {
		action(6, POINT.copy());
		final AnchorEditForm form = (AnchorEditForm) Phone.shown(AnchorEditForm.class);
		Phone.press(form, " 保 存 ");
		closeMessage("请输入地点名称！");
		// the picked-up pin follows the map as it moves; a tap on it goes back to the form
		Phone.press(form, "修改位置");
		Phone.onLoop(new Runnable() {
			public void run() {
				GameApp.getSkinModel().centerOn(new Waypoint(POINT.x + 500, POINT.y, (byte) 1));
				form.handle((MessageInfo) Phone.field(form, "mapForm"));
			}
		});
		Phone.type(form, "名称", "anch-home");
		Phone.press(form, " 保 存 ");
		AnchorListForm list = (AnchorListForm) Phone.shown(AnchorListForm.class);
		title(list, "anch-home(网络)");
		assertTrue(Math.abs(AnchorListForm.findPositionByName("anch-home").x - (POINT.x + 500)) <= 2);

		Phone.press(list, "发布");
		title(list, "anch-home(已发布)");
		// a local change to the server's copy is replaced by the download
		AnchorRecord record = (AnchorRecord) list.getItem(0).data;
		record.name = "anch-changed";
		AnchorListForm.saveRecord(record);
		tick(list);
		title(list, "anch-changed(已发布)");
		Phone.press(list, "下载");
		title(list, "anch-home(已发布)");

		Phone.press(list, "删除");
		Phone.waitFor("the server's delete", new Phone.Check() {
			public boolean holds() {
				return AnchorListForm.findPositionByName("anch-home") == null;
			}
		});
		// anchors of other tests on the shared account may stay listed
		assertTrue(list.getItemCount() == 0 || !list.getItem(0).title.startsWith("anch-home"));
		Phone.backToMap();
	}

	@Test
	public void aZoneTakesRadiiFrom11To99999AndItsInOrOutStateFollowsThePosition() throws Exception {
		radius("10", "请输入大于10的整数");
		radius("100000", "请输入小于100000的整数");
		radius("700", null);
		ZoneLayer layer = (ZoneLayer) GameApp.getSkinModel().getOverlayByName("`EFENCE_LAYER`");
		Vector zones = (Vector) Phone.field(layer, "zones");
		assertEquals(1, zones.size());
		ZoneSprite sprite = (ZoneSprite) zones.elementAt(0);

		Waypoint far = new Waypoint(POINT.x + 2000, POINT.y, (byte) 1);
		check(layer, POINT);
		assertEquals(1, sprite.zone.state);
		check(layer, far);
		assertEquals(2, sprite.zone.state);
		assertEquals(new Integer(2), Phone.field(sprite, "alertState"));

		Phone.press(sprite, " 修改半径 ");
		Phone.answer("5000");
		assertEquals(5000, sprite.zone.radius);
		check(layer, far);
		assertEquals(1, sprite.zone.state);

		Phone.press(sprite, " 删除 ");
		assertEquals(0, zones.size());
		MarkerOverlay marks = (MarkerOverlay) GameApp.getSkinModel().getOverlayByName("`MARK_LAYER`");
		assertTrue(!marks.markers.contains(sprite));
	}

	@Test
	public void aCameraPointIsSavedLocallyPublishedDownloadedAndDeletedOnTheServersWord() throws Exception {
		action(7, null);
		EdogPointPage page = (EdogPointPage) Phone.shown(EdogPointPage.class);
		Phone.press(page, "在当前位置增加信息点");
		StopEditPage edit = (StopEditPage) Phone.shown(StopEditPage.class);
		Phone.press(edit, "本地保存");
		closeMessage("请输入地点名称！");
		Phone.type(edit, "名称", "anch-cam");
		Phone.type(edit, "限速", "60");
		Phone.press(edit, "本地保存");
		title(page, "测速点: anch-cam(未发布)");

		Phone.press(page, "修改选中的信息点");
		edit = (StopEditPage) Phone.shown(StopEditPage.class);
		Phone.press(edit, "网络保存");
		final EdogPointPage list = page;
		Phone.waitFor("the published point", new Phone.Check() {
			public boolean holds() {
				return GameApp.getCurrentPage() == list && list.getItemCount() == 1
						&& list.getItem(0).title.matches("测速点: anch-cam\\(\\d+\\)");
			}
		});
		String published = page.getItem(0).title;

		// a local change to the server's copy is replaced by the download
		EdogPoint point = (EdogPoint) ((Vector) Phone.field(page, "points")).elementAt(0);
		EdogPointPage.savePointRecord(point.serverId, "anch-changed", point.location, 0, 60, 0);
		tick(page);
		title(page, published.replaceFirst("anch-cam", "anch-changed"));
		Phone.press(page, "下载我的信息点");
		title(page, published);

		Phone.press(page, "删除选中的信息点");
		Phone.waitFor("the server's delete", new Phone.Check() {
			public boolean holds() {
				return ((Vector) Phone.field(new EdogPointPage(), "points")).size() == 0;
			}
		});
		assertEquals(0, page.getItemCount());
		Phone.backToMap();
	}

	/** MapScreen.onMenuAction, as the map-tap menu and the hotkeys call it, at the map screen. */
	private static void action(final int index, final Object point) throws Exception {
		if (GameApp.midlet == null || GameApp.userInfo.userId <= 0) {
			Phone.logIn("anch", "secret1");
		}
		final MapScreen map = (MapScreen) Phone.shown(MapScreen.class);
		Phone.onLoop(new Runnable() {
			public void run() {
				map.onMenuAction(index, point);
			}
		});
	}

	/** A zone asked for at POINT with the typed radius; a refused radius gets the message. */
	private static void radius(String text, String message) throws Exception {
		action(9, POINT.copy());
		Phone.answer(text);
		if (message != null) {
			closeMessage(message);
		}
	}

	/** A position from the GPS, as the loop hands it to the zones. */
	private static void check(final ZoneLayer layer, final Waypoint position) throws Exception {
		Phone.onLoop(new Runnable() {
			public void run() {
				layer.checkZones(position.copy());
			}
		});
	}

	/** The list read again from its record store. */
	private static void tick(final MenuForm list) throws Exception {
		Phone.onLoop(new Runnable() {
			public void run() {
				if (list instanceof AnchorListForm) {
					((AnchorListForm) list).tick();
				} else {
					((EdogPointPage) list).tick();
				}
			}
		});
	}

	/** Waits until the list shows the page again with its first row titled so. */
	private static void title(final MenuForm list, final String title) throws Exception {
		Phone.waitFor(title, new Phone.Check() {
			public boolean holds() {
				return GameApp.getCurrentPage() == list && list.getItemCount() > 0 && title.equals(list.getItem(0).title);
			}
		});
	}

	private static void closeMessage(String text) throws Exception {
		MessageBox box = (MessageBox) Phone.shown(MessageBox.class);
		assertEquals(text, Phone.field(box, "message"));
		Phone.press(box, " 确定 ");
	}
}
