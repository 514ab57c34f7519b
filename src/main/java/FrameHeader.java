import java.io.InputStream;

/**
 * The baseline frame header (SOF0): image size and, indexed by component id, each component's
 * sampling factors and quantization table.
 */
final class FrameHeader
{
	FrameComponent[] components;
	int width;
	int height;
	private int length;
	private int precision;
	private int componentCount;
	private JpegDecoder decoder;

	FrameHeader(JpegDecoder decoder)
	{
		this.decoder = decoder;
	}

	/**
	 * length counts its own 2 bytes: 8 plus 3 per component.
	 */
	final int readFrame(InputStream stream, int marker)
	{
		int offset = 0;

		this.length = JpegDecoder.readMarkerWord(stream);
		offset += 2;
		this.precision = JpegDecoder.readMarkerByte(stream);
		offset++;
		this.height = JpegDecoder.readMarkerWord(stream);
		offset += 2;
		this.width = JpegDecoder.readMarkerWord(stream);
		offset += 2;
		this.componentCount = JpegDecoder.readMarkerByte(stream);
		offset++;
		if (this.componentCount > 3)
		{
			JpegDecoder.failWith("ERROR: frame header format error [Nf>3]");
		}
		// indexed by component id (normally 1 to 3)
		this.components = new FrameComponent[4];

		for (int i = 0; i < this.componentCount; i++)
		{
			if (offset > this.length)
			{
				JpegDecoder.failWith("ERROR: frame header format error");
			}
			int id = JpegDecoder.readMarkerByte(stream);
			offset++;
			if (id > 3)
			{
				JpegDecoder.failWith("ERROR: frame header format error [component id]");
			}
			FrameComponent c = new FrameComponent(this.decoder);
			c.componentId = id;
			int v = JpegDecoder.readMarkerByte(stream);
			offset++;
			// High nibble is the horizontal and low nibble the vertical sampling factor.
			c.hSamplingFactor = v >> 4;
			c.vSamplingFactor = v & 0xf;
			c.quantTableId = JpegDecoder.readMarkerByte(stream);
			offset++;
			this.components[id] = c;
		}

		if (offset != this.length)
		{
			JpegDecoder.failWith("ERROR: frame header format error [count!=Lf]");
		}

		return 1;
	}
}
