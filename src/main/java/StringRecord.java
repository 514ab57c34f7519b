/**
 * Holds a feature's name, description, point and line coordinate text, and time, all as strings
 * starting null.
 */
final class StringRecord
{

	String name = null;
	String description = null;
	String pointCoords = null;
	String lineCoords = null;
	String time = null;

	StringRecord(GeoFile parser)
	{
	}
}
