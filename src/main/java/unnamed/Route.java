/*
 * Stores a route as an ordered Vector of RoutePoint with a direction flag. Each point keeps the
 * heading and segment length toward its neighbour, and length is their running sum. Points arrive
 * through addPoint, loadPoints or loadBinary, and toBinary writes them back in the same block
 * format. A tileTree of bounding rectangles over 256-point cells backs queryRange. buildTree
 * recomputes the whole tree, while refresh extends it for one appended point. Mode changes
 * recompute every segment on a background thread, and ready is false while that thread runs.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 由点列组成的路径，点列可正向或反向排列。
 */

public final class Route {

	public RoutePoint owner = null;

	/**
	 * Points are always stored in index order; when reversed, travel runs from the last index
	 * toward index 0.
	 */
	private Vector points = new Vector();

	public Coord listener = null;

	/** 路径长度 */
	public double length = 0;
	/**
	 * Accumulated fractional offset; shift moves points only by the change in its floor.
	 */
	public double originX = 0;
	public double originY = 0;
	/**
	 * Index of the selected point; setReversed mirrors it and removeLast clamps it, down to -1 on
	 * an empty route.
	 */
	public int selectedIndex = 0;
	public boolean reversed = false;
	/**
	 * Set by refreshNamed: index of the next named point, or -1, and the summed segment length up
	 * to it.
	 */
	public int namedIndex = -1;
	public double namedDistance = -1;
	/**
	 * Level 0 holds one rectangle per 256 points; each higher level merges adjacent pairs, and the
	 * last level has a single rectangle.
	 */
	public Rect[][] tileTree = null;
	/**
	 * Initialised from the zoom bar when constructed and changed by applyTravelMode and
	 * loadPoints.
	 */
	public byte travelMode = AppContext.getZoomBar().getTravelMode();
	public boolean ready = true;

	/**
	 * Used only by copy, so the copy starts with the same direction.
	 */
	private Route(boolean reversed) {
		this.reversed = reversed;
	}

	public Route() {
	}

	/**
	 * Returns null on an empty route.
	 */
	public final RoutePoint lastPoint() {
		if (points.size() > 0) {
			return (RoutePoint) points.lastElement();
		} else {
			return null;
		}
	}

	public final RoutePoint firstPoint() {
		if (points.size() > 0) {
			return (RoutePoint) points.firstElement();
		} else {
			return null;
		}
	}

	/**
	 * Any index outside 0..size-1 yields null instead of throwing.
	 */
	public final RoutePoint pointAt(int i) {
		return (points.size() <= i || i < 0) ? null : (RoutePoint) points.elementAt(i);
	}

	public final int pointCount() {
		return points.size();
	}

	public final double getLength() {
		return length;
	}

	/**
	 * Does nothing if the mode already matches; otherwise recomputation runs on a new thread that
	 * clears ready while working. travelMode only changes when that thread finishes.
	 */
	public final void setTravelMode(final byte newMode) {
		if (travelMode != newMode) {
			new Thread() {
				byte mode;
				Route route;

				{
					mode = newMode;
					route = Route.this;
				}

				public final void run() {
					route.ready = false;
					route.applyTravelMode(mode);
					route.ready = true;
				}
			}
			.start();
		}
	}

	/**
	 * Walks the points in travel order, applying the mode to each one and storing heading and
	 * distance on the earlier point of each pair. It then rebuilds the tree and redraws the
	 * canvas, and returns early with length untouched on an empty route.
	 */
	public final void applyTravelMode(byte mode) {
		if (points.size() == 0) {
			return;
		}
		length = 0;
		// When reversed, the earlier point of each pair is the higher index, so the values land on
		// that point.
		if (reversed) {
			RoutePoint after = null;
			(after = (RoutePoint) points.lastElement()).setMode(mode);
			for (int i = points.size() - 2; i >= 0; --i) {
				RoutePoint before;
				(before = (RoutePoint) points.elementAt(i)).setMode(mode);
				after.heading = (int) Math.toDegrees(MathUtil.atan2(before.pixelX - after.pixelX, before.pixelY - after.pixelY));
				after.segmentLength = AppContext.getZoomBar().measureDistance(after, before);
				length += after.segmentLength;
				after = before;
			}
		} else {
			RoutePoint before = null;
			(before = (RoutePoint) points.firstElement()).setMode(mode);
			for (int i = 1; i < points.size(); ++i) {
				RoutePoint after;
				(after = (RoutePoint) points.elementAt(i)).setMode(mode);
				before.heading = (int) Math.toDegrees(MathUtil.atan2(after.pixelX - before.pixelX, after.pixelY - before.pixelY));
				before.segmentLength = AppContext.getZoomBar().measureDistance(before, after);
				length += before.segmentLength;
				before = after;
			}
		}
		buildTree();
		travelMode = mode;
		AppContext.refreshCanvas();
	}

	/**
	 * Version 0 is a list of blocks, each a short type and an int byte count; version non-zero is
	 * a second int followed by raw 8-byte x,y int pairs. Input under 8 bytes or any read error
	 * returns false.
	 */
	public final boolean loadBinary(byte[] data) {
		if (data != null && data.length >= 8) {
			ByteArrayInputStream bais0 = new ByteArrayInputStream(data);
			DataInputStream dis0 = new DataInputStream(bais0);
			Vector v_result = new Vector();
			try {
				int version = 0;
				if ((version = dis0.readInt()) == 0) {
					while (dis0.available() > 0) {
						short lineType = dis0.readShort();
						int lineLength = dis0.readInt();
						// Rejects negative or overlong block lengths before allocating the buffer.
						if (lineLength < 0 || lineLength > dis0.available()) {
							throw new IOException("line length " + lineLength);
						}
						byte[] byteLine = new byte[lineLength];
						dis0.read(byteLine);
						ByteArrayInputStream bais = new ByteArrayInputStream(byteLine);
						DataInputStream dis = new DataInputStream(bais);
						// Both block kinds become x, y, name string triples for loadPoints; blocks
						// of any other type are read and skipped.
						if (lineType == 0) {
							// 线要素
							int styleId = dis.readShort();
							int cityCode = dis.readInt();
							int lastX = dis.readInt();
							int lastY = dis.readInt();
							int flag = dis.readInt();
							short geometryNumber = (short) dis.readInt();
							v_result.addElement(String.valueOf(lastX));
							v_result.addElement(String.valueOf(lastY));
							v_result.addElement("");
							// Each step record is 8 bytes: a byte, short dx, short dy, short and
							// byte. Only the deltas are used, added to the running x and y; e.g.
							// start 100,50 with a step of -3,+4 gives 97,54.
							while (dis.available() > 7) {
								int runType = dis.readByte();
								int deltaX = dis.readShort();
								int deltaY = dis.readShort();
								int velocityState = dis.readShort();
								byte link = dis.readByte();
								lastX += deltaX;
								lastY += deltaY;
								v_result.addElement(String.valueOf(lastX));
								v_result.addElement(String.valueOf(lastY));
								v_result.addElement("");
							}
						} else if (lineType == 1) {
							// 点要素
							int styleId = dis.readShort();
							int cityCode = dis.readInt();
							int x = dis.readInt();
							int y = dis.readInt();
							int flag = dis.readInt();
							dis.readInt();
							short linkNumber = dis.readShort();
							String name = "";
							// A name follows only when the link count is zero, which is what
							// toBinary writes.
							if (linkNumber == 0) {
								int strLen = dis.readInt();
								if (strLen < 0 || strLen > dis.available()) {
									throw new IOException("name length " + strLen);
								}
								byte[] byteString = new byte[strLen];
								dis.read(byteString);
								name = new String(byteString, "UTF-8");
							}
							v_result.addElement(String.valueOf(x));
							v_result.addElement(String.valueOf(y));
							v_result.addElement(name);
						}
						dis.close();
						bais.close();
					}
					// Line blocks give unnamed points, so only point blocks carry names into the
					// route.
					loadPoints(v_result, 0, (byte) 0);
				} else {
					// plain coordinate pairs after a second header int
					dis0.readInt();
					// Each pair goes through addPoint with no name, so segment lengths and length
					// are updated as it reads.
					while (dis0.available() >= 8) {
						int pointX = dis0.readInt();
						int pointY = dis0.readInt();
						addPoint(null, new GeoPoint(pointX, pointY)); 
					}
					dis0.close();
					bais0.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Writes version 0 in travel order. Runs of unnamed points become type 0 line blocks, first
	 * point absolute and the rest 16-bit deltas. Each named point becomes its own type 1 block and
	 * ends the current line. Returns null on an empty route or a write error.
	 */
	public final byte[] toBinary() {
		if (points.size() > 0) {
			ByteArrayOutputStream baos0 = new ByteArrayOutputStream();
			DataOutputStream dos0 = new DataOutputStream(baos0);
			ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
			DataOutputStream tempDataStream = new DataOutputStream(tempStream);
			try {
				// write version
				dos0.writeInt(0);
				int startPoint = reversed ? (points.size() - 1) : 0;
				boolean startNewLine = true;
				int lastX = 0;
				int lastY = 0;
				for (int i = startPoint; reversed ? (i >= 0) : (i < points.size()); i = reversed ? (i - 1) : (i + 1)) {
					RoutePoint rp = (RoutePoint) points.elementAt(i);
					// A pending line is flushed first, so blocks keep the order of the points.
					if (rp.name != null && !rp.name.equals("")) {
						// a named point is written as its own block
						if (tempStream.size() > 0) {
							// 加进去
							dos0.writeShort(0);
							byte[] bLine = tempStream.toByteArray();
							tempStream.reset();
							dos0.writeInt(bLine.length);
							dos0.write(bLine);
						}
						// append this one
						dos0.writeShort(1);
						// The body mirrors what loadBinary reads for a point block: a short, four
						// ints, a zero link count, then the UTF-8 name with its length.
						tempDataStream.writeShort(1);
						tempDataStream.writeInt(0);
						tempDataStream.writeInt(rp.pixelX);
						tempDataStream.writeInt(rp.pixelY);
						tempDataStream.writeInt(0);
						tempDataStream.writeInt(0);
						tempDataStream.writeShort(0);
						// name
						{
							byte[] bname = rp.name.getBytes("UTF-8");
							tempDataStream.writeInt(bname.length);
							tempDataStream.write(bname);
						}
						// last, buffer to stream
						byte[] bLine = tempStream.toByteArray();
						tempStream.reset();
						dos0.writeInt(bLine.length);
						dos0.write(bLine);
						// The next unnamed point starts a fresh line with absolute coordinates.
						startNewLine = true;
					}
					else {
						// The line header matches the reader's short and five ints.
						if (startNewLine) {
							startNewLine = false;
							tempDataStream.writeShort(1);
							tempDataStream.writeInt(0);
							lastX = rp.pixelX;
							tempDataStream.writeInt(rp.pixelX);
							lastY = rp.pixelY;
							tempDataStream.writeInt(rp.pixelY);
							tempDataStream.writeInt(0);
							tempDataStream.writeInt(0);
						} else {
							// append to this line
							tempDataStream.writeByte(0);
							// Each step is 8 bytes, the shape loadBinary reads while more than 7
							// bytes remain.
							tempDataStream.writeShort(rp.pixelX - lastX);
							lastX = rp.pixelX;
							tempDataStream.writeShort(rp.pixelY - lastY);
							lastY = rp.pixelY;
							tempDataStream.writeShort(0);
							tempDataStream.writeByte(0);
						}
					}
				}
				// in case there is a buffered line
				if (tempStream.size() > 0) {
					// Flushes the last line if the route ends with unnamed points.
					dos0.writeShort(0);
					byte[] bLine = tempStream.toByteArray();
					tempStream.reset();
					dos0.writeInt(bLine.length);
					dos0.write(bLine);
				}
				byte[] _return = baos0.toByteArray();
				dos0.close();
				baos0.close();
				return _return;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns the span of point indexes covered by the smallest tree node that holds every hit, or
	 * null when nothing intersects. The tree is built on demand and stays null for an empty route.
	 */
	public final RouteSegment queryRange(Rect rect) {
		if (tileTree == null) {
			buildTree();
		}
		if (tileTree == null) {
			return null;
		}
		int length = points.size();
		// Same level count as buildTree without its extra level, so tileTree[treeCount] is the top
		// level.
		int tileCount = (length / 256) + (((length & 0xFF) > 0) ? 1 : 0);
		int treeCount = MathUtil.log2Floor(tileCount);
		treeCount += (tileCount & ((1 << treeCount) - 1)) != 0 ? 1 : 0;
		Rect test = rect.intersect(tileTree[treeCount][0]);
		if (test == null) {
			return null;
		}
		Point index = findTile(rect, 0, treeCount);
		if (index != null) {
			// Point fields carry the node position and level: a level-1 node at position 0 spans
			// 512 points from 0, and a level-0 node at position 2 on a 600-point route gives start
			// 512 and count 600-512=88. The third value is the number of 256-point cells spanned.
			int bsize = (256 << index.pixelY);
			return new RouteSegment(bsize * index.pixelX, (bsize > (length - (bsize * index.pixelX))) ? (length - (bsize * index.pixelX)) : bsize, (1 << index.pixelY));
		}
		return null;
	}

	/**
	 * Descends while only one child intersects, and stops at a node whose two children both
	 * intersect or at level 0.
	 */
	private Point findTile(Rect rect, int pos, int level) {
		if (level == 0) {
			return new Point(pos, level);
		}
		Rect test0 = rect.intersect(tileTree[level - 1][2 * pos]);
		Rect test1 = null;
		// On an odd-sized level the last node has no right child.
		if (tileTree[level - 1].length > 2 * pos + 1) {
			test1 = rect.intersect(tileTree[level - 1][2 * pos + 1]);
		}
		if (test0 != null && test1 != null) {
			return new Point(pos, level);
		} else if (test0 != null) {
			return findTile(rect, 2 * pos, level - 1);
		} else if (test1 != null) {
			return findTile(rect, 2 * pos + 1, level - 1);
		}
		return null;
	}

	/**
	 * The copy holds the same RoutePoint objects, so edits to a point show in both routes. Its
	 * tree is left null and rebuilt on demand.
	 */
	public final Route copy() {
		Route r = new Route(reversed);
		r.owner = owner;
		r.listener = listener;
		r.originX = originX;
		r.originY = originY;
		r.selectedIndex = selectedIndex;
		r.points = new Vector(points.size());
		r.reversed = reversed;
		r.length = length;
		for (int i = 0; i < points.size(); ++i) {
			r.points.addElement(points.elementAt(i));
		}
		return r;
	}

	/**
	 * Physically reverses the Vector, so the travel start stays at the index the reversed flag
	 * points to.
	 */
	public final void setReversed(boolean value) {
		if (reversed != value) {
			// Mirrors the selection: with 10 points, index 2 becomes 7.
			selectedIndex = points.size() - selectedIndex - 1;
			reversed = value;
			// reverse vector
			{
				Object[] array = new Object[points.size()];
				points.copyInto(array);
				for (int i = array.length - 1, p; i >= 0; --i) {
					points.setElementAt(array[i], p = (array.length - 1 - i));
				}
			}
			// Only an existing tree is rebuilt; a missing one is built later on demand.
			if (tileTree != null) {
				buildTree();
			}
		}
		refreshNamed();
	}

	/**
	 * Sums segment lengths in travel order until a named point. If none is found, namedIndex stays
	 * -1 and namedDistance is the whole sum.
	 */
	private void refreshNamed() {
		namedDistance = 0;
		namedIndex = -1;
		if (reversed) {
			for (int i = points.size() - 1; i >= 0; --i) {
				RoutePoint rp;
				if ((rp = (RoutePoint) points.elementAt(i)).name != null && !"".equals(rp.name)) {
					namedIndex = i;
					break;
				}
				namedDistance += rp.segmentLength;
			}
		} else {
			int size = points.size();
			for (int i = 0; i < size; ++i) {
				RoutePoint rp;
				// Going forward, a named point at index 0 is passed over as the start.
				if ((rp = (RoutePoint) points.elementAt(i)).name != null && !"".equals(rp.name) && i != 0) {
					namedIndex = i;
					break;
				}
				namedDistance += rp.segmentLength;
			}
		}
	}

	/**
	 * Takes an absolute target for the origin and shifts only when it differs from the current
	 * origin.
	 */
	public final void moveTo(double x, double y) {
		double deltaX = (x - originX);
		double deltaY = (y - originY);
		if (deltaX != 0 || deltaY != 0) {
			shift(deltaX, deltaY);
		}
	}

	/**
	 * Expects exactly one point added since the last tree update, e.g. after one addPoint.
	 */
	public final void refresh() {
		appendToTree();
		refreshNamed();
	}

	private void shift(double x, double y) {
		// Pixel moves follow the floor of the origin: originX 0.6 plus 0.5 gives
		// floor(1.1)-floor(0.6)=1 pixel, while a later +0.3 gives 0.
		int dx = (int) Math.floor(originX + x) - (int) Math.floor(originX);
		int dy = (int) Math.floor(originY + y) - (int) Math.floor(originY);
		originX += x;
		originY += y;
		for (int i = 0; i < points.size(); ++i) {
			Point p = (Point) points.elementAt(i);
			p.pixelX += dx;
			p.pixelY += dy;
		}
		if (tileTree != null) {
			buildTree();
		}
	}

	/**
	 * Going forward, the removed segment is stored on the new last point; going in reverse, it is
	 * stored on the removed point. The tree is not updated here.
	 */
	public final void removeLast() {
		if (points.size() > 0) {
			RoutePoint last = (RoutePoint) points.lastElement();
			points.setSize(points.size() - 1);
			if (!reversed && points.size() > 0) {
				last = (RoutePoint) points.lastElement();
			}
			length -= last.segmentLength;
			// An emptied route leaves selectedIndex at -1, so currentPoint must not be called
			// then.
			if (selectedIndex >= points.size()) {
				selectedIndex = points.size() - 1;
			}
		}
		refreshNamed();
	}

	/**
	 * The previous point gets the heading and distance to the new one. The tree is not touched, so
	 * refresh must follow to keep queryRange current.
	 */
	public final void addPoint(String name, GeoPoint point) {
		AppContext.getZoomBar().checkPoint(point);
		if (points.size() > 0) {
			RoutePoint last = (RoutePoint) points.lastElement();
			RoutePoint current = new RoutePoint(point.pixelX, point.pixelY, point.state, name);
			last.heading = (int) Math.toDegrees(MathUtil.atan2(current.pixelX - last.pixelX, current.pixelY - last.pixelY));
			last.segmentLength = AppContext.getZoomBar().measureDistance(last, current);
			points.addElement(current);
			length += last.segmentLength;
			// A named point becomes the selection; the first point added never changes it.
			if (name != null && !"".equals(name)) {
				// The selected one will be the last one
				selectedIndex = points.size() - 1;
			}
		} else {
			points.addElement(new RoutePoint(point.pixelX, point.pixelY, point.state, name));
		}
	}

	/**
   * 按每256个点一格建立包围矩形，上层每格合并下层相邻两格，
   * 用于快速找出与给定范围相交的点列段。
   */
  private void buildTree() {
    // Drops any old tree so an empty route ends with tileTree null.
    if (tileTree != null) {
      for (int i = 0; i < tileTree.length; ++i) {
        tileTree[i] = null;
      }
      tileTree = null;
    }
    int length = points.size();
    if (length == 0) {
      return;
    }

    // 600 points give 2 full cells plus 88 points, so 3 cells. The level count is the floor log of
    // that plus one when lower bits remain.
    int tileCount = (length / 256) + (((length & 0xFF) > 0) ? 1 : 0);
    int treeCount = MathUtil.log2Floor(tileCount);
    treeCount += (tileCount & ((1 << treeCount) - 1)) != 0 ? 1 : 0;
    
    // one more level for the 256-point cells
    treeCount++;
    
    tileTree = new Rect[treeCount][];
    // Same cell count as above, written with a shift: 600>>8=2, plus 1 for the remainder.
    tileTree[0] = new Rect[(length >> 8) + (((length & 0xFF) > 0) ? 1 : 0)];

    int treeIndex = 0;
    Rect current = null;
    for (int i = 0; i < length; ++i) {
      Point point = (RoutePoint) points.elementAt(i);
      if ((i & 0xFF) == 0) {
        // The previous cell also takes the first point of the new cell, so the segment joining
        // them lies inside it.
        if (current != null) {
          // close up
          current.includePoint(point.pixelX, point.pixelY);
        }
        current = new Rect(point.pixelX, point.pixelY, 0, 0);
        tileTree[0][treeIndex] = current;
        treeIndex++;
      } else {
        current.includePoint(point.pixelX, point.pixelY);
      }
    }

    length = tileTree[0].length;
    Rect temp = null;
    for (int i = 1; i < treeCount; ++i) {
      // Each level keeps ceil(n/2) nodes, e.g. 3 cells give 2 and then 1; an odd last node is
      // copied unmerged.
      tileTree[i] = new Rect[(length >> 1) + (length & 1)];
      treeIndex = 0;
      for (int j = 0; j < length; ++j) {
        Rect next = tileTree[i - 1][j];
        if ((j & 1) == 0) {
          temp = new Rect(next.x, next.y, next.width, next.height);
          tileTree[i][treeIndex] = temp;
          treeIndex++;
        } else {
          temp.includeRect(next);
        }
      }
      length = (length >> 1) + (length & 1);
    }

    // Called from every rebuild, so named distance follows each reversal, shift or mode change.
    refreshNamed();
  }

  /**
  * 在末尾新增一个点后更新tree：新点开始新的一格时重建各层，
  * 否则只扩展各层最后一格的rect。
  */
  private void appendToTree() {
    // Without a tree it builds a full one, which already includes the new point.
    if (tileTree == null) {
      buildTree();
      return;
    }
    int length = points.size();

    // A remainder of 1 means the new point opens a new cell, as with the 257th point.
    if ((length & 0xFF) == 1) {
      int tileCount = (length / 256) + (((length & 0xFF) > 0) ? 1 : 0);
      int treeCount = MathUtil.log2Floor(tileCount);
      treeCount += (tileCount & ((1 << treeCount) - 1)) != 0 ? 1 : 0;
      
      // one more level for the 256-point cells
      treeCount++;
      Rect[] oldTiles = tileTree[0];
      // The array is reused unless the route now needs another level; all upper levels are then
      // rebuilt from level 0.
      Rect[][] _temp = (treeCount > tileTree.length) ? new Rect[treeCount][] : tileTree;
      _temp[0] = new Rect[(length >> 8) + (((length & 0xFF) > 0) ? 1 : 0)];
      // Copy
      System.arraycopy(oldTiles, 0, _temp[0], 0, oldTiles.length);
      tileTree = _temp;
      // Update
      Rect last = null;
      // The new cell starts as a zero-size rectangle at the new point.
      RoutePoint point = (RoutePoint) points.lastElement();
      last = new Rect(point.pixelX, point.pixelY, 0, 0);
      tileTree[0][tileTree[0].length - 1] = last;

      length = tileTree[0].length;
      Rect temp = null;
      for (int i = 1; i < treeCount; ++i) {
        tileTree[i] = new Rect[(length >> 1) + (length & 1)];
        int treeIndex = 0;
        for (int j = 0; j < length; ++j) {
          Rect next = tileTree[i - 1][j];
          if ((j & 1) == 0) {
            temp = new Rect(next.x, next.y, next.width, next.height);
            tileTree[i][treeIndex] = temp;
            treeIndex++;
          } else {
            temp.includeRect(next);
          }
        }
        length = (length >> 1) + (length & 1);
      }
    } else {
      // Update the rects from the tail
      Rect last = tileTree[0][tileTree[0].length - 1];
      // Grows the last rectangle of every level by the new point, level by level from the bottom.
      RoutePoint point = (RoutePoint) points.lastElement();
      last.includePoint(point.pixelX, point.pixelY);
      length = tileTree.length;
      for (int i = 1; i < length; ++i) {
        tileTree[i][tileTree[i].length - 1].includeRect(tileTree[i - 1][tileTree[i - 1].length - 1]);
      }
    }
  }

  /**
   * Reads string triples x, y, name from loadFrom, so the size minus loadFrom should be a multiple
   * of 3. Points are appended in forward order, and travelMode takes the state argument.
   */
  public final void loadPoints(Vector route, int loadFrom, byte state) {
    travelMode = state;

    int length = route.size();
    int readIndex = loadFrom;
    RoutePoint last = null;
    if (points.size() == 0) {
      selectedIndex = 0;
    }

    // Forward order is restored temporarily so new points land after the current last point, then
    // the reversal is redone.
    boolean reversePath = reversed;
    if (reversed) {
      setReversed(false);
    }
    if (points.size() > 0) {
      last = (RoutePoint) points.lastElement();
    }
    
    // Each point gets the zoom bar's mode, not the state argument.
    byte zoomState = AppContext.getZoomBar().getTravelMode();
    
    while (readIndex < length) {
      int pixelX = Integer.parseInt((String) route.elementAt(readIndex));
      int pixelY = Integer.parseInt((String) route.elementAt(readIndex + 1));
      RoutePoint current = new RoutePoint(pixelX, pixelY, state, (String) route.elementAt(readIndex + 2));
      current.setMode(zoomState);
      points.addElement(current);
      if (last != null) {
        last.heading = (int) Math.toDegrees(MathUtil.atan2(current.pixelX - last.pixelX, current.pixelY - last.pixelY));
        last.segmentLength = AppContext.getZoomBar().measureDistance(last, current);
        this.length += last.segmentLength;
      }
      last = current;
      readIndex += 3;
    }

    if (reversePath) {
      setReversed(true);
    }
    
    // If the zoom bar's mode differs from the stored state, a background recompute starts.
    if (AppContext.getZoomBar().getTravelMode() != travelMode) {
      this.setTravelMode(AppContext.getZoomBar().getTravelMode());
    }
  }

  /**
   * Precondition: selectedIndex is within range, otherwise elementAt throws.
   */
  public final RoutePoint currentPoint() {
    return (RoutePoint) points.elementAt(selectedIndex);
  }

  /**
   * Selects the travel start, which is the last index when reversed.
   */
  public final void resetSelection() {
    if (points.size() == 0) {
      return;
    }
    if (reversed) {
      selectedIndex = points.size() - 1;
    } else {
      selectedIndex = 0;
    }
  }
}
