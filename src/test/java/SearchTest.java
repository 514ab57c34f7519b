import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Jump to a city, go to coordinates, search a place in the city and nearby,
 * from the map screen's menu against the stand-in's places.
 */
public class SearchTest {
	@Test
	public void aPickFromTheCityListMovesTheMapThere() throws Exception {
		MapScreen map = onMap();
		Phone.press(map, " 城市 ");
		final CityListScreen list = (CityListScreen) Phone.shown(CityListScreen.class);
		assertEquals(10, list.getItemCount());
		assertEquals("上海", list.getItem(2).title);
		list.setSelectedIndex(2);
		Phone.press(list, " 确定 ");
		Phone.shown(MapScreen.class);
		assertNear(12147370, 3123040, GameApp.getSkinModel().getCenterPoint());
		assertEquals("上海", GameApp.getSkinModel().getRegion());
	}

	@Test
	public void typedCoordinatesMoveTheMapAndBadOnesAreRefused() throws Exception {
		final MapScreen map = onMap();
		Phone.onLoop(new Runnable() {
			public void run() {
				map.onMenuAction(24, null);
			}
		});
		CoordinateInputForm form = (CoordinateInputForm) Phone.shown(CoordinateInputForm.class);
		Phone.type(form, "经度", "121.4x");
		Phone.press(form, " 定位 ");
		closeMessage("经纬度数据格式不正确!");
		Phone.type(form, "经度", "121.49970");
		Phone.type(form, "纬度", "31.23970");
		Phone.press(form, " 定位 ");
		Phone.shown(MapScreen.class);
		assertNear(12149970, 3123970, GameApp.getSkinModel().getCenterPoint());
	}

	@Test
	public void aCitySearchListsTheMatchingPlacesShowsOneAndItsDetail() throws Exception {
		Phone.press(onMap(), " 搜本市 ");
		CitySearchPage page = (CitySearchPage) Phone.shown(CitySearchPage.class);
		Phone.type(page, "城市", "北京");
		Phone.type(page, "地名", "");
		Phone.press(page, " 查询 ");
		closeMessage("请输入需要搜索的地名！");
		Phone.type(page, "地名", "站");
		Phone.press(page, " 查询 ");
		final SearchResultPage results = (SearchResultPage) Phone.shown(SearchResultPage.class);
		assertEquals("[北京站, 北京西站]", places(results, 2).toString());

		final AnchorRecord station = (AnchorRecord) results.getItem(results.getItemCount() - 2).data;
		results.setSelectedIndex(results.getItemCount() - 2);
		Phone.press(results, "查看位置");
		assertNear(11642700, 3990290, GameApp.getSkinModel().getCenterPoint());
		assertEquals("北京站", GameApp.getSkinModel().getMarkAt(station.serverId, 3).label);
		final MapScreen map = (MapScreen) Phone.shown(MapScreen.class);
		Phone.onLoop(new Runnable() {
			public void run() {
				map.handle((MessageInfo) Phone.field(map, "quickBar"));
			}
		});
		Phone.shown(SearchResultPage.class);
		Phone.press(results, "详情");
		assertTrue(closeMessage(null).startsWith("北京站\n城市：北京"));
		close(results);
	}

	@Test
	public void aNearbySearchListsOnlyThePlacesInView() throws Exception {
		onMap();
		Phone.onLoop(new Runnable() {
			public void run() {
				GameApp.getSkinModel().centerOn(new Waypoint(12147530, 3123290, (byte) 1));
				GameApp.getSkinModel().setZoomLevel(10);
			}
		});
		Phone.press((MapScreen) GameApp.getCurrentPage(), " 搜周边 ");
		NearbySearchPage page = (NearbySearchPage) Phone.shown(NearbySearchPage.class);
		Phone.type(page, "地名", "火车站");
		Phone.press(page, " 搜索 ");
		SearchResultPage results = (SearchResultPage) Phone.shown(SearchResultPage.class);
		assertEquals("[上海火车站]", places(results, 1).toString());
		close(results);
	}

	private static MapScreen onMap() throws Exception {
		if (GameApp.midlet == null || GameApp.userInfo.userId <= 0) {
			Phone.logIn("srch", "secret1");
		}
		return (MapScreen) Phone.shown(MapScreen.class);
	}


	/** The names of the listed places, once `count` have come in. */
	private static Vector places(final SearchResultPage results, final int count) throws Exception {
		final Vector names = new Vector();
		Phone.waitFor(count + " places", new Phone.Check() {
			public boolean holds() {
				names.removeAllElements();
				for (int i = 0; i < results.getItemCount(); i++) {
					if (results.getItem(i).data instanceof AnchorRecord) {
						names.addElement(((AnchorRecord) results.getItem(i).data).name);
					}
				}
				return names.size() >= count;
			}
		});
		return names;
	}

	/** Waits for the message box, checks its text when one is given, and closes it. */
	private static String closeMessage(String text) throws Exception {
		final MessageBox box = (MessageBox) Phone.shown(MessageBox.class);
		String shownText = (String) Phone.field(box, "message");
		if (text != null) {
			assertEquals(text, shownText);
		}
		Phone.press(box, " 确定 ");
		return shownText;
	}

	/** Back from the results, then back from the search form, to the map. */
	private static void close(final SearchResultPage results) throws Exception {
		Phone.onLoop(new Runnable() {
			public void run() {
				results.handle(results.backButton);
				ListPanel form = (ListPanel) GameApp.getCurrentPage();
				form.handle(form.backButton);
			}
		});
		Phone.shown(MapScreen.class);
	}

	private static void assertNear(int x, int y, Waypoint p) {
		p.changeState((byte) 1);
		assertTrue(p.toString(), Math.abs(p.x - x) <= 2 && Math.abs(p.y - y) <= 2);
	}
}
