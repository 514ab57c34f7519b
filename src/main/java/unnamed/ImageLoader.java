/*
 * Turns a downloaded byte array into something drawable, choosing by its first byte. The result is
 * a single Image, a grid of tiles cut from a header-footer-tile container, or, when
 * AppController.lowMemory is set, a fixed 4 by 4 grid decoded on demand through ImageDecoder.
 * setData accepts bytes only for the current taskId and decodes them at once. decode records the
 * outcome in state, asks the canvas to repaint and sets ready. updateViewport then decodes the
 * tiles inside the visible window and drops the rest, so only visible tiles stay in memory.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader implements Runnable
{
	/**
	 * setData ignores any bytes whose id differs from this value.
	 */
	public long taskId;
	public byte state;
	public Image image;
	public byte data[];
	public Image tiles[][];
	public TileDecoder tileDecoder;
	/**
	 * Decoder table for the tiled low-memory path; it is allocated once as 64 by 6 and reused by
	 * later decodes.
	 */
	public short table[][];
	public boolean ready;
	
	public ImageLoader()
	{
		super();
		taskId = 0L;
		state = 0;
		image = null;
		data = null;
		tiles = null;
		tileDecoder = null;
		table = null;
		ready = false;
	}

	/**
	 * Leaves taskId, ready, tileDecoder and table untouched.
	 */
	public final void reset()
	{
		this.image = null;
		this.data = null;
		this.tiles = null;
		this.state = STATE_NONE;
	}

	public final void run()
	{
		decode();
	}

	private synchronized void decode()
	{
		if (data != null)
		{
			try
			{
				// State starts at STATE_NONE, so an unmatched first byte ends there.
				state = STATE_NONE;
				switch (data[0]&0xff)
				{
				default:
					data = null;
					break;
	
				case 0: 
					data = null;
					break;
	
				case 1: 
					state = STATE_RETRY;
					data = null;
					break;
	
				case 71: 
				case 137: 
					try
					{
						state = STATE_SIMPLE_IMAGE;
						image = Image.createImage(data, 0, data.length);
						data = null;
					}
					catch (Exception exception)
					{
						exception.printStackTrace();
						new StringBuffer("_do_check createImage ").append(taskId).append(" ").append(exception.toString()).toString();
						state = STATE_NONE;
					}
					break;
	
				case 255: 
					// In this branch data is kept, because updateViewport decodes each tile from
					// it later; the other branches drop it once handled.
					if (AppController.lowMemory)
					{
						state = STATE_TILED_JPEG;
						tiles = new Image[4][4];
						try
						{
							ImageDecoder imagedecoder = new ImageDecoder();
							if (table == null)
							{
								table = new short[64][6];
							}
							ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
							imagedecoder.loadTable(bytearrayinputstream, table);
							bytearrayinputstream.close();
						}
						catch (Exception exception1)
						{
							exception1.printStackTrace();
						}
					}
					else
					{
						state = STATE_SIMPLE_IMAGE;
						image = Image.createImage(data, 0, data.length);
						data = null;
					}
					break;
	
				case 2: 
					state = STATE_TILED_GIF;
					// The grid size comes from bytes 2 and 3, the same row and column counts that
					// parse reads.
					tiles = new Image[data[2]][data[3]];
					tileDecoder = new TileDecoder();
					if (!tileDecoder.parse(data))
					{
						state = STATE_NONE;
					}
					data = null;
					break;
				}
			}
			catch (Exception exception2)
			{
				exception2.printStackTrace();
				new StringBuffer("Create Image failed ").append(exception2.toString()).toString();
				state = STATE_NONE;
			}
		}

		((GameView)(AppController.canvas)).requestRepaint();
		ready = true;
	}

	/**
	 * Decodes bytes[i..i+j) as one image and returns null for an unknown first byte or any
	 * failure; the first branch retries once after System.gc() when creation throws.
	 */
	private static Image decodeImage(byte bytes[], int i, int j)
	{
		try
		{
			switch (bytes[0]&0xff)
			{
			case 71: // 'G'
			case 137: // '\211'
					System.out.println("Create Image sdf");
				  try
				  {
				     return Image.createImage(bytes, i, j);
				  }
				  catch (Exception ex)
				  {
				     System.gc();
				     return Image.createImage(bytes, i, j);
				  }

			case 255: // 'ÿ'
				if (AppController.lowMemory)
				{
					ImageDecoder imagedecoder = new ImageDecoder();
					PixelBuffer pixelbuffer = new PixelBuffer();
					imagedecoder.decodeFull(new ByteArrayInputStream(bytes, i, j), pixelbuffer);
					return Image.createRGBImage(pixelbuffer.pixels, pixelbuffer.width, pixelbuffer.width, false);
				}
				else
				{
					return Image.createImage(bytes, i, j);
				}
				
			case 0:
		      default:
					return null;
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			new StringBuffer("create Image ").append(exception.toString()).toString();
		}

		return null;
	}

	public final void setData(byte bytes[], long l)
	{
		if (l == taskId)
		{
			data = bytes;
			redecode();
		}
	}

	/**
	 * i and j are the first visible column and row, and k and l are the column and row counts.
	 * E.g. (1, 0, 2, 1) keeps tiles [0][1] and [0][2], decoding them if missing, and sets every
	 * other tile to null. Other states do nothing.
	 */
	public final void updateViewport(int i, int j, int k, int l)
	{
		if (state == STATE_TILED_GIF)
		{
			if (tileDecoder == null)
			{
				return;
			}

			for (int row = 0; row < tiles.length; row++)
			{
				for (int col = 0; col < tiles[0].length; col++)
				{
					if (col >= i && col < i + k && row >= j && row < j + l)
					{
					  if (tiles[row][col] == null)
					  {
              byte bytes[];
              // Each tile is decoded from the header, its own bytes and the footer, joined by
              // getTileBytes.
              tiles[row][col] = decodeImage(bytes = tileDecoder.getTileBytes(row, col), 0, bytes.length);
					  }
					  continue;
					}
					tiles[row][col] = null;
				}
			}

			return;
		}

		if (state == STATE_TILED_JPEG)
		{
			if (data == null)
			{
				return;
			}

			ImageDecoder imagedecoder = null;
			PixelBuffer pixelbuffer = null;
			for (int row = 0; row < 4; row++)
			{
				for (int col = 0; col < 4; col++)
				{
					if (col >= i && col < i + k && row >= j && row < j + l)
					{
						if (tiles[row][col] == null)
						{
							if (state == STATE_TILED_GIF)
							{
								int offset = CommonUtils.readBigEndianInt(data, (row * 4 + col) * 4);
								int length = CommonUtils.readBigEndianInt(data, (row * 4 + col) * 4 + 4) - offset;
								tiles[row][col] = decodeImage(data, offset, length);
							}
							else if (state == STATE_TILED_JPEG)
							{
								// A fresh stream over the whole data is made for each tile, and
								// decodeTile is given the tile index col + row * 4.
								ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data, 0, data.length);
								// Header reading and the 64 by 64 buffer happen once per call and
								// are shared by all tiles decoded in it.
								if (imagedecoder == null)
								{
									imagedecoder = new ImageDecoder();
									imagedecoder.readHeader(bytearrayinputstream, true);
									pixelbuffer = new PixelBuffer();
									pixelbuffer.allocate(64, 64);
								}
								try
								{
									System.currentTimeMillis();
									imagedecoder.decodeTile(bytearrayinputstream, col + row * 4, table, pixelbuffer);
									tiles[row][col] = Image.createRGBImage(pixelbuffer.pixels, pixelbuffer.width, pixelbuffer.width, false);
								}
								catch (Exception exception)
								{
									exception.printStackTrace();
								}
							}
						}
					}
					else
					{
						tiles[row][col] = null;
					}
				}
			}

			return;
		}
		else
		{
			return;
		}
	}

	private void redecode()
	{
		decode();
	}

	public static final byte STATE_NONE = 0;
	public static final byte STATE_RETRY = 1;
	public static final byte STATE_SIMPLE_IMAGE = 2;
	public static final byte STATE_TILED_JPEG = 4;
	public static final byte STATE_TILED_GIF = 3;
		
	// 分块图像数据：公共头、公共尾以及各块的数据
	private static final class TileDecoder
	{
		public byte header[];
		public byte footer[];
		public byte tileData[][][];
		
		public TileDecoder()
		{
			header = null;
			footer = null;
			tileData = null;
		}
		
		/**
		 * Returns a new array laid out as header, tile (row i, column j), footer; a missing header
		 * or footer adds nothing.
		 */
		public final byte[] getTileBytes(int i, int j)
		{
			int k = 0;
			if (header != null)
			{
				k += header.length;
			}

			if (footer != null)
			{
				k += footer.length;
			}

			k += tileData[i][j].length;
			byte abyte0[] = new byte[k];
			k = 0;
			if (header != null)
			{
				System.arraycopy(header, 0, abyte0, k, header.length);
				k += header.length;
			}

			System.arraycopy(tileData[i][j], 0, abyte0, k, tileData[i][j].length);
			k += tileData[i][j].length;
			if (footer != null)
			{
				System.arraycopy(footer, 0, abyte0, k, footer.length);
			}

			return abyte0;
		}

		/**
		 * Layout: a skipped byte, a flag byte, the row count and the column count. Flag bit 2 adds
		 * a header and bit 1 adds a footer, each prefixed by a big-endian 16-bit length. The tiles
		 * follow row by row, each also length-prefixed. Any read exception makes it return false.
		 */
		public final boolean parse(byte abyte0[])
		{
			try
			{
				ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
				DataInputStream datainputstream;
				datainputstream = new DataInputStream(bytearrayinputstream);
				datainputstream.read();
				int i;
				int flags;
				int j;
				int k;
				flags = datainputstream.read();
				j = datainputstream.read();
				k = datainputstream.read();
				if ((flags & 2) != 0)
				{
					header = new byte[datainputstream.readShort()];
					datainputstream.read(header);
				}
				if ((flags & 1) != 0)
				{
					footer = new byte[datainputstream.readShort()];
					datainputstream.read(footer);
				}
				tileData = new byte[j][k][];
				for (i = 0; i < j; i++)
				{
					for (int m = 0; m < k; m++)
					{
						tileData[i][m] = new byte[datainputstream.readShort()];
						datainputstream.read(tileData[i][m]);
					}

				}

				return true;
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}

			return false;
		}
	}
}
