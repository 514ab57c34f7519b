/*
 * Disk cache for map tile images, keyed by a long packing zoom, x and y, that serves priorityOf,
 * getItem, cancel and store for its task queue. Tiles are grouped into square blocks, each kept in
 * one .dat file under a subdirectory chosen by buildPath; the file starts with an index of
 * (position, length) pairs, and tile bytes are appended after it. Four ImageBlock slots stay open:
 * findBlock looks them up, allocateBlock replaces the least recently used one, and tick closes any
 * idle for 60 seconds. Each operation calls busyState.throttle before touching a block.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class MapImageFileCache extends AbstractTaskQueue implements
    Ticker {

  boolean cacheDisabled = false;
  /**
   * Static and so shared by all instances: -1 until skipBytes has timed skip against read, then 0
   * to use skip or 1 to read and discard.
   */
  private static int skipMode = -1;
  private FrameLimiter busyState = new FrameLimiter();

  /**
   * Tiles per block, 1 << (2 * shiftBits): 1024 for the large size setting and 64 for the small
   * one.
   */
  int entryCount = 0;
  private int sizeLevel = 0;
  /**
   * Side of a block in tiles as a power of two: 5 gives 32 by 32 tiles, 3 gives 8 by 8.
   */
  private int shiftBits = 5;
  /**
   * The constructor sets tileBits and zoomLevel to the skin's maximum label size; the defaults
   * remain when no cache root is configured.
   */
  private int tileBits = 20;
  private int zoomLevel = 20;

  /**
   * Finds the block the same way getItem does, opening it read-only if needed, and returns the
   * first index word of the tile's slot. Returns 0 when the slot is empty or the block cannot
   * open, 99 once stopped and -1 on an exception.
   */
  @Override
protected final int priorityOf(long key)
  {
    if (!GameApp.isSkinValid()) {
      return 0;
    }
    if (stopped) {
      return 99;
    }

    try {
    	
      if (cacheDir == null) {
        GameApp.showMessage("数据缓存目录未设置！");
        return 0;
      }
      // key packs z above bit 40, x in bits 20-39 and y in bits 0-19. k names the block
      // holding a 2^shiftBits square of tiles. Example: shiftBits 5, lod 20, z=3, x=100, y=70
      // gives k = (3<<30)+(3<<15)+2 = 3221323778.
      long z = key >> 40;
      int x = (int) ( (key >> 20) & 0xfffff);
      int y = (int) (key & 0xfffff);
      long k = (z << ((tileBits+zoomLevel) - (shiftBits << 1))) +
          ((long) (x >> shiftBits) << (tileBits-shiftBits)) + (long) (y >> shiftBits);
      String lastFile = buildPath(k, false);

      // Every return path below, including the exception path, clears busy again.
      busyState.throttle();
      ImageBlock block = findBlock(k);
      if (block == null) {
        block = allocateBlock();
        if (!block.open(lastFile + AbstractTaskQueue.toBase32(k) + ".dat", k, 0)) {
          busyState.busy = false;
          return 0;
        }
      }

      if (block.buffer == null) {
        busyState.busy = false;
        return 0;
      }
      int mask = (1 << shiftBits) - 1;
      // Slot index inside the block, e.g. shiftBits 5, x=100, y=70 gives (4 << 5) + 6 = 134, whose
      // entry starts at byte 134 << 3 = 1072.
      int offset = ( ( (x & mask) << shiftBits) + (y & mask)) ;
      int pri=Utils.readInt(block.buffer, offset <<3);
      busyState.busy = false;
      return pri;
    } catch (Exception ex2) {
      new StringBuffer("MapImageCache getOffset:").append(ex2.toString()).toString();
      GameApp.hookStop();
      busyState.busy = false;
      return -1;
    }
  }

  String cacheDir = null;

  /**
   * Creates the subdirectory through FileStorage, reads the size setting and sets the block
   * geometry; the four block slots and the ticker registration are set up even without a root.
   */
  public MapImageFileCache(String dir) {
    try {
      String root = GameApp.getImageCacheDir();
      if (root != null) {
        cacheDir = "file:///" + root + dir;

        FileStorage fs = GameApp.createBuffer();
        if (!fs.fileExists(dir)) {
          fs.makeDirs(dir);
        }
        fs.closeFile();
        sizeLevel = PrefsCache.getIntOrDefault("ImageCacheSize", 0);       
        // Any nonzero size setting becomes 2, giving shiftBits 3 instead of 5.
        if (sizeLevel > 0) {
          sizeLevel = 2;
        }
        shiftBits = 5 - sizeLevel;
        entryCount = (1 << (shiftBits << 1));

        int lod=GameApp.getSkinModel().getMaxLabelSize();
        int i = 64 - (lod << 1);
        tileBits = lod;
        zoomLevel = lod;
      }
      for (int _i = 0; _i < BLOCK_SIZE; _i++) {
        blocks[_i] = new ImageBlock(this);
      }
      GameApp.registerUpdatable(this);
    } catch (Exception ex) {
      new StringBuffer("Create Map Cache :").append(ex.toString()).toString();
      GameApp.hookStop();
    }
  }

  public synchronized void start() {}

  /**
   * Closes blocks not accessed for more than 60000 ms by GameApp.startMillis, which also writes
   * their pending index changes.
   */
  public void tick() {
    for (int i = 0; i < BLOCK_SIZE; i++) {
      if (blocks[i].isOpen()) {
        if (GameApp.startMillis - blocks[i].lastAccess > 60000) {
          blocks[i].close();
        }
      }
    }
  }

  private static final int BLOCK_SIZE = 4;
  private ImageBlock[] blocks = new ImageBlock[BLOCK_SIZE];

  /**
   * Directory name is (x >> 5) & 31 for both shiftBits values. Example: x=100 gives "3/". Returns
   * "" on failure. When checkDir is set, the directory is
   * created if missing.
   */
  private String buildPath(long k, boolean checkDir) {
    try {
      StringBuffer buf = new StringBuffer();

      int bs = tileBits - shiftBits;
      // v is the block's x part, x >> shiftBits, because y >> shiftBits fits within the low bs
      // bits.
      long v = (k >> bs) & ( (1 << bs) - 1);
      buf.append( (v >> (5 - shiftBits)) & 0x1F);

      buf.append('/');

      if (checkDir) {
        FileConnection fc = (FileConnection) Connector.open(cacheDir +
            buf.toString(), Connector.READ_WRITE);
        try {
          if (!fc.exists()) {
            fc.mkdir();
          }
        } finally {
          fc.close();
        }
      }
      return buf.toString();
    } catch (Exception e) {
    	GameApp.hookResume();
    	return "";
    }
  }

  /**
   * Linear search of the four slots by block key; a hit refreshes lastAccess, so tick and
   * allocateBlock treat the block as recently used.
   */
  private ImageBlock findBlock(long k) {
    for (int i = 0; i < BLOCK_SIZE; i++) {
      if (blocks[i].key == k) {
        blocks[i].lastAccess = GameApp.startMillis;
        return blocks[i];
      }
    }
    return null;
  }

  /**
   * Returns the first closed slot; when all four are open, it closes the one with the oldest
   * lastAccess, which writes its index, and reuses it.
   */
  private ImageBlock allocateBlock() {
    long lastTime = Long.MAX_VALUE;
    int bi = 0;
    for (int i = 0; i < BLOCK_SIZE; i++) {
      if (!blocks[i].isOpen()) {
        return blocks[i];
      }
      if (blocks[i].lastAccess < lastTime) {
        lastTime = blocks[i].lastAccess;
        bi = i;
      }
    }
    blocks[bi].close();
    return blocks[bi];
  }

  /**
   * Closes every block after the superclass shuts down, so index entries still held in memory
   * reach their files.
   */
  public synchronized void dispose() {
    super.dispose();
    GameApp.registerUpdatableLater(this);

    for (int i = 0; i < BLOCK_SIZE; i++) {
      blocks[i].close();
    }
  }

  /**
   * Returns the tile's bytes from its block file, or null when the slot is empty, the length
   * exceeds 100000, reading fails, or the cache is stopped or has no directory.
   */
  public Object getItem(long key)
  {
    if (!GameApp.isSkinValid()) {
      return null;
    }
    if (stopped) {
      return null;
    }
    
    try {
    	
      if (cacheDir == null) {
        GameApp.showMessage("找不到数据缓存目录！");
        return null;
      }
      long z = key >> 40;
      int x = (int) ( (key >> 20) & 0xfffff);
      int y = (int) (key & 0xfffff);
      long k = (z << ((tileBits+zoomLevel) - (shiftBits << 1))) +
          ((long) (x >> shiftBits) << (tileBits-shiftBits)) + (long) (y >> shiftBits);
      String lastFile = buildPath(k, false);

      busyState.throttle();
      ImageBlock block = findBlock(k);
      if (block == null) {
        block = allocateBlock();
        if (!block.open(lastFile + AbstractTaskQueue.toBase32(k) + ".dat", k, 0)) {
          busyState.busy = false;
          return null;
        }
      }

      if (block.buffer == null) {
        busyState.busy = false;
        return null;
      }
      int mask = (1 << shiftBits) - 1;
      int offset = ( ( (x & mask) << shiftBits) + (y & mask)) << 3;
      int position = Utils.readInt(block.buffer, offset);
      int len = Utils.readInt(block.buffer, (offset + 4));
      // A position of 0 marks an empty slot, since stored data begins after the index region.
      if (position > 0) {
        if (len > 100000) {
          busyState.busy = false;
            System.out.println("image buf error len=" + len + " index:" +
                               (offset >> 3) + " " + block.path);
            return null;
        }
        byte[] b = new byte[len];

        try {
          // The append stream is closed first so that data written by store is in the file and
          // fileSize is current before reading.
          block.closeOutput();
          if ( (position + b.length) > block.fileSize) {

            block.closeInput();
            block.closeOutput();
          }
          // More than 10 pending index changes are written to the file before reading.
          if (block.dirtyCount > 10) {
            block.flushToFile();
          }
          // reopen the stream when reading backwards
          if (block.input == null || block.inputPos > position) {
            block.closeInput();

            block.input = block.file.openInputStream();
            block.inputPos =0;

          }
          // Skips from the stream's current offset to the tile, e.g. inputPos 5000 and position
          // 9000 skip 4000 bytes, then records the end of this tile as the new stream offset.
          block.cache.skipBytes(block.input, position - block.inputPos);
          block.inputPos = position + b.length;
          // On a short read the exception handler discards the stream, because inputPos no longer
          // matches it.
          if (Utils.readFully(block.input, b, 0, b.length) < b.length) {
            throw new Exception("image data truncated");
          }
        }
        catch (Exception ex) {
          ex.printStackTrace();
          block.closeInput();
          busyState.busy = false;
          return null;
        }
        busyState.busy = false;
        return b;
      }
    } catch (Exception ex2) {
      new StringBuffer("MapImageCache getImage:").append(ex2.toString()).toString();
      GameApp.hookStop();
      GameApp.hookResume();
    }
    busyState.busy = false;
    return null;
  }

  /**
   * Advances the stream by len bytes using the method chosen in skipMode; a zero or negative len
   * does nothing, and a stalled step prints a message and stops short.
   */
  final void skipBytes(InputStream is, int len) {
    if (len <= 0) {
      return;
    }
    try {
      int L;
      long numBytesRead;
      switch (skipMode) {
        case -1:
          // The choice is made on the first request over 40960 bytes; smaller requests before that
          // use skip.
          if (len > 1024 * 40) {
            // time a skip against a read of the same size and keep the faster way
            long start = GameApp.startMillis;
            L = 1024 * 20;
            long consumed = 0;

            while (L > 0) {
              if ( (numBytesRead = is.skip(L)) <= 0) {
                break;
              }
              L -= numBytesRead;
              consumed += numBytesRead;
            }
            long skipTime = GameApp.startMillis - start;
            long readStart = GameApp.startMillis;
            byte[] buf = new byte[1024];
            for (int i = 0; i < 20; i++) {
              if ( (numBytesRead = is.read(buf, 0, 1024)) <= 0) {
                break;
              }
              consumed += numBytesRead;
            }
            // Reading is chosen when skip time times 1.3 exceeds read time, e.g. a 10 ms skip
            // against a 12 ms read gives 13 > 12, so reading wins.
            if ( (double) skipTime * 1.3 > (GameApp.startMillis - readStart)) {
              skipMode = 1;
            }
            else {
                skipMode = 0;
            }
            
            // Bytes consumed while timing count toward len, so only the rest is skipped.
            skipBytes(is, len - (int) consumed);
            return;
          }
          while (len > 0) {
            if ( (numBytesRead = is.skip(len)) == 0) {
              System.out.println("Skip Error ---" + numBytesRead + " want " +
                                 len);
              return;
            }
            len -= numBytesRead;
          }
          break;
        case 0:
          while (len > 0) {
            if ( (numBytesRead = is.skip(len)) == 0) {
              System.out.println("Skip Error ---" + numBytesRead + " want " +
                                 len);
              return;
            }
            len -= numBytesRead;
          }
          break;
        case 1:
          byte[] buf = new byte[1024];
          while (len > 0) {
            if ( (numBytesRead = is.read(buf, 0,
                len > buf.length ? buf.length : len)) <= 0) {
              System.out.println("Skip Error ---" + numBytesRead + " want " +
                                 len);
              return;
            }
            len -= numBytesRead;
          }

          break;
      }
    } catch (Exception ex) {
    	new StringBuffer("smartSkip:").append(ex.toString()).toString();
      GameApp.hookStop();
    }
  }

  /**
   * Removes a tile by zeroing its 8-byte index entry in memory and at the same offset in the file;
   * the tile bytes stay in the file. Nothing is written when either word is already 0.
   */
  public void cancel(long key) {
    if (stopped) {
      return;
    }
    
    try {
    	
      if (cacheDir == null) {
        GameApp.showMessage("请设置地图缓存目录！");
        return;
      }
      long z = key >> 40;
      int x = (int) ( (key >> 20) & 0xfffff);
      int y = (int) (key & 0xfffff);
      long k = (z << ((tileBits+zoomLevel) - (shiftBits << 1))) +
          ((long) (x >> shiftBits) << (tileBits-shiftBits)) + (long) (y >> shiftBits);
      String lastFile = buildPath(k, false);

      busyState.throttle();
      ImageBlock block = findBlock(k);
      if (block == null) {
        block = allocateBlock();
        if (!block.open(lastFile + AbstractTaskQueue.toBase32(k) + ".dat", k, 0)) {
          busyState.busy = false;
          return;
        }
      }

      if (block.buffer == null) {
        busyState.busy = false;
        return;
      }
      int mask = (1 << shiftBits) - 1;
      int offset = ( ( (x & mask) << shiftBits) + (y & mask)) << 3;
      int position = Utils.readInt(block.buffer, offset);
      int l = Utils.readInt(block.buffer, (offset + 4));
      if (position != 0&&l != 0) {
    	  block.closeInput();
    	  Utils.writeInt(block.buffer, offset , 0);
    	  Utils.writeInt(block.buffer, (offset + 4), 0);
    	  // The entry is written straight into the file's index, so dirtyCount is not raised for
    	  // this change.
    	  OutputStream os = block.file.openOutputStream(offset);
    	  os.write(block.buffer, offset, 8);
    	  os.close();
      }
    } catch (Exception ex2) {
      new StringBuffer("MapImageCache deleteImage:").append(ex2.toString()).toString();
      GameApp.hookStop();
    }
    busyState.busy = false;
  }
  /**
   * Appends the tile bytes at the end of its block file and records their position and length in
   * the in-memory index; the file's copy of the index is updated later by flushToFile.
   */
  public void store(long key,byte[] buff)
  {
    if (!GameApp.isSkinValid()) {
      return;
    }
    if (stopped) {
      return;
    }
    
    try {
    	
      if (cacheDir == null) {
        GameApp.showMessage("请设置地图缓存目录！");
        return;
      }
      long z = key >> 40;
      int x = (int) ( (key >> 20) & 0xfffff);
      int y = (int) (key & 0xfffff);
      long k = (z << ((tileBits+zoomLevel) - (shiftBits << 1))) +
          ((long) (x >> shiftBits) << (tileBits-shiftBits)) + (long) (y >> shiftBits);
      // Only store creates the subdirectory; an empty path means that failed, and nothing is
      // stored.
      String lastFile = buildPath(k, true);
      if (lastFile.length() == 0) {
        return;
      }

      busyState.throttle();
      ImageBlock block = findBlock(k);
      if (block == null) {
        block = allocateBlock();
        if (!block.open(lastFile + AbstractTaskQueue.toBase32(k) + ".dat", k, 1)) {
          busyState.busy = false;
          return;
        }
      }

      // Makes sure the file exists with its index region before appending; for a block found
      // already open, this is where writing gets set up.
      block.openForWrite();
      
      int mask = (1 << shiftBits) - 1;
      int offset = ( ( (x & mask) << shiftBits) + (y & mask)) << 3;
      // The start offset is taken before writing, e.g. outputPos 8192 and a 3000-byte tile give
      // entry (8192, 3000) and a new outputPos of 11192.
      int outpos=(int)block.outputPos;
      try {
        block.dirtyCount++;
        block.closeInput();
        // getItem or flushToFile may have closed the output, so it is reopened at the recorded
        // end.
        if (block.output == null) {
          block.output = block.file.openOutputStream(block.outputPos);
        }
        block.output.write(buff);
        block.outputPos += buff.length;
        Utils.writeInt(block.buffer, offset, outpos);
        Utils.writeInt(block.buffer, (offset + 4), buff.length);
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
      busyState.busy = false;
    } catch (Exception ex2) {
      GameApp.hookResume();
    }
  }
}
