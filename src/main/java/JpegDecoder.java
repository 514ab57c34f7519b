/*
 * Decodes baseline JPEG data into a PixelBuffer in one of two ways: in one go with decode, or by
 * first indexing the entropy-coded data with decodeCoefficients and later decoding a 64×64 area
 * from saved index entries with decodeRegion. readHeaders parses segments up to the start of scan
 * and fills the Huffman trees, the scaled quantization tables and the per-component lookups.
 * decodeMcu then reads Huffman symbols and extra bits through decodeSymbol and receiveExtend,
 * which share a bit buffer held in one-element arrays plus the markerByte and markerPending
 * fields. Each block passes through a two-pass integer IDCT into coefficients, and emitPixels
 * converts one MCU at a time while advancing the outX/outY cursor. A symbol value of 0xFF00 or
 * more means a marker was met, and the scan loops use it to handle restarts and the end of the
 * image. decodeRegion parses no headers, so readHeaders with allocateCoefficients true must
 * already have run on the same instance.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Baseline JPEG decoder with an integer IDCT and YCbCr to RGB conversion.
 *
 * Markers are 2 bytes in length: a leading 0xFF byte followed by a byte that
 * signals the marker type.
 */

public final class JpegDecoder {
    /**
     * Maps the running coefficient index k (0 for the DC term, 1 to 63 for AC terms) to the slot
     * in blockCoeffs where decodeMcu stores the dequantised value; the IDCT then reads blockCoeffs
     * as eight columns whose entries are spaced 8 apart.
     */
    private static final int[] zigzagOrder = new int[]{
        0, 5, 40, 16, 45, 2, 7, 42,
        21, 56, 8, 61, 18, 47, 1, 4,
        41, 23, 58, 13, 32, 24, 37, 10,
        63, 17, 44, 3, 6, 43, 20, 57,
        15, 34, 29, 48, 53, 26, 39, 9,
        60, 19, 46, 22, 59, 12, 33, 31,
        50, 55, 25, 36, 11, 62, 14, 35,
        28, 49, 52, 27, 38, 30, 51, 54
    };
    /**
     * Holds the result between the column and row IDCT passes; because it is static, one array
     * serves every JpegDecoder instance.
     */
    private static int[][] idctScratch = new int[8][8];
    /**
     * Used only by scaleBlock, which looks up here the index of the quantization entry for each
     * position j + 8r.
     */
    private static final int[] inverseZigzag = new int[]{
        0, 1, 5, 6, 14, 15, 27, 28,
        2, 4, 7, 13, 16, 26, 29, 42,
        3, 8, 12, 17, 25, 30, 41, 43,
        9, 11, 18, 24, 31, 40, 44, 53,
        10, 19, 23, 32, 39, 45, 52, 54,
        20, 22, 33, 38, 46, 51, 55, 60,
        21, 34, 37, 47, 50, 56, 59, 61,
        35, 36, 48, 49, 57, 58, 62, 63
    };
    /**
     * Holds one tree per scan component. readHeaders puts class-1 tables in dcTables and class-0
     * tables in acTables, and decodeMcu reads each block's first symbol from acTables and the rest
     * from dcTables.
     */
    private HuffmanTree[] dcTables = new HuffmanTree[3];
    private HuffmanTree[] acTables = new HuffmanTree[3];
    /**
     * Holds the IDCT output per scan component, one row-major array of 64 shorts per block of the
     * MCU. readHeaders allocates it only when allocateCoefficients is true, and each MCU
     * overwrites it.
     */
    private short[][][] coefficients = new short[3][][];
    private FrameHeader frame = new FrameHeader(this);
    /**
     * Indexed as [table id][table class]; readHuffmanTables creates each tree on first use and
     * gives it a new root each time a table with the same id and class is defined again.
     */
    private HuffmanTree[][] huffmanTables = new HuffmanTree[2][2];
    private ScanHeader scan = new ScanHeader(this);
    private int[] blockCoeffs = new int[64];
    /**
     * Gives the number of blocks each scan component adds to one MCU, the product of its vertical
     * and horizontal sampling factors.
     */
    private int[] blocksPerComponent = new int[3];
    private DecoderState quantTables = new DecoderState(this);
    /**
     * Holds the quantization table for each scan component, indexed in stored order by the same k
     * as the decoded coefficients.
     */
    private int[][] componentQuant = new int[3][];
    /**
     * Holds the second byte of the last 0xFF pair met in the entropy data; when that byte is
     * nonzero, markerPending becomes 9 and the bit readers return the marker instead of data once
     * fewer than 9 bits remain.
     */
    private int markerByte;
    private int markerPending = 0;
    /**
     * Running MCU total that readHeaders does not reset; decodeCoefficients uses it to save an
     * index entry every fourth MCU.
     */
    private int mcuCount = 0;
    private int componentCount;
    /**
     * Number of MCUs between restart markers; 0 means the scan has no restart markers.
     */
    private int restartInterval = 0;
    /**
     * Top-left pixel of the next block emitPixels writes; each call advances it by one MCU, and it
     * wraps to the next MCU row at the image's right edge.
     */
    private int outX = 0;
    private int outY = 0;
    private int frameCounter = 0;
    /**
     * Sampling factors of frame component 1, set by readHeaders; they fix the MCU size at
     * hSampling*8 by vSampling*8 pixels and the chroma step in emitPixels.
     */
    private int hSampling;
    private int vSampling;
    private int imageWidth;
    private int imageHeight;

    /**
     * Wraps msg in a checked Exception and rethrows it through sneakyThrow, so callers need no
     * throws clause. readHeaders catches it and returns false, while the scan methods let it reach
     * their caller.
     */
    private static void throwError(String msg) {
        try {
            throw new Exception(msg);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads a big-endian 16-bit value. Java evaluates the left read first, so the bytes 0xFF, 0xD8
     * give 0xFFD8. If the second read hits end of stream, ORing in its -1 makes the result -1.
     */
    private static final int readUint16(InputStream is) {
        try {
            return (is.read() << 8) | is.read();
        } catch (IOException e) {
            GameApp.hookResume();
            throwError("get16() read error: " + e.toString());
            return -1;
        }
    }

    private static final int readUint8(InputStream is) {
        try {
            return is.read();
        } catch (IOException e) {
            GameApp.hookResume();
            throwError("get8() read error: " + e.toString());
            return -1;
        }
    }

    /**
     * The 16-bit length counts its own two bytes, so a length of 16 skips 14 more bytes and any
     * length of 2 or less skips none; the method returns the length it read.
     */
    private static int skipSegment(InputStream is) {
        int count = 0;
        int length;
        length = readUint16(is);
        count += 2;

        for (; count < length; ++count) {
            readUint8(is);
        }

        return length;
    }

    /**
     * The length field must be exactly 4; the single 16-bit payload is returned. It serves for the
     * restart interval and for the 0xFFDC segment met in the scan loops.
     */
    private static int readRestartInterval(InputStream is) {
        int length;
        length = readUint16(is);
        if (length != 4) {
            throwError("ERROR: Define number format error [Ld!=4]");
        }

        return readUint16(is);
    }

    /**
     * Parses headers with coefficient storage, sizes mc to the frame, then decodes and emits MCUs
     * until the 0xFFD9 end-of-image marker. Returns quietly when is is null or the headers fail to
     * parse.
     */
    public final void decode(InputStream is, PixelBuffer mc) {
        int pass = 0;
        // One DC predictor per scan component; only the first componentCount entries are used.
        int[] dcPredictors = new int[10];
        int markerType;
        if (is == null) {
            return;
        } else if (!this.readHeaders(is, true)) {
            return;
        } else {
            mc.allocate(this.frame.width, this.frame.height);
            // Each pass of the outer loop follows a marker that is not a restart marker; pass
            // counts these passes so that 0xFFDC is handled only on the first.
            while (true) {
                ++pass;
                // Each pass of this loop covers one restart interval, so the bit buffer and the DC
                // predictors start again from zero.
                while (true) {
                    int[] bitBuffer = new int[1];
                    int[] bitCount = new int[1];
                    bitBuffer[0] = 0;
                    bitCount[0] = 0;
                    for (int i = 0; i < 10; ++i) {
                        dcPredictors[i] = 0;
                    }

                    markerType = 0;
                    // Decodes MCUs until the restart interval is used up or, with no interval,
                    // until decodeMcu meets a marker and returns its 0xFF00-based code.
                    for (int m = 0; (this.restartInterval == 0 || m < this.restartInterval) && markerType == 0; ++m) {
                        if ((markerType = this.decodeMcu(is, dcPredictors, bitBuffer, bitCount)) == 0) {
                            emitPixels(mc);
                            ++this.mcuCount;
                        }
                    }
                    // After a full interval the next marker has not been read yet, so it comes
                    // from the pending byte if there is one, otherwise from the next two stream
                    // bytes.
                    if (this.restartInterval != 0 && markerType == 0) {
                        if (this.markerPending != 0) {
                            markerType = 0xFF00 | this.markerByte;
                            this.markerPending = 0;
                        } else {
                            markerType = readUint16(is);
                        }
                    }
                    // With an interval set, a restart marker 0xFFD0–0xFFD7 starts the next
                    // interval, and any other value leaves the loop. With an interval of 10,
                    // 0xFFD3 loops again, while 0xFFD9 returns.
                    if (this.restartInterval == 0 || markerType < 0xFFD0 || markerType > 0xFFD7) {
                        // On the first pass a 0xFFDC segment is read and its value dropped, and
                        // then the marker after it is read.
                        if (markerType == 0xFFDC && pass == 1) {
                            readRestartInterval(is);
                            markerType = readUint16(is);
                        }
                        if (markerType == 0xFFD9) {
                            return;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * For each scan component and each of its blocks, reads the DC difference and the AC run/size
     * pairs, dequantises them into blockCoeffs and runs the integer IDCT into
     * coefficients[component][block]. Returns 0 on success, or a value of 0xFF00 or more as soon
     * as decodeSymbol meets a marker, which leaves the MCU partly written.
     */
    private int decodeMcu(InputStream is, int[] dcPredictors, int[] bitBuffer, int[] bitCount) {
        for (int component = 0; component < this.componentCount; ++component) {
            int[] quant = this.componentQuant[component];
            HuffmanTree dc = this.dcTables[component];
            HuffmanTree ac = this.acTables[component];
            for (int block = 0; block < this.blocksPerComponent[component]; ++block) {
                for (int k = 0; k < this.blockCoeffs.length; ++k) {
                    this.blockCoeffs[k] = 0;
                }
                int symbol;
                // The first symbol of a block is the DC size, taken from the acTables tree.
                // Symbols built from single bytes stay below 0xFF00, so anything at or above it is
                // a marker code.
                if ((symbol = this.decodeSymbol(ac, bitBuffer, bitCount, is)) >= 0xFF00) {
                    return symbol;
                }
                // The DC value is coded as a difference from the previous block of the same
                // component, so the predictor carries over between blocks and MCUs until decode
                // clears it at a restart. For example, a predictor of 50 with a difference of -3
                // gives 47, which is then multiplied by quant[0].
                dcPredictors[component] += this.receiveExtend(is, symbol, bitBuffer, bitCount);
                this.blockCoeffs[0] = dcPredictors[component];
                this.blockCoeffs[0] *= quant[0];
                for (int k = 1; k < 64; ++k) {
                    int acSymbol;
                    if ((acSymbol = this.decodeSymbol(dc, bitBuffer, bitCount, is)) >= 0xFF00) {
                        return acSymbol;
                    }
                    // high nibble is the run of zero coefficients
                    k += acSymbol >> 4;
                    // Size 0 with run 0 ends the block and leaves the remaining coefficients zero.
                    // Size 0 with run 15 (symbol 0xF0) adds 15 to k, and the loop increment adds
                    // one more, skipping 16 zeros. For symbol 0x32, k jumps by 3 and a 2-bit value
                    // follows.
                    if ((acSymbol & 0xF) == 0) {
                        if (acSymbol >> 4 == 0) {
                            break;
                        }
                    } else {
                        // A long run can push k past 63, which would index outside zigzagOrder and
                        // quant.
                        if (k > 63) {
                            throwError("ERROR: AC coefficient index out of range");
                        }
                        // quant is indexed by k in stored order, while the product is written to
                        // the slot zigzagOrder[k].
                        this.blockCoeffs[zigzagOrder[k]] = this.receiveExtend(is, acSymbol & 0xF, bitBuffer, bitCount) * quant[k];
                    }
                }

                // The IDCT writes straight into this block's array in coefficients, which
                // emitPixels reads once the whole MCU is decoded.
                short[] output = this.coefficients[component][block];
                int idx = 0;
                // column pass of the integer IDCT
                for (int col = 0; col < 8; ++col) {
                    // Each column combines eight inputs spaced 8 apart using integer multipliers.
                    // Adding 4096 before the shift by 13 rounds to the nearest multiple of 8192,
                    // so a sum of 12288 gives 2 and 12287 gives 1.
                    int in0 = this.blockCoeffs[col + 0];
                    int in1 = this.blockCoeffs[col + 8];
                    int in2 = this.blockCoeffs[col + 16] - this.blockCoeffs[col + 24];
                    int in3 = this.blockCoeffs[col + 24] + this.blockCoeffs[col + 16];
                    int in4 = this.blockCoeffs[col + 32] - this.blockCoeffs[col + 56];
                    int in5 = this.blockCoeffs[col + 40] - this.blockCoeffs[col + 48];
                    int in6 = this.blockCoeffs[col + 40] + this.blockCoeffs[col + 48];
                    int in7 = this.blockCoeffs[col + 32] + this.blockCoeffs[col + 56];
                    int diff = in6 - in7;
                    int sum = in6 + in7;
                    int odd0 = -in4 * 480 - in5 * 192;
                    int odd1 = diff * 384;
                    int odd2 = in5 * 480 - in4 * 192;
                    int odd3 = sum << 8;
                    int even0 = in0 << 8;
                    int even1 = in1 << 8;
                    int even2 = in2 * 384;
                    int even3 = in3 << 8;
                    int sum01 = even0 + even1;
                    int diff01 = even0 - even1;
                    int diff23 = even2 - even3;
                    int out0 = sum01 + even3;
                    int out1 = diff01 + diff23;
                    int out2 = diff01 - diff23;
                    int out3 = sum01 - even3;
                    int odd4 = odd2 - odd0 - odd1 - odd3;
                    int odd5 = odd1 - odd2 + odd3;
                    int odd6 = odd2 - odd3;
                    // Results go into row r of idctScratch at column col, so the row pass reads
                    // the eight values of one row together.
                    idctScratch[0][col] = out0 + odd3 + 4096 >> 13;
                    idctScratch[1][col] = out1 + odd6 + 4096 >> 13;
                    idctScratch[2][col] = out2 + odd5 + 4096 >> 13;
                    idctScratch[3][col] = out3 + odd4 + 4096 >> 13;
                    idctScratch[4][col] = out3 - odd4 + 4096 >> 13;
                    idctScratch[5][col] = out2 - odd5 + 4096 >> 13;
                    idctScratch[6][col] = out1 - odd6 + 4096 >> 13;
                    idctScratch[7][col] = out0 - odd3 + 4096 >> 13;
                }
                // row pass of the integer IDCT
                for (int row = 0; row < 8; ++row) {
                    // Applies the same butterfly as the column pass across one row of idctScratch
                    // and writes eight outputs per row in row-major order, so all 64 samples are
                    // filled by the end.
                    int in0 = idctScratch[row][0];
                    int in1 = idctScratch[row][1];
                    int in2 = idctScratch[row][2] - idctScratch[row][3];
                    int in3 = idctScratch[row][3] + idctScratch[row][2];
                    int in4 = idctScratch[row][4] - idctScratch[row][7];
                    int in5 = idctScratch[row][5] - idctScratch[row][6];
                    int in6 = idctScratch[row][5] + idctScratch[row][6];
                    int in7 = idctScratch[row][4] + idctScratch[row][7];
                    int diff = in6 - in7;
                    int sum = in6 + in7;
                    int odd0 = -in4 * 480 - in5 * 192;
                    int odd1 = diff * 384;
                    int odd2 = in5 * 480 - in4 * 192;
                    int odd3 = sum << 8;
                    int even0 = in0 << 8;
                    int even1 = in1 << 8;
                    int even2 = in2 * 384;
                    int even3 = in3 << 8;
                    int sum01 = even0 + even1;
                    int diff01 = even0 - even1;
                    int diff23 = even2 - even3;
                    int out0 = sum01 + even3;
                    int out1 = diff01 + diff23;
                    int out2 = diff01 - diff23;
                    int out3 = sum01 - even3;
                    int odd4 = odd2 - odd0 - odd1 - odd3;
                    int odd5 = odd1 - odd2 + odd3;
                    int odd6 = odd2 - odd3;

                    // The cast to short keeps the low 16 bits; emitPixels adds 128 to the luma and
                    // clamps the colour results.
                    output[idx++] = (short) (out0 + odd3 + 4096 >> 13);
                    output[idx++] = (short) (out1 + odd6 + 4096 >> 13);
                    output[idx++] = (short) (out2 + odd5 + 4096 >> 13);
                    output[idx++] = (short) (out3 + odd4 + 4096 >> 13);
                    output[idx++] = (short) (out3 - odd4 + 4096 >> 13);
                    output[idx++] = (short) (out2 - odd5 + 4096 >> 13);
                    output[idx++] = (short) (out1 - odd6 + 4096 >> 13);
                    output[idx++] = (short) (out0 - odd3 + 4096 >> 13);
                }
            }
        }

        return 0;
    }

    /**
     * Decodes 4 MCU rows of 4 MCUs each into a 64×64 mc, starting from index entries saved by
     * decodeCoefficients. Each entry restores a byte offset, the bit buffer, the bit count and
     * three DC predictors, so decoding can resume in the middle of the scan.
     */
    public final void decodeRegion(InputStream is, int region, short[][] data, PixelBuffer mc)
            throws IOException {
        int offset;
        int[] dcPredictors = new int[4];
        mc.allocate(64, 64);
        int[] bitBuffer = new int[1];
        int[] bitCount = new int[1];
        bitBuffer[0] = 0;
        bitCount[0] = 0;
        // Gives width/64 entries per MCU row, which matches one entry per four MCUs when an MCU is
        // 16 pixels wide; a width of 512 gives 8.
        int entriesPerRow = this.frame.width / 64;
        for (int i = 0; i < 4; ++i) {
            this.outX = 0;
            // The multiplication binds before the shift, so MCU row i starts at i * vSampling * 8;
            // with vSampling 2, row 3 starts at y 48.
            this.outY = i * this.vSampling << 3;
            // The entry index is the column group region % 4, plus 16 entries for each step of
            // region / 4, plus one entry row per i. For region 5, i = 2 and width 512: 1 + 16 + 16
            // = 33.
            short[] region0 = data[region % 4 + (region / 4 << 4) + i * entriesPerRow];
            // The fields were stored as shorts; masking with 0xFFFF reads the offset and bit
            // buffer back as unsigned values up to 65535.
            offset = region0[0] & '\uffff';
            bitBuffer[0] = region0[1] & '\uffff';
            bitCount[0] = region0[2];
            dcPredictors[0] = region0[3];
            dcPredictors[1] = region0[4];
            dcPredictors[2] = region0[5];
            // Clears any marker left pending from the previous position, which would otherwise cut
            // the new run short.
            this.markerPending = 0;
            // The offset counts bytes from the point where decodeCoefficients called available(),
            // so reset() must return the stream to that point before skip() moves forward.
            is.reset();
            is.skip((long) offset);

            for (int mcu = 0; mcu < 4; ++mcu) {
                // The marker result is ignored here; each call writes one MCU into mc and advances
                // the cursor.
                this.decodeMcu(is, dcPredictors, bitBuffer, bitCount);
                this.emitPixels(mc);
            }
        }
    }

    /**
     * Parses the headers without allocating coefficients, then walks the entropy data without
     * storing or transforming any coefficient. Before every fourth MCU it saves into data the
     * stream offset, bit buffer, bit count and three DC predictors, which decodeRegion later uses
     * to restart decoding.
     */
    public final void decodeCoefficients(InputStream is, short[][] data) throws IOException {
        int marker = 0;
        int pass = 0;
        int entry = 0;
        int[] dcPredictors = new int[10];
        if (is == null) {
            return;
        }

        // Taken before the headers are read, so the saved offsets include the header bytes.
        int available = is.available();

        if (!this.readHeaders(is, false)) {
            return;
        }

        do {
            ++pass;

            do {
                int[] bitBuffer = new int[1];
                int[] bitCount = new int[1];
                bitBuffer[0] = 0;
                bitCount[0] = 0;

                for (int i = 0; i < 10; ++i) {
                    dcPredictors[i] = 0;
                }

                {
                    marker = 0;
                    int restartCount = 0;

                    while (marker == 0 && (this.restartInterval == 0 || restartCount++ < this.restartInterval)) {
                        // every fourth MCU records the stream position and decoder state
                        if (this.mcuCount % 4 == 0 && entry < data.length) {
                            // The bytes consumed so far equal the drop in available(). The values
                            // are ORed into shorts, so each entry must start at zero and keeps
                            // only the low 16 bits of each value.
                            int offset = available - is.available();
                            data[entry][0] |= offset;
                            data[entry][1] |= bitBuffer[0];
                            data[entry][2] |= bitCount[0];
                            data[entry][3] |= dcPredictors[0];
                            data[entry][4] |= dcPredictors[1];
                            data[entry][5] |= dcPredictors[2];
                            ++entry;
                        }
                        int component = 0;
                        int result;

                        // Walks the symbols the same way decodeMcu does, but without dequantising
                        // or the IDCT; the labelled break passes any marker code out as result.
                        outer:
                        while (true) {
                            if (component >= this.componentCount) {
                                result = 0;
                                break;
                            }

                            HuffmanTree dc = this.dcTables[component];
                            HuffmanTree ac = this.acTables[component];

                            for (int block = 0; block < this.blocksPerComponent[component]; ++block) {
                                int symbol;
                                if ((symbol = this.decodeSymbol(ac, bitBuffer, bitCount, is)) >= 65280) {
                                    result = symbol;
                                    break outer;
                                }

                                // Only the DC predictors are kept up to date, since index entries
                                // must carry them.
                                dcPredictors[component] += this.receiveExtend(is, symbol, bitBuffer, bitCount);

                                for (int k = 1; k < 64; ++k) {
                                    int acSymbol;
                                    if ((acSymbol = this.decodeSymbol(dc, bitBuffer, bitCount, is)) >= 65280) {
                                        result = acSymbol;
                                        break outer;
                                    }

                                    k += acSymbol >> 4;

                                    if ((acSymbol & 0xF) == 0) {
                                        if (acSymbol >> 4 == 0) {
                                            break;
                                        }
                                    } else {
                                        // AC values are read only to move the bit position
                                        // forward.
                                        this.receiveExtend(is, acSymbol & 0xF, bitBuffer, bitCount);
                                    }
                                }
                            }

                            ++component;
                        }

                        marker = result;
                        ++this.mcuCount;
                    }
                    // With no restart interval the scan has already stopped at a marker, so this
                    // break leaves the inner do-while at once, skipping the marker read below and
                    // the restart test.
                    if (this.restartInterval == 0) {
                        break;
                    }
                }

                // A full interval ended without a marker, so the next marker comes from the
                // pending byte or from the stream.
                if (marker == 0) {
                    if (this.markerPending != 0) {
                        marker = 65280 | this.markerByte;
                        this.markerPending = 0;
                    } else {
                        marker = readUint16(is);
                    }
                }
            } while (marker >= 65488 && marker <= 65495);

            // 65500 is 0xFFDC, whose segment is read on the first pass before the next marker is
            // taken; the outer loop stops at 65497, which is 0xFFD9.
            if (marker == 65500 && pass == 1) {
                readRestartInterval(is);
                marker = readUint16(is);
            }
        } while (marker != 65497);
    }

    /**
     * Reads magnitude bits as a signed coefficient value and refills the buffer with up to two
     * bytes when needed. Returns 0 for magnitude 0, and (0xFF00 | markerByte) << 8 when the read
     * reaches a pending marker.
     */
    private int receiveExtend(InputStream is, int magnitude, int[] bitBuffer, int[] bitsAvailable) {
        if (magnitude == 0) {
            return 0;
        }
        // Subtracting first shows whether the buffer already holds enough bits: a negative count
        // means bytes must be added.
        bitsAvailable[0] -= magnitude;
        int value;
        // While a marker is pending, leaving fewer than 9 bits counts as reaching it, so the flag
        // is cleared and the shifted marker code is returned.
        if (bitsAvailable[0] >= 0) {
            if (bitsAvailable[0] < this.markerPending) {
                this.markerPending = 0;
                return (65280 | this.markerByte) << 8;
            }
            // The value is the top magnitude bits, and the mask 65535 >> (16 - n) keeps the n bits
            // that remain. With 12 bits held and magnitude 5, 7 bits remain, the value is buffer
            // >> 7 and the mask is 0x7F.
            value = bitBuffer[0] >> bitsAvailable[0];
            bitBuffer[0] &= 65535 >> 16 - bitsAvailable[0];
        } else {
            bitBuffer[0] <<= 8;
            int next;
            // A 0xFF byte is always followed by another byte. If that byte is 0, the 0xFF is data;
            // otherwise it is a marker, saved in markerByte with markerPending set to 9. In both
            // cases the 0xFF itself is shifted into the buffer.
            if ((next = readUint8(is)) == 255) {
                this.markerByte = readUint8(is);
                if (this.markerByte != 0) {
                    this.markerPending = 9;
                }
            }

            bitBuffer[0] |= next;
            bitsAvailable[0] += 8;
            // Still short after one byte, so a second byte is added unless a marker is already
            // pending.
            if (bitsAvailable[0] < 0) {
                if (this.markerPending != 0) {
                    this.markerPending = 0;
                    return (65280 | this.markerByte) << 8;
                }
                bitBuffer[0] <<= 8;
                int following;
                if ((following = readUint8(is)) == 255) {
                    this.markerByte = readUint8(is);
                    if (this.markerByte != 0) {
                        this.markerPending = 9;
                    }
                }

                bitBuffer[0] |= following;
                bitsAvailable[0] += 8;
            }

            if (bitsAvailable[0] < 0) {
                throwError("index=" + bitsAvailable[0] + " in getn()");
            }

            if (bitsAvailable[0] < this.markerPending) {
                this.markerPending = 0;
                return (65280 | this.markerByte) << 8;
            }
            value = bitBuffer[0] >> bitsAvailable[0];
            bitBuffer[0] &= 65535 >> 16 - bitsAvailable[0];
        }

        // Values below 2^(n-1) are negative: adding 1 - 2^n maps the bits 010 with n = 3 to 2 - 8
        // + 1 = -5, while 110 stays 6.
        if (value < 1 << magnitude - 1) {
            value += (-1 << magnitude) + 1;
        }

        return value;
    }

    /**
     * Returns the next Huffman symbol after making sure the buffer holds at least 8 bits. When
     * tree.decode gives Integer.MIN_VALUE, it adds one more byte and tries once again. If a marker
     * is pending at either failure, it empties the buffer and returns 0xFF00 | markerByte; a
     * second failure with no pending marker is an error.
     */
    private int decodeSymbol(HuffmanTree tree, int[] bitBuffer, int[] bitCount, InputStream is) {
        int symbol;
        int next;
        if (bitCount[0] < 8) {
            bitBuffer[0] <<= 8;
            if ((next = readUint8(is)) == 255) {
                this.markerByte = readUint8(is);
                if (this.markerByte != 0) {
                    this.markerPending = 9;
                }
            }

            bitBuffer[0] |= next;
            bitCount[0] += 8;
        }

        symbol = tree.decode(bitBuffer, bitCount);
        if (symbol == Integer.MIN_VALUE) {
            if (this.markerPending != 0) {
                this.markerPending = 0;
                bitBuffer[0] = 0;
                bitCount[0] = 0;
                return 65280 | this.markerByte;
            }

            bitBuffer[0] <<= 8;
            if ((next = readUint8(is)) == 255) {
                this.markerByte = readUint8(is);
                if (this.markerByte != 0) {
                    this.markerPending = 9;
                }
            }

            bitBuffer[0] |= next;
            bitCount[0] += 8;
            symbol = tree.decode(bitBuffer, bitCount);
            if (symbol == Integer.MIN_VALUE) {
                if (this.markerPending != 0) {
                    this.markerPending = 0;
                    bitBuffer[0] = 0;
                    bitCount[0] = 0;
                    return 65280 | this.markerByte;
                }

                throwError("Get huffman Error");
            }
        }

        return symbol;
    }

    // ---- PRIVATE Functions
    private void emitPixels(PixelBuffer mc) {
        // Walks the luma blocks of component 0 in vSampling rows by hSampling columns and writes
        // each 8×8 block from (outX, outY), taking colour from block 0 of components 1 and 2.
        // Pixels beyond imageWidth or imageHeight are not written, but they still advance the
        // cursor.
        int block = 0;
        // Without colour components, cb and cr read as 0 and each of the three channels equals the
        // luma.
        short[] cbBlock = this.componentCount > 1 ? this.coefficients[1][0] : null;
        short[] crBlock = this.componentCount > 2 ? this.coefficients[2][0] : null;
        ++this.frameCounter;
        for (int row = 0; row < this.vSampling; ++row) {
            for (int col = 0; col < this.hSampling; ++col) {
                // chromaRow starts at row*32, four chroma rows per block row, and chromaCol starts
                // at col*4. With 2×2 sampling, the block at row 1, col 1 reads chroma from index
                // 36 onward, one sample per 2×2 pixels; with 1×1 sampling both start at 0 and
                // chroma advances with every pixel.
                int chromaRow = row << 5;
                int chromaColStart = col << 2;
                int chromaCol = chromaColStart;
                for (int j = 0; j < 64; ++j) {

                    if (this.outX < this.imageWidth && this.outY < this.imageHeight) {
                        int lx = this.outX;
                        int ly = this.outY;

                        // The IDCT output is centred on zero, so 128 is added to get the luma;
                        // only its lower bound is clamped here, because the colour results are
                        // clamped later.
                        int y = coefficients[0][block][j] + 128;
                        int cb = cbBlock != null ? cbBlock[chromaRow + chromaCol] : 0;
                        int cr = crBlock != null ? crBlock[chromaRow + chromaCol] : 0;

                        if (y < 0) {
                            y = 0;
                        }

                        // The chroma terms are scaled by 65536 and shifted back. c, d and e are
                        // then clamped to 0–255 and packed with an alpha of 0xFF: e in bits 16–23,
                        // d in bits 8–15 and c in bits 0–7.
                        int c = ((y + (116130 * cb >> 16)));
                        int d = (y - (22554 * cb + 46802 * cr >> 16));
                        int e = (y + (91881 * cr >> 16));

                        c = (c < 0) ? 0 : ((c > 255) ? 255 : c);
                        d = (d < 0) ? 0 : ((d > 255) ? 255 : d);
                        e = (e < 0) ? 0 : ((e > 255) ? 255 : e);

                        mc.setPixel(lx, ly, 0xFF000000 | (e << 16) + (d << 8) + c);
                    }

                    ++this.outX;

                    // chromaCol advances once every hSampling pixels, so with hSampling 2, two
                    // neighbouring pixels share one sample.
                    if ((this.outX % this.hSampling) == 0) {
                        ++chromaCol;
                    }

                    // After 8 pixels the cursor moves to the next row of the block and chroma
                    // returns to its starting column; chromaRow moves down 8 only every vSampling
                    // rows.
                    if ((this.outX % 8) == 0) {
                        ++this.outY;
                        this.outX -= 8;
                        chromaCol = chromaColStart;
                        if ((this.outY % this.vSampling) == 0) {
                            chromaRow += 8;
                        }
                    }
                }

                // Moves to the next block, 8 pixels to the right and back up to the block's top
                // row.
                ++block;
                this.outX += 8;
                this.outY -= 8;
            }

            // After a row of blocks, returns to the MCU's left edge and moves 8 rows down.
            this.outX -= this.hSampling << 3;
            this.outY += 8;
        }

        // Moves to the next MCU: right by its width and back up to its top. Past the image width,
        // the cursor wraps to x 0 one MCU height lower. With hSampling 2 and width 40, MCUs start
        // at x 0, 16 and 32, then the cursor wraps at 48.
        this.outX += this.hSampling << 3;
        this.outY -= this.vSampling << 3;
        if (this.outX >= this.imageWidth) {
            this.outY += this.vSampling << 3;
            this.outX = 0;
        }
    }

    /**
     * Parses markers from the start of the image through the start-of-scan header and returns true
     * there, with all per-scan lookups set. Any exception from throwError or the parsers is caught
     * and reported as false. With allocateCoefficients false, the quantization tables are skipped
     * as well; decodeCoefficients uses neither the tables nor the coefficients.
     */
    public final boolean readHeaders(InputStream is, boolean allocateCoefficients) {
        try {
            this.outX = 0;
            this.outY = 0;
            this.frameCounter = 0;
            // The stream must begin with 0xFFD8 (65496).
            if (readUint16(is) != 65496) {
                throwError("Not a JPEG file");
                return false;
            }

            while (true) {
                int marker;
                switch (marker = readUint16(is)) {
                    // 65472 is 0xFFC0, the frame header; 65476 is 0xFFC4, the Huffman tables;
                    // 65498 is 0xFFDA, the start of scan.
                    case 65472:
                        this.frame.readFrame(is, marker);
                        break;
                    case 65476:
                        this.readHuffmanTables(is);
                        break;
                    case 0xFFCC:
                        throwError("Program doesn't support arithmetic coding. (format error)");
                        return false;
                    case 65498:

                        // For each scan component, looks up its frame entry by componentId and
                        // takes its quantization table, block count and Huffman trees.
                        this.scan.read(is);
                        this.componentCount = this.scan.componentCount;
                        for (int i = 0; i < this.componentCount; ++i) {
                            int componentIndex = this.scan.components[i].componentId;
                            this.componentQuant[i] = this.quantTables.quantTables[this.frame.components[componentIndex].quantTableId];
                            this.blocksPerComponent[i] = this.frame.components[componentIndex].vSamplingFactor * this.frame.components[componentIndex].hSamplingFactor;
                            if (allocateCoefficients) {
                                this.coefficients[i] = new short[this.blocksPerComponent[i]][64];
                            }

                            // The class-0 tree chosen by the scan's dcTable field goes to
                            // acTables, and the class-1 tree chosen by acTable goes to dcTables;
                            // decodeMcu reads them in this crossed arrangement.
                            this.acTables[i] = this.huffmanTables[this.scan.components[i].dcTable][0];
                            this.dcTables[i] = this.huffmanTables[this.scan.components[i].acTable][1];
                        }

                        // The sampling factors always come from frame component 1, whichever
                        // components the scan contains.
                        this.hSampling = this.frame.components[1].hSamplingFactor;
                        this.vSampling = this.frame.components[1].vSamplingFactor;
                        this.imageWidth = this.frame.width;
                        this.imageHeight = this.frame.height;
                        return true;
                    case 0xFFDB:// DQT
                        if (allocateCoefficients) {
                            // The segment length is kept in currentComponent and each table's
                            // precision in dcPredictors[tableId] (8 for nibble 0, 16 for nibble
                            // 1), and acPredictors[tableId] is set to 1. Each 64-entry table is
                            // read in stored order and then scaled by scaleBlock.
                            DecoderState tables = this.quantTables;
                            int count = 0;
                            tables.currentComponent = JpegDecoder.readUint16(is);
                            count += 2;
                            while (count < tables.currentComponent) {
                                int info = JpegDecoder.readMarkerByte(is);
                                ++count;
                                int tableId;
                                if ((tableId = info & 15) > 3) {
                                    JpegDecoder.failWith("ERROR: Quantization table ID > 3");
                                }

                                tables.dcPredictors[tableId] = info >> 4;
                                if (tables.dcPredictors[tableId] == 0) {
                                    tables.dcPredictors[tableId] = 8;
                                } else if (tables.dcPredictors[tableId] == 1) {
                                    tables.dcPredictors[tableId] = 16;
                                } else {
                                    JpegDecoder.failWith("ERROR: Quantization table precision error");
                                }

                                tables.acPredictors[tableId] = 1;

                                if (tables.dcPredictors[tableId] == 8) {
                                    for (int k = 0; k < 64; ++k) {
                                        if (count > tables.currentComponent) {
                                            JpegDecoder.failWith("ERROR: Quantization table format error");
                                        }

                                        tables.quantTables[tableId][k] = JpegDecoder.readMarkerByte(is);
                                        ++count;
                                    }

                                    JpegDecoder.scaleBlock(tables.owner, tables.quantTables[tableId]);
                                } else {
                                    for (int k = 0; k < 64; ++k) {
                                        if (count > tables.currentComponent) {
                                            JpegDecoder.failWith("ERROR: Quantization table format error");
                                        }

                                        tables.quantTables[tableId][k] = JpegDecoder.readMarkerWord(is);
                                        count += 2;
                                    }

                                    JpegDecoder.scaleBlock(tables.owner, tables.quantTables[tableId]);
                                }
                            }

                            // The bytes consumed must equal the segment length; a single 8-bit
                            // table takes 2 + 1 + 64 = 67.
                            if (count != tables.currentComponent) {
                                JpegDecoder.failWith("ERROR: Quantization table error [count!=Lq]");
                            }
                        } else {
                            skipSegment(is);
                        }
                        break;
                    case 0xFFDD:// DRI
                        this.restartInterval = readRestartInterval(is);
                        break;
                    // Application segments 0xFFE0–0xFFEF are skipped using their length.
                    case 65504:
                    case 65505:
                    case 65506:
                    case 65507:
                    case 65508:
                    case 65509:
                    case 65510:
                    case 65511:
                    case 65512:
                    case 65513:
                    case 65514:
                    case 65515:
                    case 65516:
                    case 65517:
                    case 65518:
                    case 65519:// uninterested in
                        skipSegment(is);
                        break;
                    // In a 0xFFFE comment segment, the bytes are read into a string that is then
                    // dropped.
                    case 65534: {// uninterested in
                        int count = 0;
                        StringBuffer comment = new StringBuffer();
                        int length = readUint16(is);
                        count += 2;
                        for (; count < length; ++count) {
                            comment.append((char) readUint8(is));
                        }

                        comment.toString();
                        break;
                    }
                    default:
                        // Any other 0xFFxx value is passed over without reading a length. A value
                        // whose high byte is not 0xFF, including -1 at end of stream, is an error.
                        if (marker >> 8 != 255) {
                            throwError("ERROR: format error! (decode)");
                        }
                        break;
                }

                // 4092 is 0xFFC, so markers 0xFFC8–0xFFCF are refused, while 0xFFC0–0xFFC7 are let
                // through.
                if (marker >> 4 == 4092 && (marker < 65472 || marker > 65479)) {
                    throwError("ERROR: could not handle arithmetic code!");
                }
            }
        } catch (Exception e) {
            GameApp.hookResume();
            return false;
        }
    }

    private void readHuffmanTables(InputStream is) {
        // A single segment can define several tables; each one gets a new root, and its symbols
        // are inserted grouped by code length.
        int count = 0;
        int tableId = 0;
        int tableClass = 0;
        int[][] counts = new int[16][];
        int length;
        length = readUint16(is);
        count += 2;
        while (count < length) {
            int info = readUint8(is);
            count++;
            // The low nibble is the table id and the high nibble the class, used as
            // huffmanTables[id][class].
            if ((tableId = info & 15) > 3) {
                throwError("ERROR: Huffman table ID > 3");
            }

            if ((tableClass = info >> 4) > 2) {
                throwError("ERROR: Huffman table [Table class > 2 ]");
            }

            if (this.huffmanTables[tableId][tableClass] == null) {
                this.huffmanTables[tableId][tableClass] = new HuffmanTree();
            }

            // number of codes of each length
            for (int i3 = 0; i3 < 16; i3++) {
                // Each count sizes an array that the next loop fills with the symbols of that
                // length.
                counts[i3] = new int[readUint8(is)];
                count++;
            }

            // Huffman Table
            for (int i3 = 0; i3 < 16; i3++) {
                for (int i4 = 0; i4 < counts[i3].length; i4++) {
                    if (count > length) {
                        throwError("ERROR: Huffman table format error [count>Lh]");
                    }

                    counts[i3][i4] = readUint8(is);
                    count++;
                }
            }

            HuffmanTree table = this.huffmanTables[tableId][tableClass];
            int[][] codelens = counts;
            HuffmanTree huff = table;

            // insert receives the 0-based length index i, so i = 0 holds the 1-bit codes, and the
            // symbols go in in stored order.
            huff.root = new HuffmanNode();
            for (int i = 0; i < codelens.length; i++) {
                for (int j = 0; j < codelens[i].length; j++) {
                    huff.insert(huff.root, i, codelens[i][j]);
                }
            }
        }

        // The bytes of all tables must add up to the segment length; one table with 12 symbols
        // takes 2 + 1 + 16 + 12 = 31.
        if (count != length) {
            throwError("ERROR: Huffman table format error [count!=Lf]");
        }
    }

    // ==========================================================
    // helpers


    static int readMarkerWord(InputStream is) {
        return JpegDecoder.readUint16(is);
    }

    static int readMarkerByte(InputStream is) {
        return JpegDecoder.readUint8(is);
    }

    static void skipMarkerHook(JpegDecoder lbg, int marker) {
    }

    static void failWith(String reason) {
        throwError(reason);
    }

    // Scales quantization table values for the integer IDCT
    static void scaleBlock(JpegDecoder outer, int[] block) {
        // Multiplies each entry by two factors, finding it through inverseZigzag: the first loop
        // uses one factor for each group of eight positions j + 8r, the second one factor for each
        // offset within a group. It then divides by 64, so an entry of 16 at inverseZigzag[0]
        // becomes 16 * 90 * 90 >> 6 = 2025.
        for (int j = 0; j < 8; j++) {
            block[JpegDecoder.inverseZigzag[j + 0]] *= 90;
            block[JpegDecoder.inverseZigzag[j + 32]] *= 90;
            block[JpegDecoder.inverseZigzag[j + 16]] *= 118;
            block[JpegDecoder.inverseZigzag[j + 48]] *= 49;
            block[JpegDecoder.inverseZigzag[j + 40]] *= 71;
            block[JpegDecoder.inverseZigzag[j + 8]] *= 126;
            block[JpegDecoder.inverseZigzag[j + 56]] *= 25;
            block[JpegDecoder.inverseZigzag[j + 24]] *= 106;
        }

        for (int j = 0; j < 8; j++) {
            block[JpegDecoder.inverseZigzag[0 + j * 8]] *= 90;
            block[JpegDecoder.inverseZigzag[4 + j * 8]] *= 90;
            block[JpegDecoder.inverseZigzag[2 + j * 8]] *= 118;
            block[JpegDecoder.inverseZigzag[6 + j * 8]] *= 49;
            block[JpegDecoder.inverseZigzag[5 + j * 8]] *= 71;
            block[JpegDecoder.inverseZigzag[1 + j * 8]] *= 126;
            block[JpegDecoder.inverseZigzag[7 + j * 8]] *= 25;
            block[JpegDecoder.inverseZigzag[3 + j * 8]] *= 106;
        }

        for (int j = 0; j < 64; j++) {
            block[j] >>= 6;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased at run time, so the original checked exception
        // is thrown unchanged and no throws clause is needed.
        throw (T) thrown;
    }

}
