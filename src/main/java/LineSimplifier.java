/*
 * Douglas-Peucker simplification of TrackPoint lists in which null entries separate segments. Each
 * pass copies the points into a parallel vector of SimplifyNodes, with null kept as a gap and
 * points whose toDisplay() is true marked kept. markSignificant then keeps both ends of every
 * segment, and splitRange stores on each split point its squared distance to the chord. simplify
 * filters the input in place with a fixed squared threshold of 4. simplifyLevels returns one index
 * list per tolerance, all drawn from the marks made for the first tolerance.
 */
import java.util.Vector;

// Douglas-Peucker 道格拉斯-普克 线简化算法
// simplify 直接删减点；simplifyLevels 输出整数下标组成的Vector
public final class LineSimplifier {
	/**
	 * Index-aligned with the input points and rebuilt by simplify and collectByTolerance;
	 * simplifyLevels reads what collectByTolerance leaves here.
	 */
	private Vector nodes = new Vector(); // 简化对象（线）的点信息，为简化运算另外处理

	// 添加点信息
	private void addNode(int x, int y, int z,
			boolean kept) {
		this.nodes.addElement(new SimplifyNode(this, x, y,
				z, kept));
	}

	// 添加分段信息（当前路段只到此处）
	private void addGap() {
		// A null entry ends a run in markSignificant and is copied through by simplify, so
		// segments stay apart.
		this.nodes.addElement(null);
	}

	// 计算点到线的最短距离的平方
	// 参数含义：paramx1,paramy1是判断点的坐标
	// paramx2,paramy2,paramx3,paramy3是线的两端点
	// 两端点重合时返回点到端点距离的平方
	// 否则为叉积的平方除以两端点距离的平方
	// 由于最后的结果需要与阈值的平方相比较,所以省略开平方
	private static double pointLineDistanceSq(long paramx1, long paramy1,
			long paramx2, long paramy2, long paramx3, long paramy3) {
		// Example: point (0, 2) with line (0, 0)–(4, 0) gives cross = (0−2)·(4−0) − 0 = −8 and 64
		// / 16 = 4, the square of the distance 2.
		if ((paramx2 == paramx3) && (paramy2 == paramy3))
			return (paramx1 - paramx2) * (paramx1 - paramx2) + (paramy1 - paramy2)
					* (paramy1 - paramy2);
		else {
			// 求参与中间变量
			double dx = paramx2 - paramx3;
			double dy = paramy2 - paramy3;
			double cross = (double) (paramy2 - paramy1) * (paramx3 - paramx2) - (double) (paramx2 - paramx1)
					* (paramy3 - paramy2);
			return cross * cross / (dx * dx + dy * dy);
		}
	}

	public final void simplify(Vector points, double tolerance) {
		new Vector();
		this.nodes.removeAllElements();
		int count = points.size();
		// 把原始数据转换到内部系统,为后面的计算做准备
		for (int j = 0; j < count; j++) {
			TrackPoint point;
			if ((point = (TrackPoint) points.elementAt(j)) != null)
				addNode(point.x, point.y,
						point.elevation, (point.toDisplay()));
			else
				addGap();
		}

		// 4.0 is compared with squared distances, so interior points that were never split off
		// more than 2 units from their chord are dropped unless already marked kept.
		markSignificant(4.0);
		// 进行点的删除
		// 仅保留分段标记、重要的点，或到弦的距离平方大于4的点
		Vector keptPoints = new Vector();
		for (int k = 0; k < count; k++) {
			SimplifyNode node = (SimplifyNode) this.nodes.elementAt(k);
			if ((node == null)
					|| (node.kept)
					|| (node.area > 4.0)) {
				keptPoints.addElement(points.elementAt(k));
			}

		}
		// The same vector is refilled in order, so callers keep their reference, and gaps remain
		// as null entries.
		points.removeAllElements();
		int keptCount = keptPoints.size();
		points.ensureCapacity(keptCount);
		for (int n = 0; n < keptCount; n++) {
			points.addElement(keptPoints.elementAt(n));
		}
	}

	public final void simplifyLevels(Vector points,
			double[] tolerances, Vector levels) {
		Vector firstLevel = new Vector();
		// collectByTolerance must run first: it rebuilds nodes and marks them with tolerances[0],
		// and each later level reuses those marks. A later tolerance smaller than the first cannot
		// bring points back, because unsplit nodes keep area 0.
		collectByTolerance(points, tolerances[0], firstLevel);
		levels.addElement(firstLevel);
		int count = points.size();
		for (int j = 1; j < tolerances.length; j++) {
			Vector level = new Vector();
			double toleranceSq = tolerances[j];
			toleranceSq *= toleranceSq;
			TrackPoint lastPoint = null;
			// A node joins the level when it is kept or its area exceeds the squared tolerance,
			// and it must also lie more than the tolerance from the last point added, unless that
			// point is not for display. Widening the first factor to long keeps the squared
			// distance from overflowing int.
			for (int k = 0; k < count; k++) {
				SimplifyNode node = (SimplifyNode) this.nodes
						.elementAt(k);
				// Gap indices go into every level so consumers can split segments; resetting
				// lastPoint lets the kept first node of the next segment in.
				if (node == null) {
					level.addElement(new Integer(k));
					lastPoint = null;
				} else if (((node.kept) || (node.area > toleranceSq))
						&& ((lastPoint == null)
								|| (!lastPoint.toDisplay()) || ((((long) node.x - lastPoint.x) * (node.x - lastPoint.x) + ((long) node.y - lastPoint.y)
								* (node.y - lastPoint.y)) > toleranceSq))) {
					level.addElement(new Integer(k));
					lastPoint = (TrackPoint) points.elementAt(k);
				}
			}
			levels.addElement(level);
		}
	}

	/**
	 * Builds the nodes as simplify does and splits with the squared tolerance. It appends Integer
	 * indices rather than points, applying the same spacing filter as the later levels.
	 */
	private void collectByTolerance(Vector points, double tolerance,
			Vector indices) {
		this.nodes.removeAllElements();
		tolerance *= tolerance;
		int count = points.size();
		for (int j = 0; j < count; j++) {
			TrackPoint point;
			if ((point = (TrackPoint) points.elementAt(j)) != null)
				addNode(point.x, point.y,
						point.elevation, (point.toDisplay()));
			else
				addGap();
		}
		markSignificant(tolerance);
		TrackPoint lastPoint = null;
		for (int k = 0; k < count; k++) {
			SimplifyNode node = (SimplifyNode) this.nodes
					.elementAt(k);
			if (node == null) {
				indices.addElement(new Integer(k));
				lastPoint = null;
			} else if (((node.kept) || (node.area > tolerance))
					&& ((lastPoint == null)
							|| (!lastPoint.toDisplay()) || ((((long) node.x - lastPoint.x) * (node.x - lastPoint.x) + ((long) node.y - lastPoint.y)
							* (node.y - lastPoint.y)) > tolerance))) {
				indices.addElement(new Integer(k));
				lastPoint = (TrackPoint) points.elementAt(k);
			}
		}
	}

	/**
	 * Tracks where the current non-null run starts, and the first node of each run is kept. When a
	 * gap or the list end closes a run of two or more nodes, its last node is kept and splitRange
	 * runs over it. A single isolated node is only marked kept.
	 */
	private void markSignificant(double tolerance) {
		int count = this.nodes.size();
		int start = -1;
		for (int k = 0; k < count; k++) {
			SimplifyNode node = (SimplifyNode) this.nodes
					.elementAt(k);
			if (start == -1) {
				if (node != null) {
					start = k;
					node.kept = true;
				}
			} else if (node == null) {
				if (k - start > 1) {
					node = (SimplifyNode) this.nodes
							.elementAt(k - 1);
					node.kept = true;
					splitRange(start, k - 1, tolerance);
				}
				start = -1;
			} else if (k == count - 1) {
				node = (SimplifyNode) this.nodes.elementAt(k);
				node.kept = true;
				splitRange(start, k, tolerance);
			}
		}
	}

	private void splitRange(int start, int end, double tolerance) {
		while (true) {
			// Fewer than two steps apart means there are no interior nodes left to test.
			if (end - start < 2)
				return;
			int farthest = 0;
			double maxDist = 0.0D;
			SimplifyNode first = (SimplifyNode) this.nodes
					.elementAt(start);
			SimplifyNode last = (SimplifyNode) this.nodes
					.elementAt(end);
			for (int j = start + 1; j < end; j++) {
				SimplifyNode node;
				if ((node = (SimplifyNode) this.nodes
						.elementAt(j)) != null) {
					double dist;
					// The 3D measure is used only when the three elevations are not all equal:
					// |(S−P)×(E−P)|² / |S−E|² is the squared distance from P to the chord in
					// space.
					if ((node.z != first.z)
							|| (first.z != last.z)) {
						// 三维：叉积模的平方除以弦长的平方
						double[] pointCoords = { node.x, node.y, node.z };
						double[] startCoords = { first.x, first.y, first.z };
						double[] endCoords = { last.x, last.y, last.z };
						double cx = (startCoords[1] - pointCoords[1])
								* (endCoords[2] - pointCoords[2])
								- (startCoords[2] - pointCoords[2])
								* (endCoords[1] - pointCoords[1]);
						double cy = (startCoords[2] - pointCoords[2])
								* (endCoords[0] - pointCoords[0])
								- (startCoords[0] - pointCoords[0])
								* (endCoords[2] - pointCoords[2]);
						double cz = (startCoords[0] - pointCoords[0])
								* (endCoords[1] - pointCoords[1])
								- (startCoords[1] - pointCoords[1])
								* (endCoords[0] - pointCoords[0]);
						dist = cx * cx + cy * cy + cz * cz;
						double ex = startCoords[0] - endCoords[0];
						double ey = startCoords[1] - endCoords[1];
						double ez = startCoords[2] - endCoords[2];
						dist /= ex * ex + ey * ey + ez * ez;
					} else {
						dist = pointLineDistanceSq(node.x,
								node.y, first.x,
								first.y, last.x,
								last.y);
					}
					if (dist > maxDist) {
						maxDist = dist;
						farthest = j;
					}
				}
			}
			// Only a split beyond the tolerance stores its distance in area, and a node already
			// kept is left unchanged. The left part recurses while the right part continues in
			// this loop, which limits the recursion depth.
			if (maxDist > tolerance) {
				SimplifyNode splitNode;
				if (!(splitNode = (SimplifyNode) this.nodes
						.elementAt(farthest)).kept) {
					splitNode.area = maxDist;
				}
				splitRange(start, farthest, tolerance);
				start = farthest;
			} else {
				return;
			}
		}
	}
}
