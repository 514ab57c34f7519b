import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Route overlay of the map: draws the routes and tracks put on the map (kind 0 track, 1 current
 * navigation, 2 navigation guide, 3 bus line, 4 bus transfer plan), follows the position along the
 * current navigation with voice prompts, and can emulate a drive along it.
 */
public final class NavigationLayer extends AbstractMapItem implements ItemList, WaypointListener {

	private Vector items = new Vector();
	private Vector holders = new Vector();
	private RouteOptions active = null;
	private TrackManager owner = null;

	private MenuScreen menu = new MenuScreen(this);
	private RouteOptions menuItem = null;
	private int menuPoint = -1;
	private int menuSegment = -1;
	private Waypoint menuPosition = null;

	/** point picked up by removeRouteItem; it follows the map centre until the next tap */
	private RouteOptions dragItem = null;
	private int dragIndex = -1;

	private boolean simulating = false;
	private int simIndex = -1;
	private double simOffset = 0;
	private double speedStep = 0.020;
	private long lastTick = 0;

	/** next point of the current navigation, in travel order */
	private int nextIndex = -1;
	private int offRouteCount = 0;
	private int announced = 0;
	private int announcedIndex = -1;
	private boolean reroute = false;

	public NavigationLayer() {
		name = "`NAV_LAYER`";
		menu.setScreenStyle(1);
	}

	// ****************************************************
	// ********************* items ************************
	// ****************************************************

	/**
	 * Shows the layer as a route of the given id and kind, replacing one with the same id and kind.
	 * follow makes the map follow the position, fit zooms to the whole route, select makes it the
	 * active route.
	 */
	public final RouteOptions createItem(int id, int kind, String caption, MapLayer layer, String label,
			boolean follow, boolean fit, boolean select) {
		Route graph = (Route) layer;
		if (parent != null && graph.units != parent.getCoordType()) {
			graph.setUnits(parent.getCoordType());
		}
		RouteOptions options = new RouteOptions(id, kind, caption, graph, label);
		options.cost = graph.length;
		addItem(options);
		if (select) {
			active = options;
		}
		if (parent != null) {
			if (follow) {
				parent.setNavigating(true);
			}
			IntRect r;
			if (fit && (r = graph.getBounds()) != null) {
				parent.zoomToFit(new Waypoint[] { new Waypoint(r.left, r.top, graph.units),
						new Waypoint(r.left + r.width, r.top + r.height, graph.units) });
			}
		}
		GameApp.restartDisplay();
		return options;
	}

	public final void addItem(RouteOptions item) {
		RouteOptions old;
		if ((old = getRouteOptions(item.id, item.kind)) != null) {
			items.removeElement(old);
			if (active == old) {
				active = item;
			}
			if (dragItem == old) {
				dragItem = null;
				dragIndex = -1;
			}
		}
		if (item.kind == 1) {
			resetGuidance();
		}
		items.addElement(item);
	}

	/**
	 * Removes the route of the given id and kind.
	 */
	public final void setPosition(int id, int kind) {
		RouteOptions options;
		if ((options = getRouteOptions(id, kind)) != null) {
			remove(options);
		}
	}

	private void remove(RouteOptions options) {
		items.removeElement(options);
		if (active == options) {
			active = null;
		}
		if (dragItem == options) {
			dragItem = null;
			dragIndex = -1;
		}
		if (options.kind == 1) {
			simulating = false;
			resetGuidance();
			for (int i = 0; i < holders.size(); i++) {
				((StateHolder) holders.elementAt(i)).clearTarget();
			}
		}
		if (options.extra != null) {
			options.extra.clear();
		}
		GameApp.restartDisplay();
	}

	public final void setVisible(int id, int kind, boolean visible) {
		RouteOptions options;
		if ((options = getRouteOptions(id, kind)) != null) {
			options.hidden = !visible;
			GameApp.restartDisplay();
		}
	}

	public final MapLayer itemAt(int id, int kind) {
		RouteOptions options = getRouteOptions(id, kind);
		return options != null ? options.graph : null;
	}

	public final RouteOptions getRouteOptions(int id, int kind) {
		for (int i = 0; i < items.size(); i++) {
			RouteOptions options = (RouteOptions) items.elementAt(i);
			if (options.id == id && options.kind == kind) {
				return options;
			}
		}
		return null;
	}

	public final RouteOptions selectedItem() {
		return active;
	}

	/**
	 * The route the map menu acts on: the current navigation if any, else the last selected one.
	 */
	public final RouteOptions getActiveRoute() {
		RouteOptions options;
		if ((options = getRouteOptions(0, 1)) != null) {
			return options;
		}
		return active;
	}

	public final void closeRoute(RouteOptions options) {
		if (options == null) {
			return;
		}
		// a shown track is closed through its manager, which tells the track list
		if (options.kind == 0 && owner != null) {
			owner.deleteKey(options.name);
		} else {
			setPosition(options.id, options.kind);
		}
	}

	public final void clearItems() {
		while (items.size() > 0) {
			remove((RouteOptions) items.lastElement());
		}
	}

	public final void setOwner(TrackManager owner) {
		this.owner = owner;
	}

	public final void addListener(StateHolder holder) {
		if (!holders.contains(holder)) {
			holders.addElement(holder);
		}
	}

	public final void setRouteListener(int id, int kind, DrawListener listener) {
		RouteOptions options;
		if ((options = getRouteOptions(id, kind)) != null) {
			options.extra = listener;
		}
	}

	public final void markEditable(int id, int kind, boolean editable) {
		RouteOptions options;
		if ((options = getRouteOptions(id, kind)) != null) {
			options.selected = editable;
		}
	}

	public final void setLineWidth(int id, int kind, int width) {
		RouteOptions options;
		if ((options = getRouteOptions(id, kind)) != null) {
			options.limit = width;
		}
	}

	/**
	 * Labels are drawn while the map resolution stays below range.
	 */
	public final void unlimitRange(int id, int kind, int range) {
		RouteOptions options;
		if ((options = getRouteOptions(id, kind)) != null) {
			options.maxDistance = range;
		}
	}

	public final void setHighlightIndex(int id, int kind, int index) {
		RouteOptions options;
		if ((options = getRouteOptions(id, kind)) != null) {
			options.currentIndex = index;
			GameApp.restartDisplay();
		}
	}

	/**
	 * Picks up the point at index; it follows the map centre until the next tap puts it down.
	 */
	public final void removeRouteItem(int id, int kind, int index) {
		RouteOptions options;
		if ((options = getRouteOptions(id, kind)) != null && options.graph.getItem(index) != null) {
			dragItem = options;
			dragIndex = index;
			options.currentIndex = index;
		}
	}

	// ****************************************************
	// ******************* navigation *********************
	// ****************************************************

	public final boolean isNavigating() {
		return getRouteOptions(0, 1) != null;
	}

	public final boolean isSimulating() {
		return simulating;
	}

	/**
	 * True once the position has left the current navigation, so it is planned again from there.
	 */
	public final boolean isGpsStart() {
		return reroute;
	}

	/**
	 * km left: to the end of the current navigation, or the length of the active route.
	 */
	public final double getSegmentLength() {
		RouteOptions options;
		if ((options = getActiveRoute()) == null) {
			return 0;
		}
		return options.kind == 1 ? options.cost : options.graph.length;
	}

	private void resetGuidance() {
		nextIndex = -1;
		offRouteCount = 0;
		announced = 0;
		announcedIndex = -1;
		reroute = false;
	}

	/**
	 * Follows the position (map units) along the current navigation: passes reached points, speaks
	 * the distance to the next named point and notices when the route was left.
	 */
	public final void updateNavigation(int x, int y, int speed, int direction, boolean force) {
		RouteOptions options = getRouteOptions(0, 1);
		if (options == null || options.finished || parent == null) {
			return;
		}
		Route route = options.graph;
		int count = route.getCount();
		if (count < 2) {
			return;
		}
		int step = route.reversed ? -1 : 1;
		int last = route.reversed ? 0 : count - 1;
		if (nextIndex < 0) {
			nextIndex = route.reversed ? count - 2 : 1;
		}
		Waypoint position = new Waypoint(x, y, route.units);
		double arrival = options.state != null ? options.state.tolerance : 0.05;
		TrackPoint next = route.getItem(nextIndex);
		TrackPoint from = route.getItem(nextIndex - step);
		TrackPoint after;
		// a point is passed when reached, or when the next piece lies nearer than the current one;
		// a passed via point leaves the planned points
		while (next != null && (parent.distance(position, next) < arrival
				|| nextIndex != last && from != null && (after = route.getItem(nextIndex + step)) != null
				&& distanceToPiece(position, next, after) < distanceToPiece(position, from, next))) {
			if (next.toDisplay() && "到达经过点".equals(((GpsWaypoint) next).name)) {
				for (int i = 0; i < holders.size(); i++) {
					((StateHolder) holders.elementAt(i)).removeEntryAt(next.x, next.y);
				}
			}
			if (nextIndex == last) {
				GameApp.logInfo("到达目的地");
				options.finished = true;
				options.cost = 0;
				simulating = false;
				return;
			}
			nextIndex += step;
			from = next;
			next = route.getItem(nextIndex);
		}
		if (next == null) {
			return;
		}
		double toNext = parent.distance(position, next);
		// off the route: the nearest point of the current piece is more than 0.2 km away
		if (from != null && !simulating) {
			if (distanceToPiece(position, from, next) > 0.2) {
				if (++offRouteCount >= 3 && PrefsCache.getIntOrDefault("AUTO_RENAVIGATE", 1) == 1) {
					reroute = true;
				}
			} else {
				offRouteCount = 0;
			}
			if (parent.isRotateWithRoute()) {
				parent.setRotation(from.index);
			}
		}
		options.cost = toNext + route.lengthBetween(Math.min(nextIndex, last), Math.max(nextIndex, last));
		// the next named point ahead
		int named = nextIndex;
		while (named != last && !isNamed(route.getItem(named))) {
			named += step;
		}
		double remain = toNext + route.lengthBetween(Math.min(nextIndex, named), Math.max(nextIndex, named));
		options.lastIndex = named;
		if (named != announcedIndex) {
			announcedIndex = named;
			announced = Integer.MAX_VALUE;
		}
		TrackPoint target = route.getItem(named);
		String text = isNamed(target) ? ((GpsWaypoint) target).name : "到达目的地";
		int meters = (int) (remain * 1000);
		int[] marks = { 3000, 1000, 300, 100 };
		for (int i = 0; i < marks.length; i++) {
			if (meters <= marks[i] && meters > marks[i] * 9 / 10 && announced > marks[i]) {
				announced = marks[i];
				GameApp.logInfo((marks[i] >= 1000 ? marks[i] / 1000 + "公里后 " : marks[i] + "米后 ") + text);
			}
		}
		if (meters < 30 && announced > 30) {
			announced = 30;
			GameApp.logInfo("现在 " + text);
		}
		if (PrefsCache.getIntOrDefault("AUTO_ZOOM", 1) == 1 && GameApp.isTimedOut()) {
			parent.zoomToFitMaxLevel(new Waypoint[] { position.copy(), new Waypoint(target) },
					18 - PrefsCache.getIntOrDefault("AUTO_ZOOM_MAX", 1));
		}
		GameApp.restartDisplay();
	}

	/**
	 * km from the position to the nearest point of the piece a-b.
	 */
	private double distanceToPiece(Waypoint position, TrackPoint a, TrackPoint b) {
		IntPoint near = Utils.closestPointInt(position.x, position.y, a.x, a.y, b.x, b.y);
		return parent.distance(position, new Waypoint(near.x, near.y, position.state));
	}

	private static boolean isNamed(TrackPoint p) {
		return p != null && p.toDisplay() && ((GpsWaypoint) p).name != null;
	}

	/**
	 * Moves the emulated position along the current navigation, at most once a second.
	 */
	public final void onClose() {
		if (!simulating) {
			return;
		}
		long now = System.currentTimeMillis();
		if (now - lastTick <= 1000) {
			return;
		}
		lastTick = now;
		RouteOptions options = getRouteOptions(0, 1);
		if (options == null || parent == null) {
			simulating = false;
			return;
		}
		Route route = options.graph;
		int step = route.reversed ? -1 : 1;
		int last = route.reversed ? 0 : route.getCount() - 1;
		simOffset += speedStep;
		TrackPoint from;
		while ((from = route.getItem(simIndex)) != null && simIndex != last && from.heading < simOffset) {
			simOffset -= from.heading;
			simIndex += step;
		}
		TrackPoint to;
		if (from == null || simIndex == last || (to = route.getItem(simIndex + step)) == null) {
			simulating = false;
			GameApp.restartDisplay();
			return;
		}
		int px = from.x + (int) ((to.x - from.x) * simOffset / from.heading);
		int py = from.y + (int) ((to.y - from.y) * simOffset / from.heading);
		int secs = (int) ((now / 1000L + 8 * 3600) % (24 * 3600));
		int time = ((secs / 3600) << 16) + (secs % 3600 / 60 << 8) + secs % 60;
		parent.onLocationUpdate(time, py, px, (int) (speedStep * 3600), from.index);
	}

	private void startSimulation(RouteOptions options) {
		Route route = options.graph;
		simIndex = route.reversed ? route.getCount() - 1 : 0;
		simOffset = 0;
		lastTick = System.currentTimeMillis();
		resetGuidance();
		options.finished = false;
		simulating = true;
		GameApp.showMessageTimed("开始模拟导航", 1);
	}

	// ****************************************************
	// ********************* screen ***********************
	// ****************************************************

	/**
	 * The map type changed: the routes take the new coordinate state.
	 */
	public final void onHide() {
		byte units = parent.getCoordType();
		for (int i = 0; i < items.size(); i++) {
			((RouteOptions) items.elementAt(i)).graph.setUnits(units);
		}
	}

	/**
	 * The map centre moved: a picked-up point follows it, and so does the highlighted point of an
	 * editable route, whose listener is told at once.
	 */
	public final void onPress(int x, int y) {
		TrackPoint p;
		if (dragItem != null && (p = dragItem.graph.getItem(dragIndex)) != null) {
			p.x = x;
			p.y = y;
			dragItem.graph.recomputeLengths();
			return;
		}
		for (int i = 0; i < items.size(); i++) {
			RouteOptions options = (RouteOptions) items.elementAt(i);
			if (options.selected && (p = options.graph.getItem(options.currentIndex)) != null) {
				p.x = x;
				p.y = y;
				options.graph.recomputeLengths();
				if (options.extra != null) {
					options.extra.drawBackground(options.graph, options.currentIndex);
				}
			}
		}
	}

	public final void notifyListeners() {
		clearItems();
		menu.dispose();
		super.notifyListeners();
	}

	public final boolean onTap(int x, int y) {
		if (dragItem != null) {
			// the picked-up point is put down and its route listener told
			RouteOptions options = dragItem;
			int index = dragIndex;
			dragItem = null;
			dragIndex = -1;
			if (options.extra != null) {
				options.extra.drawBackground(options.graph, index);
			}
			GameApp.restartDisplay();
			return true;
		}
		// a tap also puts down the highlighted point of an editable route
		boolean putDown = false;
		for (int i = 0; i < items.size(); i++) {
			RouteOptions options = (RouteOptions) items.elementAt(i);
			if (options.selected && options.currentIndex >= 0) {
				options.currentIndex = -1;
				putDown = true;
			}
		}
		if (putDown) {
			GameApp.restartDisplay();
			return true;
		}
		int radius = GameApp.font.getHeight() / 2;
		IntPoint corner1 = parent.screenToMap(x - radius, y + radius);
		IntPoint corner2 = parent.screenToMap(x + radius, y - radius);
		IntRect geoRect = new IntRect(corner1.x, corner1.y, corner2.x - corner1.x, corner2.y - corner1.y);
		IntRect screenRect = new IntRect(x - radius, y - radius, radius << 1, radius << 1);
		for (int i = items.size() - 1; i >= 0; i--) {
			RouteOptions options = (RouteOptions) items.elementAt(i);
			if (options.hidden) {
				continue;
			}
			int point = -1;
			for (int k = options.nodes.size() - 1; k >= 0; k--) {
				RoutePoint node = (RoutePoint) options.nodes.elementAt(k);
				if (node.position.intersects(screenRect)) {
					point = node.index;
					break;
				}
			}
			ObjectPair hit = new ObjectPair();
			if (point < 0 && !options.graph.locate(parent.getZoomLevel(), geoRect, hit)) {
				continue;
			}
			if (point < 0 && hit.first != null) {
				point = ((Integer) hit.first).intValue();
			}
			active = options;
			showMenu(options, x, y, point, hit.second != null ? ((Integer) hit.second).intValue() : -1);
			return true;
		}
		return false;
	}

	private void showMenu(RouteOptions options, int x, int y, int point, int segment) {
		menuItem = options;
		menuPoint = point;
		menuSegment = segment;
		menuPosition = parent.screenToMap(x, y);
		MenuNode root = menu.getRootNode();
		root.clearChildren();
		if (options.selected) {
			if (point >= 0) {
				root.addItem(121, " 移动 ", this);
				root.addItem(123, " 删除 ", this);
			} else if (segment >= 0) {
				root.addItem(122, " 插入 ", this);
			}
		}
		if (options.kind == 1) {
			root.addItem(101, simulating ? " 停止模拟 " : " 开始模拟 ", this);
			if (simulating) {
				root.addItem(109, " 增加车速 ", this);
				root.addItem(110, " 减少车速 ", this);
			}
		}
		if (options.extra != null) {
			options.extra.drawRegion(x, y, options.graph, point, segment, root);
		}
		root.addItem(106, " 关闭 ", this);
		menu.setAnchor(new IntPoint(x, y));
		GameApp.mainScreen.onSetVisible(menu, true);
		GameApp.restartDisplay();
	}

	public final void handle(MessageInfo msg) {
		RouteOptions options = menuItem;
		if (msg == null || options == null) {
			return;
		}
		switch (msg.id) {
		case 106:
			closeRoute(options);
			break;
		case 101:
			if (simulating) {
				simulating = false;
			} else {
				startSimulation(options);
			}
			break;
		case 109:
			speedStep *= 2.0;
			break;
		case 110:
			speedStep /= 2.0;
			break;
		case 121:
			removeRouteItem(options.id, options.kind, menuPoint);
			parent.centerOn(new Waypoint(options.graph.getItem(menuPoint)));
			GameApp.showMessage("拖动地图后，请点击地图！");
			break;
		case 123:
			options.graph.removeAt(menuPoint);
			if (options.extra != null) {
				options.extra.drawOverlay(options.graph, menuPoint);
			}
			break;
		case 122:
			options.graph.insertPoint(menuSegment + 1, null, menuPosition);
			if (options.extra != null) {
				options.extra.drawForeground(options.graph, menuSegment + 1);
			}
			break;
		default:
			break;
		}
		GameApp.restartDisplay();
	}

	public final void paint(Graphics g, boolean full) {
		if (parent == null) {
			return;
		}
		try {
			for (int i = 0; i < items.size(); i++) {
				RouteOptions options = (RouteOptions) items.elementAt(i);
				if (!options.hidden) {
					paintRoute(g, options);
				}
			}
			RouteOptions nav;
			if ((nav = getRouteOptions(0, 1)) != null && !nav.finished && (parent.isFollowing() || simulating)) {
				paintGuidance(g, nav);
			}
		} catch (Exception e) {
			GameApp.hookResume();
		}
	}

	private static int colorOf(int kind) {
		switch (kind) {
		case 0:
			return 0x0000C0;
		case 1:
			return 0xB40000;
		case 2:
			return 0x00A000;
		default:
			return 0x8000C0;
		}
	}

	private void paintRoute(Graphics g, RouteOptions options) {
		Route route = options.graph;
		options.clearNodes();
		if (route.units != parent.getCoordType() || route.getCount() == 0) {
			return;
		}
		IntRect view = parent.getViewBounds();
		int[][] runs = route.queryRanges(parent.getZoomLevel(), view);
		if (runs == null) {
			return;
		}
		int color = colorOf(options.kind);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font oldFont = g.getFont();
		g.setFont(font);
		boolean labels = parent.getResolutionX() < options.maxDistance;
		for (int r = 0; r < runs.length; r++) {
			IntPoint from = null;
			for (int i = 0; i < runs[r].length; i++) {
				int index = runs[r][i];
				TrackPoint p = route.getItem(index);
				IntPoint to = parent.toScreenPoint(new Waypoint(p));
				if (from != null) {
					g.setColor(color);
					g.drawLine(from.x, from.y, to.x, to.y);
					for (int w = 1; w < options.limit; w++) {
						g.drawLine(from.x + w, from.y, to.x + w, to.y);
						g.drawLine(from.x, from.y + w, to.x, to.y + w);
					}
				}
				from = to;
			}
			// named points on top of the line
			for (int i = 0; i < runs[r].length; i++) {
				int index = runs[r][i];
				TrackPoint p = route.getItem(index);
				if (!isNamed(p) && index != options.currentIndex) {
					continue;
				}
				IntPoint pt = parent.toScreenPoint(new Waypoint(p));
				g.setColor(index == options.currentIndex ? 0xFF0000 : color);
				g.fillRect(pt.x - 3, pt.y - 3, 7, 7);
				g.setColor(0xFFFFFF);
				g.drawRect(pt.x - 3, pt.y - 3, 6, 6);
				options.addNode(index, new IntRect(pt.x - 5, pt.y - 5, 11, 11));
				if (labels && isNamed(p)) {
					Utils.drawStringWithBorder(g, ((GpsWaypoint) p).name, pt.x + 6, pt.y, Graphics.LEFT | Graphics.BOTTOM, -1327693860, 128, 8421504);
				}
			}
		}
		g.setFont(oldFont);
	}

	/**
	 * The next named point and the km to it, in the lower left corner.
	 */
	private void paintGuidance(Graphics g, RouteOptions options) {
		Route route = options.graph;
		TrackPoint target = route.getItem(options.lastIndex);
		if (target == null) {
			return;
		}
		IntRect area = parent.getViewport();
		String text = isNamed(target) ? ((GpsWaypoint) target).name : "到达目的地";
		String dist = options.cost >= 1.0 ? Utils.formatDecimal(options.cost, 1) + "km" : (int) (options.cost * 1000) + "m";
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		Font oldFont = g.getFont();
		g.setFont(font);
		int h = font.getHeight();
		Utils.drawStringWithBorder(g, dist, area.left + 4, area.top + area.height - h - 4, Graphics.LEFT | Graphics.BOTTOM, 0xFFB40000, 0xFFFFFF, 0xB40000);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		Utils.drawStringWithBorder(g, text, area.left + 4, area.top + area.height - 4, Graphics.LEFT | Graphics.BOTTOM, 0xFF0000B4, 0xFFFFFF, 0x0000B4);
		g.setFont(oldFont);
	}
}
