/**
 * Mutable state for one JpegDecoder: the current component index, four DC and four AC predictor
 * slots, and four 64-entry integer tables.
 */
final class DecoderState
{
	int currentComponent;
	int[] dcPredictors;
	int[] acPredictors;
	int[][] quantTables;
	final JpegDecoder owner;

	public DecoderState(JpegDecoder decoder)
	{
		this.owner = decoder;
		this.dcPredictors = new int[4];
		this.acPredictors = new int[4];
		this.quantTables = new int[4][64];
		this.acPredictors[0] = 0;
		this.acPredictors[1] = 0;
		this.acPredictors[2] = 0;
		this.acPredictors[3] = 0;
	}
}
