/*
 * Holds one map tile filled asynchronously; requestId makes replies for an older request no-ops.
 * onDataLoaded classifies the payload by its first byte: 0 empty, 1 one color, 2 a TilePack of
 * sub-images, 71 or 137 (GIF and PNG leading bytes) a platform image, and 255 JPEG. JPEG goes to
 * the platform, or, while GameApp.imageLoadFailed is set, to JpegDecoder in a 4×4 grid of regions.
 * setImage installs an already built Image instead. updateTiles then decodes only the sub-tiles
 * inside a column/row window and drops the others.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

public final class TileImage
// Image 控制与解码：
// · 格式分类：JPEG / PNG / GIF / TilePack / 单色
// ─────────────────────────────────────────────────────────────────────────────
{

  /**
   * The caller sets requestId before a load; onDataLoaded and setImage ignore replies whose id
   * differs.
   */
  long requestId = 0;
  byte dataType = TileImage_DataType_None;
  Image image = null;
  byte[] data = null;

  Image[][] tiles = null;
  private TilePack pack = null;
  private short[][] table = null;
  /**
   * Set once a load attempt finishes, whether it succeeded or not.
   */
  boolean ready = false;
  private static final byte TileImage_DataType_None = 0;
  /**
   * Stays 0xffffff unless a one-color payload has at least 4 bytes; bytes 1 to 3 then form RGB,
   * e.g. 01 12 34 56 gives 0x123456.
   */
  int colorKey = 0xffffff;
  private static final byte TileImage_DataType_ONECOLOR = 1;
  private static final byte TileImage_DataType_Image = 2;
  private static final byte TileImage_DataType_PACK = 3;
  private static final byte TileImage_DataType_JPEG = 4;

  /**
   * Decodes one pack cell by its leading byte. A null result, whether from an unknown byte or a
   * caught exception, leaves the cell empty, so updateTiles tries it again on its next call.
   */
  private static Image decodeImage(byte[] data, final int offset, int length) {
    try {
      int signature = data[0] & 0xff;
      if (signature == 0xff) {
        if (GameApp.imageLoadFailed) {
          PixelBuffer pixelbuf = new PixelBuffer();
          JpegDecoder jpeg = new JpegDecoder();
          ByteArrayInputStream input = new ByteArrayInputStream(data, offset, length);
          jpeg.decode(input, pixelbuf);
          // The height comes from the pixel count, e.g. 4096 pixels at width 64 give 64 rows.
          return Image.createRGBImage(pixelbuf.pixels, pixelbuf.width, pixelbuf.pixels.length / pixelbuf.width, false);
        }
        else {
          return Image.createImage(data, offset, length);
        }
      }
      else if (signature == 0x47 || signature == 0x89) {
        return Image.createImage(data, offset, length);
      }
      return null;
    }
    catch (Exception ex) {
      GameApp.hookResume();
      String exstr = "create Image " + ex.toString();
      GameApp.hookStop();
      return null;
    }
  }

  public final void onDataLoaded(byte[] data, long requestId) {
    // This stale check sits outside the try, so a stale reply leaves ready and data untouched.
    if (requestId != this.requestId) return;
    this.data = data;
    TileImage tileImage = this;
    String s = null;
    try {
      if (tileImage.data == null) {
        return;
      }
      // The type is reset before classification, so payloads that end in the default case or fail
      // stay of type None.
      tileImage.dataType = TileImage_DataType_None;
      int marker = tileImage.data[0] & 0xff;
      switch (marker) {
        case 0:
          tileImage.data = null;
          return;
        case 1:
          tileImage.dataType = TileImage_DataType_ONECOLOR;
          if (tileImage.data.length >= 4) {
            tileImage.colorKey = ((tileImage.data[1] & 0xff) << 16)
                                 + ((tileImage.data[2] & 0xff) << 8)
                                 + (tileImage.data[3] & 0xff);
          }
          tileImage.data = null;
          return;
        case 2:
          tileImage.dataType = TileImage_DataType_PACK;
          // Header bytes 2 and 3 give rows and columns, the same bytes TilePack.parse reads. Java
          // bytes are signed, so a value above 127 makes this allocation throw, which the general
          // catch handles.
          tileImage.tiles = new Image[tileImage.data[2]][tileImage.data[3]];
          tileImage.pack = new TilePack(tileImage);
          // The parse is kept only when its cell grid matches the tiles grid in both dimensions;
          // otherwise pack is null and updateTiles does nothing.
          if (!tileImage.pack.parse(tileImage.data)
              || tileImage.pack.cells.length != tileImage.tiles.length
              || (tileImage.tiles.length > 0
                  && tileImage.pack.cells[0].length != tileImage.tiles[0].length)) {
            tileImage.pack = null;
          }
          tileImage.data = null;
          return;
        case 71:
        case 137: {
          try {
            if (tileImage.data == null) {
              GameApp.hookStop();
            }
            tileImage.dataType = TileImage_DataType_Image;
            tileImage.image = null;
            tileImage.image = Image.createImage(tileImage.data, 0, tileImage.data.length);
            tileImage.data = null;
          }
          catch (Exception ex2) {
            GameApp.hookResume();
            tileImage.dataType = TileImage_DataType_None;
          }
          return;
        }
        case 255: {
          // In this mode data is kept, because updateTiles decodes regions from it later. Here
          // only the 64×6 coefficient table is filled, allocated once and then reused.
          if (GameApp.imageLoadFailed) {
            tileImage.dataType = TileImage_DataType_JPEG;
            tileImage.tiles = new Image[4][4];
            try {
              JpegDecoder jpegDecoder = new JpegDecoder();
              if (tileImage.table == null) {
                tileImage.table = new short[64][6];
              }
              ByteArrayInputStream input = new ByteArrayInputStream(tileImage.data);
              jpegDecoder.decodeCoefficients(input, tileImage.table);
              input.close();
            }
            catch (Exception ex2) {
              GameApp.hookResume();
            }
            return;
          }
          tileImage.dataType = TileImage_DataType_Image;
          tileImage.image = Image.createImage(tileImage.data, 0, tileImage.data.length);
          tileImage.data = null;
          return;
        }
        default:
          tileImage.data = null;
          return;
      }
    }
    catch (Exception ex) {
      GameApp.hookResume();
      s = "Create Image failed " + ex.toString();
      GameApp.hookStop();
      return;
    }
    catch (Error error) {
      System.gc();
      error.printStackTrace();
      return;
    }
    finally {
      GameApp.restartDisplay();
      tileImage.ready = true;
    }
  }

  public final void setImage(Image image, long requestId) {
    if (requestId != this.requestId) return;
    this.data = null;
    this.image = image;
    this.ready = true;
    this.dataType = TileImage_DataType_Image;
    GameApp.restartDisplay();
  }

  /**
   * Keeps cells where colStart ≤ x < colStart + colCount and rowStart ≤ y < rowStart + rowCount.
   * For example, colStart 1, colCount 2, rowStart 0, rowCount 1 keeps x 1 and 2 of row 0 and nulls
   * every other cell. A nulled cell is decoded again when a later window includes it.
   */
  public final void updateTiles(int colStart, int rowStart, int colCount, int rowCount) {
    if (dataType == TileImage_DataType_PACK) {
      // 确保 pack 已被解析
      if (pack == null || tiles.length == 0) return;

      for (int y = 0; y < tiles.length; ++y) {
        for (int x = 0; x < tiles[0].length; ++x) {
          boolean inRange = x >= colStart && x < colStart + colCount
                            && y >= rowStart && y < rowStart + rowCount;
          if (inRange) {
            if (tiles[y][x] == null) {
              // 拼接：公共前缀 + 单元数据 + 公共后缀
              TilePack tilePack = pack;
              byte[] cell = tilePack.cells[y][x];
              int extraLen = 0;
              if (tilePack.prefix != null) {
                extraLen += tilePack.prefix.length;
              }
              if (tilePack.suffix != null) {
                extraLen += tilePack.suffix.length;
              }
              // The cell buffer is prefix + cell + suffix, e.g. 20 + 100 + 2 = 122 bytes.
              byte[] cellBytes = new byte[extraLen + cell.length];
              int pos = 0;
              if (tilePack.prefix != null) {
                System.arraycopy(tilePack.prefix, 0, cellBytes, 0, tilePack.prefix.length);
                pos += tilePack.prefix.length;
              }
              System.arraycopy(cell, 0, cellBytes, pos, cell.length);
              pos += cell.length;
              if (tilePack.suffix != null) {
                System.arraycopy(tilePack.suffix, 0, cellBytes, pos, tilePack.suffix.length);
              }
              tiles[y][x] = decodeImage(cellBytes, 0, cellBytes.length);
            }
          } else {
            tiles[y][x] = null;
          }
        }
      }
    } else if (dataType == TileImage_DataType_JPEG) {
      // 等待总数据加载完毕
      if (data == null) {
        return;
      }

      JpegDecoder jpegDecoder = null;
      PixelBuffer pixelBuf = null;

      for (int y = 0; y < 4; ++y) {
        for (int x = 0; x < 4; ++x) {
          boolean inRange = x >= colStart && x < colStart + colCount
                            && y >= rowStart && y < rowStart + rowCount;
          if (inRange) {
            if (tiles[y][x] == null) {
              if (dataType == TileImage_DataType_PACK) {
                int tileIdx = (y << 2) + x;
                int cellOffset = Utils.readInt(data, tileIdx << 2);
                int cellLen = Utils.readInt(data, (tileIdx << 2) + 4) - cellOffset;
                tiles[y][x] = decodeImage(data, cellOffset, cellLen);
              } else if (dataType == TileImage_DataType_JPEG) {
                ByteArrayInputStream input = new ByteArrayInputStream(data, 0, data.length);
                // The decoder, its headers and a 64×64 buffer are set up once per call and shared
                // by every region. Each region still reads from a fresh stream over the whole
                // data.
                if (jpegDecoder == null) {
                  jpegDecoder = new JpegDecoder();
                  jpegDecoder.readHeaders(input, true);
                  pixelBuf = new PixelBuffer();
                  pixelBuf.allocate(64, 64);
                }
                try {
                  long t = GameApp.startMillis;
                  // Regions are numbered row by row, x + 4y, e.g. x 2, y 1 gives region 6.
                  jpegDecoder.decodeRegion(input, x + (y << 2), table, pixelBuf);
                  // The region image is square: its width and height both equal the buffer width.
                  tiles[y][x] = Image.createRGBImage(pixelBuf.pixels, pixelBuf.width, pixelBuf.width, false);
                }
                catch (Exception ex) {
                  GameApp.hookResume();
                }
              }
            }
          } else {
            tiles[y][x] = null;
          }
        }
      }
    }
  }

}
