import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Bus line search, stations by name and around the map centre and a transfer plan
 * through the program's pages against the stand-in's bus data.
 */
public class BusTest {
	@Test
	public void aLineSearchListsTheLinesAndOneLineShowsItsStopsOnTheMap() throws Exception {
		Phone.press(onMap(), " 公交线路 ");
		final BusLineSearchPage page = (BusLineSearchPage) shown(BusLineSearchPage.class);
		Phone.type(page, "当前城市", "北京市");
		Phone.type(page, "线路名", "");
		Phone.press(page, " 查询 ");
		closeMessage("请输入需要搜索的关键字！");
		Phone.type(page, "线路名", "2路");
		Phone.press(page, " 查询 ");
		BusLineListForm lines = (BusLineListForm) shown(BusLineListForm.class);
		assertEquals("[2路(前门-动物园), 2路(动物园-前门)]", rows(lines, BusLineInfo.class, 2).toString());
		assertEquals("北京市", PrefsCache.get("current_city"));

		lines.setSelectedIndex(lines.getItemCount() - 2);
		Phone.press(lines, " 选定 ");
		LineStopsPage stops = (LineStopsPage) shown(LineStopsPage.class);
		assertEquals("[前门, 天安门西, 西单, 西四, 平安里, 新街口, 西直门, 动物园]", rows(stops, StopRecord.class, 8).toString());
		Phone.press(stops, "显示路线图");
		assertEquals(8, drawn(3).graph.getCount());
		Phone.press(stops, "取消显示");
		assertEquals(null, GameApp.getItemList().selectedItem());
		Phone.press(stops, " 返回 ");
		Phone.press(shown(BusLineListForm.class), " 返回 ");
		shown(BusLineSearchPage.class);
		// its own 返回 (the page also holds the list's)
		Phone.onLoop(new Runnable() {
			public void run() {
				page.handle(page.backButton);
			}
		});
		shown(MapScreen.class);
	}

	@Test
	public void stationsAreFoundByNameAndAroundTheMapCentre() throws Exception {
		Phone.press(onMap(), " 公交车站 ");
		BusLineSearchPage page = (BusLineSearchPage) shown(BusLineSearchPage.class);
		Phone.type(page, "当前城市", "北京");
		Phone.type(page, "站名", "西单");
		Phone.press(page, " 查询 ");
		StopSearchResultPage found = (StopSearchResultPage) shown(StopSearchResultPage.class);
		assertEquals("[西单, 西单, 西单, 西单]", rows(found, StopRecord.class, 4).toString());
		Phone.press(found, "返回");
		Phone.press(shown(BusLineSearchPage.class), " 返回 ");

		shown(MapScreen.class);
		Phone.onLoop(new Runnable() {
			public void run() {
				GameApp.getSkinModel().centerOn(new Waypoint(11641060, 3988950, (byte) 1));
				GameApp.getSkinModel().setZoomLevel(13);
			}
		});
		Phone.press((Widget) GameApp.getCurrentPage(), " 周边车站 ");
		found = (StopSearchResultPage) shown(StopSearchResultPage.class);
		Vector near = rows(found, StopRecord.class, 1);
		assertTrue(near.toString(), near.contains("天坛北门") && !near.contains("动物园"));
		Phone.press(found, "返回");
		shown(MapScreen.class);
	}

	@Test
	public void aTransferPlanBetweenTwoStationsIsListedAndDrawn() throws Exception {
		Phone.press(onMap(), " 导航 ");
		final RouteSearchPage page = (RouteSearchPage) shown(RouteSearchPage.class);
		bus(page, 1);
		pickStation(page, "startField", "前门");
		pickStation(page, "endField", "北京站");
		Phone.press(page, (String) Phone.field(Phone.field(page, "calcButton"), "text"));
		TransferPlanForm plans = (TransferPlanForm) shown(TransferPlanForm.class);
		assertEquals("[行程3.3km,1路, 行程4.0km,1路 -> 3路, 行程4.2km,2路 -> 1路]",
				rows(plans, RouteOption.class, 3).toString());

		plans.setSelectedIndex(plans.getItemCount() - 3);
		Phone.press(plans, "显示乘车路线");
		// the start, 天安门东, 王府井 and 东单 on 1路, the end
		RouteOptions drawn = drawn(4);
		assertEquals(5, drawn.graph.getCount());
		GameApp.getItemList().closeRoute(drawn);
		Phone.press(plans, " 返回 ");
		// the map keeps this page: back to its first tab (驾车)
		bus(page, 0);
		Phone.press(shown(RouteSearchPage.class), " 取消 ");
		shown(MapScreen.class);
	}

	private static void bus(final RouteSearchPage page, final int tab) throws Exception {
		Phone.onLoop(new Runnable() {
			public void run() {
				((TabBar) Phone.field(page, "routeOptions")).setSelectedIndex(tab);
			}
		});
	}

	@Test
	public void aBusPlanToALoneDestinationStartsAtTheMapCentre() throws Exception {
		TransferPlanForm plans = plansTo(new Waypoint(11642700, 3990290, (byte) 1));
		assertEquals("行程3.3km,1路", rows(plans, RouteOption.class, 1).elementAt(0));
		Phone.press(plans, " 返回 ");
		shown(MapScreen.class);
	}

	@Test
	public void aPlanSearchWithoutPlansDrawsNothing() throws Exception {
		// Shanghai: no stop within reach of both ends
		final TransferPlanForm plans = plansTo(new Waypoint(12147000, 3123000, (byte) 1));
		Phone.waitFor("no plan", new Phone.Check() {
			public boolean holds() {
				return "找不到你查询的换乘方案！".equals(Phone.field(plans, "emptyMessage"));
			}
		});
		Phone.press(plans, "显示乘车路线");
		assertTrue(GameApp.getCurrentPage() == plans);
		Phone.press(plans, " 返回 ");
		shown(MapScreen.class);
	}

	/** The bus plans from the map centre at 天安门 to the end point, as 公交导航 on its pin asks. */
	private static TransferPlanForm plansTo(final Waypoint end) throws Exception {
		onMap();
		Phone.onLoop(new Runnable() {
			public void run() {
				GameApp.getMapView().clearRoute();
				GameApp.getMapView().centerOn(new Waypoint(11639800, 3989960, (byte) 1));
				GameApp.getMapView().setEndPoint(end);
				GameApp.getMapView().startNavigation();
			}
		});
		return (TransferPlanForm) shown(TransferPlanForm.class);
	}

	/** The field's menu, 查询站名, the station search, its first result picked. */
	private static void pickStation(final RouteSearchPage page, final String field, String name) throws Exception {
		Phone.onLoop(new Runnable() {
			public void run() {
				page.handle((MessageInfo) Phone.field(page, field));
			}
		});
		final MenuForm menu = (MenuForm) shown(MenuForm.class);
		Phone.onLoop(new Runnable() {
			public void run() {
				for (int i = 0; i < menu.getItemCount(); i++) {
					if ("查询站名".equals(menu.getItem(i).title)) {
						menu.setSelectedIndex(i);
					}
				}
				menu.activateSelected();
			}
		});
		BusLineSearchPage search = (BusLineSearchPage) shown(BusLineSearchPage.class);
		Phone.type(search, "站名", name);
		Phone.press(search, " 查询 ");
		StopSearchResultPage found = (StopSearchResultPage) shown(StopSearchResultPage.class);
		rows(found, StopRecord.class, 1);
		found.setSelectedIndex(found.getItemCount() - 1);
		Phone.press(found, "选定");
		Phone.press(shown(BusLineSearchPage.class), " 返回 ");
		shown(RouteSearchPage.class);
	}

	private static Widget onMap() throws Exception {
		if (GameApp.midlet == null || GameApp.userInfo.userId <= 0) {
			Phone.logIn("busrider", "secret1");
		}
		return (Widget) shown(MapScreen.class);
	}

	private static Widget shown(final Class page) throws Exception {
		return (Widget) Phone.shown(page);
	}

	/** The titles of the rows holding a `data` object, once `count` have come in. */
	private static Vector rows(final ScrollableListView list, final Class data, final int count) throws Exception {
		final Vector titles = new Vector();
		Phone.waitFor(count + " rows", new Phone.Check() {
			public boolean holds() {
				titles.removeAllElements();
				for (int i = 0; i < list.getItemCount(); i++) {
					if (data.isInstance(list.getItem(i).data)) {
						titles.addElement(list.getItem(i).title);
					}
				}
				return titles.size() >= count;
			}
		});
		return titles;
	}

	/** The route of this kind drawn on the map. */
	private static RouteOptions drawn(final int kind) throws Exception {
		Phone.waitFor("a route of kind " + kind, new Phone.Check() {
			public boolean holds() {
				return GameApp.getItemList().selectedItem() != null && GameApp.getItemList().selectedItem().kind == kind;
			}
		});
		return GameApp.getItemList().selectedItem();
	}

	private static void closeMessage(String text) throws Exception {
		MessageBox box = (MessageBox) shown(MessageBox.class);
		assertEquals(text, Phone.field(box, "message"));
		Phone.press(box, " 确定 ");
	}
}
