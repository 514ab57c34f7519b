/*
 * Plain holder for one stop; route search fills only stopName and location.
 */
package unnamed;

public final class BusStop
{
	public int earliestTime;
	public int latestTime;
	public String heads;
	public String stopName;
	public GeoPoint location;
}
