/*
 * Draws a Route on the map as a thick polyline clipped to the view, with optional rays and name
 * labels at waypoints, per-point markers, a line from the route's last point to the map centre,
 * and an elevation profile graph. A paint with vector set clears hitAreas and refills them with
 * the rectangles of drawn labels and markers. lookupIndex later searches those rectangles to turn
 * a screen rectangle into a point index. minIndex and maxIndex pick out a sub-range that is drawn
 * in a different colour when plot is set, and the same range is what the graph covers. Nothing is
 * drawn while the route's units differ from the map's coordinate type.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SatellitePlot
extends MapOverlayItem {
    /**
     * Segments are drawn once, plus copies offset by 1 to lineWidth-1 pixels in each of the four
     * directions. 0 turns segment drawing off.
     */
    private int lineWidth = 2;
    /**
     * With limitEnabled, name labels are drawn only while the map's vertical resolution is below
     * this value.
     */
    private int rangeLimit = 10000000;
    /**
     * Index of the marker painted in the focus colour while the overlay is focused.
     */
    public int selectedSatellite = -1;
    private boolean hasCache = false;
    public boolean useMode = false;
    private boolean limitEnabled = true;
    /**
     * Rebuilt on every vector paint. Order matters because lookupIndex checks the newest entries
     * first.
     */
    private Vector hitAreas = new Vector();
    public DrawListener highlight = null;
    public PathState listener = null;
    /**
     * With plot set, paint also draws the elevation graph.
     */
    public boolean showScale = false;
    /**
     * When set, markers are made only for points with radio > 0, they are coloured by that value,
     * and they get no hit areas.
     */
    public boolean colorBySignal = false;
    /**
     * minIndex -1 and maxIndex Integer.MAX_VALUE mean no bound. paint treats an index as in range
     * when minIndex < index <= maxIndex.
     */
    public int minIndex = -1;
    public int maxIndex = Integer.MAX_VALUE;
    public Route series;

    public SatellitePlot(Vector route, Route path) {
        this.series = path;
        // Stamps the route with the current coordinate type, so the unit check in paint passes
        // until the map's type changes.
        this.series.setUnits(GameApp.getSkinModel().getCoordType());
        this.label = path.getName();
    }

    public final Object getData() {
        return this.series;
    }

    /**
     * Walks hitAreas from the end, so markers, which are added after the labels of their course,
     * win over those labels, and later courses win over earlier ones. When nothing intersects the
     * pixel rectangle, it falls back to the route's own block lookup with the map-space rectangle.
     */
    public final int lookupIndex(IntRect pixel, IntRect mercArea) {
        for (int i = this.hitAreas.size() - 1; i >= 0; --i) {
            HitArea area;
            if (!(area = (HitArea)this.hitAreas.elementAt(i)).area.intersects(pixel)) continue;
            return area.index;
        }
        return this.series.findBlockIndex(mercArea);
    }

    private void addHitArea(int index, IntRect area) {
        if (this.hitAreas != null) {
            this.hitAreas.addElement(new HitArea(index, area));
        }
    }

    private void clearHitAreas() {
        this.hitAreas.removeAllElements();
    }

    /**
     * With vector set, hit areas are rebuilt and each course from queryRanges is drawn as
     * segments, rays and labels, followed by its markers on top. The graph is drawn whenever plot
     * and showScale hold, whether or not vector is set.
     */
    public final void paint(Graphics screen, boolean vector, boolean plot) {
        MapModel bounds = GameApp.getSkinModel();
        // Ray length scale: for a resolution of 0.64, 1.28 / 0.64 gives 2, so rays are 2 * 40 = 80
        // pixels long. When it comes out 0 or less, rays are skipped.
        int labelSize = GeoUtil.round(1.28 / bounds.getResolutionX());
        byte units = bounds.getCoordType();
        bounds.getZoomLevel();
        // When hasServer holds, the first named point of each course gets a label even if the
        // resolution limit check fails.
        boolean hasServer = GameApp.getNetwork().isEmpty();
        int color = 12582912;
        try {
            // Holds the box of the last label placed. It starts far off screen so the first label
            // is never blocked, and a label is drawn only when intersecting it with this box
            // returns null.
            IntRect rangeBlock = new IntRect(-65535, -65535, 0, 0);
            // A route whose units no longer match the map is not drawn, and the graph is skipped
            // too.
            if (this.series.units != units) {
                return;
            }
            if (vector) {
                // Cleared before the empty-route return, so an empty route leaves no stale hit
                // areas.
                this.clearHitAreas();
                Route series;
                if ((series = this.series).getCount() == 0) {
                    return;
                }
                IntRect viewBounds;
                DoubleRect square = new DoubleRect((viewBounds = bounds.getViewBounds()).left, viewBounds.top, viewBounds.width, viewBounds.height);
                // Grows the shorter side of the view to a square with the same centre. For a 400 x
                // 300 view, y moves up by 50 and the height becomes 400. All containment tests use
                // this square.
                if (square.width < square.height) {
                    square.x -= (square.height - square.width) / 2.0;
                    square.width = square.height;
                } else {
                    square.y -= (square.width - square.height) / 2.0;
                    square.height = square.width;
                }
                int zoom = bounds.getZoomLevel();
                // A selected route asks for its ranges at getMaxZoomCount instead of the current
                // zoom level.
                if (this.selected) {
                    zoom = bounds.getMaxZoomCount();
                }
                // Each inner array lists the point indices of one course, and they are walked in
                // order or, for a reversed route, from last to first.
                int[][] indices = series.queryRanges(zoom, viewBounds);
                boolean reverse = series.reversed;
                if (indices != null) {
                    for (int course = 0; course < indices.length; ++course) {
                        int[] tileIndices;
                        int range = (tileIndices = indices[course]).length - 1;
                        int step = 1;
                        int to = 0;
                        IntPoint fromPt = null;
                        int start = range;
                        if (!reverse) {
                            start = 0;
                        } else {
                            step = -1;
                        }
                        // from is the first point visited. state records whether it lies in the
                        // square, and its screen point is computed only in that case.
                        TrackPoint from = series.getItem(tileIndices[start]);
                        int state;
                        if (square.contains(from.x, from.y)) {
                            fromPt = bounds.toScreenPoint(from);
                            state = 1;
                        } else {
                            state = 0;
                        }
                        boolean first = true;
                        Vector labels = new Vector();
                        for (int i = reverse ? range : 0; reverse ? i >= 0 : i <= range; i += step) {
                            // Example: with minIndex 4, maxIndex 9 and plot set, indices 5 to 9
                            // get the first colour and all others the second.
                            if (plot && (this.maxIndex == Integer.MAX_VALUE || tileIndices[i] < this.maxIndex + 1) && (this.minIndex == -1 || tileIndices[i] >= this.minIndex + 1)) {
                                color = 12582912;
                            } else {
                                color = 49152;
                            }
                            screen.setColor(color);
                            // Ends this course when an index exceeds the route's count.
                            if (tileIndices[i] > series.getCount()) break;
                            IntPoint toPt = null;
                            TrackPoint t = series.getItem(tileIndices[i]);
                            GpsWaypoint current = null;
                            // Only points that report toDisplay are treated as GpsWaypoint and can
                            // carry a name and rays.
                            if (t.toDisplay()) {
                                current = (GpsWaypoint)t;
                            }
                            int inside;
                            if (square.contains(t.x, t.y)) {
                                inside = 1;
                                toPt = bounds.toScreenPoint(t);
                                if (labelSize > 0 && current != null && current.indices != null) {
                                    // Pairs in indices hold ray data, with the angle in the odd
                                    // slot. The loop starts at pair 1, so pair 0 draws no ray.
                                    for (int ray = 1; ray < current.indices.length / 2; ++ray) {
                                        try {
                                            int rotation = bounds.getRotation();
                                            // The angle in degrees plus the map rotation is
                                            // converted to radians. dy is negated because screen y
                                            // grows downward.
                                            double angleRad = Math.PI * (double)(current.indices[(ray << 1) + 1] + rotation) / 180.0;
                                            int dx = (int)((double)(labelSize * 40) * Math.cos(angleRad));
                                            int dy = -((int)((double)(labelSize * 40) * Math.sin(angleRad)));
                                            bounds.toScreenPoint(from);
                                            screen.setColor(0, 128, 0);
                                            // Five parallel lines, centre plus one-pixel offsets,
                                            // give the ray its thickness.
                                            screen.drawLine(toPt.x, toPt.y, toPt.x + dx, toPt.y + dy);
                                            screen.drawLine(toPt.x + 1, toPt.y, toPt.x + 1 + dx, toPt.y + dy);
                                            screen.drawLine(toPt.x - 1, toPt.y, toPt.x - 1 + dx, toPt.y + dy);
                                            screen.drawLine(toPt.x, toPt.y + 1, toPt.x + dx, toPt.y + 1 + dy);
                                            screen.drawLine(toPt.x, toPt.y - 1, toPt.x + dx, toPt.y - 1 + dy);
                                        }
                                        catch (Exception e) {
                                            // A failure on one ray is reported and the loop
                                            // continues with the next ray.
                                            GameApp.hookResume();
                                        }
                                    }
                                }
                                if ((current != null) && (current.name != null)) {
                                    // Grouped as (limitEnabled and resolution below rangeLimit) or
                                    // (hasServer and first point of the course).
                                    if (this.limitEnabled && bounds.getResolutionY() < this.rangeLimit || hasServer && first) {
                                        if(!this.selected) {
                                            // Unselected routes get a square marker at each
                                            // labelled point, highlighted when it is the route's
                                            // selected index and plot is set.
                                            labels.addElement(new PointMarker(tileIndices[i], toPt.x, toPt.y, false, series.selectedIndex == tileIndices[i] && plot));
                                        }
                                        // label direction: perpendicular to the track at this point
                                        int offset;
                                        // Takes the midpoint between from.index - 180 and t.index,
                                        // then turns it 90 degrees. Example: with both indices 90,
                                        // offset is -90, heading is -90 + 180/2 = 0, the
                                        // difference of 180 is not below 180, so heading becomes
                                        // -90 and wraps to 270.
                                        int heading = (offset = from.index - 180) + (t.index - offset) / 2;
                                        if (Math.abs(t.index - offset) < 180) {
                                            heading -= 180;
                                        }
                                        heading -= 90;
                                        if (heading < 0) {
                                            heading += 360;
                                        }
                                        if (heading >= 360) {
                                            heading -= 360;
                                        }
                                        heading -= bounds.getRotation();
                                        Font labelFont = Font.getFont(0, 0, 8);
                                        int stringWidth = 0;
                                        int stringHeight = 0;
                                        screen.setFont(labelFont);
                                        stringHeight = labelFont.getHeight();
                                        int x = toPt.x;
                                        int y = toPt.y;
                                        // Only a single 360 step is applied, because subtracting
                                        // the rotation can leave the value just outside the range.
                                        heading = heading < 0 ? (heading += 360) : ((heading > 360 ? (heading -= 360) : heading));
                                        stringWidth = labelFont.stringWidth(current.name);
                                        int dx = (int)(8.0 * Math.cos(Math.toRadians(heading)));
                                        int dy = (int)(8.0 * Math.sin(Math.toRadians(heading)));
                                        // Shifts the text box by its width and height for each
                                        // 45-degree sector around the heading. Example: at heading
                                        // 180 the box moves a full width left and half a height
                                        // up, and dx = -8 places it 8 pixels left of the point.
                                        // From 23 to 68 the box keeps its top-left corner at the
                                        // point.
                                        if (!(heading < 337 && heading > 23)) {
                                            y += -stringHeight / 2;
                                        } else if (heading < 23 || heading > 68) {
                                            if (heading >= 68 && heading <= 113) {
                                                x += -stringWidth / 2;
                                            } else if (heading >= 113 && heading <= 158) {
                                                x -= stringWidth;
                                            } else if (heading >= 158 && heading <= 203) {
                                                x -= stringWidth;
                                                y += -stringHeight / 2;
                                            } else if (heading >= 203 && heading < 248) {
                                                x -= stringWidth;
                                                y -= stringHeight;
                                            } else if (heading >= 248 && heading < 293) {
                                                x += -stringWidth / 2;
                                                y -= stringHeight;
                                            } else if (heading >= 293 && heading < 338) {
                                                y -= stringHeight;
                                            }
                                        }
                                        IntRect overlap = rangeBlock.intersection(new IntRect(x, y, stringWidth, stringHeight));
                                        if (overlap == null) {
                                            int label = 8421504;
                                            int lb = 128;
                                            int background = -1327693860;
                                            // The selected point uses the segment colour for both
                                            // border and text, with background -1.
                                            if (series.selectedIndex == tileIndices[i] && plot) {
                                                lb = color;
                                                label = color;
                                                background = -1;
                                            }
                                            stringWidth = labelFont.stringWidth(current.name);
                                            stringHeight = labelFont.getHeight();
                                            // The hit area pads the drawn text, which sits at the
                                            // dx/dy offset, by 2 pixels on every side.
                                            this.addHitArea(tileIndices[i], new IntRect(x + dx - 2, y + dy - 2, stringWidth + 4, stringHeight + 4));
                                            Utils.drawStringWithBorder(screen, current.name, x + dx, y + dy, 20, background, lb, label);
                                            screen.drawLine(toPt.x, toPt.y, toPt.x + dx, toPt.y + dy);
                                        }
                                        // Moves to this label's box even when the label was
                                        // skipped, so the next label is tested only against this
                                        // one. The box is recorded without the dx/dy offset.
                                        rangeBlock.setBounds(x, y, stringWidth, stringHeight);
                                    }
                                    // Cleared after any named point inside the square, whether or
                                    // not it got a label.
                                    first = false;
                                }
                                if (this.selected) {
                                    // Selected routes give every point in the square a round
                                    // marker. It is highlighted by selectedIndex alone, without
                                    // the plot condition.
                                    labels.addElement(new PointMarker(tileIndices[i], toPt.x, toPt.y, true, series.selectedIndex == tileIndices[i]));
                                } else if (this.colorBySignal && t.radio > 0) {
                                    PointMarker mdb;
                                    (mdb = new PointMarker(tileIndices[i], toPt.x, toPt.y, true, false)).point = t;
                                    labels.addElement(mdb);
                                }
                            } else {
                                inside = 0;
                            }
                            // A segment is drawn when either end lies in the square or it crosses
                            // the square. Screen points are worked out only when needed.
                            if (state != 0 || inside != 0 || square.crossesSegment(from.toDoublePoint(), t.toDoublePoint())) {
                                if (fromPt == null) {
                                    fromPt = bounds.toScreenPoint(from);
                                }
                                if (toPt == null) {
                                    toPt = bounds.toScreenPoint(t);
                                }
                                screen.setColor(color);
                                if (this.lineWidth > 0) {
                                    screen.drawLine(fromPt.x, fromPt.y, toPt.x, toPt.y);
                                    for (int w = 1; w < this.lineWidth; ++w) {
                                        screen.drawLine(fromPt.x + w, fromPt.y, toPt.x + w, toPt.y);
                                        screen.drawLine(fromPt.x - w, fromPt.y, toPt.x - w, toPt.y);
                                        screen.drawLine(fromPt.x, fromPt.y + w, toPt.x, toPt.y + w);
                                        screen.drawLine(fromPt.x, fromPt.y - w, toPt.x, toPt.y - w);
                                    }
                                }
                            }
                            from = t;
                            // fromPt becomes null when t was outside the square, and it is
                            // recomputed on demand for the next segment.
                            fromPt = toPt;
                            state = inside;
                        }
                        // Markers are drawn after every segment of the course so they sit on top.
                        // The current font is saved here and restored afterwards.
                        Font labelFont = screen.getFont();
                        screen.setFont(GameApp.smallFont);
                        for (int i = 0; i < labels.size(); ++i) {
                            PointMarker label = (PointMarker)labels.elementAt(i);
                            if (this.selected) {
                                if (ThemeSettings.style == 0) {
                                    screen.setColor(2105376);
                                } else {
                                    screen.setColor(14737632);
                                }
                                // Selected routes print each point's index 6 pixels to the right,
                                // in a colour chosen by ThemeSettings.style.
                                screen.drawString(String.valueOf(label.index), label.x + 6, label.y, 0);
                            }
                            // Colour priority: the focused satellite first, then signal colouring
                            // (only radio 1 or 2 change the colour), then the highlighted flag.
                            if (this.focused && label.index == this.selectedSatellite) {
                                screen.setColor(0xFF0000);
                            } else if (this.colorBySignal && !this.selected && label.point != null) {
                                if (label.point.radio == 1) {
                                    screen.setColor(0xFF0000);
                                } else if (label.point.radio == 2) {
                                    screen.setColor(65280);
                                }
                            } else {
                                if (label.highlighted) {
                                    screen.setColor(65280);
                                } else {
                                    screen.setColor(180);
                                }
                            }
                            if (label.round) {
                                // Circle or square, 2 * markerSize across, filled and then
                                // outlined.
                                screen.fillArc(label.x - this.markerSize, label.y - this.markerSize, this.markerSize << 1, this.markerSize << 1, 0, 360);
                                screen.setColor(16777215);
                                screen.drawArc(label.x - this.markerSize, label.y - this.markerSize, this.markerSize << 1, this.markerSize << 1, 0, 360);
                            } else {
                                screen.fillRect(label.x - this.markerSize, label.y - this.markerSize, this.markerSize << 1, this.markerSize << 1);
                                screen.setColor(16777215);
                                screen.drawRect(label.x - this.markerSize, label.y - this.markerSize, this.markerSize << 1, this.markerSize << 1);
                            }
                            if (this.colorBySignal) continue;
                            // Each marker gets a 10 x 10 hit area centred on it, except when
                            // colorBySignal is set.
                            this.addHitArea(label.index, new IntRect(label.x - 5, label.y - 5, 10, 10));
                        }
                        screen.setFont(labelFont);
                    }
                }
                if (this.visible) {
                    IntPoint centerPt = bounds.toScreenPoint(GameApp.getSkinModel().getCenterPoint());
                    IntPoint lastPt = bounds.toScreenPoint(series.getLastPoint());
                    // Uses whatever colour the last processed point set, or the initial colour if
                    // no point was processed.
                    SatellitePlot.drawMarker(screen, lastPt.x, lastPt.y, centerPt.x, centerPt.y, color);
                }
            }
            if (plot && this.showScale) {
                this.drawSignalGraph(screen);
                return;
            }
        }
        catch (Exception e) {
            // Any exception ends the whole paint, including the graph, and is reported through
            // hookResume.
            GameApp.hookResume();
        }
    }

    /**
     * Draws the line five times, offset by one pixel in each direction, to thicken it.
     */
    private static void drawMarker(Graphics screen, int x, int y, int dx, int dy, int color) {
        screen.setColor(color);
        screen.drawLine(x, y, dx, dy);
        screen.drawLine(x + 1, y, dx + 1, dy);
        screen.drawLine(x - 1, y, dx - 1, dy);
        screen.drawLine(x, y + 1, dx, dy + 1);
        screen.drawLine(x, y - 1, dx, dy - 1);
    }

    /**
     * Reports no point as contained, whatever the coordinates.
     */
    public final boolean contains(int x, int y) {
        return false;
    }

    /**
     * Plots elevation against the running sum of each point's heading value, scaled by
     * lengthBetween, for indices startIndex to endIndex inclusive. It adds tick marks and marks
     * the point nearest the map centre (hover) and the point nearest the network waypoint (focus).
     */
    private void drawSignalGraph(Graphics screen) {
        MapModel bounds = GameApp.getSkinModel();
        int minEl = Integer.MAX_VALUE;
        int topEl = Integer.MIN_VALUE;
        // Clamps the range: with 50 points, minIndex -1 and maxIndex Integer.MAX_VALUE, it covers
        // 0 to 49.
        int startIndex = this.minIndex > 0 ? this.minIndex : 0;
        int endIndex = this.maxIndex < this.series.getCount() ? this.maxIndex : this.series.getCount() - 1;
        double elements = this.series.lengthBetween(startIndex, endIndex);
        // Needs at least two points.
        if (startIndex >= endIndex) {
            return;
        }
        int i = startIndex;
        while (i <= endIndex) {
            TrackPoint t;
            if ((t = this.series.getItem(i)) != null) {
                if (t.elevation > topEl) {
                    topEl = t.elevation;
                }
                if (t.elevation < minEl) {
                    minEl = t.elevation;
                }
            }
            ++i;
        }
        // A flat profile draws nothing, and the topEl - minEl divisions below are never reached
        // with zero.
        if (minEl == topEl) {
            return;
        }
        int hoverIdx = -1;
        int focusIdx = -1;
        IntPoint focusPt = null;
        if (GameApp.getNetwork().isVisible()) {
            Waypoint waypoint = GameApp.getNetwork().getModel();
            focusPt = waypoint;
            // The network waypoint is put into the route's units before it is compared with route
            // coordinates.
            waypoint.changeState(this.series.units);
        }
        IntPoint centerPt = bounds.getCenterPoint();
        double widthX = bounds.getResolutionX();
        double widthY = bounds.getResolutionY();
        // Search box of 10 x 10 resolution units centred on the map centre. locate fills the pair,
        // and first takes priority over second.
        IntRect hotRegion = new IntRect(centerPt.x - widthX * 5.0, centerPt.y - widthY * 5.0, widthX * 10.0, widthY * 10.0);
        ObjectPair hoverHit = new ObjectPair();
        this.series.locate(bounds.getZoomLevel(), hotRegion, hoverHit);
        if (hoverHit.first != null) {
            hoverIdx = (Integer) hoverHit.first;
        } else if (hoverHit.second != null) {
            hoverIdx = (Integer) hoverHit.second;
        }
        if (focusPt != null) {
            // When the waypoint is the map centre, the centre's point is shown as focus and no
            // hover mark is drawn.
            if (focusPt.equals(centerPt)) {
                focusIdx = hoverIdx;
                hoverIdx = -1;
            } else {
                hotRegion = new IntRect(focusPt.x - widthX * 5.0, focusPt.y - widthY * 5.0, widthX * 10.0, widthY * 10.0);
                ObjectPair focusHit = new ObjectPair();
                this.series.locate(bounds.getZoomLevel(), hotRegion, focusHit);
                if (focusHit.first != null) {
                    focusIdx = (Integer) focusHit.first;
                } else if (focusHit.second != null) {
                    focusIdx = (Integer) focusHit.second;
                }
            }
        }
        // the graph uses the lower quarter and left half of the screen
        IntRect area = bounds.getViewport().copy();
        area.height /= 4;
        area.width /= 2;
        area.top += area.height * 3;
        double id = 0.0;
        boolean side = false;
        boolean over = false;
        int prevY = 0;
        int prevX = 0;
        int lineColor = 16384;
        if (bounds.getMapType().equals("SATELLITE")) {
            lineColor = 16777215;
        }
        screen.setColor(lineColor);
        // When not timed out, the graph is raised above the main bar plus 2 pixels.
        if (!GameApp.isTimedOut()) {
            area.top -= GameApp.mainScreen.mainBar.bounds.height + 2;
        }
        // Pixels per 100 elevation units. Example: a height of 80 and a span of 400 give 20, so
        // ticks fall every 20 pixels.
        double elevScaler = (double)area.height * 100.0 / (double)(topEl - minEl);
        double distScaler = (double)area.width / elements;
        i = 0;
        int hashTriggerKm = 5;
        // height / elevScaler equals the span divided by 100, so spans under 1000 put a short tick
        // on every second mark instead of every fifth.
        if ((double)area.height / elevScaler < 10.0) {
            hashTriggerKm = 2;
        }
        double iy = elevScaler;
        while (iy < (double)area.height) {
            screen.drawLine(area.left, (int)((double)(area.top + area.height) - iy), area.left + (i % hashTriggerKm == 0 ? 2 : 4), (int)((double)(area.top + area.height) - iy));
            ++i;
            iy += elevScaler;
        }
        i = 0;
        // Likewise for distance: when the total length is under 10, every second bottom tick is
        // long instead of every fifth.
        hashTriggerKm = (double)area.width / distScaler < 10.0 ? 2 : 5;
        double ix = distScaler;
        while (ix < (double)area.width) {
            screen.drawLine(area.left + (int)ix, area.top + area.height - (i % hashTriggerKm == 0 ? 5 : 2), area.left + (int)ix, area.top + area.height);
            ++i;
            ix += distScaler;
        }
        i = startIndex;
        while (i <= endIndex) {
            int other;
            TrackPoint t;
            if ((t = this.series.getItem(i)) != null) {
                // x comes from the running sum over earlier points. y puts topEl at the top of the
                // area and minEl at its bottom, in integer arithmetic.
                int px = (int)(id / elements * (double)area.width);
                other = (topEl - t.elevation) * area.height / (topEl - minEl);
                if (i != startIndex) {
                    // A point less than 2 pixels right of the last drawn one is skipped, and the
                    // previous point is kept, so dense points merge.
                    if (px - prevX > 1) {
                        screen.drawLine(area.left + px, area.top + other, area.left + prevX, area.top + prevY);
                        prevX = px;
                        prevY = other;
                    }
                } else {
                    prevX = px;
                    prevY = other;
                }
                if (i == hoverIdx) {
                    screen.fillArc(area.left + px - 3, area.top + other - 3, 6, 6, 0, 360);
                    // Dotted guide lines run from the hover point down to the axis and left to the
                    // edge. The stroke style is then reset to solid.
                    screen.setStrokeStyle(1);
                    screen.drawLine(area.left + px, area.top + other, area.left + px, area.top + area.height);
                    screen.drawLine(area.left + px, area.top + other, area.left, area.top + other);
                    screen.setStrokeStyle(0);
                }
                if (i == focusIdx) {
                    screen.setColor(0xFF0000);
                    screen.fillArc(area.left + px - 3, area.top + other - 3, 6, 6, 0, 360);
                    screen.setColor(lineColor);
                }
                // Added after drawing, so each x reflects only the points before it.
                id += (double)t.heading;
            }
            ++i;
        }
        return;
    }
}
