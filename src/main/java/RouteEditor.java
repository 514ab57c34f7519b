/*
 * Shows and edits a stack of GPS tracks and point markers, loaded from a GeoFile, as one overlay
 * on the parent map. The last element of items is the active item: the popup menus, the edit-mode
 * flag, move, delete, copy and range selection all act on it, and tapping an item lower in the
 * stack moves it to the end. onTap hit-tests items from the top down and opens a popup through
 * buildMenu; the chosen entry comes back to handle as a numeric id, which then requests a redraw.
 * Dragging a point is split over three calls: contains grabs a point into selection, hitTest moves
 * it, and isActive releases it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RouteEditor extends AbstractMapItem implements WaypointListener
{
    /**
     * Holds SatellitePlot and MapMarkerItem objects in draw and hit-test order. Whatever sits at
     * the end is what the menus and edit commands change, so any reordering changes the active
     * item.
     */
    private Vector items;

    /**
     * Written out as the GeoFile description when saving (ids 111 and 126).
     */
    private String trackName;

    /**
     * Doubled by id 109 and halved by id 110 with truncation, e.g. 10 becomes 5 and then 2.
     */
    private int zoomLevel;

    /**
     * Copied into the selected flag of every newly added item; setEditMode changes it together
     * with the top item's flag.
     */
    private boolean editMode;

    /**
     * Raised when edits are committed (leaving edit mode, hiding the top item, pasting). The save
     * entry 126 is offered only while it is true and fileName is non-null, and a successful save
     * through 126 clears it.
     */
    private boolean modified;

    /**
     * One popup is reused for every menu; each builder clears the root node before adding entries,
     * so entries from an earlier menu never remain.
     */
    private MenuScreen popupMenu;

    /**
     * The archive path given to the constructor, used as the storage key when saving.
     */
    private String fileName;

    /**
     * The point grabbed by a drag: contains sets it, hitTest moves it and isActive clears it. It
     * refers to the item's own point object, so moving it edits the track or marker directly.
     */
    private Waypoint selection;

    /**
     * Takes the overlay name from the second element that Utils.splitPath returns, then loads
     * every feature of the archive into items.
     */
    public RouteEditor(String archive)
    {
        items = new Vector();
        trackName = "";
        zoomLevel = 10;
        editMode = false;
        modified = false;
        popupMenu = new MenuScreen();
        GameApp.font.getHeight();
        selection = null;
        // The fallback parent has to be in place before loadItems, because loading calls
        // parent.getCoordType for each track.
        if (parent == null)
        {
            this.parent = GameApp.getSkinModel();
        }
        String[] parts = Utils.splitPath(archive);
        this.name = parts[1];
        this.fileName = archive;
        loadItems(new GeoFile(archive));
        if (items.size() > 0)
        {
            MapOverlayItem first = (MapOverlayItem) items.firstElement();
            MapOverlayItem last = (MapOverlayItem) (items.lastElement());
            // bring the first track to the top when the topmost item is not a track
            if (((last instanceof SatellitePlot) == false)
                    && (first instanceof SatellitePlot))
            {
                // Removing and re-adding moves the element to the end, e.g. [track A, marker B]
                // becomes [marker B, track A], so track A becomes the active item.
                items.removeElement(first);
                items.addElement(first);
            }
        }
        // Centers and zooms the map on everything that was just loaded.
        updateSummary();
        popupMenu.setScreenStyle(1);
    }

    /**
     * Gathers every track point and every marker position into one list, centers the parent map on
     * their integer mean and then zooms to fit them all. When there are no items, or the tracks
     * are empty, the map is left alone.
     */
    private void updateSummary()
    {
        Vector points = new Vector();
        for (int i = 0; i < items.size(); i++)
        {
            Object item = items.elementAt(i);
            if (item instanceof SatellitePlot)
            {
                SatellitePlot plot = (SatellitePlot) item;
                Vector trackPoints = plot.series.getPoints();
                for (int k = 0; k < trackPoints.size(); k++)
                {
                    points.addElement(trackPoints.elementAt(k));
                }
            }
            else if (item instanceof MapMarkerItem)
            {
                MapMarkerItem marker = (MapMarkerItem) item;
                points.addElement(marker.poi);
            }
        }
        if (points.size() > 0)
        {
            Waypoint[] waypoints = new Waypoint[points.size()];
            points.copyInto(waypoints);
            // The sums are long so that adding many large int coordinates cannot overflow. For
            // example, points (100,20) and (300,60) give a center of (200,40); the division
            // truncates toward zero.
            long sumX = 0;
            long sumY = 0;
            int count = 0;
            for (int k = 0; k < waypoints.length; k++)
            {
                sumX += waypoints[k].x;
                sumY += waypoints[k].y;
                count = count + 1;
            }
            // center the map on the average position of all points
            parent.centerOn(new Waypoint((int) (sumX / count), (int) (sumY / count),
                    waypoints[0].state));
            // Receives the same array, so the zoom covers every collected point and not just the
            // center.
            parent.zoomToFit(waypoints);
        }
    }

    /**
     * Returns the top item, or null when items is empty.
     */
    public final MapOverlayItem getSelectedItem()
    {
        if (items.size() > 0)
        {
            return (MapOverlayItem) items.lastElement();
        }
        return null;
    }

    /**
     * Returns null whatever items holds, so the null checks in onTap skip the simulation menu and
     * the navigation menu that depend on it.
     */
    private ToggleStateItem getActiveItem()
    {
        for (int i = 0; i < items.size(); i++)
        {
            items.elementAt(i);
        }
        return null;
    }

    /**
     * Recomputes the route's lengths before wrapping it, sets its units to the parent's coordinate
     * type and pushes it on top, so the new track becomes the active item. Always returns true.
     */
    public final boolean addTrack(Route series)
    {
        series.recomputeLengths();
        SatellitePlot plot = new SatellitePlot(items, series);
        plot.series.setUnits(parent.getCoordType());
        items.addElement(plot);
        plot.selected = editMode;
        return true;
    }

    /**
     * Pushes the waypoint on top as a marker whose selected flag follows editMode. Always returns
     * true.
     */
    public final boolean addWaypoint(GpsWaypoint wp)
    {
        MapOverlayItem marker = new MapMarkerItem(items, wp);
        items.addElement(marker);
        marker.selected = editMode;
        return true;
    }

    /**
     * Wraps each Route as a track and each GpsWaypoint as a marker, keeping the file order so the
     * file's last feature ends up on top. Any other feature type is skipped.
     */
    private boolean loadItems(GeoFile file)
    {
        for (int i = 0; i < file.features.size(); i++)
        {
            Object feature = file.features.elementAt(i);
            if (feature instanceof Route)
            {
                SatellitePlot plot = new SatellitePlot(items, (Route) feature);
                plot.series.setUnits(parent.getCoordType());
                items.addElement(plot);
                plot.selected = editMode;
            }
            else if (feature instanceof GpsWaypoint)
            {
                MapOverlayItem marker = new MapMarkerItem(items, (GpsWaypoint) feature);
                items.addElement(marker);
                marker.selected = editMode;
            }
        }
        return true;
    }

    /**
     * Moves a point only when the top item is focused, which ids 121, 122 and 124 set up. A
     * focused track has its selectedSatellite point moved to the current map center; a focused
     * marker gets the pressed coordinates written into its position.
     */
    public final void onPress(int cx, int cy)
    {
        if (items.size() > 0)
        {
            Object last = items.lastElement();
            if (last instanceof SatellitePlot)
            {
                SatellitePlot plot = (SatellitePlot) last;
                if (plot.focused)
                {
                    plot.series.movePoint(plot.selectedSatellite, parent.getCenterCopy());
                    return;
                }
            }
            else if (last instanceof MapMarkerItem)
            {
                MapMarkerItem marker = (MapMarkerItem) last;
                if (marker.focused)
                {
                    marker.poi.x = cx;
                    marker.poi.y = cy;
                }
            }
        }
    }

    /**
     * Asks for a redraw when edit mode is on and there are items; returns true in all cases.
     */
    public final boolean isBusy()
    {
        if (editMode)
        {
            if (items.size() > 0)
            {
                GameApp.restartDisplay();
            }
        }
        return true;
    }

    /**
     * pin is the index of the point that was hit and segment the index of the segment that was
     * hit, each -1 when nothing was hit. A selected track gets the editing layout and any other
     * track the viewing layout. If the top item is a marker, the root is only cleared and an empty
     * popup opens. items must not be empty, because Vector.lastElement throws
     * NoSuchElementException on an empty vector.
     */
    private void buildMenu(int x, int y, int pin, int segment)
    {
        MenuNode root;
        MapOverlayItem last = (MapOverlayItem) items.lastElement();
        (root = popupMenu.getRootNode()).clearChildren();
        if (last instanceof SatellitePlot)
        {
            SatellitePlot plot = (SatellitePlot) last;
            if (plot.selected)
            {
                if (pin >= 0)
                {
                    root.addItem(112, "描述", this).data = new Integer(pin);
                    root.addItem(121, "移动", this).data = new Integer(pin);
                    root.addItem(123, "删除", this).data = new Integer(pin);
                    // Appending is offered only on the final point, e.g. with 5 points only pin 4
                    // qualifies.
                    if (pin == plot.series.getCount() - 1)
                    {
                        root.addItem(124, "附加点", this).data = new Integer(pin);
                    }
                }
                else if (segment >= 0)
                {
                    // Projects the tap onto the segment from point segment to point segment+1, so
                    // an insert (id 122) lands on the line. The pair carries the segment index and
                    // the projected point.
                    IntPoint cursor = parent.screenToMap(x, y);
                    IntPoint start = plot.series.getItem(segment);
                    IntPoint end = plot.series.getItem(segment + 1);
                    IntPoint nearest = Utils.closestPointInt(cursor.x, cursor.y, start.x,
                            start.y, end.x, end.y);
                    cursor.x = nearest.x;
                    cursor.y = nearest.y;
                    root.addItem(122, "插入", this).data = new ObjectPair(
                            new Integer(segment), cursor);
                    root.addItem(125, "描述", this);
                }
                MenuNode range;
                (range = root.addItem(-1, "区间选取")).addItem(128,
                        "选取起始", this).data = new Integer(pin >= 0 ? pin : segment);
                range.addItem(129, "选取终点", this).data = new Integer(pin >= 0 ? pin : segment + 1);
                int index = pin >= 0 ? pin : segment;
                // Clearing the range is offered only when the index lies inside [minIndex,
                // maxIndex).
                if ((index >= plot.minIndex) && (index < plot.maxIndex))
                {
                    range.addItem(130, "全部选取", this);
                }
                range.addItem(132, " 拷贝 ", this);
                MenuNode operations;
                (operations = root.addItem(-1, "操作")).addItem(131,
                        " 删除 ", this);
                operations.addItem(134, " 反向 ", this);
                operations.addItem(132, " 拷贝 ", this);
                root.addItem(120, "退出编辑模式", this);
            }
            else
            {
                if (pin >= 0)
                {
                    TrackPoint point = plot.series.getItem(pin);
                    // The cast to GpsWaypoint happens only after toDisplay() reports true, and the
                    // description entry also needs non-null props.
                    if (point.toDisplay())
                    {
                        GpsWaypoint waypoint = (GpsWaypoint) point;
                        if (waypoint.props != null)
                        {
                            root.addItem(112, "描述", this).data = new Integer(pin);
                        }
                    }
                }
                if (segment >= 0)
                {
                    // In viewing mode the track description is offered only when both its name and
                    // its description are non-empty.
                    if ((plot.series.getName().equals("") == false)
                            && (plot.series.getDescription().equals("") == false))
                    {
                        root.addItem(125, "描述", this);
                    }
                }
                MenuNode range;
                (range = root.addItem(-1, "区间选取")).addItem(128,
                        "选取起始", this).data = new Integer(pin >= 0 ? pin : segment);
                range.addItem(129, "选取终点", this).data = new Integer(pin >= 0 ? pin : segment + 1);
                int index = pin >= 0 ? pin : segment;
                if ((index >= plot.minIndex) && (index < plot.maxIndex))
                {
                    range.addItem(130, "取消选取", this);
                }
                range.addItem(132, " 拷贝 ", this);
                if (plot.showScale)
                {
                    root.addItem(127, "隐藏高度图", this);
                }
                else
                {
                    root.addItem(127, "显示高度图", this);
                }
                if (plot.series.hasStyles)
                {
                    if (plot.colorBySignal)
                    {
                        root.addItem(143, "隐藏信号点", this);
                    }
                    else
                    {
                        root.addItem(143, "显示信号点", this);
                    }
                }
                root.addItem(120, "编辑模式", this);
                // Converting the track to navigation (id 105) is left out when GameApp.maxRetries
                // equals 2.
                if (GameApp.maxRetries != 2)
                {
                    root.addItem(105, "转为导航", this);
                }
                // Saving in place needs unsaved changes and a known file; "save as" (111) is
                // always listed.
                if (modified && (fileName != null))
                {
                    root.addItem(126, "保存", this);
                }
                root.addItem(111, "另存为", this);
                root.addItem(106, "关闭", this);
            }
        }
        popupMenu.setAnchor(new IntPoint(x, y));
        GameApp.mainScreen.onSetVisible(popupMenu, true);
    }

    /**
     * Returns the top item only if it is a track, otherwise null.
     */
    public final SatellitePlot getLastTrack()
    {
        if (items.size() > 0)
        {
            Object last = items.lastElement();
            if (last instanceof SatellitePlot)
            {
                return (SatellitePlot) last;
            }
        }
        return null;
    }

    /**
     * Clears the items and disposes the popup before the superclass notifies its listeners.
     */
    public final void notifyListeners()
    {
        items.removeAllElements();
        popupMenu.dispose();
        super.notifyListeners();
    }

    /**
     * Dispatches popup ids; apart from a null message and id 101 with no track, every call ends in
     * a redraw. Cases that read items.lastElement() directly assume items is not empty.
     */
    public final void handle(MessageInfo msg)
    {
        if (msg == null)
        {
            return;
        }
        switch (msg.id)
        {
            case 101:
            {
                if (getLastTrack() == null)
                {
                    return;
                }
                break;
            }
            // Passes the top track's route to the parent as the route result, then empties the
            // overlay and removes it from the map.
            case 105:
            {
                SatellitePlot plot = getLastTrack();
                if (plot != null)
                {
                    parent.setRouteResult(plot.series);
                }
                if (items.size() > 0)
                {
                    items.removeAllElements();
                }
                parent.removeOverlayAndRelease(this);
                break;
            }
            case 106:
            {
                if (items.size() > 0)
                {
                    items.removeAllElements();
                }
                parent.removeOverlayAndRelease(this);
                break;
            }
            case 109:
            {
                zoomLevel = (int) (zoomLevel * 2.0);
                break;
            }
            case 110:
            {
                zoomLevel = (int) (zoomLevel / 2.0);
                break;
            }
            // Serialises every item into a new GeoFile named after this overlay. A null from
            // toBinary means there is nothing to store, and the message is shown instead. Unlike
            // 126, this case leaves modified unchanged.
            case 111:
            {
                GeoFile file = new GeoFile();
                for (int i = 0; i < items.size(); i++)
                {
                    file.addFeature((MapOverlayItem) items.elementAt(i));
                }
                file.name = this.name;
                file.description = this.trackName;
                byte[] data = file.toBinary();
                if (data != null)
                {
                    GameApp.getSettingsStore().containsBytes(data, fileName);
                    break;
                }
                Utils.showMessage("不能保存空轨迹");
                break;
            }
            case 112:
            {
                MapOverlayItem last;
                if ((last = (MapOverlayItem) (items.lastElement())) instanceof SatellitePlot)
                {
                    SatellitePlot plot = (SatellitePlot) last;
                    // The index comes from the Integer that buildMenu stored on the entry.
                    int index = ((Integer) msg.data).intValue();
                    GameApp.showPageOnStack(new PointEditMenu(plot.series,
                            index, plot.selected));
                }
                else if (last instanceof MapMarkerItem)
                {
                    MapMarkerItem marker = (MapMarkerItem) last;
                    // A marker is edited through its own point, with editMode choosing whether the
                    // page allows edits.
                    GameApp.showPageOnStack(new PointEditMenu(marker.poi,
                            editMode));
                }
                break;
            }
            case 120:
            {
                setEditMode(!editMode);
                break;
            }
            // Centers the map on the chosen point and marks the item focused, so the next onPress
            // moves it.
            case 121:
            {
                MapOverlayItem last;
                if ((last = (MapOverlayItem) (items.lastElement())) instanceof SatellitePlot)
                {
                    SatellitePlot plot = (SatellitePlot) last;
                    int index = ((Integer) msg.data).intValue();
                    parent.centerOn(plot.series.getItem(index));
                    plot.selectedSatellite = index;
                    plot.focused = true;
                }
                else if (last instanceof MapMarkerItem)
                {
                    MapMarkerItem marker = (MapMarkerItem) last;
                    parent.centerOn(marker.poi);
                    marker.focused = true;
                }
                break;
            }
            case 122:
            {
                MapOverlayItem last;
                if ((last = (MapOverlayItem) (items.lastElement())) instanceof SatellitePlot)
                {
                    SatellitePlot plot = (SatellitePlot) last;
                    ObjectPair pair = (ObjectPair) msg.data;
                    int index = ((Integer) pair.first).intValue();
                    Waypoint point = (Waypoint) pair.second;
                    // Inserts just after the segment's start point: for segment 3 the new point
                    // gets index 4, which then becomes the selected, focused point.
                    plot.series.insertPoint(index + 1, null, point);
                    GameApp.getSkinModel().centerOn(point);
                    plot.selectedSatellite = index + 1;
                    plot.focused = true;
                    GameApp.restartDisplay();
                }
                break;
            }
            case 123:
            {
                MapOverlayItem last;
                if ((last = (MapOverlayItem) (items.lastElement())) instanceof SatellitePlot)
                {
                    SatellitePlot plot = (SatellitePlot) last;
                    int index = ((Integer) msg.data).intValue();
                    plot.series.getItem(index);
                    // A track loses only the one point; a marker is removed from the stack as a
                    // whole.
                    plot.series.removeAt(index);
                }
                else if (last instanceof MapMarkerItem)
                {
                    items.removeElement(last);
                }
                break;
            }
            case 124:
            {
                MapOverlayItem last;
                if ((last = (MapOverlayItem) (items.lastElement())) instanceof SatellitePlot)
                {
                    SatellitePlot plot = (SatellitePlot) last;
                    // Appends the map center as a new final point and focuses it, so an onPress
                    // moves it afterward.
                    plot.series.addPoint(null, parent.getCenterCopy());
                    plot.selectedSatellite = plot.series.getCount() - 1;
                    plot.focused = true;
                }
                break;
            }
            case 125:
            {
                SatellitePlot plot = getLastTrack();
                if (plot == null)
                {
                    break;
                }
                GameApp.showPageOnStack(new TrackEditDialog(
                        plot.series, plot.selected));
                break;
            }
            case 126:
            {
                GeoFile file = new GeoFile();
                for (int i = 0; i < items.size(); i++)
                {
                    file.addFeature((MapOverlayItem) items.elementAt(i));
                }
                file.name = this.name;
                file.description = this.trackName;
                byte[] data = file.toBinary();
                if (data != null)
                {
                    modified = false;
                    GameApp.getSettingsStore().equalsBytes(data, fileName);
                    break;
                }
                Utils.showMessage("不能保存空轨迹");
                break;
            }
            // Looks up the track's lowest and highest elevation. If they are equal (e.g. every
            // point at 120), the profile can only be switched off, and otherwise the message is
            // shown instead of switching it on.
            case 127:
            {
                SatellitePlot plot = getLastTrack();
                if (plot == null)
                {
                    break;
                }
                int lowest = Integer.MAX_VALUE;
                int highest = Integer.MIN_VALUE;
                for (int i = 0; i < plot.series.getCount(); i++)
                {
                    TrackPoint point = plot.series.getItem(i);
                    if (point.elevation > highest)
                    {
                        highest = point.elevation;
                    }
                    if (point.elevation < lowest)
                    {
                        lowest = point.elevation;
                    }
                }
                if (lowest == highest)
                {
                    if (plot.showScale)
                    {
                        plot.showScale = false;
                    }
                    else
                    {
                        Utils.showMessage("没有高度数据！");
                    }
                    break;
                }
                plot.showScale = !plot.showScale;
                break;
            }
            case 128:
            {
                SatellitePlot plot = getLastTrack();
                if (plot == null)
                {
                    break;
                }
                // Sets the range start. A start at or past the end makes the end unbounded, e.g.
                // choosing 7 while maxIndex is 5 resets maxIndex to Integer.MAX_VALUE.
                plot.minIndex = ((Integer) msg.data).intValue();
                if (plot.minIndex >= plot.maxIndex)
                {
                    plot.maxIndex = Integer.MAX_VALUE;
                }
                break;
            }
            case 129:
            {
                SatellitePlot plot = getLastTrack();
                if (plot == null)
                {
                    break;
                }
                // Sets the range end. An end at or before the start resets the start to -1, which
                // means from the first point.
                plot.maxIndex = ((Integer) msg.data).intValue();
                if (plot.minIndex >= plot.maxIndex)
                {
                    plot.minIndex = -1;
                }
                break;
            }
            case 130:
            {
                SatellitePlot plot = getLastTrack();
                if (plot == null)
                {
                    break;
                }
                // -1 and Integer.MAX_VALUE mark the range as the whole track.
                plot.minIndex = -1;
                plot.maxIndex = Integer.MAX_VALUE;
                break;
            }
            case 131:
            {
                SatellitePlot plot = getLastTrack();
                if (plot == null)
                {
                    break;
                }
                // Clamps the range to the route: an open end becomes the last index and a negative
                // start becomes 0.
                int end = plot.maxIndex >= plot.series.getCount() ? plot.series
                        .getCount() - 1
                        : plot.maxIndex;
                int start = plot.minIndex >= 0 ? plot.minIndex : 0;
                // A range that spans the whole route removes the track itself instead of emptying
                // it.
                if ((start == 0) && (end == plot.series.getCount() - 1))
                {
                    items.removeElement(plot);
                    break;
                }
                // Removes only the points strictly between start and end, keeping both endpoints;
                // e.g. start 2 and end 6 removes 5, 4 and 3. Going downward keeps the lower
                // indexes valid while elements shift.
                for (int k = end - 1; k > start; k--)
                {
                    plot.series.removeAt(k);
                }
                break;
            }
            case 132:
            {
                if (items.size() > 0)
                {
                    Object last;
                    if ((last = items.lastElement()) instanceof SatellitePlot)
                    {
                        SatellitePlot plot;
                        if ((plot = (SatellitePlot) last) != null)
                        {
                            int end = plot.maxIndex >= plot.series.getCount() ? plot.series
                                    .getCount() - 1
                                    : plot.maxIndex;
                            int start = plot.minIndex >= 0 ? plot.minIndex : 0;
                            if ((start == 0)
                                    && (end == plot.series.getCount() - 1))
                            {
                                // A full-range copy takes the whole route through copy(); a
                                // partial one builds a new Route from copies of points start..end
                                // inclusive and recomputes its lengths.
                                ObjectSlot.put(plot.series.copy());
                                GameApp.showMessageTimed("拷贝完成", 1);
                                break;
                            }
                            Route part = new Route();
                            for (int s = start; s <= end; s++)
                            {
                                TrackPoint point = (TrackPoint) (plot.series
                                        .getItem(s).copy());
                                part.appendPoint(point);
                            }
                            part.recomputeLengths();
                            ObjectSlot.put(part);
                            GameApp.showMessageTimed("拷贝完成", 1);
                        }
                    }
                    else if (last instanceof MapMarkerItem)
                    {
                        MapMarkerItem marker = (MapMarkerItem) last;
                        // A marker copies only its point, which id 133 later adds back as a new
                        // marker.
                        ObjectSlot.put(marker.poi.copy());
                        GameApp.showMessageTimed("拷贝完成", 1);
                    }
                }
                break;
            }
            case 133:
            {
                Object pasted;
                // ObjectSlot.take() yields the copied object or null; when it is null nothing is
                // pasted.
                if ((pasted = ObjectSlot.take()) == null)
                {
                    break;
                }
                if (pasted instanceof Route)
                {
                    addTrack((Route) pasted);
                }
                else if (pasted instanceof GpsWaypoint)
                {
                    addWaypoint((GpsWaypoint) pasted);
                }
                // Any non-null pasted object marks the overlay modified and turns edit mode on,
                // even when its type matches neither branch.
                modified |= true;
                setEditMode(true);
                GameApp.showMessageTimed("粘贴完成", 1);
                break;
            }
            case 134:
            {
                SatellitePlot plot = getLastTrack();
                if (plot != null)
                {
                    plot.series.reverse();
                    GameApp.showMessageTimed("反向完成", 1);
                }
                break;
            }
            case 143:
            {
                SatellitePlot plot = getLastTrack();
                if (plot != null)
                {
                    // Flips whether the track is drawn colored by signal; buildMenu offers this
                    // only when the route hasStyles.
                    plot.colorBySignal = (plot.colorBySignal == false);
                }
                break;
            }
            default:
                break;
        }
        // Every handled id, including unknown ones, ends in a redraw.
        GameApp.restartDisplay();
    }

    /**
     * Toggles the top item's visibility. Hiding it marks the overlay modified and, for a track,
     * calls ensureIndex(true) on its route.
     */
    public final void toggleRecord()
    {
        MapOverlayItem last;
        if (items.size() == 0)
        {
            return;
        }
        if ((last = ((MapOverlayItem) items.lastElement())).visible)
        {
            modified |= true;
            last.visible = false;
            if (last instanceof SatellitePlot)
            {
                SatellitePlot plot;
                (plot = ((SatellitePlot) last)).series.ensureIndex(true);
            }
        }
        else
        {
            last.visible = true;
        }
    }

    /**
     * Stores the flag even when there are no items, so items added later take it up. Only the top
     * item's selected flag changes. Leaving edit mode marks the overlay modified and calls
     * ensureIndex(true) on a track's route.
     */
    public final void setEditMode(boolean flag)
    {
        editMode = flag;
        if (items.size() == 0)
        {
            return;
        }
        MapOverlayItem last = (MapOverlayItem) items.lastElement();
        if (flag)
        {
            last.selected = true;
        }
        else
        {
            modified |= true;
            last.selected = false;
            if ((last instanceof SatellitePlot))
            {
                SatellitePlot plot;
                (plot = (SatellitePlot) last).series.ensureIndex(true);
            }
        }
    }

    /**
     * Opens the map menu at (x,y) when edit mode is on or ObjectSlot holds something; returns
     * whether the menu was shown.
     */
    public final boolean onMove(int x, int y)
    {
        if ((editMode || ObjectSlot.isEmpty() == false))
        {
            MapMenuScreen menuScreen = new MapMenuScreen(this);
            menuScreen.menu.setAnchor(new IntPoint(x, y));
            GameApp.mainScreen.onSetVisible(menuScreen.menu, true);
            GameApp.restartDisplay();
            return true;
        }
        return false;
    }

    /**
     * Grabs a point for dragging. The hit box is a square with half-side radius, a quarter of the
     * font height (e.g. height 20 gives radius 5 and a 10x10 pixel box), built once in screen
     * space and once mapped to map space. Only the top item can be grabbed: on a selected track
     * only the point already at series.selectedIndex, on a marker only while edit mode is on.
     */
    public final boolean contains(int x, int y)
    {
        int radius = GameApp.font.getHeight() / 4;
        // corner1 is the box's lower-left screen corner and corner2 the upper-right, and geoRect
        // spans between their map positions.
        IntPoint corner1 = GameApp.getSkinModel().screenToMap(x - radius, y + radius);
        IntPoint corner2 = GameApp.getSkinModel().screenToMap(x + radius, y - radius);
        IntRect geoRect = new IntRect(corner1.x, corner1.y, corner2.x - corner1.x, corner2.y - corner1.y);
        IntRect screenRect = new IntRect(x - radius, y - radius, radius << 1, radius << 1);
        if (items.size() > 0)
        {
            MapOverlayItem last;
            if ((last = (MapOverlayItem) items.lastElement()) instanceof SatellitePlot)
            {
                if ((last.selected == false))
                {
                    return false;
                }
                SatellitePlot plot = (SatellitePlot) last;
                int index = plot.lookupIndex(screenRect, geoRect);
                if (index >= 0)
                {
                    if (plot.series.selectedIndex == index)
                    {
                        selection = plot.series.getItem(index);
                        return true;
                    }
                    return false;
                }
                // If the screen-space lookup misses, the route is searched by map rectangle
                // instead.
                if ((index = plot.series.findPointIndex(geoRect)) >= 0)
                {
                    if (plot.series.selectedIndex == index)
                    {
                        selection = plot.series.getItem(index);
                        return true;
                    }
                    return false;
                }
            }
            else if (last instanceof MapMarkerItem)
            {
                if (editMode == false)
                {
                    return false;
                }
                if (last.contains(x, y))
                {
                    selection = ((MapMarkerItem) last).poi;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies the map position of (x,y) into the grabbed point and redraws; returns false when
     * nothing is grabbed.
     */
    public final boolean hitTest(int x, int y)
    {
        if (selection != null)
        {
            selection.copyFrom(parent.screenToMap(x, y));
            GameApp.restartDisplay();
            return true;
        }
        return false;
    }

    /**
     * Ends a drag and returns true only if a point was grabbed.
     */
    public final boolean isActive()
    {
        if (selection != null)
        {
            selection = null;
            return true;
        }
        return false;
    }

    /**
     * Walks items from the top down, and the first item hit takes the tap. When nothing is hit and
     * the tap is not otherwise handled, a visible top track gets the map center appended as a new
     * point.
     */
    public final boolean onTap(int cx, int cy)
    {
        boolean handled = false;
        ToggleStateItem active;
        if (((active = getActiveItem()) != null) && (active.isChecked()))
        {
            MenuNode root;
            (root = popupMenu.getRootNode()).clearChildren();
            root.addItem(101, "停止模拟", this);
            root.addItem(109, "增加车速", this);
            root.addItem(110, "减少车速", this);
            popupMenu.setAnchor(new IntPoint(cx, cy));
            GameApp.mainScreen.onSetVisible(popupMenu, true);
            handled = true;
        }
        else
        {
            // Builds the same screen and map hit boxes as contains.
            int radius = GameApp.font.getHeight() / 4;
            IntPoint corner1 = GameApp.getSkinModel().screenToMap(cx - radius, cy + radius);
            IntPoint corner2 = GameApp.getSkinModel().screenToMap(cx + radius, cy - radius);
            IntRect geoRect = new IntRect(corner1.x, corner1.y, corner2.x - corner1.x, corner2.y - corner1.y);
            IntRect screenRect = new IntRect(cx - radius, cy - radius, radius << 1, radius << 1);
            int index;
            for (index = items.size() - 1; index >= 0; index--)
            {
                MapOverlayItem item;
                if ((item = (MapOverlayItem) items.elementAt(index)) instanceof SatellitePlot)
                {
                    SatellitePlot plot = (SatellitePlot) item;
                    int pointIndex = plot.lookupIndex(screenRect, geoRect);
                    // locate fills this pair: first is the index of the point hit and second the
                    // index of the segment hit, either of which may be null.
                    ObjectPair hit = new ObjectPair();
                    // A selected track is searched with the parent's maximum zoom count and any
                    // other track with the current zoom level.
                    int searchRadius;
                    if (plot.selected)
                    {
                        searchRadius = parent.getMaxZoomCount();
                    }
                    else
                    {
                        searchRadius = parent.getZoomLevel();
                    }
                    if ((pointIndex >= 0)
                            || plot.series.locate(searchRadius, geoRect, hit))
                    {
                        // A hit on any track is used up by the first step that applies: unfocus
                        // the top item, hide the top item if it is visible, bring the hit track to
                        // the top, or else act on the point.
                        MapOverlayItem last = (MapOverlayItem) items.lastElement();
                        if (last.focused)
                        {
                            last.focused = false;
                        }
                        else if (last.visible)
                        {
                            last.visible = false;
                        }
                        else if (plot != items.lastElement())
                        {
                            items.removeElement(plot);
                            items.addElement(plot);
                        }
                        else
                        {
                            // A point found only by locate replaces the -1 from lookupIndex.
                            if ((pointIndex == -1) && (hit.first != null))
                            {
                                pointIndex = ((Integer) hit.first).intValue();
                            }
                            // Tapping a new point changes the selection; a track in edit mode then
                            // shows no menu, so that track needs a second tap on the same point,
                            // or a tap away from points, to open buildMenu.
                            if ((pointIndex >= 0)
                                    && (plot.series.selectedIndex != pointIndex))
                            {
                                plot.series.selectedIndex = pointIndex;
                                if ((plot.selected == false))
                                {
                                    buildMenu(cx, cy, pointIndex,
                                            hit.second == null ? -1
                                                    : ((Integer) hit.second)
                                                            .intValue());
                                }
                            }
                            else
                            {
                                buildMenu(cx, cy, pointIndex,
                                        hit.second == null ? -1
                                                : ((Integer) hit.second)
                                                        .intValue());
                            }
                        }
                        handled = true;
                        break;
                    }
                }
                else if ((item instanceof MapMarkerItem) && item.contains(cx, cy))
                {
                    // The first tap on a lower marker only brings it to the top, and a later tap
                    // opens its menu. The marker menu entries carry no data.
                    if ((item != items.lastElement()))
                    {
                        items.removeElement(item);
                        items.addElement(item);
                    }
                    else if (editMode)
                    {
                        MenuNode root;
                        (root = popupMenu.getRootNode()).clearChildren();
                        root.addItem(112, "描述", this);
                        root.addItem(132, "复制", this);
                        root.addItem(123, "删除", this);
                        popupMenu.setAnchor(new IntPoint(cx, cy));
                        GameApp.mainScreen.onSetVisible(popupMenu, true);
                    }
                    else
                    {
                        MenuNode root;
                        (root = popupMenu.getRootNode()).clearChildren();
                        root.addItem(112, "描述", this);
                        root.addItem(132, "复制", this);
                        popupMenu.setAnchor(new IntPoint(cx, cy));
                        GameApp.mainScreen.onSetVisible(popupMenu, true);
                    }
                    handled = true;
                    break;
                }
            }
            // nothing was hit: offer the navigation menu while navigating
            if (index < 0)
            {
                ToggleStateItem navigation;
                if (((navigation = getActiveItem()) != null) && navigation.isRepeating()
                        && GameApp.getSkinModel().isNavigating())
                {
                    MenuNode root;
                    (root = popupMenu.getRootNode()).clearChildren();
                    MenuNode follow;
                    if (parent.isFollowing())
                    {
                        follow = new MenuNode(-1, " 移动地图 ");
                    }
                    else
                    {
                        follow = new MenuNode(-1, " 绑定GPS ");
                    }
                    follow.setSender(new GpsBindAction(this));
                    root.addChild(follow);
                    MenuNode rotate;
                    (rotate = new MenuNode(-1, " 图随路转 ")).setSelected(parent.isRotateWithRoute());
                    rotate.setSender(new MapRotateAction(this));
                    root.addChild(rotate);
                    root.addItem(106, "结束导航", this);
                    popupMenu.setAnchor(new IntPoint(cx, cy));
                    GameApp.mainScreen.onSetVisible(popupMenu, true);
                    handled = true;
                }
            }
        }
        // A handled tap also brings this overlay to the front of the parent's overlays.
        if (handled)
        {
            GameApp.getSkinModel().bringOverlayToFront(this);
            return true;
        }
        if (items.size() > 0)
        {
            Object last = items.lastElement();
            if (last instanceof SatellitePlot)
            {
                SatellitePlot plot = (SatellitePlot) last;
                if (plot.visible)
                {
                    // Appends the map center to the top track and calls ensureIndex(true) on the
                    // route before the tap is reported as handled.
                    plot.series.addPoint(null, parent.getCenterCopy());
                    plot.series.ensureIndex(true);
                    return true;
                }
            }
        }
        // Taps that nothing here used are passed to the superclass.
        return super.onTap(cx, cy);
    }

    public final void paint(Graphics g, boolean current)
    {
        // tracks first, markers on top
        for (int i = 0; i < items.size(); i++)
        {
            MapOverlayItem item;
            if ((item = (MapOverlayItem) items.elementAt(i)) instanceof SatellitePlot)
            {
                // The third argument is true only for the top item, so the active item can be
                // drawn differently.
                item.paint(g, current, i == (items.size() - 1));
            }
        }
        for (int j = 0; j < items.size(); j++)
        {
            MapOverlayItem item;
            if ((item = (MapOverlayItem) items.elementAt(j)) instanceof MapMarkerItem)
            {
                item.paint(g, current, j == (items.size() - 1));
            }
        }
    }

    /**
     * Reapplies the parent's current coordinate type to the route of every track, so units follow
     * any change made while the overlay was hidden.
     */
    public final void onHide()
    {
        byte units = parent.getCoordType();
        for (int i = 0; i < items.size(); i++)
        {
            MapOverlayItem item;
            if ((item = (MapOverlayItem) items.elementAt(i)) instanceof SatellitePlot)
            {
                SatellitePlot plot;
                (plot = (SatellitePlot) item).series.setUnits(units);
            }
        }
    }
}
