/*
 * Converts integer geographic positions to projected positions and back, correcting each one by an
 * offset that is bilinearly interpolated from a 31 by 31 window of two-component short values. One
 * static instance holds that window and the index, factor and override tables, which are read
 * lazily from bundled resources, so every call shares the same state and may replace it.
 * correctPosition and inversePosition both call loadArea, which rebuilds the window only when the
 * point has left it. To rebuild, loadArea fetches four rows through loadChunk, which decodes
 * packed chunks with parseChunk, readPackedInt and readIntArray. It then fills the remaining rows
 * by interpolation, extrapolation and overrides. After any exception the origin is reset, so the
 * next call rebuilds the window.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class TerrainGrid
{
	/**
	 * Read lazily from f.dat as 356 float pairs, one per 10000-unit band above 1800000, and used
	 * only to extrapolate missing cells; null until first needed.
	 */
	private float[][] correctionFactors;
	/**
	 * Pairs of byte offset and byte length into d.dat, one pair per band, so 712 ints cover 356
	 * bands; read on the first loadChunk.
	 */
	private int[] chunkIndex;
	/**
	 * Rows of lon/1000, lat/1000, component 0 and component 1 from g.dat; these replace computed
	 * cells that fall inside the window.
	 */
	private short[][] overrides;
	/**
	 * Indexed [row][col][component], with row stepping latitude and col stepping longitude by 1000
	 * from originY and originX, so 31 cells span 30000 units; component 0 feeds the x offset and
	 * component 1 the y offset.
	 */
	private short[][][] grid;
	/**
	 * Integer.MIN_VALUE means no window is loaded, because the containment test in loadArea then
	 * fails for every covered longitude.
	 */
	private int originX;
	private int originY;
	/**
	 * Fixed at class load: above 5000000 free bytes, d.dat is kept in memory and decoded chunks
	 * are cached; otherwise the resource is reopened for each chunk.
	 */
	private static boolean cacheEnabled;
	/**
	 * Decoded chunks keyed by the Integer latitude passed to loadChunk; cleared completely once it
	 * holds more than 20, so it never exceeds 21.
	 */
	private Hashtable chunkCache;
	private byte[] chunkData;
	/**
	 * All calls to the static entry points read and replace this one window.
	 */
	private static TerrainGrid instance;
	
	public TerrainGrid()
	{
		this.correctionFactors = null;
		this.chunkIndex = null;
		this.overrides = null;
		this.grid = new short[31][31][2];
		this.originX = Integer.MIN_VALUE;
		this.originY = Integer.MIN_VALUE;
		this.chunkCache = new Hashtable();
		this.chunkData = null;
	}
	
	/**
	 * Rewrites p in place and returns it. p is always projected by GeoUtil.geoToMercator; an
	 * interpolated offset is added only when loadArea accepts p, so points outside the coverage
	 * box get the plain projection.
	 */
	public static IntPoint correctPosition(IntPoint p)
	{
		try
		{
			IntPoint mercator = GeoUtil.geoToMercator(p.x, p.y);
			if (TerrainGrid.instance.loadArea(p.x, p.y))
			{
				// Position inside the 1000-unit cell, e.g. x 7351250 gives 7351.25 - 7351 = 0.25.
				final double xFrac = p.x / 1000.0 - p.x / 1000;
				final double yFrac = p.y / 1000.0 - p.y / 1000;
				// originY sits 1000 above a band start, so for lat 2345678 and originY 2331000 the
				// row is 14.
				final int row = (p.y - TerrainGrid.instance.originY) / 1000;
				final int col = (p.x - TerrainGrid.instance.originX) / 1000;
				if (row >= 0 && row < TerrainGrid.instance.grid.length && col >= 0 && col < TerrainGrid.instance.grid[0].length)
				{
					// Left column weighted by yFrac, then the right column is added only when
					// xFrac is nonzero, so column col+1 is read only when it carries weight; with
					// yFrac 0 just the top right cell is used.
					double dx = (TerrainGrid.instance.grid[row][col][0] * (1.0 - yFrac) + TerrainGrid.instance.grid[row + 1][col][0] * yFrac) * (1.0 - xFrac);
					if (xFrac != 0.0)
					{
						if (yFrac == 0.0)
						{
							dx += TerrainGrid.instance.grid[row][col + 1][0] * xFrac;
						}
						else
						{
							dx += (TerrainGrid.instance.grid[row][col + 1][0] * (1.0 - yFrac) + TerrainGrid.instance.grid[row + 1][col + 1][0] * yFrac) * xFrac;
						}
					}
					// Component 1 uses the same scheme with the axes swapped, reading row+1 only
					// when yFrac is nonzero.
					double dy = (TerrainGrid.instance.grid[row][col][1] * (1.0 - xFrac) + TerrainGrid.instance.grid[row][col + 1][1] * xFrac) * (1.0 - yFrac);
					if (yFrac != 0.0)
					{
						if (xFrac == 0.0)
						{
							dy += TerrainGrid.instance.grid[row + 1][col][1] * yFrac;
						}
						else
						{
							dy += (TerrainGrid.instance.grid[row + 1][col][1] * (1.0 - xFrac) + TerrainGrid.instance.grid[row + 1][col + 1][1] * xFrac) * yFrac;
						}
					}
					// Both components use the same scale factor before rounding, but the x offset
					// is added and the y offset subtracted.
					mercator.x += GeoUtil.round(dx * 0.5364418029785156);
					mercator.y -= GeoUtil.round(dy * 0.5364418029785156);
				}
			}
			p.x = mercator.x;
			p.y = mercator.y;
		}
		catch (Exception ex)
		{
			// The window may be half rebuilt at this point, so clearing the origin forces a full
			// rebuild next time; p is returned unchanged if the failure came before the final
			// writes.
			TerrainGrid.instance.originX = Integer.MIN_VALUE;
			TerrainGrid.instance.originY = Integer.MIN_VALUE;
			ex.printStackTrace();
		}
		return p;
	}
	
	/**
	 * Writes the geographic estimate into mercator and returns it. A first guess comes from
	 * projecting back, subtracting the offset interpolated there and projecting back again;
	 * repeated forward corrections then refine it.
	 */
	public static IntPoint inversePosition(final IntPoint mercator)
	{
		try
		{
			IntPoint p = GeoUtil.mercatorToGeo(mercator.x, mercator.y);
			if (TerrainGrid.instance.loadArea(p.x, p.y))
			{
				final double xFrac = p.x / 1000.0 - p.x / 1000;
				final double yFrac = p.y / 1000.0 - p.y / 1000;
				final int row = (p.y - TerrainGrid.instance.originY) / 1000;
				final int col = (p.x - TerrainGrid.instance.originX) / 1000;
				// Full bilinear form with no zero-fraction shortcuts, so all four surrounding
				// cells are always read.
				final double dx = (TerrainGrid.instance.grid[row][col][0] * (1.0 - yFrac) + TerrainGrid.instance.grid[row + 1][col][0] * yFrac) * (1.0 - xFrac) + (TerrainGrid.instance.grid[row][col + 1][0] * (1.0 - yFrac) + TerrainGrid.instance.grid[row + 1][col + 1][0] * yFrac) * xFrac;
				final double dy = (TerrainGrid.instance.grid[row][col][1] * (1.0 - xFrac) + TerrainGrid.instance.grid[row][col + 1][1] * xFrac) * (1.0 - yFrac) + (TerrainGrid.instance.grid[row + 1][col][1] * (1.0 - xFrac) + TerrainGrid.instance.grid[row + 1][col + 1][1] * xFrac) * yFrac;
				// Signs are opposite to correctPosition, and 0.5 is added before rounding.
				p.x = mercator.x - GeoUtil.round(dx * 0.5364418029785156 + 0.5);
				p.y = mercator.y + GeoUtil.round(dy * 0.5364418029785156 + 0.5);
				p = GeoUtil.mercatorToGeo(p.x, p.y);
			}
			// A separate object is needed because correctPosition overwrites p on every pass.
			final IntPoint result = new IntPoint(p.x, p.y);
			// Refine the estimate by running the forward correction a few times
			for (int i = 0; i < 5; ++i)
			{
				p.x = result.x;
				p.y = result.y;
				correctPosition(p);
				// If the forward result lands within 5 units on both axes, the loop stops;
				// otherwise the residual moves the estimate, e.g. landing 12 above the target in x
				// lowers result.x by 12. After five passes the last estimate stands.
				if (Math.abs(p.x - mercator.x) < 5 && Math.abs(p.y - mercator.y) < 5)
				{
					break;
				}
				result.x += mercator.x - p.x;
				result.y += mercator.y - p.y;
			}
			mercator.x = result.x;
			mercator.y = result.y;
			return mercator;
		}
		catch (Exception ex)
		{
			// Same recovery as in correctPosition; mercator is returned as it was at the failure.
			TerrainGrid.instance.originX = Integer.MIN_VALUE;
			TerrainGrid.instance.originY = Integer.MIN_VALUE;
			ex.printStackTrace();
		}
		return mercator;
	}
	
	/**
	 * Copies the entries of dif whose longitude lies in [start, end] into row at index (longitude
	 * - start) / 1000, e.g. start 7335000 and longitude 7340000 give index 5. The loop stops at
	 * the first entry past end, so dif must be in ascending longitude; later entries overwrite
	 * earlier ones at the same index.
	 */
	private static void fillGrid(final short[][] row, final int[][] dif, final int start, final int end)
	{
		int i = 0;
        while (i < dif.length)
        {
            final int[] values = dif[i];
            if (values[0] >= start)
            {
                if (dif[i][0] > end)
                {
                    break;
                }
                final int index = (dif[i][0] - start) / 1000;
                row[index][0] = (short)dif[i][1];
                row[index][1] = (short)dif[i][2];
            }
            ++i;
        }
	}
	
	private float[] getCorrectionFactors(final int lat) throws IOException
	{
		// Only latitudes 1000 past a multiple of 10000 have factors, and all others get null; e.g.
		// 1821000 maps to index 2.
		if (lat % 10000 == 1000)
		{
			if (this.correctionFactors == null)
			{
				this.correctionFactors = new float[356][2];
				final InputStream stream = Utils.openResource("/res/b/f.dat");
				final DataInputStream f = new DataInputStream(stream);
				for (int i = 0; i < this.correctionFactors.length; ++i)
				{
					this.correctionFactors[i][0] = f.readFloat();
					this.correctionFactors[i][1] = f.readFloat();
				}
				stream.close();
			}
			return this.correctionFactors[(lat - 1800000) / 10000];
		}
		return null;
	}
	
	/**
	 * Returns the decoded entries of the band that lat selects, or null when that band lies past
	 * the index. Cached results are keyed by lat itself, so two latitudes that select the same
	 * band are stored separately.
	 */
	private int[][] loadChunk(final int lat) throws IOException
	{
		if (TerrainGrid.cacheEnabled)
		{
			final Integer key = new Integer(lat);
			if (this.chunkCache.containsKey(key))
			{
				return (int[][])this.chunkCache.get(key);
			}
		}
		if (this.chunkIndex == null)
		{
			this.chunkIndex = new int[712];
			final InputStream stream = Utils.openResource("/res/b/b.dat");
			final DataInputStream b = new DataInputStream(stream);
			for (int i = 0; i < this.chunkIndex.length; ++i)
			{
				this.chunkIndex[i] = b.readInt();
			}
			stream.close();
		}
		// Worked example: 1801000 gives band 0 and 2331000 gives band 53.
		final int band = (lat - 1800000 - 1000) / 10000;
		// Slot band*2 holds the byte offset and slot band*2+1 holds the length.
		if (band << 1 >= this.chunkIndex.length)
		{
			return null;
		}
		if (TerrainGrid.cacheEnabled)
		{
			if (this.chunkData == null)
			{
				final InputStream stream2 = Utils.openResource("/res/b/d.dat");
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[4096];
				int count;
				while ((count = stream2.read(buffer)) != -1)
				{
					bytes.write(buffer, 0, count);
				}
				this.chunkData = bytes.toByteArray();
				stream2.close();
			}
			// Each call makes a fresh stream over the shared bytes, so the skip always counts from
			// the start of d.dat.
			final ByteArrayInputStream stream3 = new ByteArrayInputStream(this.chunkData);
			stream3.skip(this.chunkIndex[band << 1]);
			final byte[] data = new byte[this.chunkIndex[(band << 1) + 1]];
			stream3.read(data);
			final int[][] result = parseChunk(data);
			stream3.close();
			// Clearing everything rather than evicting one entry bounds memory with no ordering
			// bookkeeping.
			if (this.chunkCache.size() > 20)
			{
				this.chunkCache.clear();
			}
			this.chunkCache.put(new Integer(lat), result);
			return result;
		}
		// Without the cache, d.dat is reopened for every chunk, and skipFully is used because a
		// single skip may move fewer bytes than asked.
		final InputStream stream4 = Utils.openResource("/res/b/d.dat");
		skipFully(stream4, this.chunkIndex[band << 1]);
		final byte[] data2 = new byte[this.chunkIndex[(band << 1) + 1]];
		new DataInputStream(stream4).readFully(data2);
		final int[][] result2 = parseChunk(data2);
		stream4.close();
		return result2;
	}
	
	private static void skipFully(final InputStream in, long n) throws IOException
	{
		// If skip makes no progress, reading one byte tells a stalled stream from end of stream;
		// only end of stream throws EOFException.
		while (n > 0)
		{
			final long skipped = in.skip(n);
			if (skipped > 0)
			{
				n -= skipped;
			}
			else if (in.read() < 0)
			{
				throw new EOFException();
			}
			else
			{
				--n;
			}
		}
	}
	
	/**
	 * Returns false outside the fixed coverage box and true at once when the point lies strictly
	 * inside the current window; otherwise it rebuilds the whole window and returns true, so a
	 * point exactly on the window edge also triggers a rebuild.
	 */
	private boolean loadArea(final int lon, final int lat) throws IOException
	{
		if (lon > 13479000 || lon < 7350000 || lat < 1800000 || lat > 5358000)
		{
			return false;
		}
		if (lon > this.originX && lat > this.originY && lon < this.originX + 30000 && lat < this.originY + 30000)
		{
			return true;
		}
		// -32768 marks a cell with no value yet; each later pass tests for it, and the last pass
		// turns any that remain into 0.
		for (int i = 0; i < this.grid.length; ++i)
		{
			for (int j = 0; j < this.grid[0].length; ++j)
			{
				this.grid[i][j][0] = -32768;
				this.grid[i][j][1] = -32768;
			}
		}
		int[][] additional = null;
		// Starts one band below lat's band: lat 2345678 gives (234 - 1) * 10000 + 1000 = 2331000,
		// so the window spans 2331000 to 2361000 and contains lat.
		int chunkLat = (lat / 10000 - 1) * 10000;
		if (chunkLat < 1800000)
		{
			chunkLat = 1801000;
		}
		else
		{
			chunkLat += 1000;
		}
		this.originY = chunkLat;
		// This centres the window on the grid cell of lon.
		this.originX = lon / 1000 * 1000 - 15000;
		// The four calls select consecutive bands, e.g. 2331000, 2342000, 2352000 and 2362000 give
		// bands 53 to 56, filling rows 0, 10, 20 and 30; a band past the index leaves its row at
		// -32768.
		additional = this.loadChunk(chunkLat);
		if (additional != null)
		{
			// Only longitudes from originX to originX + 30000 are kept, which gives the 31 columns
			// around lon.
			fillGrid(this.grid[0], additional, this.originX, this.originX + 30000);
		}
		additional = this.loadChunk(chunkLat + 11000);
		if (additional != null)
		{
			fillGrid(this.grid[10], additional, this.originX, this.originX + 30000);
		}
		additional = this.loadChunk(chunkLat + 21000);
		if (additional != null)
		{
			fillGrid(this.grid[20], additional, this.originX, this.originX + 30000);
		}
		additional = this.loadChunk(chunkLat + 31000);
		if (additional != null)
		{
			fillGrid(this.grid[30], additional, this.originX, this.originX + 30000);
		}
		// Interpolate the rows between the loaded rows 0, 10, 20 and 30
		for (int k = 1; k < 30; ++k)
		{
			if (k % 10 != 0)
			{
				// For k = 13 the bounding rows are 10 and 20 and the weight is 0.3, so the cell
				// becomes row10 + 0.3 * (row20 - row10), truncated to short; if either bound is
				// missing, the cell stays -32768.
				int nearestIndex0 = k / 10 * 10;
				int nearestIndex2 = (k / 10 + 1) * 10;
				final int nearestIndex3 = k;
				final int nearestIndex4 = nearestIndex2;
				final int nearestIndex5 = nearestIndex0;
				final TerrainGrid self = this;
				final double skf = (nearestIndex3 - nearestIndex5) / (double)(nearestIndex4 - nearestIndex5);
				for (int l = 0; l < self.grid[0].length; ++l)
				{
					if (self.grid[nearestIndex5][l][0] != -32768 && self.grid[nearestIndex4][l][0] != -32768)
					{
						self.grid[nearestIndex3][l][0] = (short)(self.grid[nearestIndex5][l][0] + (self.grid[nearestIndex4][l][0] - self.grid[nearestIndex5][l][0]) * skf);
					}
					if (self.grid[nearestIndex5][l][1] != -32768 && self.grid[nearestIndex4][l][1] != -32768)
					{
						self.grid[nearestIndex3][l][1] = (short)(self.grid[nearestIndex5][l][1] + (self.grid[nearestIndex4][l][1] - self.grid[nearestIndex5][l][1]) * skf);
					}
				}
			}
		}
		// Extrapolate still missing cells from the nearest loaded row
		for (int k = 0; k < this.grid[0].length; ++k)
		{
			for (int l = 0; l < this.grid.length; ++l)
			{
				if (l % 10 != 0)
				{
					if (this.grid[l][k][0] == -32768 || this.grid[l][k][1] == -32768)
					{
						int nearestIndex0 = l / 10 * 10;
						final int nearestIndex2 = nearestIndex0 + 10;
						// Uses the loaded row below unless that is row 0, otherwise the row above,
						// checking only component 0 of the source. Component 0 grows in proportion
						// to itself: source 100, three rows away with factors[0] 0.01, gives 103.
						// Component 1 moves by factors[1] per row; above the source l -
						// nearestIndex2 is negative, so the step reverses.
						if (nearestIndex0 > 0 && this.grid[nearestIndex0][k][0] != -32768)
						{
							final float[] factors = this.getCorrectionFactors(chunkLat + nearestIndex0 * 1000);
							this.grid[l][k][0] = (short)GeoUtil.round(this.grid[nearestIndex0][k][0] + this.grid[nearestIndex0][k][0] * (l - nearestIndex0) * factors[0]);
							this.grid[l][k][1] = (short)GeoUtil.round(this.grid[nearestIndex0][k][1] + (l - nearestIndex0) * factors[1]);
						}
						else if (this.grid[nearestIndex2][k][0] != -32768)
						{
							final float[] factors = this.getCorrectionFactors(chunkLat + nearestIndex2 * 1000);
							this.grid[l][k][0] = (short)GeoUtil.round(this.grid[nearestIndex2][k][0] + this.grid[nearestIndex2][k][0] * (l - nearestIndex2) * factors[0]);
							this.grid[l][k][1] = (short)GeoUtil.round(this.grid[nearestIndex2][k][1] + (l - nearestIndex2) * factors[1]);
						}
					}
				}
			}
		}
		// Read once, on the first rebuild, and kept for every later window.
		if (this.overrides == null)
		{
			this.overrides = new short[655][4];
			final InputStream stream = Utils.openResource("/res/b/g.dat");
			final DataInputStream g = new DataInputStream(stream);
			for (int i2 = 0; i2 < this.overrides.length; ++i2)
			{
				for (int j2 = 0; j2 < this.overrides[0].length; ++j2)
				{
					this.overrides[i2][j2] = g.readShort();
				}
			}
			stream.close();
		}
		for (int i = 0; i < this.overrides.length; ++i)
		{
			// Override coordinates are stored divided by 1000; bounds are inclusive, so indices
			// run 0 to 30, and the override replaces whatever the earlier passes produced.
			final int olon = this.overrides[i][0] * 1000;
			final int olat = this.overrides[i][1] * 1000;
			if (olon >= this.originX && olat >= this.originY && olon <= this.originX + 30000 && olat <= this.originY + 30000)
			{
				this.grid[(olat - this.originY) / 1000][(olon - this.originX) / 1000][0] = this.overrides[i][2];
				this.grid[(olat - this.originY) / 1000][(olon - this.originX) / 1000][1] = this.overrides[i][3];
			}
		}
		// A cell that is still missing becomes 0, so it adds no offset.
		for (int k = 0; k < this.grid[0].length; ++k)
		{
			for (int l = 0; l < this.grid.length; ++l)
			{
				if (this.grid[l][k][0] == -32768)
				{
					this.grid[l][k][0] = 0;
				}
				if (this.grid[l][k][1] == -32768)
				{
					this.grid[l][k][1] = 0;
				}
			}
		}
		return true;
	}
	
	/**
	 * Decodes a chunk into rows of longitude, value 1 and value 2, in stored order. A block with
	 * sz 0 lists explicit short triples with the longitude scaled by 1000. Any other block
	 * describes lutl consecutive columns whose two values are each rebuilt from sine-eased
	 * segments, with per-segment phase shifts and per-step corrections.
	 */
	private static int[][] parseChunk(final byte[] data) throws IOException
	{
		final Vector rows = new Vector();
		final ByteArrayInputStream stream = new ByteArrayInputStream(data);
		final DataInputStream f = new DataInputStream(stream);
		final int n = readPackedInt(f);
		for (int i = 0; i < n; ++i)
		{
			readPackedInt(f);
			// lutl is the number of entries or columns in the block; the packed value before it is
			// read only to advance the stream.
			final int lutl = readPackedInt(f);
			final int sz = f.readByte();
			if (sz == 0)
			{
				for (int j = 0; j < lutl; ++j)
				{
					final int[] row = new int[3];
					for (int k = 0; k < 3; ++k)
					{
						row[k] = f.readShort();
					}
					row[0] *= 1000;
					rows.addElement(row);
				}
			}
			else
			{
				// The first track's header gives the start longitude in thousands, the base value
				// and the offset of the first column.
				int startLongitude = f.readShort() * 1000;
				int latitude = f.readShort();
				int firstColumn = f.readByte() & 0xFF;
				final int[][] grid = new int[lutl][3];
				for (int m = 0; m < lutl; ++m)
				{
					// firstColumn is the index of the first column, so column m sits at startLongitude +
					// (m+firstColumn)*1000.
					grid[m][0] = startLongitude + (m + firstColumn) * 1000;
				}
				Hashtable phases = new Hashtable();
				int nse = readPackedInt(f);
				for (int l = 0; l < nse; ++l)
				{
					// Bits from 6 up give the 1-based segment key, bits 1 to 5 a magnitude of 0 to
					// 31, and bit 0 the sign; e.g. 0x46 means segment 1, +3.
					final short packed = f.readShort();
					final Integer phaseKey = new Integer(packed >> 6);
					final int signum = ((packed & 0x1) == 0x0) ? 1 : -1;
					phases.put(phaseKey, new Integer((packed >> 1 & 0x1F) * signum));
				}
				Hashtable stepAdjust = new Hashtable();
				nse = readPackedInt(f);
				for (int entry = 0; entry < nse; ++entry)
				{
					// Corrections for one segment, one signed byte per step counted from the
					// segment start, added after rounding.
					final int adjustKey = readPackedInt(f);
					final int adjustCount = f.readByte();
					final int[] adjusts = new int[adjustCount];
					for (int step = 0; step < adjustCount; ++step)
					{
						adjusts[step] = f.readByte();
					}
					stepAdjust.put(new Integer(adjustKey), adjusts);
				}
				// readIntArray yields only non-negative values, so direction comes from defdir:
				// every second delta is negated, starting at index 1 when defdir is 1, else at
				// index 0.
				final int defdir = f.readByte();
				readPackedInt(f);
				final int[] lgts = readIntArray(f, false);
				readPackedInt(f);
				final int[] deltas = readIntArray(f, false);
				for (int seg = (defdir == 1) ? 1 : 0; seg < deltas.length; seg += 2)
				{
					final int[] array = deltas;
					final int index = seg;
					array[index] = -array[index];
				}
				// Each segment eases towards the next value along a half sine wave
				int col = 0;
				for (int seg = 0; seg < deltas.length; ++seg)
				{
					final int count = lgts[seg];
					final int delta = deltas[seg];
					// The segment end value is written at the column after its last step. Both
					// bounds are checked here.
					if (col - firstColumn + count >= 0 && col - firstColumn + count < lutl)
					{
						grid[col - firstColumn + count][1] = latitude + delta;
					}
					double shift = 0.0;
					if (phases.containsKey(new Integer(seg + 1)))
					{
						// Phase value v shifts the sine by (pi/2 / count) * v / 16, e.g. count 4
						// and v 16 give pi/8.
						shift = 1.5707963267948966 / count * ((Integer)phases.get(new Integer(seg + 1))).intValue() / 16.0;
					}
					final int[] adjust = (int[])stepAdjust.get(new Integer(seg + 1));
					for (int pos = 0; pos < count; ++pos)
					{
						if (col + pos - firstColumn >= 0 && col + pos - firstColumn < lutl)
						{
							// With shift 0, the value rises from 0 to delta over count steps. For count 4 and
							// delta 8, the values before rounding are 0, about 1.2, 4 and about 6.8.
							double sinValue = Math.sin(-1.5707963267948966 + pos * 3.141592653589793 / count + shift);
							int value = GeoUtil.round(delta * (sinValue + 1.0) / 2.0);
							if (adjust != null && pos < adjust.length)
							{
								value += adjust[pos];
							}
							grid[col + pos - firstColumn][1] = latitude + value;
						}
					}
					// The next segment starts from this segment's end value and column, so the
					// values stay continuous across segments.
					latitude += delta;
					col += count;
				}
				// The second track's start longitude is read and dropped, because the longitudes
				// come from the first track; value 2 is then decoded in the same way.
				f.readShort();
				latitude = f.readShort();
				firstColumn = (f.readByte() & 0xFF);
				phases.clear();
				nse = readPackedInt(f);
				for (int phase = 0; phase < nse; ++phase)
				{
					final short packed2 = f.readShort();
					final Integer phaseKey2 = new Integer(packed2 >> 6);
					final int signum2 = ((packed2 & 0x1) == 0x0) ? 1 : -1;
					phases.put(phaseKey2, new Integer((packed2 >> 1 & 0x1F) * signum2));
				}
				stepAdjust.clear();
				nse = readPackedInt(f);
				for (int entry = 0; entry < nse; ++entry)
				{
					final int adjustKey2 = readPackedInt(f);
					final int adjustCount2 = f.readByte();
					final int[] adjusts2 = new int[adjustCount2];
					for (int step = 0; step < adjustCount2; ++step)
					{
						adjusts2[step] = f.readByte();
					}
					stepAdjust.put(new Integer(adjustKey2), adjusts2);
				}
				final int defdir2 = f.readByte();
				readPackedInt(f);
				final int[] lgts2 = readIntArray(f, false);
				readPackedInt(f);
				final int[] deltas2 = readIntArray(f, false);
				for (int seg = (defdir2 == 1) ? 1 : 0; seg < deltas2.length; seg += 2)
				{
					final int[] array = deltas2;
					final int index = seg;
					array[index] = -array[index];
				}
				int col2 = 0;
				for (int seg2 = 0; seg2 < deltas2.length; ++seg2)
				{
					final int count2 = lgts2[seg2];
					final int delta2 = deltas2[seg2];
					if (col2 - firstColumn + count2 >= 0 && col2 - firstColumn + count2 < lutl)
					{
						grid[col2 - firstColumn + count2][2] = latitude + delta2;
					}
					double shift2 = 0.0;
					if (phases.containsKey(new Integer(seg2 + 1)))
					{
						shift2 = 1.5707963267948966 / count2 * ((Integer)phases.get(new Integer(seg2 + 1))).intValue() / 16.0;
					}
					final int[] adjust2 = (int[])stepAdjust.get(new Integer(seg2 + 1));
					for (int pos2 = 0; pos2 < count2; ++pos2)
					{
						if (col2 + pos2 - firstColumn >= 0 && col2 + pos2 - firstColumn < lutl)
						{
							double sinValue = Math.sin(-1.5707963267948966 + pos2 * 3.141592653589793 / count2 + shift2);
							int value = GeoUtil.round(delta2 * (sinValue + 1.0) / 2.0);
							if (adjust2 != null && pos2 < adjust2.length)
							{
								value += adjust2[pos2];
							}
							grid[col2 + pos2 - firstColumn][2] = latitude + value;
						}
					}
					latitude += delta2;
					col2 += count2;
				}
				// Columns that no segment covered keep 0 in their value slots.
				for (int column = 0; column < grid.length; ++column)
				{
					rows.addElement(grid[column]);
				}
			}
		}
		int[][] result = new int[rows.size()][];
		rows.copyInto(result);
		return result;
	}
	
	// Variable-length integer: the leading bits of the first byte tell how many bytes follow
	private static int readPackedInt(final DataInputStream dis) throws IOException
	{
		// First byte below 0x80 is the value; 0x81 then 0x02 gives (1 << 8) | 2 = 258, and 0xC0
		// 0x01 0x02 also gives 258 over three bytes; a first byte of 0xF0 or above is returned as
		// is.
		final int nextj = dis.readUnsignedByte();
		if ((nextj & 0x80) != 0x0)
		{
			if ((nextj & 0x40) == 0x0)
			{
				return (nextj & 0x7F) << 8 | dis.readUnsignedByte();
			}
			if ((nextj & 0x20) == 0x0)
			{
				return ((nextj & 0x3F) << 8 | dis.readUnsignedByte()) << 8 | dis.readUnsignedByte();
			}
			if ((nextj & 0x10) == 0x0)
			{
				return (((nextj & 0xF) << 8 | dis.readUnsignedByte()) << 8 | dis.readUnsignedByte()) << 8 | dis.readUnsignedByte();
			}
		}
		return nextj;
	}
	
	// Bit-packed values with a list of explicit exceptions, offset by a minimum
	private static int[] readIntArray(final DataInputStream dis, final boolean debug) throws IOException
	{
		// Layout: count, minimum, bit width nb, then the number of exceptions and their position
		// and value pairs with positions stored as deltas, one packed value that is dropped, and
		// finally nb-bit big-endian values for every position that is not an exception.
		final int[] clist = new int[readPackedInt(dis)];
		final int minb = readPackedInt(dis);
		final int nb = readPackedInt(dis);
		final int[][] signList = new int[readPackedInt(dis)][2];
		for (int i = 0; i < signList.length; ++i)
		{
			if (i == 0)
			{
				signList[0][0] = readPackedInt(dis);
			}
			else
			{
				signList[i][0] = signList[i - 1][0] + readPackedInt(dis);
			}
			signList[i][1] = readPackedInt(dis);
		}
		int sptr = -1;
		if (signList.length > 0)
		{
			sptr = 0;
		}
		readPackedInt(dis);
		int buf = 0;
		int lbb = 0;
		final int mask = (1 << nb) - 1;
		for (int j = 0; j < clist.length; ++j)
		{
			// Exception positions must ascend, because sptr only moves forward.
			if (sptr >= 0 && j == signList[sptr][0])
			{
				clist[j] = signList[sptr][1];
				if (++sptr >= signList.length)
				{
					sptr = -1;
				}
			}
			else
			{
				// Bytes are pulled in until at least nb bits are pending; with nb 3 and byte 0xB0
				// this yields 5, then 4, leaving 2 bits.
				for (; lbb < nb; lbb += 8)
				{
					buf <<= 8;
					buf |= (dis.readByte() & 0xFF);
				}
				clist[j] = (buf >> lbb - nb & mask);
				lbb -= nb;
				buf &= (1 << lbb) - 1;
			}
		}
		// minb is added to every entry, exceptions included.
		for (int k = 0; k < clist.length; ++k)
		{
			final int[] array = clist;
			final int n = k;
			array[n] += minb;
		}
		return clist;
	}
	
	static
	{
		// The cache choice depends on free memory at class load and does not change afterwards.
		TerrainGrid.cacheEnabled = (Runtime.getRuntime().freeMemory() > 5000000L);
		TerrainGrid.instance = new TerrainGrid();
	}
}
