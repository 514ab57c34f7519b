import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class StorageLocator {
    /**
     * Set by PathChooserListener when it accepts a path. Not read in this class.
     */
    public boolean directoryReady = false;

    public final String findLogDirectory() {
        FileConnection connection;
        // Order tried: external_sd/gpslook if it exists, then create it under an existing
        // external_sd, then sdcard/gpslook, then create it under sdcard. Any exception falls
        // through to the root scan.
        if (GameApp.isAndroid()) {
            try {
                String path = "/sdcard/external_sd/gpslook/";
                connection = (FileConnection)Connector.open("file:///" + path, Connector.READ);
                if (connection.exists()) {
                    connection.close();
                    return path;
                }
                connection.close();
                connection = (FileConnection)Connector.open("file:///" + "/sdcard/external_sd/", Connector.READ);
                if (connection.exists()) {
                    connection.close();
                    path = "/sdcard/external_sd/gpslook/";
                    connection = (FileConnection)Connector.open("file:///" + path, Connector.READ_WRITE);
                    connection.mkdir();
                    connection.close();
                    return path;
                }
                connection.close();
                path = "/sdcard/gpslook/";
                connection = (FileConnection)Connector.open("file:///" + path, Connector.READ);
                if (connection.exists()) {
                    connection.close();
                    return path;
                }
                connection.close();
                connection = (FileConnection)Connector.open("file:///" + "/sdcard/", Connector.READ);
                if (connection.exists()) {
                    connection.close();
                    path = "/sdcard/gpslook/";
                    connection = (FileConnection)Connector.open("file:///" + path, Connector.READ_WRITE);
                    connection.mkdir();
                    connection.close();
                    return path;
                }
                connection.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            Enumeration rootNames = FileSystemRegistry.listRoots();
            // roots sorted by total size, largest first
            Vector<StorageRoot> roots = new Vector<StorageRoot>();
            while (rootNames.hasMoreElements()) {
                String root = rootNames.nextElement().toString();
                connection = (FileConnection)Connector.open("file:///" + root, Connector.READ);
                if (connection.isDirectory()) {
                    boolean inserted = false;
                    connection.availableSize();
                    long totalSize = connection.totalSize();
                    // Trailing slash so later concatenation forms valid paths.
                    if (!root.endsWith("/")) {
                        root = String.valueOf(root) + "/";
                    }
                    // Inserts before the first strictly smaller root, keeping the list descending
                    // with ties in discovery order. Example: sizes 8G and 2G, then 4G, puts the
                    // new root at position 1.
                    for (int i = 0; i < roots.size(); ++i) {
                        if (roots.elementAt(i).totalBytes < totalSize) {
                            inserted = true;
                            connection.canRead();
                            roots.insertElementAt(new StorageRoot(this, root, totalSize, connection.canWrite()), i);
                            break;
                        }
                    }
                    if (!inserted) {
                        connection.canRead();
                        roots.addElement(new StorageRoot(this, root, totalSize, connection.canWrite()));
                    }
                }
                connection.close();
            }
            for (int i = 0; i < roots.size(); ++i) {
                StorageRoot sr = roots.elementAt(i);
                if (sr.totalBytes <= 100000000L) continue;
                // The writable flag comes from the root's canWrite at scan time. The folder is
                // returned without being created.
                if (sr.writable) {
                    return String.valueOf(sr.path) + "gpslook/";
                }
                connection = null;
                // Creates the folder when missing, or accepts it when writable. Any exception is
                // logged, the connection is closed, and the subfolder fallback runs.
                try {
                    connection = (FileConnection)Connector.open("file:///" + sr.path + "gpslook/", Connector.READ_WRITE);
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
                connection = (FileConnection)Connector.open("file:///" + sr.path, Connector.READ_WRITE);
                Enumeration entries = connection.list();
                connection.close();
                String preferred = null;
                Vector<String> folders = new Vector<String>();
                while (entries.hasMoreElements()) {
                    String entry = entries.nextElement().toString();
                    if (entry.endsWith("/")) {
                        // A folder containing "other" replaces any earlier choice, and the last
                        // such folder wins. A "doc" folder is taken only when nothing is chosen
                        // yet.
                        if (entry.toLowerCase().indexOf("other") >= 0) {
                            preferred = entry;
                        }
                        if (preferred == null && entry.toLowerCase().indexOf("doc") >= 0) {
                            preferred = entry;
                        }
                        folders.addElement(entry);
                    }
                }
                if (folders.size() > 1 && preferred != null) {
                    folders.removeElement(preferred);
                    folders.insertElementAt(preferred, 0);
                }
                // Only the first folder is tried. If it is not both readable and writable, the
                // next root is tried.
                if (0 < folders.size()) {
                    String backupPath = String.valueOf(sr.path) + folders.elementAt(0);
                    FileConnection folder = (FileConnection)Connector.open("file:///" + backupPath, Connector.READ_WRITE);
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
            // A failure during the root scan is reported and the method returns null.
            GameApp.hookResume();
        }
        return null;
    }
}
