/*
 * Splits a pack payload into a rows × cols grid of byte blocks, plus optional shared prefix and
 * suffix blocks. TileImage later joins these around each cell before decoding it. Layout: a marker
 * byte, a flags byte (value 2 adds a prefix, value 1 a suffix), a row count, a column count, then
 * blocks. Each block starts with a 16-bit big-endian length.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

final class TilePack {
  byte[] prefix = null;
  byte[] suffix = null;
  byte[][][] cells = null; // [row][col][bytes]

  TilePack(TileImage tile) {}

  final boolean parse(byte[] data) {
    try {
      System.out.println("ImageEX parse");
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      dis.read(); // 跳过首字节标记（资源包或内层图片格式）
      int flags = dis.read();
      int rows = dis.read();
      int cols = dis.read();
      // read() returns -1 at the end of the stream, so a header cut short fails here.
      if (rows < 0 || cols < 0) {
        return false;
      }
      // The prefix block comes before the suffix block when both flags are set, and both come
      // before the cells.
      if ((flags & 2) != 0) {
        this.prefix = readBlock(dis);
      }
      if ((flags & 1) != 0) {
        this.suffix = readBlock(dis);
      }
      byte[][][] parsed = new byte[rows][cols][];
      for (int r = 0; r < rows; ++r) {
        for (int c = 0; c < cols; ++c) {
          parsed[r][c] = readBlock(dis);
        }
      }
      this.cells = parsed;
      return true;
    }
    catch (Exception e) {
      GameApp.hookResume();
      return false;
    }
  }

  private static byte[] readBlock(DataInputStream dis) throws IOException {
    int len = dis.readShort();
    // readShort is signed, so lengths above 32767 read as negative and are rejected, as are
    // lengths longer than the bytes that remain.
    if (len < 0 || len > dis.available()) {
      throw new IOException("invalid block length");
    }
    byte[] buf = new byte[len];
    dis.readFully(buf);
    return buf;
  }

}
