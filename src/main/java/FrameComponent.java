/**
 * The decoder argument is not stored.
 */
final class FrameComponent
{
	int componentId;
	int horizontalSampling;
	int verticalSampling;

	FrameComponent(JpegDecoder decoder) {}
}
