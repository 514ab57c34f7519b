/*
 * Reads a scan header through JpegDecoder's byte helpers into one ScanComponent per declared
 * component, checking the bytes read against the declared length.
 */
import java.io.InputStream;

final class ScanHeader
{
	ScanComponent[] components;
	private int length;
	int componentCount;
	private JpegDecoder decoder;

	ScanHeader(JpegDecoder decoder)
	{
		this.decoder = decoder;
	}

	final int read(InputStream stream)
	{
		// Counts every byte read, including the length word, so a valid header has length 6 + 2n;
		// three components need 12.
		int offset = 0;

		this.length = JpegDecoder.readMarkerWord(stream);
		offset += 2;
		this.componentCount = JpegDecoder.readMarkerByte(stream);
		offset++;
		this.components = new ScanComponent[this.componentCount];

		for (int i = 0; i < this.componentCount; i++)
		{
			this.components[i] = new ScanComponent(this.decoder);
			int v;

			if (offset > this.length)
			{
				JpegDecoder.failWith("ERROR: scan header format error");
			}

			this.components[i].componentId = JpegDecoder.readMarkerByte(stream);
			offset++;
			v = JpegDecoder.readMarkerByte(stream);
			offset++;
			// The high nibble selects the DC table and the low nibble the AC table: 0x10 gives 1
			// and 0.
			this.components[i].dcTable = v >> 4;
			this.components[i].acTable = v & 0xf;
		}

		// the three trailing header bytes are read and discarded
		JpegDecoder.readMarkerByte(stream);
		offset++;
		JpegDecoder.readMarkerByte(stream);
		offset++;
		JpegDecoder.readMarkerByte(stream);
		offset++;

		if (offset != this.length)
		{
			JpegDecoder.failWith("ERROR: scan header format error [count!=Ns]");
		}

		return 1;
	}
}
