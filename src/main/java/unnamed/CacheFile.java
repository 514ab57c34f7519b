/*
 * Wraps one FileConnection under the "ImageCacheDir" root from StoreData, giving positioned reads,
 * appending writes, truncation and directory listing. openFor must succeed first: it sets
 * connection, input and open, which read, skip, seekTo, write, truncateTo, getSize and the listing
 * calls then use. The position field tracks how far the shared input stream has advanced, so
 * seekTo can skip forward cheaply and only reopens the stream to go back. fileExists and sizeOf
 * open their own short-lived connections from the root plus a relative path. Most methods print
 * and swallow exceptions, returning 0, -1, false, null or an empty array.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class CacheFile {
   public FileConnection connection = null;
   public boolean open = false;
   public InputStream input = null;
   public OutputStream output = null;
   public String path = "";
   /**
    * Bytes consumed from input; read, skip, seekTo, truncateTo and openStream keep it in step.
    */
   public int position = 0;

   /**
    * Returns false without opening anything when the root setting is null or empty.
    */
   public final synchronized boolean openFor(String path) {
      try {
         String root = StoreData.getString("ImageCacheDir");
         if(root == null || root.equals("")) {
            System.out.println("Root is not specified");
            return false;
         }
         // create every parent directory of the path
         for(int i = 0; i < path.length(); ++i) {
            // 47 is the code of '/', so for "tracks/a.ltt" only the prefix "tracks/" is opened and
            // created if absent; the file name itself ends no prefix.
            if(path.charAt(i) == 47) {
               FileConnection dir = (FileConnection) Connector.open("file:///" + root + path.substring(0, i + 1));
               if(!dir.exists()) {
                  dir.mkdir();
               }
               dir.close();
            }
         }
         this.path = root + path;
         this.connection = (FileConnection)Connector.open("file:///" + root
               + path);
         // Directories get no input stream; for them only the listing and size calls apply.
         if(!this.connection.isDirectory()) {
            if(!this.connection.exists()) {
               // A missing file is created empty, so openFor on a new path yields a zero-size
               // file.
               this.connection.create();
            }
            this.input = this.connection.openInputStream();
         }
         this.open = true;
         return true;
      } catch (Exception ex) {
         ex.printStackTrace();
         return false;
      }
   }

   /**
    * Does nothing unless open; streams are closed before the connection, and once open is false,
    * write does nothing.
    */
   public final void closeFile() {
      try {
         if(this.open) {
            if(this.input != null) {
               this.input.close();
            }

            if(this.output != null) {
               this.output.close();
            }

            this.connection.close();
            this.connection = null;
            this.open = false;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   public final synchronized void delete() {
      try {
         // The input is closed before the file the connection points to is deleted.
         if(this.input != null) {
            this.input.close();
         }

         this.connection.delete();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   public final synchronized void write(byte[] data, int offset, int len) {
      try {
         if(this.open) {
            // The output stream is opened once, at offset fileSize, so every write appends after
            // the bytes already in the file.
            if(this.output == null) {
               this.output = this.connection.openOutputStream(this.connection
                     .fileSize());
            }

            this.output.write(data, offset, len);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   public final int read(byte[] buffer, int start, int len) {
      try {
         // n is -1 at end of stream; it is returned but not added to position. An exception
         // returns 0.
         int n = this.input.read(buffer, start, len);
         if(n > 0) this.position += n;
         return n;
      } catch (Exception ex) {
         ex.printStackTrace();
         return 0;
      }
   }

   public final void skip(int len) {
      try {
         // Adds the count actually skipped, which can be less than len near the end of the file.
         int n = (int)this.input.skip((long)len);
         this.position += n;
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   public final void seekTo(int pos) {
      try {
         // Forward moves skip from the current stream, e.g. position 100 and pos 150 skip 50; a
         // backward target reopens the stream and skips pos bytes from the start. position is set
         // to pos even if fewer bytes were skipped.
         if(this.input != null && this.position <= pos) {
            this.input.skip((long)(pos - this.position));
         } else {
            if(this.input != null) {
               this.input.close();
            }

            this.input = this.connection.openInputStream();
            this.input.skip((long)pos);
         }

         this.position = pos;
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Truncates through the connection and takes the new size as the read position without moving
    * the input stream.
    */
   public final void truncateTo(int size) {
      try {
         this.connection.truncate((long)size);
         this.position = size;
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Closes the shared input so the caller's new stream is the only reader; read and skip
    * afterwards need seekTo, which reopens the input when it is null.
    */
   public final InputStream openStream() {
      try {
         if(this.input != null) {
            this.input.close();
            this.input = null;
            this.position = 0;
         }

         return this.connection.openInputStream();
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   public final int getSize() {
      try {
         return (int)this.connection.fileSize();
      } catch (Exception ex) {
         ex.printStackTrace();
         return 0;
      }
   }

   public final String[] listFiles() {
      Vector v = new Vector();

      try {
         Enumeration e = null;
         if(this.connection.isDirectory()) {
            e = this.connection.list();

            while(e.hasMoreElements()) {
               String name = e.nextElement().toString();

               try {
                  // List entries ending in '/' are directories and are left out here;
                  // listDirectories takes only those and strips the slash, e.g. "tracks/" becomes
                  // "tracks".
                  if(!name.endsWith("/")) {
                     v.addElement(name);
                  }
               } catch (Exception ex) {
                  ex.printStackTrace();
               }
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      String[] files = new String[v.size()];
      v.copyInto(files);
      return files;
   }

   public final String[] listDirectories() {
      Vector v = new Vector();

      try {
         Enumeration e = null;
         if(this.connection.isDirectory()) {
            e = this.connection.list();

            while(e.hasMoreElements()) {
               String name = e.nextElement().toString();

               try {
                  if(name.endsWith("/")) {
                     v.addElement(name.substring(0, name.length() - 1));
                  }
               } catch (Exception ex) {
                  ex.printStackTrace();
               }
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      String[] dirs = new String[v.size()];
      v.copyInto(dirs);
      return dirs;
   }

   /**
    * Opens and closes its own connection, leaving the connection field untouched; any error yields
    * false.
    */
   public final boolean fileExists(String path) {
      try {
         String root = StoreData.getString("ImageCacheDir");
         FileConnection fc = (FileConnection)Connector.open("file:///" + root
               + path);
         boolean ex = fc.exists();
         fc.close();
         return ex;
      } catch (Exception ex) {
         ex.printStackTrace();
         return false;
      }
   }

   public final int sizeOf(String path) {
      int size = -1;

      try {
         String root = StoreData.getString("ImageCacheDir");
         if(root == null || root.equals("")) {
            System.out.println("Root is not specified");
            return -1;
         }
         // Mode 1 is Connector.READ; any failure leaves size at -1.
         FileConnection fc = (FileConnection)Connector.open("file:///" + root
               + path, 1);
         size = (int)fc.fileSize();
         fc.close();
      }
      catch(Exception e) {}

      return size;
   }

   /**
    * A trailing slash is added so the last segment becomes a directory too, e.g. "tracks/x"
    * creates both "tracks/" and "tracks/x/"; every prefix from the root on is created if missing.
    */
   public final boolean makeDirs(String path) {
      try {
         String root = StoreData.getString("ImageCacheDir");
         String name = "file:///" + root + path;
         if(!name.endsWith("/")) {
            name = name + "/";
         }

         // start after the "file:///" prefix
         for(int i = 8; i < name.length(); ++i) {
            if(name.charAt(i) == 47) {
               // Each directory connection is stored in the connection field and closed, so
               // afterwards that field holds a closed connection.
               this.connection = (FileConnection)Connector.open(name.substring(0, i + 1));
               if(!this.connection.exists()) {
                  this.connection.mkdir();
               }

               this.connection.close();
            }
         }

         return true;
      } catch (Exception ex) {

         ex.printStackTrace();
         return false;
      }
   }

}
