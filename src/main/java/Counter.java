/**
 * Text starts as an empty string, never null.
 */
final class Counter
{
	int count = 0;
	String text = "";
}
