/**
 * Pairs an int width, starting at 0, with a text, starting empty.
 */
final class Counter
{
	int width = 0;
	String text = "";
}
