/**
 * Five text slots, null until assigned. The parser argument is not kept.
 */
final class StringRecord
{

	String text1 = null;
	String text2 = null;
	String text3 = null;
	String text4 = null;
	String text5 = null;

	StringRecord(PoiParser parser)
	{
	}
}
