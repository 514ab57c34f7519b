/*
 * Stores fixed-size binary records in one file under basePath, after a header. The header starts
 * with four big-endian ints: data offset, tag, record size and the dataStart value. That many
 * further bytes follow, so records begin at 16 plus dataStart. create writes a fresh header and
 * open reads an existing one; both set opened, which writeRecord, close and delete check.
 * writeRecord appends at the end of the file, while readRecord reads records in order through one
 * input stream kept between calls.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class RecordFile {

    /**
     * Set by create and open, cleared by close and delete; writeRecord does nothing while it is
     * false.
     */
    public boolean opened;
    /**
     * readIndex is the last record read, -1 before any; recordCount is the number of records in
     * the file.
     */
    public int recordSize, dataOffset, readIndex, recordCount;
    public String basePath;
    public int tag;

    public FileConnection file;
    /**
     * The read stream stays open between readRecord calls, so each call continues where the last
     * one stopped.
     */
    public InputStream input;


    /**
     * Appends length bytes at the current end of the file and counts them as one record. The
     * length is not checked against recordSize, so callers must pass exactly one record for later
     * reads to stay aligned.
     */
    public final boolean writeRecord(byte[] data, int offset, int length) {
        boolean success = false;
        if (opened) {
            OutputStream out = null;
            try {
                long size = file.fileSize();
                // Opening the output stream at the current file size turns the write into an
                // append.
                out = file.openOutputStream(size);
                out.write(data, offset, length);
                out.close();
                out = null;
                recordCount++;
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return success;
    }

    public final void close() {
        if (opened) {
            try {
                if (input != null) input.close();
                input = null;
                file.close();
                opened = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Makes sure basePath exists as a directory, replaces fileName with a new file holding only
     * the header, and leaves it opened with no records. E.g. dataStart 4 gives dataOffset 20, so
     * record 0 starts at byte 20.
     */
    public final void create(String fileName, int tag, int columnSize, int dataStart) {
        try {
            try {
                FileConnection dirCon = (FileConnection) Connector.open(basePath);
                if (!dirCon.isDirectory()) dirCon.mkdir();
                dirCon.close();
            } catch (Exception e) {
                System.out.println("Create Dir " + basePath);
                e.printStackTrace();
            }
            // Removes any earlier file of that name, closing it if it was open, so the new header
            // starts at byte 0.
            delete(fileName);

            String filePath = basePath + fileName;
            file = (FileConnection) Connector.open(filePath);
            file.create();
            OutputStream out = file.openOutputStream();
            dataOffset = 16 + dataStart;
            byte[] data = new byte[dataOffset];

            // The four header ints fill bytes 0 to 15; the dataStart bytes after them stay zero.
            CommonUtils.writeBigEndianInt(data, 0, dataOffset);
            CommonUtils.writeBigEndianInt(data, 4, tag);
            CommonUtils.writeBigEndianInt(data, 8, columnSize);
            CommonUtils.writeBigEndianInt(data, 12, dataStart);

            out.write(data, 0, dataOffset);
            out.close();
            recordSize = columnSize;
            this.tag = tag;
            // input stays null, so the first readRecord opens a stream and skips straight to
            // record 0.
            readIndex = -1;
            recordCount = 0;
            opened = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes fileName whether or not this object has it open, then closes the connection and
     * clears opened in both cases.
     */
    public final void delete(String fileName) {
        try {
            if (!opened) {
                file = (FileConnection) Connector.open(basePath + fileName,
                        Connector.READ_WRITE);
                if (file.exists()) {
                    System.out.println("Exists to delete " + fileName);
                    file.delete();
                }
            } else {
                System.out.println("Opened to delete " + fileName);
                // The read stream is closed before deleting through the open connection.
                if (input != null) input.close();
                input = null;
                file.delete();
            }
            file.close();
            opened = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the next record, or null once all recordCount records have been read. The stream is
     * positioned only when first opened, by skipping dataOffset + recordSize * readIndex bytes;
     * later calls rely on it moving one record per call. E.g. recordCount 3 yields records 0, 1
     * and 2, then null.
     */
    public final byte[] readRecord() {
        byte[] data = null;
        try {
            if (readIndex + 1 >= recordCount) return null;
            try {
                readIndex++;
                if (input == null) {
                    input = file.openInputStream();
                    input.skip(dataOffset
                            + recordSize
                            * readIndex);
                }
                data = new byte[recordSize];
                input.read(data, 0, recordSize);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Opens fileName for reading and writing, returning true at once if already opened. For an
     * existing file over 16 bytes, the header is read and the stream is left at record 0. A
     * missing file still ends up opened, with the header fields unchanged.
     */
    public final boolean open(String fileName) {
        try {
            if (opened) return true;
            file = (FileConnection) Connector.open(basePath + fileName,
                    Connector.READ_WRITE);
            if (file.exists()) {

                input = file.openInputStream();

                long fileSize = file.fileSize();
                if (fileSize > 16) {
                    byte[] data = new byte[16];
                    input.read(data, 0, 16);
                    dataOffset = CommonUtils.readBigEndianInt(data, 0);
                    tag = CommonUtils.readBigEndianInt(data, 4);
                    recordSize = CommonUtils.readBigEndianInt(data, 8);
                    // Record count comes from the file size, e.g. 120 bytes with offset 20 and
                    // record size 25 gives 4.
                    recordCount = ((int) fileSize - dataOffset)
                            / recordSize;
                    // Skips the dataStart bytes after the header so the next read is record 0.
                    input.skip(dataOffset - 16);
                    readIndex = -1;
                }

            }
            opened = true;
        } catch (Exception e) {
            // opened stays false here; the stream and connection are released.
            e.printStackTrace();
            try {
                if (input != null) input.close();
                input = null;
                if (file != null) file.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return opened;
    }

    public final int getTag() {
        return tag;
    }

    public RecordFile(String value) {
        opened = false;
        recordSize = 0;
        dataOffset = 0;
        tag = 0;
        recordCount = 0;
        readIndex = -1;
        basePath = "file:///SD/gpslook/";
        file = null;
        input = null;

        basePath = new StringBuffer("file:///").append(value).toString();
    }
}
