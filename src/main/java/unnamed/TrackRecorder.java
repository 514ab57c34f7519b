/*
 * Records positions passed to onBounds into an append-only track file of records, each a 2-byte
 * type, a 4-byte length and a payload. start must run first: it opens the file through the shared
 * file store, moves to its end, registers with the notice source and sets up an in-memory buffer.
 * onBounds filters points by pixel distance and heading change, writePoint encodes kept points
 * into the buffer as full or delta entries, and flushBuffer moves the buffer into the file as one
 * record. buildTrack reads the file plus the unflushed buffer into a Route, and stop flushes and
 * closes everything.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class TrackRecorder implements PositionListener {
   /**
    * lastX, lastY, lastTime and lastSpeed hold the previous written point that distance checks and
    * delta entries are measured against.
    */
   public int lastX = 0;
   public int lastY = 0;
   /**
    * Set only when a point is written, so the first heading comparison is against -10.
    */
   public int lastHeading = -10;
   public int lastTime = 0;
   public int lastSpeed = 0;
   /**
    * Set by setLabel; forces the next point to be written as a labelled type-1 record.
    */
   public String pendingLabel = null;
   public ByteArrayOutputStream buffer = null;
   public DataOutputStream dataOut = null;
   public CacheFile trackFile = null;
   public String trackName = null;
   /**
    * When non-null, every written point is also added to its current route.
    */
   public Navigator mapLayer = null;

   /**
    * Returns false and clears trackFile when openFor fails; the tip shown asks the user to create
    * a tracks directory under the cache directory.
    */
   public final boolean start(String name) {
      this.trackName = name;
      this.trackFile = AppController.getFileStore();

      boolean exist = this.trackFile.openFor("tracks/" + this.trackName + ".ltt");
      if(!exist) {
         this.trackFile.closeFile();
         this.trackFile = null;
         CommonUtils.showTipAndWait("请先在缓存目录下建立 tracks 目录！");
         return false;
      }

         // Skipping the whole size puts the read position at the end; writes append anyway, since
         // CacheFile opens its output at fileSize.
         this.trackFile.skip(this.trackFile.getSize());
         // stop removes this recorder with the same arguments.
         AppController.getNotice().addListener(this, 1);
         this.buffer = new ByteArrayOutputStream(600);
         this.dataOut = new DataOutputStream(this.buffer);
         // A new, empty file starts with a 4-byte zero int before any record; an existing file is
         // appended to as it is.
         if(this.trackFile.getSize() == 0) {
            try {
               this.dataOut.writeInt(0);
               byte[] n1 = this.buffer.toByteArray();
               this.trackFile.write(n1, 0, n1.length);
               this.buffer.reset();
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }

         return true;
   }

   public final void stop() {
      if(this.trackFile != null) {
         try {
            // Buffered points are written out as a type-0 record before the streams close.
            this.flushBuffer(0);
            this.dataOut.close();
            this.buffer.close();
            this.dataOut = null;
            this.buffer = null;
            this.trackFile.closeFile();
            AppController.getNotice().removeListener(this, 1);
            // Resetting lastX and lastY makes the next distance check measure from (0, 0).
            this.lastY = 0;
            this.lastX = 0;
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }
   }

   /**
    * Needs start to have run, since it reads through trackFile. The unflushed buffer is packed in
    * the same header layout and appended to a copy of the file bytes, so the Route sees every
    * point while the file stays unchanged; e.g. a 200-byte file and 16 buffered bytes give 200 + 6
    * + 16 = 222 bytes.
    */
   public final Route buildTrack() {
      CacheFile e = this.trackFile;
      Route result = AppController.createWidget();
      int fSize = e.getSize();
      byte[] postfix = this.packBuffer(0);
      byte[] raw = null;
      if(postfix != null) {
         raw = new byte[fSize + postfix.length];
      } else {
         raw = new byte[fSize];
      }

      // seekTo(0) reopens the input, since start left the position at the end of the file.
      e.seekTo(0);
      if(fSize > 0) {
         e.read(raw, 0, fSize);
      }

      if(postfix != null) {
         System.arraycopy(postfix, 0, raw, fSize, postfix.length);
      }

      result.loadBinary(raw);
      result.refresh();
      return result;
   }

   /**
    * Returns null when nothing is buffered; unlike flushBuffer it leaves the buffer intact.
    */
   private byte[] packBuffer(int recordType) {
      try {
         byte[] e = this.buffer.toByteArray();
         if(e != null && e.length > 0) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(6);
            DataOutputStream daos = new DataOutputStream(baos);
            daos.writeShort(recordType);  // write the type
            daos.writeInt(e.length);  // write the length
            daos.write(e);  // write the data
            byte[] ret = baos.toByteArray();
            daos.close();
            baos.close();
            return ret;
         } else {
            return null;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Does nothing on an empty buffer; type 0 holds a run of points, type 1 one labelled point.
    */
   private void flushBuffer(int recordType) {
      if(this.buffer.size() > 0) {
         byte[] data = this.buffer.toByteArray();

         try {
            ByteArrayOutputStream e = new ByteArrayOutputStream(6);
            DataOutputStream daos = new DataOutputStream(e);
            daos.writeShort(recordType);  // write the type
            daos.writeInt(data.length);  // write the length
            byte[] result = e.toByteArray();
            this.trackFile.write(result, 0, result.length);  // write header
            this.trackFile.write(data, 0, data.length);  // write data
            this.buffer.reset();
            daos.close();
            e.close();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

   }

   public final void onPosition(double latitude, double longitude) {
   }

   /**
    * Only minLNG and maxLat are used, as the point's x and y; they are converted with
    * transitionTo(0) before comparing with the last written point.
    */
   public final void onBounds(int minLat, int maxLat, int minLNG, int maxLNG, int speed, int heading) {
      MapPoint cur = new MapPoint(minLNG, maxLat, (byte)1);
      cur.transitionTo((byte)0);
      // Manhattan distance in converted pixel units.
      int distance = Math.abs(cur.pixelX - this.lastX) + Math.abs(cur.pixelY - this.lastY);
      // Far moves and pending labels are always written.
      if(distance > 1000 || this.pendingLabel != null) {
         this.writePoint(minLNG, maxLat, speed);
         this.lastHeading = heading;
      } else {
         // Heading change wraps around 360, e.g. last 350 and new 10 give 340, reduced to 20.
         int delta = Math.abs(heading - this.lastHeading);
         if(delta > 180) {
            delta = 360 - delta;
         }

         // A nearby point is kept only if the heading changed by more than 1 and it moved more
         // than 10; otherwise nothing is written and the last fields stay put.
         if(!(delta <= 1 | distance <= 10)) {
            this.writePoint(minLNG, maxLat, speed);
            this.lastHeading = heading;
         }

      }
   }

   private void writePoint(int mapX, int mapY, int speedInKmh) {
      int currTime = (int)(System.currentTimeMillis() / 1000L);

      // The route is created with the title shown when absent, and its length is shown as a hint
      // with one decimal and "km".
      if(this.mapLayer != null) {
         Route backBluetoothClient = this.mapLayer.getCurrent();
         if(backBluetoothClient == null) {
            backBluetoothClient = AppController.createWidget();
            this.mapLayer.addEntry(backBluetoothClient, "路标");
         }

         MapPoint backBluetoothOwner = new MapPoint(mapX, mapY, (byte)1);
         backBluetoothClient.addPoint(this.pendingLabel, backBluetoothOwner);
         backBluetoothClient.refresh();
         this.mapLayer.setHint(CommonUtils.formatDecimal(backBluetoothClient.getLength(), 1) + "km");
      }

      MapPoint mp = new MapPoint(mapX, mapY, (byte)1);
      mp.transitionTo((byte)0);
      int currentX = mp.pixelX;
      int currentY = mp.pixelY;

      // start a new full record when the delta would not fit or a label is pending
      if(this.buffer.size() == 0 || currTime - this.lastTime > 255 || Math.abs(currentX - this.lastX) > 30000 || Math.abs(currentY - this.lastY) > 30000 || this.pendingLabel != null) {
         // The time delta must fit one byte (255 s) and coordinate deltas a signed short (30000 is
         // below 32767). Flushing first makes each type-0 record begin with a full point that the
         // delta entries after it build on.
         this.flushBuffer(0);
         if(this.pendingLabel != null) {
            try {
               // Full entry: short 1, int time, int x, int y, int 0, int speed, 22 bytes; a label
               // adds a short 0, a 4-byte length and its UTF-8 bytes, and is flushed at once as a
               // type-1 record.
               this.dataOut.writeShort(1);
               this.dataOut.writeInt(currTime);
               this.dataOut.writeInt(currentX);
               this.dataOut.writeInt(currentY);
               this.dataOut.writeInt(0);
               this.dataOut.writeInt(speedInKmh);
               this.dataOut.writeShort(0);
               byte[] rawString = this.pendingLabel.getBytes("UTF-8");
               this.dataOut.writeInt(rawString.length);
               this.dataOut.write(rawString);
               this.pendingLabel = null;
               this.flushBuffer(1);
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         } else {
            try {
               this.dataOut.writeShort(1);
               this.dataOut.writeInt(currTime);
               this.dataOut.writeInt(currentX);
               this.dataOut.writeInt(currentY);
               this.dataOut.writeInt(0);
               this.dataOut.writeInt(speedInKmh);
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }
      } else {
         try {
            // 8-byte delta entry, e.g. lastTime 100 and now 130 write 30; writeByte keeps only the
            // low 8 bits of the speed delta.
            this.dataOut.writeByte(currTime - this.lastTime);  // delta time
            this.dataOut.writeShort(currentX - this.lastX);  // delta map x
            this.dataOut.writeShort(currentY - this.lastY);  // delta map y
            this.dataOut.writeShort(0);
            this.dataOut.writeByte(speedInKmh - this.lastSpeed);  // delta speed
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

      // Updated for every written point, so the next delta and distance check start from it.
      this.lastTime = currTime;
      this.lastX = currentX;
      this.lastY = currentY;
      this.lastSpeed = speedInKmh;

   }

   /**
    * Only the name is kept; data is not used.
    */
   public final void setLabel(String name, byte[] data) {
      this.pendingLabel = name;
   }

}
