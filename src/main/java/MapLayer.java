/**
 * Contract for a named, described map layer holding indexed track points and rows, with bounds, a
 * current point and insertion at an index.
 */
public interface MapLayer {

	public String getName();
	public void setName( String new_name );

	public String getDescription();
	public void setDescription( String new_description );

	public IntRect getBounds();
	public TrackPoint getCurrent();
	public TrackPoint getItem( int index );
	public GpsWaypoint getRow( int index );
	public int getCount();
	public TrackPoint addItem( int index, String name, int x, int y, int value, Waypoint waypoint );
}
