/**
 * Holds a point's latitude, longitude, elevation, speed, time, name and description, all starting
 * at zero or null.
 */
final class PoiRecord
{

	int lat = 0;
	int lon = 0;
	int ele = 0;
	int speed = 0;
	int time = 0;
	String name = null;
	String desc = null;

	PoiRecord(GeoFile parser)
	{
	}
}
