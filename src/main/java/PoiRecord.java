/**
 * Five numbers start at 0 and two labels at null. The parser argument is not kept.
 */
final class PoiRecord
{

	int number1 = 0;
	int number2 = 0;
	int number3 = 0;
	int number4 = 0;
	int number5 = 0;
	String label1 = null;
	String label2 = null;

	PoiRecord(PoiParser parser)
	{
	}
}
