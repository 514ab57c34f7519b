import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class StorageLocator {
    public boolean directoryReady = false;

    /**
     * Returns a "gpslook/" directory path, or null if none is found. On Android the fixed paths
     * are tried first. After that, only roots larger than 100,000,000 bytes are scanned, largest
     * first.
     */
    public final String findLogDirectory() {
        FileConnection connection;
        if (GameApp.isAndroid()) {
            try {
                String path = "/sdcard/external_sd/gpslook/";
                // Mode 1 is Connector.READ and mode 3 is READ_WRITE.
                connection = (FileConnection)Connector.open("file:///" + path, 1);
                if (connection.exists()) {
                    connection.close();
                    return path;
                }
                connection.close();
                connection = (FileConnection)Connector.open("file:///" + "/sdcard/external_sd/", 1);
                if (connection.exists()) {
                    connection.close();
                    path = "/sdcard/external_sd/gpslook/";
                    // Created only when the parent exists.
                    connection = (FileConnection)Connector.open("file:///" + path, 3);
                    connection.mkdir();
                    connection.close();
                    return path;
                }
                connection.close();
                path = "/sdcard/gpslook/";
                connection = (FileConnection)Connector.open("file:///" + path, 1);
                if (connection.exists()) {
                    connection.close();
                    return path;
                }
                connection.close();
                connection = (FileConnection)Connector.open("file:///" + "/sdcard/", 1);
                if (connection.exists()) {
                    connection.close();
                    path = "/sdcard/gpslook/";
                    connection = (FileConnection)Connector.open("file:///" + path, 3);
                    connection.mkdir();
                    connection.close();
                    return path;
                }
                connection.close();
            }
            catch (Exception e) {
                // Any failure falls through to the root scan.
                e.printStackTrace();
            }
        }
        try {
            Enumeration enumeration = FileSystemRegistry.listRoots();
            // roots sorted by total size, largest first
            Vector<StorageRoot> vector = new Vector<StorageRoot>();
            while (enumeration.hasMoreElements()) {
                String root = enumeration.nextElement().toString();
                connection = (FileConnection)Connector.open("file:///" + root, 1);
                if (connection.isDirectory()) {
                    boolean bl = false;
                    connection.availableSize();
                    long l = connection.totalSize();
                    if (!root.endsWith("/")) {
                        root = String.valueOf(root) + "/";
                    }
                    // Insertion keeps the list ordered by total size, largest first. Equal sizes
                    // stay in discovery order.
                    for (int i = 0; i < vector.size(); ++i) {
                        if (vector.elementAt(i).totalBytes < l) {
                            bl = true;
                            connection.canRead();
                            vector.insertElementAt(new StorageRoot(this, root, l, connection.canWrite()), i);
                            break;
                        }
                    }
                    if (!bl) {
                        connection.canRead();
                        vector.addElement(new StorageRoot(this, root, l, connection.canWrite()));
                    }
                }
                connection.close();
            }
            for (int i = 0; i < vector.size(); ++i) {
                StorageRoot sr = vector.elementAt(i);
                if (sr.totalBytes <= 100000000L) continue;
                if (sr.writable) {
                    // A writable root is returned without creating the folder.
                    return String.valueOf(sr.path) + "gpslook/";
                }
                connection = null;
                try {
                    connection = (FileConnection)Connector.open("file:///" + sr.path + "gpslook/", 3);
                    if (!connection.exists()) {
                        connection.mkdir();
                        connection.close();
                        return String.valueOf(sr.path) + "gpslook/";
                    }
                    if (connection.canWrite()) {
                        connection.close();
                        return String.valueOf(sr.path) + "gpslook/";
                    }
                    connection.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    if (connection != null) {
                        try {
                            connection.close();
                        }
                        catch (Exception ignored) {
                        }
                    }
                }
                // fall back to a sub-folder of the root, preferring an "other" or "doc" folder
                connection = (FileConnection)Connector.open("file:///" + sr.path, 3);
                Enumeration enumeration2 = connection.list();
                connection.close();
                String string = null;
                Vector<String> vector2 = new Vector<String>();
                while (enumeration2.hasMoreElements()) {
                    String entry = enumeration2.nextElement().toString();
                    if (entry.endsWith("/")) {
                        // A folder containing "other" always wins. "doc" is only taken while
                        // nothing has been chosen yet.
                        if (entry.toLowerCase().indexOf("other") >= 0) {
                            string = entry;
                        }
                        if (string == null && entry.toLowerCase().indexOf("doc") >= 0) {
                            string = entry;
                        }
                        vector2.addElement(entry);
                    }
                }
                // The preferred folder is moved to the front only when there is more than one
                // candidate.
                if (vector2.size() > 1 && string != null) {
                    vector2.removeElement(string);
                    vector2.insertElementAt(string, 0);
                }
                if (0 < vector2.size()) {
                    String backupPath = String.valueOf(sr.path) + vector2.elementAt(0);
                    FileConnection folder = (FileConnection)Connector.open("file:///" + backupPath, 3);
                    if (folder.canRead() && folder.canWrite()) {
                        folder.close();
                        return String.valueOf(backupPath) + "gpslook/";
                    }
                    folder.close();
                }
            }
            return null;
        }
        catch (Exception e) {
            GameApp.hookResume();
        }
        return null;
    }
}
