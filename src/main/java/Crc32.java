/*
 * Computes the reflected CRC-32 with polynomial 0xEDB88320, either over a byte array range or over
 * a fixed count of bytes read from a stream. getInstance creates one shared instance lazily. The
 * constructor fills a 256-entry lookup table, and both methods use it with one lookup per byte.
 * Each call starts from all ones and inverts the result, so no state carries over between calls.
 */
import java.io.EOFException;
import java.io.InputStream;

public final class Crc32
{
    private static Crc32 instance = null;
    /**
     * table[n] holds the CRC step for byte value n. It is filled once by the constructor and only
     * read after that.
     */
    private long[] table;

    
    Crc32()
    {
        buildTable();
    }

    public static Crc32 getInstance()
    {
        if (instance == null) {
            instance = new Crc32();
        }
        return instance;
    }

    private void buildTable()
    {
        table = new long[256];
        for (int n = 0; n < 256; n++) {
            long crc = (long) n;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1L) == 1L) {
                    // Shift binds tighter than XOR, so this computes (crc >> 1) ^ polynomial when
                    // the bit shifted out is 1.
                    crc = 0xEDB88320L ^ crc >> 1;
                } else {
                    crc >>= 1;
                }
            }
            table[n] = crc;
        }
    }

    /**
     * Returns the CRC of buf[offset, offset + length). A length of 0 gives 0, because the all-ones
     * start is inverted straight back.
     */
    public final int update(byte[] buf, int offset, int length)
    {
        long crc = 0xFFFFFFFFL;
        int end = offset + length;
        for (int pos = offset; pos < end; pos++) {
            // (long) buf[pos] sign-extends negative bytes, but & 0xFF keeps only the low eight
            // bits, so the index is always 0 to 255.
            crc = table[(int) ((crc ^ (long) buf[pos]) & 0xFFL)] ^ crc >> 8;
        }
        // The cast keeps the low 32 bits, so results above 0x7FFFFFFF come back negative.
        return (int) (crc ^ 0xFFFFFFFFL);
    }

    /**
     * Returns 0 on any exception, including the EOFException thrown when the stream ends before
     * length bytes have been read.
     */
    public final int checksumStream(InputStream input, int length)
    {
        try {
            long crc = 0xFFFFFFFFL;
            byte[] buf = new byte[65536];
            int pos = 0;
            while (pos < length) {
                int toRead;
                // Example: a length of 100000 asks for 65536 bytes and then 34464, or for less per
                // call if read returns fewer bytes.
                if (length - pos > 65536) {
                    toRead = 65536;
                } else {
                    toRead = length - pos;
                }
                // Hashes only the bytes that read actually returned; an early end of stream fails.
                int got = input.read(buf, 0, toRead);
                if (got < 0) {
                    throw new EOFException();
                }
                for (int k = 0; k < got; k++) {
                    crc = table[(int) ((crc ^ (long) buf[k]) & 0xFFL)] ^ crc >> 8;
                }
                pos += got;
            }
            return (int) (crc ^ 0xFFFFFFFFL);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
