/*
 * One open block file of MapImageFileCache, holding the connection, an in-memory index of
 * entryCount 8-byte slots from the start of the file, a reused input stream and an appending
 * output stream. open loads the index, openForWrite prepares appending after it, and flushToFile
 * writes the index back at offset 0 once entries have changed. close flushes, closes the streams
 * and connection, and sets key to -1, which is what isOpen tests.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class ImageBlock {

  /**
   * Set to 1 by openForWrite and reset only by open, so an output closed later is reopened by the
   * caller rather than by openForWrite.
   */
  private int writeReady;

  FileConnection file;
  OutputStream output;
  long outputPos;
  long fileSize;

  byte[] buffer;
  InputStream input;
  /**
   * Byte offset the input stream has reached, so reads further on can skip forward instead of
   * reopening.
   */
  int inputPos;

  long key;
  long lastAccess;
  String path;
  final MapImageFileCache cache;
  /**
   * Index entries changed in memory since the index was last written to the file.
   */
  int dirtyCount;

  ImageBlock(MapImageFileCache cache) {
    this.cache = cache;

    this.writeReady = 0;

    this.file = null;

    this.buffer = null;
    this.input = null;
    this.inputPos = 0;

    this.key = -1;
    this.lastAccess = 0;
    this.path = "";
    this.outputPos = 0;
    this.fileSize = 0;
    this.output = null;
    this.dirtyCount = 0;

  }

  /**
   * Points this block at cacheDir plus newPath, closing any previous file first, and loads its
   * index; mode 1 also prepares appending. Returns false when the skin is invalid or opening
   * fails.
   */
  boolean open(String newPath, long block, int mode) {
    try {
      if (!GameApp.isSkinValid()) {
        return false;
      }
      if (isOpen()) {
        close();
      }
      path = cache.cacheDir + newPath;
      file = (FileConnection) Connector.open(path, Connector.READ_WRITE);
      key = block;
      lastAccess = GameApp.startMillis;

      writeReady = 0;

      // The index array is allocated once and reused for later files, then cleared so slots a file
      // lacks read as empty.
      if (buffer == null) {
        buffer = new byte[cache.entryCount << 3];
      }

      for (int i = 0; i < buffer.length; i++) {
        buffer[i] = (byte) 0;
      }
      if (file.exists()) {
        fileSize = file.fileSize();
        outputPos = fileSize;
        InputStream is = null;
        if ( (is = file.openInputStream()) != null) {
          // The index is loaded only from files longer than the index region; shorter files keep
          // the cleared index.
          if (outputPos > 8 * cache.entryCount) {
            Utils.readFully(is, buffer, 0, buffer.length);
          }
          is.close();
        }
      }
      if (mode == 1) {
        openForWrite();
      }
      return true;
    } catch (Exception ex) {
    	GameApp.hookResume();
    }
    return false;
  }

  final void openForWrite() throws IOException {
    if (writeReady == 0) {
      if (!file.exists()) {
        file.create();
      }
      fileSize = file.fileSize();
      outputPos = fileSize;
      // a file without a complete index gets the index written first
      if (outputPos < buffer.length) {
        output = file.openOutputStream(0);
        output.write(buffer, 0, buffer.length);
        outputPos = buffer.length;
      } else {
        // Otherwise new data is appended at the current end of the file.
        output = file.openOutputStream(outputPos);
      }
      writeReady = 1;
    }
  }

  /**
   * After closing, fileSize and outputPos are refreshed so they match the bytes now in the file.
   */
  final void closeOutput() {
    if (output != null) {
      try {
        output.close();
        output = null;
        fileSize = file.fileSize();
        outputPos = fileSize;
      } catch (Exception ex) {
    	  new StringBuffer("Block OutputStream close ").append(ex.toString()).toString();
    	  GameApp.hookStop();
    	  GameApp.hookResume();
      }
    }
  }

  final void closeInput() {

    if (input != null) {
      try {
        input.close();
        inputPos = 0;
        input = null;
      } catch (Exception ex) {
    	  new StringBuffer("Block InputStream close ").append(ex.toString()).toString();
    	  GameApp.hookStop();
    	  GameApp.hookResume();
      }
    }
  }

  /**
   * Both streams are closed first because the index is overwritten in place from offset 0; output
   * is left null, so the next store reopens at outputPos.
   */
  final void flushToFile() {
    if (dirtyCount > 0) {
      closeInput();
      dirtyCount = 0;
      closeOutput();
      try {
        output = file.openOutputStream(0);
        output.write(buffer, 0, buffer.length);
        output.close();
        output = null;
      } catch (Exception ex1) {
        ex1.printStackTrace();
      }
    }
  }

  final void close() {
    // A block whose key is -1 is already closed, so repeated close calls do nothing.
    if(!isOpen()) return;
    flushToFile();
    closeInput();
    closeOutput();
    outputPos=0;
    fileSize=0;
    // Resetting the key frees the slot for allocateBlock; buffer is kept for reuse.
    key = -1;
    if (file != null) {
      try {
        file.close();
        file = null;
      } catch (Exception ex) {
    	  new StringBuffer("ImageBlock close ").append(ex.toString()).toString();
    	  GameApp.hookStop();
    	  GameApp.hookResume();
      }
    }
  }

  final boolean isOpen() {
    if (this.key != -1) {
      return true;
    } else {
      return false;
    }
  }
}
