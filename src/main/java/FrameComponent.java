/**
 * Field holder for one frame component's id, sampling factors and table id.
 */
final class FrameComponent
{
	int componentId;
	int hSamplingFactor;
	int vSamplingFactor;
	int quantTableId;

	FrameComponent(JpegDecoder decoder) {}
}
