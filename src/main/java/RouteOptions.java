/*
 * Holds the settings and progress fields for travelling along a Route, with the constructor
 * branching on kind. Kind 1 builds a PathState, makes sure the route is reversed and, when the
 * current point is not for display, names point 0 as the destination. Kind 2 only clears straight.
 * Kind 0 scans every point's elevation and sets tooLong when the span exceeds 50. addNode and
 * clearNodes manage the list of RoutePoint entries.
 */
import java.util.Vector;

// Options for navigate to a waypoint
public final class RouteOptions {
    public boolean dirty = false;

    public String label = null;

    public String name = "";

    public int kind;

    public int id;

    public Route graph;

    public Route startNode = null;

    public int limit = 2;

    public int maxDistance = 10000000;

    public boolean finished = false;

    public int currentIndex = -1;

    public boolean reversed = false;

    public boolean selected = false;

    public boolean hidden = false;

    public boolean straight = false;

    public double cost = 0.0;

    public Vector nodes = new Vector();

    public DrawListener extra = null;

    public PathState state = null;

    public boolean tooLong = false;

    public boolean done = false;

    public int lastIndex = -1;

    public int minDistance = Integer.MAX_VALUE;

    public RouteOptions(final int id, final int kind, final String name,
                        final Route graph, final String label) {
        this.graph = graph;
        straight = true;

        // For kind 1, graph must be non-null, since its reversed flag and current point are read
        // straight away.
        if( kind == 1 ) {
            straight = false;
            state = new PathState(this);
            state.mode = 0;
            if( !graph.reversed )
                graph.setReversed(true);
            TrackPoint row = graph.getCurrent();
            if( !row.toDisplay() ) {
                GpsWaypoint extraRow = graph.getRow(0);
                extraRow.name = "到达目的地";
            }
        } else if( kind == 2 ) {
            straight = false;
        }
        this.kind = kind;
        this.id = id;
        this.name = name;

        if (kind == 0) {
        	straight = true;
        	// Example: elevations 10 and 70 give a span of 60, so tooLong is set. If every point
        	// is null, MIN_VALUE minus MAX_VALUE wraps around to 1, so the flag stays false.
        	int minEle = Integer.MAX_VALUE;
        	int maxEle = Integer.MIN_VALUE;
        	for( int i = 0; i < graph.getCount(); i++ ) {
        		TrackPoint row = graph.getItem(i);
        		if( row == null )
        			continue;
        		if( row.elevation > maxEle )
        			maxEle = row.elevation;
        		if( row.elevation < minEle )
        			minEle = row.elevation;
        	}
        	// flag routes whose elevation span exceeds 50
        	if( maxEle - minEle > 50 )
        		tooLong = true;
        }
    }

    public final void addNode(final int index, final IntRect location) {
        // Each call appends a new point, and duplicates are kept.
        if (nodes != null)
            nodes.addElement(new RoutePoint(this, index, location));
    }

    public final void clearNodes() {
        nodes.removeAllElements();
    }
}
