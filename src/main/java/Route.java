import java.util.Vector;

/**
 * 由点列组成的路径或轨迹，点列可正向或反向排列。
 * A null entry in points marks a break between two pieces of the line. All points are held in the
 * coordinate state named by units.
 */
public final class Route implements MapLayer {

	private static int nextId = 1;

	/** item key for ItemList.createItem; unique per route */
	public int id = nextId++;

	public String name = "";

	private String description = "";

	public Vector points = new Vector();

	/** coordinate state of the points */
	public byte units = GameApp.getSkinModel() != null ? GameApp.getSkinModel().getCoordType() : (byte) 1;

	public boolean reversed = false;

	public boolean hasStyles = false;

	public int selectedIndex = 0;

	/** 路径长度 km */
	public double length = 0;

	/** bounding rectangles: level 0 has one per 256 points, each upper level joins two of the level below */
	private IntRect[][] blocks = null;

	public Route() {
	}

	public final String getName() {
		return name;
	}

	public final void setName(String new_name) {
		name = new_name;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String new_description) {
		description = new_description;
	}

	public final IntRect getBounds() {
		IntRect rect = null;
		for (int i = 0; i < points.size(); i++) {
			TrackPoint p = (TrackPoint) points.elementAt(i);
			if (p == null) {
				continue;
			}
			if (rect == null) {
				rect = new IntRect(p.x, p.y, 0, 0);
			} else {
				rect.includePoint(p.x, p.y);
			}
		}
		return rect;
	}

	public final TrackPoint getCurrent() {
		return getItem(selectedIndex);
	}

	public final TrackPoint getItem(int index) {
		return (index < 0 || index >= points.size()) ? null : (TrackPoint) points.elementAt(index);
	}

	/**
	 * A plain track point is replaced in the line by a GpsWaypoint copy, so a name can be set on it.
	 */
	public final GpsWaypoint getRow(int index) {
		TrackPoint p = getItem(index);
		if (p == null) {
			return null;
		}
		if (!p.toDisplay()) {
			GpsWaypoint row = p.toRaw();
			points.setElementAt(row, index);
			return row;
		}
		return (GpsWaypoint) p;
	}

	public final int getCount() {
		return points.size();
	}

	/**
	 * Adds a recorded point (index -1 appends) with its name, time, speed and altitude.
	 */
	public final TrackPoint addItem(int index, String name, int time, int speed, int altitude, Waypoint waypoint) {
		TrackPoint p = newPoint(name, waypoint);
		p.time = time;
		p.speed = speed;
		p.elevation = altitude;
		insertAt(index < 0 ? points.size() : index, p);
		return p;
	}

	public final TrackPoint getEntry(int index) {
		return getItem(index);
	}

	public final TrackPoint getLastEntry() {
		return getLastPoint();
	}

	public final void setEntry(int index, String name, Waypoint point) {
		insertPoint(index, name, point);
	}

	public final void addItem(int index, String name, Waypoint point) {
		insertPoint(index, name, point);
	}

	public final void removeItem(int index) {
		removeAt(index);
	}

	public final Vector getPoints() {
		return points;
	}

	public final TrackPoint getLastPoint() {
		return points.size() > 0 ? (TrackPoint) points.lastElement() : null;
	}

	public final void clear() {
		points.removeAllElements();
		selectedIndex = 0;
		length = 0;
		blocks = null;
	}

	/**
	 * A copy of the point in this route's units; a name makes it a GpsWaypoint.
	 */
	private TrackPoint newPoint(String name, Waypoint point) {
		TrackPoint p;
		if (name == null || name.equals("")) {
			p = new TrackPoint(point.x, point.y, point.state);
		} else {
			GpsWaypoint w = new GpsWaypoint(point.x, point.y, point.state);
			w.name = name;
			p = w;
		}
		if (point instanceof TrackPoint) {
			p.elevation = ((TrackPoint) point).elevation;
			p.time = ((TrackPoint) point).time;
			p.speed = ((TrackPoint) point).speed;
		}
		p.changeState(units);
		return p;
	}

	private void insertAt(int index, TrackPoint p) {
		points.insertElementAt(p, index);
		if (index <= selectedIndex && points.size() > 1) {
			selectedIndex++;
		}
		if (p instanceof GpsWaypoint && index == points.size() - 1) {
			// The selected one will be the last named one
			selectedIndex = index;
		}
		TrackPoint before;
		if (!reversed && index == points.size() - 1 && index > 0 && (before = getItem(index - 1)) != null) {
			// appended: only the last piece is new
			measure(before, p, GameApp.getSkinModel());
			blocks = null;
			return;
		}
		recomputeLengths();
	}

	public final void addPoint(String name, Waypoint point) {
		insertAt(points.size(), newPoint(name, point));
	}

	public final void insertPoint(int index, String name, Waypoint point) {
		insertAt(index, newPoint(name, point));
	}

	public final void movePoint(int index, Waypoint point) {
		TrackPoint p;
		if ((p = getItem(index)) != null) {
			Waypoint w = new Waypoint(point);
			w.changeState(units);
			p.x = w.x;
			p.y = w.y;
			recomputeLengths();
		}
	}

	/**
	 * Appends the point itself, as it is; the caller recomputes the lengths.
	 */
	public final void appendPoint(TrackPoint point) {
		points.addElement(point);
	}

	public final void removeAt(int index) {
		if (index < 0 || index >= points.size()) {
			return;
		}
		points.removeElementAt(index);
		if (selectedIndex > index || selectedIndex >= points.size()) {
			selectedIndex--;
		}
		if (selectedIndex < 0) {
			selectedIndex = 0;
		}
		recomputeLengths();
	}

	/**
	 * A route point left with no name or properties goes back to a plain track point.
	 */
	public final void simplifyAt(int index) {
		TrackPoint p;
		if ((p = getItem(index)) != null && p.toDisplay()) {
			points.setElementAt(((GpsWaypoint) p).enterHold(), index);
		}
	}

	/**
	 * Converts every point to the given coordinate state.
	 */
	public final void setUnits(byte newUnits) {
		for (int i = 0; i < points.size(); i++) {
			TrackPoint p = (TrackPoint) points.elementAt(i);
			if (p != null && p.state != newUnits) {
				p.changeState(newUnits);
			}
		}
		units = newUnits;
		recomputeLengths();
	}

	/**
	 * Each point holds, in heading, the km to the next point in travel order and, in index, the
	 * direction of that piece in degrees. Travel order runs from the end when reversed.
	 */
	public final void recomputeLengths() {
		length = 0;
		MapModel model = GameApp.getSkinModel();
		TrackPoint before = null;
		int size = points.size();
		for (int k = 0; k < size; k++) {
			int i = reversed ? size - 1 - k : k;
			TrackPoint after = (TrackPoint) points.elementAt(i);
			if (after == null) {
				before = null;
				continue;
			}
			after.heading = 0;
			if (before != null) {
				measure(before, after, model);
			}
			before = after;
		}
		blocks = null;
	}

	/**
	 * The piece from before to after: its direction in before.index, its km in before.heading,
	 * added to the length.
	 */
	private void measure(TrackPoint before, TrackPoint after, MapModel model) {
		before.index = (int) Math.toDegrees(GeoUtil.atan2(after.x - before.x, after.y - before.y));
		if (before.index < 0) {
			before.index += 360;
		}
		before.heading = model != null ? (float) model.distance(before, after) : 0;
		length += before.heading;
	}

	/**
	 * km along the line from index start to index end.
	 */
	public final double lengthBetween(int start, int end) {
		double sum = 0;
		for (int i = reversed ? start + 1 : start; i < (reversed ? end + 1 : end); i++) {
			TrackPoint p = getItem(i);
			if (p != null) {
				sum += p.heading;
			}
		}
		return sum;
	}

	/**
	 * Reverses the order of the points.
	 */
	public final void reverse() {
		int size = points.size();
		for (int i = 0; i < size / 2; i++) {
			Object o = points.elementAt(i);
			points.setElementAt(points.elementAt(size - 1 - i), i);
			points.setElementAt(o, size - 1 - i);
		}
		if (size > 0) {
			selectedIndex = size - selectedIndex - 1;
		}
		recomputeLengths();
	}

	public final void setReversed(boolean value) {
		if (reversed != value) {
			reversed = value;
			reverse();
		}
	}

	public final Route copy() {
		Route r = new Route();
		r.name = name;
		r.description = description;
		r.units = units;
		r.reversed = reversed;
		r.hasStyles = hasStyles;
		r.selectedIndex = selectedIndex;
		r.points = new Vector(points.size());
		for (int i = 0; i < points.size(); i++) {
			TrackPoint p = (TrackPoint) points.elementAt(i);
			if (p != null) {
				TrackPoint c = (TrackPoint) p.copy();
				c.kind = p.kind;
				c.heading = p.heading;
				c.index = p.index;
				p = c;
			}
			r.points.addElement(p);
		}
		r.length = length;
		return r;
	}

	/**
	 * Reads point triples (x, y, name) from start; numbers may be strings or Integers.
	 */
	public final void loadPoints(Vector route, int start, byte state) {
		boolean reversePath = reversed;
		if (reversed) {
			setReversed(false);
		}
		for (int i = start; i + 1 < route.size(); i += 3) {
			Object name = i + 2 < route.size() ? route.elementAt(i + 2) : null;
			TrackPoint p = TrackPoint.create(Integer.parseInt(route.elementAt(i).toString()),
					Integer.parseInt(route.elementAt(i + 1).toString()), state, name == null ? null : name.toString());
			p.changeState(units);
			points.addElement(p);
		}
		recomputeLengths();
		if (reversePath) {
			setReversed(true);
		}
	}

	/**
	 * Appends the points (nulls are breaks) from start, in the given state.
	 */
	public final void setPoints(Vector list, int start, byte state) {
		for (int i = start; i < list.size(); i++) {
			TrackPoint p = (TrackPoint) list.elementAt(i);
			if (p != null && p.state != units) {
				p.changeState(units);
			}
			points.addElement(p);
		}
		recomputeLengths();
	}

	/**
	 * Loads a track file (.ltt) through GeoFile; its lines are joined with breaks between them.
	 */
	public final boolean load(byte[] data) {
		GeoFile file = new GeoFile();
		if (!file.parseBinary(data)) {
			return false;
		}
		for (int i = 0; i < file.features.size(); i++) {
			Object f = file.features.elementAt(i);
			if (f instanceof Route) {
				Route r = (Route) f;
				if (r.getName() != null) {
					name = r.getName();
				}
				if (r.getDescription() != null) {
					description = r.getDescription();
				}
				hasStyles |= r.hasStyles;
				if (points.size() > 0) {
					points.addElement(null);
				}
				setPoints(r.points, 0, r.units);
			}
		}
		return true;
	}

	/**
	 * Builds the block rectangles; force rebuilds them even when they exist.
	 */
	public final void ensureIndex(boolean force) {
		if (blocks != null && !force) {
			return;
		}
		blocks = null;
		int size = points.size();
		if (size == 0) {
			return;
		}
		int count = (size + 255) >> 8;
		int levels = 1;
		for (int n = count; n > 1; n = (n + 1) >> 1) {
			levels++;
		}
		IntRect[][] tree = new IntRect[levels][];
		tree[0] = new IntRect[count];
		for (int i = 0; i < size; i++) {
			TrackPoint p = (TrackPoint) points.elementAt(i);
			if (p == null) {
				continue;
			}
			IntRect r;
			if ((r = tree[0][i >> 8]) == null) {
				tree[0][i >> 8] = new IntRect(p.x, p.y, 0, 0);
			} else {
				r.includePoint(p.x, p.y);
			}
			// the piece to the next point lies in this block too
			if ((i & 0xFF) == 0 && i > 0 && (p = (TrackPoint) points.elementAt(i - 1)) != null) {
				tree[0][i >> 8].includePoint(p.x, p.y);
			}
		}
		for (int level = 1; level < levels; level++) {
			IntRect[] below = tree[level - 1];
			tree[level] = new IntRect[(below.length + 1) >> 1];
			for (int j = 0; j < below.length; j++) {
				if (below[j] == null) {
					continue;
				}
				if (tree[level][j >> 1] == null) {
					tree[level][j >> 1] = new IntRect(below[j]);
				} else {
					tree[level][j >> 1].includeRect(below[j]);
				}
			}
		}
		blocks = tree;
	}

	private boolean blockHit(int block, IntRect rect) {
		IntRect r = blocks[0][block];
		return r != null && r.intersects(rect);
	}

	/**
	 * Index of the first point inside rect, looking only into the blocks that meet it; -1 if none.
	 */
	public final int findBlockIndex(IntRect rect) {
		ensureIndex(false);
		if (blocks == null) {
			return -1;
		}
		for (int b = 0; b < blocks[0].length; b++) {
			if (!blockHit(b, rect)) {
				continue;
			}
			int end = Math.min(points.size(), (b + 1) << 8);
			for (int i = b << 8; i < end; i++) {
				TrackPoint p = (TrackPoint) points.elementAt(i);
				if (p != null && rect.contains(p.x, p.y)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Index of the first point inside rect, looking at every point; -1 if none.
	 */
	public final int findPointIndex(IntRect rect) {
		for (int i = 0; i < points.size(); i++) {
			TrackPoint p = (TrackPoint) points.elementAt(i);
			if (p != null && rect.contains(p.x, p.y)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Runs of point indices to draw in the view at the given zoom level. Points closer than two
	 * pixels of that level to the last kept one are left out, except named points and the ends of
	 * each run. A run ends at a break or where a block lies outside the view. Null if none.
	 */
	public final int[][] queryRanges(int level, IntRect view) {
		ensureIndex(false);
		if (blocks == null) {
			return null;
		}
		MapModel model = GameApp.getSkinModel();
		double minStep = model != null ? model.getResolutionAt(level) * 2 : 0;
		Vector runs = new Vector();
		Vector run = null;
		TrackPoint last = null;
		int size = points.size();
		for (int b = 0; b < blocks[0].length; b++) {
			if (!blockHit(b, view)) {
				if (run != null) {
					runs.addElement(run);
				}
				run = null;
				continue;
			}
			int end = Math.min(size, (b + 1) << 8);
			// start from the last point of the block before, so the piece between them is drawn
			for (int i = (run == null && b > 0) ? (b << 8) - 1 : b << 8; i < end; i++) {
				TrackPoint p = (TrackPoint) points.elementAt(i);
				if (p == null) {
					if (run != null) {
						runs.addElement(run);
					}
					run = null;
					continue;
				}
				if (run == null) {
					run = new Vector();
					last = null;
				}
				boolean keep = last == null || p.toDisplay() || i == size - 1
						|| (i + 1 < size && points.elementAt(i + 1) == null)
						|| (i == end - 1 && b + 1 < blocks[0].length && !blockHit(b + 1, view))
						|| Math.abs(p.x - last.x) > minStep || Math.abs(p.y - last.y) > minStep;
				if (keep) {
					run.addElement(new Integer(i));
					last = p;
				}
			}
		}
		if (run != null) {
			runs.addElement(run);
		}
		if (runs.size() == 0) {
			return null;
		}
		int[][] result = new int[runs.size()][];
		for (int r = 0; r < result.length; r++) {
			Vector v = (Vector) runs.elementAt(r);
			result[r] = new int[v.size()];
			for (int i = 0; i < v.size(); i++) {
				result[r][i] = ((Integer) v.elementAt(i)).intValue();
			}
		}
		return result;
	}

	/**
	 * Looks at the points drawn at the given level: hit.first gets the index of a point inside
	 * rect, hit.second the index starting a piece of line that crosses it. False if neither.
	 */
	public final boolean locate(int level, IntRect rect, ObjectPair hit) {
		int[][] runs = queryRanges(level, rect);
		if (runs == null) {
			return false;
		}
		DoubleRect area = new DoubleRect(rect.left, rect.top, rect.width, rect.height);
		for (int r = 0; r < runs.length; r++) {
			for (int i = 0; i < runs[r].length; i++) {
				TrackPoint p = getItem(runs[r][i]);
				if (hit.first == null && rect.contains(p.x, p.y)) {
					hit.first = new Integer(runs[r][i]);
				}
				if (hit.second == null && i + 1 < runs[r].length
						&& area.crossesSegment(p.toDoublePoint(), getItem(runs[r][i + 1]).toDoublePoint())) {
					hit.second = new Integer(runs[r][i]);
				}
			}
		}
		return hit.first != null || hit.second != null;
	}
}
