import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Driving route and guidance against the stand-in, whose route is the straight path through
 * its points, and the speed-limit alert. Positions come in as GpsManager hands a fix on.
 */
public class NavigationTest {
	private static final Waypoint START = new Waypoint(11637340, 3990730, (byte) 1);
	private static final Waypoint END = new Waypoint(11640060, 3991330, (byte) 1);

	@After
	public void closeTheRoutes() throws Exception {
		Phone.onLoop(new Runnable() {
			public void run() {
				GameApp.getMapView().navLayer.clearItems();
				GameApp.getMapView().clearRoute();
			}
		});
	}

	@Test
	public void theRouteBetweenTwoMapPointsIsDrawnAndPlannedAgainWhileFollowed() throws Exception {
		Route route = planned();
		assertEnds(route, START, END);
		assertFalse(GameApp.getMapView().navLayer.getRouteOptions(0, 1).hidden);
		// 查找路线 while the route is followed plans it again between the same points
		assertEnds(calculate(route), START, END);
	}

	@Test
	public void positionsOffTheRouteHaveItPlannedAgainFromThere() throws Exception {
		Route route = planned();
		// a kilometre north of it: three fixes leave the route, the fourth is the new start
		for (int i = 1; i <= 4; i++) {
			fix(START.y + 1000, START.x + 100 * i, 30);
		}
		assertEnds(replaced(route), new Waypoint(START.x + 400, START.y + 1000, (byte) 1), END);
	}

	@Test
	public void aPlaceFoundBeforeIsPickedFromTheEndList() throws Exception {
		// as 查询地址 keeps a chosen place: code, name, x, y, state
		PrefsCache.putIfChanged("PLACE_CACHE", "5|王府井百货大楼|11641030|3991380|1");
		Phone.press(onMap(), " 导航 ");
		final RouteSearchPage page = (RouteSearchPage) Phone.shown(RouteSearchPage.class);
		Phone.onLoop(new Runnable() {
			public void run() {
				page.handle((MessageInfo) Phone.field(page, "endField"));
				page.menu.setSelectedIndex(page.menu.getItemCount() - 1);
				// a tap on the selected row
				page.menu.activateSelected();
			}
		});
		assertTrue(new Waypoint(11641030, 3991380, (byte) 1).isSameAs(GameApp.getMapView().getEndPoint()));
		assertEquals("5|王府井百货大楼|11641030|3991380|1", PrefsCache.get("PLACE_CACHE"));
		Phone.press((Widget) Phone.shown(RouteSearchPage.class), " 取消 ");
		Phone.shown(MapScreen.class);
	}

	@Test
	public void theChosenSpeedLimitIsStoredAndOnlyASpeedAboveItWarns() throws Exception {
		Phone.press(onMap(), "超速告警");
		final OptionList list = (OptionList) Phone.shown(OptionList.class);
		assertEquals("60", list.getItemText(4));
		Phone.onLoop(new Runnable() {
			public void run() {
				list.setSelectedIndex(4);
			}
		});
		Phone.press(list, " 确定 ");
		Phone.shown(MapScreen.class);
		assertEquals("60", PrefsCache.get("SPEED_VALUE"));
		Object quiet = Phone.field(GameApp.getMapView(), "lastSpeedWarningTime");
		fix(START.y, START.x, 60);
		assertEquals(quiet, Phone.field(GameApp.getMapView(), "lastSpeedWarningTime"));
		fix(START.y, START.x + 100, 61);
		assertFalse(quiet.equals(Phone.field(GameApp.getMapView(), "lastSpeedWarningTime")));
		Phone.onLoop(new Runnable() {
			public void run() {
				GameApp.getMapView().setSpeed(0);
			}
		});
	}

	@Test
	public void aPointDraggedOntoTheRouteBecomesAViaBetweenStartAndEnd() throws Exception {
		final Route route = planned();
		final LayerManager map = GameApp.getMapView();
		// 确认 taps the map at its centre, here the middle of the route: the route's menu opens
		Phone.onLoop(new Runnable() {
			public void run() {
				map.centerOn(new Waypoint((route.getItem(0).x + route.getItem(1).x) / 2,
						(route.getItem(0).y + route.getItem(1).y) / 2, map.getCoordType()));
			}
		});
		Phone.key(KeyMap.enterKey);
		final MenuScreen menu = (MenuScreen) Phone.field(map.navLayer, "menu");
		Phone.waitFor("the route's menu", new Phone.Check() {
			public boolean holds() {
				return Phone.find(menu, "拖动改变路线") != null;
			}
		});
		// down to 拖动改变路线, and 确认 picks up a new point there
		MenuNode items = menu.getRootNode();
		int at = items.children.indexOf(Phone.find(menu, "拖动改变路线"));
		for (int i = items.cursor; i != at; i = (i + 1) % items.getChildCount()) {
			Phone.key(KeyMap.downKey);
		}
		Phone.key(KeyMap.enterKey);
		Phone.waitFor("the new point", new Phone.Check() {
			public boolean holds() {
				return map.route.getCount() == 3;
			}
		});
		// the map moved north, and 确认 puts the point down at the centre
		final Waypoint[] dropped = new Waypoint[1];
		Phone.onLoop(new Runnable() {
			public void run() {
				map.moveCenter(map.getCenterPoint().x, map.getCenterPoint().y + (int) (40 * map.getResolutionY()));
				dropped[0] = map.getCenterPoint();
			}
		});
		Phone.key(KeyMap.enterKey);
		Route again = replaced(route);
		Waypoint start = START.copy();
		start.changeState(map.getCoordType());
		assertEquals(3, again.getCount());
		// before the mend the new point was put before the start and became it
		assertTrue(start.isSameAs(new Waypoint(again.getItem(2))));
		assertTrue(dropped[0].isSameAs(new Waypoint(again.getItem(1))));
	}

	/** The route from START to END, set as 设为起点 and 设为终点 of the map-tap menu do. */
	private static Route planned() throws Exception {
		onMap();
		Phone.onLoop(new Runnable() {
			public void run() {
				GameApp.getMapView().setStartPoint(START);
				GameApp.getMapView().setEndPoint(END);
			}
		});
		return calculate(null);
	}

	/** 导航, then 查找路线: the route that replaces the one shown. */
	private static Route calculate(Route shown) throws Exception {
		Phone.press(onMap(), " 导航 ");
		Phone.press((Widget) Phone.shown(RouteSearchPage.class), " 查找路线 ");
		return replaced(shown);
	}

	private static Route replaced(final Route shown) throws Exception {
		Phone.waitFor("the planned route", new Phone.Check() {
			public boolean holds() {
				MapLayer route = GameApp.getMapView().navLayer.itemAt(0, 1);
				return route != null && route != shown && GameApp.getCurrentPage() instanceof MapScreen;
			}
		});
		return (Route) GameApp.getMapView().navLayer.itemAt(0, 1);
	}

	/** The route goes straight from start to end in the map's coordinates, kept from the end (travel order). */
	private static void assertEnds(Route route, Waypoint start, Waypoint end) {
		assertEquals(2, route.getCount());
		assertTrue(route.reversed);
		Waypoint first = start.copy();
		Waypoint last = end.copy();
		first.changeState(GameApp.getMapView().getCoordType());
		last.changeState(GameApp.getMapView().getCoordType());
		assertTrue(first.isSameAs(new Waypoint(route.getItem(1))));
		assertTrue(last.isSameAs(new Waypoint(route.getItem(0))));
	}

	/** A fix as GpsManager hands it on: latitude and longitude in 1e-5 degrees, km/h. */
	private static void fix(final int lat, final int lng, final int speed) throws Exception {
		Phone.onLoop(new Runnable() {
			public void run() {
				GameApp.getMapView().onGpsUpdate((10 << 16) + (15 << 8), lat, lng, 50, speed, 90);
			}
		});
	}

	private static MapScreen onMap() throws Exception {
		if (GameApp.midlet == null || GameApp.userInfo.userId <= 0) {
			Phone.logIn("navtest", "secret1");
		}
		return (MapScreen) Phone.shown(MapScreen.class);
	}

}
