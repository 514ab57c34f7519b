/*
 * Disk-backed store of tile bytes keyed by a packed long, kept in block files under cacheDir. Each
 * key is split into zoom, tileX and tileY. Those select a block file, in subdirectories made from
 * bits of the tile coordinates, and an 8-byte index entry in that block. The entry holds the
 * data's file offset and length, and the data itself is appended after the index. Four Block slots
 * cache open files and their index bytes with least-recently-used replacement. Every public access
 * method is synchronized, because the slots, their streams and skipMode are shared.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class TileImageCache extends ResourceCache
{
	/**
	 * -1 means skip cost is not yet measured; smartSkip sets it once to 0 (use skip) or 1 (read
	 * and discard).
	 */
	public int skipMode = -1;
	/**
	 * Each block's index is entriesPerBlock*8 bytes at the start of the file. Data always lies
	 * past it, so a stored offset is never 0, and 0 can mark an empty entry.
	 */
	public int entriesPerBlock = 0;
	public int levelCount = 0;

	public int blockBits = 5;
	public int zoomBase = 20;
	public int zoomOffset = 20;



	/**
	 * Singleton: getInstance creates and registers it; stop clears it so that the next call
	 * rebuilds it from current settings.
	 */
	private static TileImageCache instance = null;



	public String cacheDir = null;


	/**
	 * Fixed at four slots; findBlock and evictBlock both assume exactly four entries.
	 */
	public Block[] blocks = new Block[4];

    private void setZoomParams( int zoomBase, int zoomOffset, int rShift )
    {
        this.zoomBase = zoomBase;
        this.zoomOffset = zoomOffset;
    }


    /**
     * The result is the block-file offset stored for the key. It is 0 when no directory is set,
     * the block is missing or too short, or the tile is absent; 99 when closed; and -1 on any
     * exception.
     */
    public synchronized final int getPriority( long key )
    {
        if ( this.closed ) return 99;

        try
        {
            if ( cacheDir == null )
            {
                App.showTimedMessage("请设置地图缓存目录！");
                return 0;
            }

            // Key layout: zoom in bits 40 and up, tileX in bits 20 to 39, tileY in bits 0 to 19.
            long zoomLevel = (key >> 40);
            long tileX = (key >> 20) & 0xFFFFF;
            long tileY = key & 0xFFFFF;

            // The block id combines zoom, tileX>>blockBits and tileY>>blockBits, so each block
            // covers a square of 2^blockBits by 2^blockBits tiles.
            long blockId = ( (zoomLevel << (zoomBase + zoomOffset - blockBits * 2))
                    + ((tileX >> blockBits) << (zoomBase - blockBits))
                    + ((tileY >> blockBits) << 0));

            String dirName = "";

            // Each level adds bit 4-i of tileX and of tileY. For example, with two levels, tileX
            // 26 and tileY 9 give "10/11/". With the constructor's settings, these are the bits
            // just above the in-block index.
            for ( int i = 0; i < levelCount; i++ )
            {
                dirName += ( ( tileX >> (5 - i - 1) ) & 1 ) ;
                dirName += ( ( tileY >> (5 - i - 1) ) & 1 ) + "/";
            }


            // A cached slot is reused without rereading; otherwise the least recently used slot is
            // closed and reloaded.
            Block block = findBlock( blockId );
            if ( block == null )
            {
                block = evictBlock();
                if ( !block.open( dirName + blockId + ".dat", blockId ) )
                {
                    block.close();
                    return 0;
                }

                // A file shorter than its index is treated as having no tiles.
                if ( block.connection.fileSize() < entriesPerBlock * 8 )
                {
                    new StringBuffer(" Block file size too small ").append(blockId).append(" ").toString();
                    block.close();
                    return 0;
                }
                InputStream input = block.connection.openInputStream();
                try
                {
                    ByteUtils.readFully( input, block.data, 0, entriesPerBlock * 8 );
                }
                finally
                {
                    input.close();
                }
            }


            // The entry index is the low blockBits of tileX shifted up, plus the low blockBits of
            // tileY; with blockBits 3, tileX 26 and tileY 9 give 2*8+1 = 17, whose entry starts at
            // byte 136.
            int idx = ( ( ( 1 << blockBits ) - 1 ) & (int) tileX );
            idx <<= blockBits;
            idx += ( ( ( 1 << blockBits ) - 1 ) & (int) tileY );

            int offset = ByteUtils.readBigEndianInt( block.data, idx * 8 );


            return offset;
        }

        catch ( Exception e )
        {
            new StringBuffer("MapImageCache getOffset:").append( e.toString() ).toString();
            // Failures become -1, which callers can tell apart from the 0 of an absent tile.
            return -1;
        }

    }


    /**
     * Stores the data by appending it to the block file and pointing the tile's index entry at it.
     * Bytes from an earlier store of the same key are left in the file, unreferenced.
     */
    public synchronized final void storeBytes ( long key, byte[] data )
    {
        if ( this.closed ) return;

        try
        {
            if ( cacheDir != null )
            {
                long zoomLevel = (key >> 40);
                long tileX = (key >> 20) & 0xFFFFF;
                long tileY = key & 0xFFFFF;

                long blockId = ( (zoomLevel << (zoomBase + zoomOffset - blockBits * 2))
                        + ((tileX >> blockBits) << (zoomBase - blockBits))
                        + ((tileY >> blockBits) << 0) );

                String dirName = "";

                // Unlike the read paths, this loop creates each missing directory level as the
                // path grows.
                for ( int i = 0; i < levelCount; i++ )
                {
                    dirName += ( ( tileX >> (5 - i - 1) ) & 1 ) ;
                    dirName += ( ( tileY >> (5 - i - 1) ) & 1 ) + "/";

                    FileConnection connection = (FileConnection) Connector.open(cacheDir + dirName);
                    try
                    {
                        if ( connection.exists() == false )
                        {
                            connection.mkdir();
                        }
                    }
                    finally
                    {
                        connection.close();
                    }

                }


                // If the block file does not exist it is created; a file shorter than the index
                // gets a zeroed index written, so every entry starts empty.
                Block block = findBlock( blockId );
                if ( block == null )
                {
                    block = evictBlock();
                    if ( !block.open( dirName + blockId + ".dat", blockId ) )
                    {
                        block.connection.create();
                    }

                    if ( block.connection.fileSize() < entriesPerBlock * 8 )
                    {
                        ByteUtils.clearBytes(block.data);
                        OutputStream output = block.connection.openOutputStream();
                        output.write( block.data, 0, entriesPerBlock * 8 );
                        output.close();
                    }
                    else
                    {
                        InputStream input = block.connection.openInputStream();
                        ByteUtils.readFully( input, block.data, 0, entriesPerBlock * 8 );
                        input.close();
                    }
                }


                int idx = ( ( ( 1 << blockBits ) - 1 ) & (int) tileX );
                idx <<= blockBits;
                idx += ( ( ( 1 << blockBits ) - 1 ) & (int) tileY );

                // The file's current size is where the new data goes, so each store appends.
                int position = (int) block.connection.fileSize();

                // Only this tile's 8-byte entry is rewritten in place, both in the cached index
                // and in the file.
                ByteUtils.writeBigEndianInt( block.data, idx * 8, position );
                ByteUtils.writeBigEndianInt( block.data, idx * 8 + 4, data.length );

                OutputStream output = block.connection.openOutputStream( idx * 8 );
                output.write(block.data, idx * 8, 8);
                output.close();

                output = block.connection.openOutputStream( position );
                output.write( data, 0, data.length );
                output.close();
            }

            else
            {
                App.showTimedMessage("请设置地图缓存目录！");
            }
        }

        catch ( Exception e )
        {
            e.printStackTrace();
        }

    }

    /**
     * Clears the tile's index entry so loads return null; the data bytes stay in the file.
     */
    public synchronized final void discard ( long key )
    {
        if ( this.closed ) return;

        try
        {
            if ( cacheDir == null )
            {
                App.showTimedMessage( "请设置地图缓存目录！");
                return;
            }

		    long zoomLevel = (key >> 40);
            long tileX = (key >> 20) & 0xFFFFF;
            long tileY = key & 0xFFFFF;

			long blockId = ( (zoomLevel << (zoomBase + zoomOffset - blockBits * 2))
				+ ((tileX >> blockBits) << (zoomBase - blockBits))
				+ ((tileY >> blockBits) << 0) );

            String dirName = "";

            for ( int i = 0; i < levelCount; i++ )
            {
                dirName += ( ( tileX >> (5 - i - 1) ) & 1 ) ;
                dirName += ( ( tileY >> (5 - i - 1) ) & 1 ) + "/";
            }




			Block block = findBlock( blockId );
			if ( block == null )
			{
				block = evictBlock();
				if ( !block.open( dirName + blockId + ".dat", blockId ) )
				{
					block.close();
					return;
				}

				if ( block.connection.fileSize() < entriesPerBlock * 8 )
				{
					block.close();
					return;
				}
				InputStream input = block.connection.openInputStream();
				input.read( block.data, 0, entriesPerBlock * 8 );
				input.close();
			}


			int idx = ( ( ( 1 << blockBits ) - 1 ) & (int) tileX );
			idx <<= blockBits;
			idx += ( ( ( 1 << blockBits ) - 1 ) & (int) tileY );

			int offset = ByteUtils.readBigEndianInt( block.data, idx * 8 );
			int length = ByteUtils.readBigEndianInt( block.data, idx * 8 + 4);

			// An entry that is already empty needs no write.
			if ( offset == 0 || length == 0 )
            {
                return;
            }


			ByteUtils.writeBigEndianInt( block.data, idx * 8, 0 );
			ByteUtils.writeBigEndianInt( block.data, idx * 8 + 4, 0 );

			OutputStream output = block.connection.openOutputStream( idx * 8 );
			output.write(block.data, idx * 8, 8);
			output.close();


		}

		catch ( Exception e )
		{
			new StringBuffer("MapImageCache deleteImage:").append( e.toString() ).toString();
		}
    }


    /**
     * Returns the stored bytes, or null when closed, unconfigured, absent, or on any exception,
     * including the RuntimeException from smartSkip.
     */
    public synchronized final byte[] loadBytes ( long key )
    {
        if ( this.closed ) return null;

        try
        {
            if ( cacheDir == null )
            {
                App.showTimedMessage( "请设置地图缓存目录！");
                return null;
            }

            long zoomLevel = (key >> 40);
            long tileX = (key >> 20) & 0xFFFFF;
            long tileY = key & 0xFFFFF;

            long blockId = ( (zoomLevel << (zoomBase + zoomOffset - blockBits * 2))
                    + ((tileX >> blockBits) << (zoomBase - blockBits))
                    + ((tileY >> blockBits) << 0) );

            String dirName = "";

            for ( int i = 0; i < levelCount; i++ )
            {
                dirName += ( ( tileX >> (5 - i - 1) ) & 1 ) ;
                dirName += ( ( tileY >> (5 - i - 1) ) & 1 ) + "/";
            }

            Block block = findBlock( blockId );
            if ( block == null )
            {
                block = evictBlock();
                if ( !block.open( dirName + blockId + ".dat", blockId ) )
                {
                    block.close();
                    return null;
                }

                if ( block.connection.fileSize() < entriesPerBlock * 8 )
                {
                    block.close();
                    return null;
                }
                InputStream input = block.connection.openInputStream();
                ByteUtils.readFully( input, block.data, 0, entriesPerBlock * 8 );
                input.close();
            }


            int idx = ( ( ( 1 << blockBits ) - 1 ) & (int) tileX );
            idx <<= blockBits;
            idx += ( ( ( 1 << blockBits ) - 1 ) & (int) tileY );

            int offset = ByteUtils.readBigEndianInt( block.data, idx * 8 );

            // Offset 0 marks an empty entry, since data always follows the index.
            if ( offset > 0 )
            {
                int length = ByteUtils.readBigEndianInt( block.data, idx * 8 + 4);
                byte[] file = new byte[length];
                // Each block keeps one forward-only stream. It is reused when the wanted data lies
                // at or after its position; otherwise it is reopened at 0.
                if ( block.input == null || block.readOffset > offset )
                {
                    if ( block.input != null )
                    {
                        block.input.close();
                    }
                    block.input = block.connection.openInputStream();
                    block.readOffset = 0;
                }
                int skip = offset - block.readOffset;
                // This is set high before skipping, so that if the skip or the read fails, the
                // next call sees a position past any offset and reopens the stream.
                block.readOffset = Integer.MAX_VALUE;
                smartSkip( block.input, skip );
                ByteUtils.readFully( block.input, file, 0, length );
                // Afterwards the stream sits just past this tile, so a later tile in the same file
                // needs only a short skip.
                block.readOffset = offset + length;

                return file;
            }

            return null;
        }

        catch ( Exception e )
        {
            new StringBuffer("MapImageCache getImage:").append( e.toString() ).toString();
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Advances the stream by the given number of bytes and throws a RuntimeException on failure.
     * The first skip over 40960 bytes also picks the method used for later ones.
     */
    private void smartSkip( InputStream input, int bytes )
	{
		try
		{
			if ( bytes > 0 )
			{
				switch ( skipMode )
				{
				case -1:
					// The test skips 20 KB and then reads 20 KB, consuming 40960 bytes in total,
					// which is why the recursion asks for bytes-40960 with the chosen mode.
					if ( bytes > 40960 )
					{
						long t = System.currentTimeMillis();
						int times = 20 * 1024;
						while ( times > 0 )
						{
							long skipped = input.skip( times );
							if ( skipped <= 0 )
							{
								throw new IOException( "skip returned " + skipped );
							}
							times -= skipped;
						}
						t = System.currentTimeMillis() - t;
						
						long t2 = System.currentTimeMillis();
						byte[] buffer = new byte[1024];
						int i = 0;
						for ( i = 0; i < 20; i++ )
						{
							input.read( buffer, 0, 1024 );
						}
						t2 = System.currentTimeMillis() - t2;
						
						// Reading is chosen unless skip time plus 30% is at most the read time.
						// For example, a 100 ms skip against a 120 ms read gives 130 > 120, so
						// mode 1; a 50 ms skip gives 65, so mode 0.
						if ( t * 1.3 > t2 )
						{
							skipMode = 1;
						}
						else
						{
							skipMode = 0;
						}
						smartSkip( input, bytes - 40960 );
						break;
					}
					while ( bytes > 0 )
					{
						long skipped = input.skip( bytes );
						if ( skipped <= 0 )
						{
							throw new IOException( "skip returned " + skipped );
						}
						bytes -= skipped;
					}
					break;
				case 0:
					while ( bytes > 0 )
					{
						long skip = input.skip( bytes );
						if ( skip == 0 )
						{
							System.out.println( "Skip Error ---" + skip + " want " + bytes );
							throw new IOException( "skip returned " + skip );
						}
						bytes -= skip;
					}
					break;

				// Read-and-discard in chunks of up to 1024 bytes.
				case 1:
					byte[] buffer = new byte[1024];
					while ( bytes > 0 )
					{
						int readed = input.read( buffer, 0, bytes > 1024 ? 1024 : bytes );
						if ( readed < 0 )
						{
							throw new IOException( "end of stream" );
						}
						bytes -= readed;
					}
					break;

				default:
					break;
				}

			}
		}

		catch ( Exception e )
		{
			new StringBuffer("smartSkip:").append( e.toString() ).toString();
			throw new RuntimeException( e.toString() );
		}
	}

    /**
     * A hit refreshes lastUsed. Closed slots hold blockId -1, so they never match.
     */
    private Block findBlock( long id )
    {
        for ( int i = 0; i < 4; i++ )
        {
            if ( blocks[i].blockId == id )
            {
                blocks[i].lastUsed = System.currentTimeMillis();
                return blocks[i];
            }
        }

        return null;
    }

    /**
     * Picks the slot with the smallest lastUsed, the first one on ties, so never-used slots (0)
     * are taken first. It is closed before being returned, so the caller must reopen it.
     */
    private Block evictBlock()
    {
        long lastUsed = Long.MAX_VALUE;
        int index = 0;
        for ( int i = 0; i < 4; i++ )
        {
            if ( blocks[i].lastUsed < lastUsed )
            {
                lastUsed = blocks[i].lastUsed;
                index = i;
            }
        }

        blocks[index].close();
        return blocks[index];
    }

    /**
     * Closes all four block files and clears the singleton, so the next getInstance builds a new
     * cache.
     */
    public synchronized final void stop()
    {
        super.stop();

        for ( int i = 0; i < 4; i++ )
        {
            blocks[i].close();
        }

        instance = null;
    }


    /**
     * One cached block: its open file, its index bytes, and a read stream with the position it has
     * reached.
     */
    class Block
    {
        public FileConnection connection = null;
        /**
         * Sized when the Block is constructed, so it uses whatever entriesPerBlock the cache holds
         * at that moment.
         */
        public byte[] data = new byte[entriesPerBlock * 8];
        public InputStream input = null;
        public int readOffset = 0; // file position the open input stream has reached
        public long blockId = -1;
        public long lastUsed = 0;

        /**
         * The connection, id and time are set even when the file is absent. Read paths then close
         * the slot, while storeBytes creates the file.
         */
        public final boolean open( String fileName, long blockId )
        {
            try
            {
                this.connection = (FileConnection) Connector.open( cacheDir + fileName, Connector.READ_WRITE );
                this.blockId = blockId;

                this.lastUsed = System.currentTimeMillis();
                return (connection.exists() );
            }

            catch ( Exception e )
            {
                return false;
            }

        }

        public final void close()
        {
            readOffset = 0;
            // The id is reset so that findBlock stops matching this slot after it is closed.
            this.blockId = -1;
            if ( input != null )
            {
                try
                {
                    input.close();
                    input = null;
                }

                catch ( Exception e )
                {
                    new StringBuffer("Block InputStream close ").append( e.toString() ).toString();
                }
            }

            if ( connection != null )
            {
                try
                {
                    connection.close();
                    connection = null;
                }

                catch ( Exception e )
                {
                    new StringBuffer("ImageBlock close ").append( e.toString() ).toString();
                }
            }
        }

    }


    public static TileImageCache getInstance()
    {
        if ( instance == null )
        {
            instance = new TileImageCache();
            App.registerCache(instance);
        }
        return instance;
    }

    /**
     * Reads the cache directory from stored settings, ensures the map subdirectory exists and
     * derives the block geometry. The four slots are created on both the normal and the exception
     * path, so findBlock never sees a null slot.
     */
    private TileImageCache()
    {
        try
        {
            String home = StoreData.getString("ImageCacheDir");
            if ( home != null )
            {
                cacheDir = "file:///" + home + App.getZoomBar().getMapPathPrefix();
                CacheFile file = App.getFileStore();
                if ( !file.exists( App.getZoomBar().getMapPathPrefix() ) )
                {
                    file.makeDirs( App.getZoomBar().getMapPathPrefix() );
                }

                file.close();

                levelCount = StoreData.getIntOrDefault( "ImageCacheSize", 2 );
                // Any positive stored value becomes 2, giving blockBits 3 and 64 entries (512
                // index bytes) per block; a stored 0 gives 1024 entries and 8192 bytes.
                if ( levelCount > 0 ) levelCount = 2;
                blockBits = 5 - levelCount;
                entriesPerBlock = 1 << (blockBits * 2);

                int zoomBase = App.getZoomBar().getTileSize();
                // The zoom shift then becomes 2*tileSize - 2*blockBits, and tileX shifts by
                // tileSize - blockBits.
                setZoomParams( zoomBase, zoomBase, 64 - zoomBase * 2 );





            }

            else
            {
                App.showTimedMessage("请设置地图缓存目录！");
            }


            for ( int i = 0; i < 4; i++ )
            {
                blocks[i] = new Block();
            }

            return;
        }
        catch ( Exception ee )
        {
            // If setup fails, cacheDir is cleared, so every access method stops at its null check.
            new StringBuffer("Create Map Cache :").append( ee.toString() ).toString();
            cacheDir = null;
            for ( int i = 0; i < 4; i++ )
            {
                blocks[i] = new Block();
            }
        }

        return;

    }

}
