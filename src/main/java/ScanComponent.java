/**
 * Field holder for one scan component's id and its two table selectors.
 */
final class ScanComponent
{
	int componentId;
	int dcTable;
	int acTable;

	ScanComponent(JpegDecoder decoder) {}
}
