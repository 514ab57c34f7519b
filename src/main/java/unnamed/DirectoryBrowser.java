/*
 * Lets the user browse file-system roots and their subdirectories in a list, create or delete
 * directories, and hand a chosen directory to a CacheSettingsForm as the custom map cache
 * directory. currentPath holds the directory being shown, and every list entry is a full path, so
 * entering a directory just copies the entry into currentPath. reloadList rebuilds the list
 * whenever the path changes or a directory is created or deleted. While it runs, a 'loading ...'
 * placeholder holds the first row, and that row later becomes the '..' entry. Choosing the cache
 * directory shows the return screen and wakes any thread waiting on this browser's monitor.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * 
 * 目录浏览器：列出各分区下的目录，可进入、创建、删除目录，
 *            并可将所选目录设为地图缓存目录
 */
public final class DirectoryBrowser extends BaseList implements CommandListener {

    /**
     * upCommand is a BACK command, so the device treats it as the back action; the four item
     * commands act on the highlighted entry.
     */
    public Command setCacheDirCommand = new Command("设为缓存目录",
            Command.ITEM, 1), enterCommand = new Command("进入目录", Command.ITEM, 1),
            createCommand = new Command("创建目录", Command.ITEM, 1), deleteCommand = new Command(
                    "删除目录", Command.ITEM, 1), upCommand = new Command("返回上级目录",
                            Command.BACK, 1);

    public String currentPath = "";
    public ScreenHost returnScreen = null;

    /**
     * 侦听器
     */
    public CacheSettingsForm listener = null;

    /**
     * Full path of the entry last chosen as cache directory; it stays set after the browser
     * returns to its caller.
     */
    public String selectedName = "";

    public DirectoryBrowser(ScreenHost returnScreen, CacheSettingsForm listener) {
        super("请选择地图缓存目录", List.IMPLICIT);
        this.returnScreen = returnScreen;
        this.listener = listener;
        // Starts at the root list, matching the empty currentPath.
        reloadList("");
        this.setCommandListener(this);

        /**
         * 注册所有命令
         */
        this.addCommand(this.enterCommand);
        this.addCommand(this.setCacheDirCommand);
        this.addCommand(this.createCommand);
        this.addCommand(this.deleteCommand);
        this.addCommand(this.upCommand);
    }

    public final void commandAction(Command cmd, Displayable disp) {

        // Is -1 when nothing is selected; the item commands below return early in that case.
        int index = this.getSelectedIndex();
        if (cmd == upCommand) {
            if (!currentPath.equals("")) {
                // Searching from length-2 skips the trailing '/'. So 'SD/maps/' finds the slash at
                // index 2 and becomes 'SD/', while 'SD/' finds none and falls back to the roots.
                int tmp = currentPath.lastIndexOf('/',
                        currentPath.length() - 2);
                if (tmp >= 0) currentPath = currentPath.substring(0, tmp + 1);
                else currentPath = "";
                reloadList(currentPath);
            }
        } else if (cmd == setCacheDirCommand) {
            if (index < 0) return;
            this.selectedName = this.getString(index);
            // The '..' row is only for navigation, not a directory to select.
            if (selectedName.equals("..")) return;
            if (listener != null) listener.setCustomDir(selectedName);
            if (returnScreen != null) AppController.pushScreen(returnScreen);
            try {
                // notifyAll needs this object's monitor, hence the synchronized block; it wakes
                // any thread blocked waiting on this browser.
                synchronized (this) {
                    this.notifyAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (cmd == enterCommand) {
            if (index < 0) return;
            String s = this.getString(index);
            // '..' goes up one level with the same slash search as upCommand.
            if (s.equals("..")) {
                int tmp = currentPath.lastIndexOf('/',
                        currentPath.length() - 2);
                if (tmp >= 0) currentPath = currentPath.substring(0, tmp + 1);
                else currentPath = "";
            } else if (s.equals("loading ...")) {
                return;
            } else {
                // Entries already hold the full path ending in '/', so the entry itself becomes
                // the new path.
                currentPath = s;
            }
            reloadList(currentPath);

        } else if (cmd == createCommand) {
            // The form receives this browser; createDirectory is the public method that adds a
            // directory under currentPath.
            AppController.pushScreen(new DirectoryNameForm(this));
        } else if (cmd == deleteCommand) {
            if (index < 0) return;
            String fullName = this.getString(index);
            String dirName = fullName.trim();
            if (dirName.endsWith("/"))
                dirName = dirName.substring(0, dirName.length() - 1);
            fullName = null;
            this.deleteDirectory(dirName);
        }
    }

    /**
     * Deletes the directory at the given full path and refreshes the list. It returns false with a
     * tip when the directory does not exist or the deletion throws, e.g. FileConnection refuses to
     * delete a non-empty directory.
     */
    private boolean deleteDirectory(String dirName) {
        FileConnection fileCon = null;
        try {
            fileCon = (FileConnection) Connector.open("file:///" + dirName
                    + "/");
            if (!fileCon.exists()) {
                fileCon.close();
                fileCon = null;
                CommonUtils.showTipAndWait("该目录不存在！");
                return false;
            }
            fileCon.delete();
            fileCon.close();
            fileCon = null;
            this.reloadList(this.currentPath);
            return true;
        } catch (Exception e) {
            CommonUtils.showTipAndWait("删除失败！");
            // Close failures are ignored so the original error is still printed.
            if (fileCon != null)
                try {
                    fileCon.close();
                } catch (Exception e2) {

                }
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Creates newName as a subdirectory of currentPath, or at root level when currentPath is
     * empty, then reloads the list. It returns false when the directory already exists or any step
     * throws; the tip then shows the exception text.
     */
    public final boolean createDirectory(String newName) {
        FileConnection fileCon = null;
        try {
            fileCon = (FileConnection) Connector.open("file:///"
                    + this.currentPath + newName + "/");
            if (fileCon.exists()) {
                fileCon.close();
                CommonUtils.showTipAndWait("该目录已经存在！");
                return false;
            }
            fileCon.mkdir();
            // The list is refreshed before the connection is closed.
            this.reloadList(this.currentPath);
            fileCon.close();
        } catch (Exception e) {
            CommonUtils.showTipAndWait("该目录字符非法:" + e.toString());
            if (fileCon != null)
                try {
                    fileCon.close();
                } catch (Exception ex) {

                    ex.printStackTrace();
                }
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 读取指定路径下的所有子目录并列出， 如果路径为空串,则列出所有的可用分区
     * 
     * @param path
     *            String
     */
    private void reloadList(String path) {

        // Empties the list so the placeholder added next sits at index 0.
        int max = this.size();
        for (int i = max - 1; i >= 0; i--)
            this.delete(i);
        this.deleteAll();
        try {
            // The placeholder keeps index 0 occupied. After listing it becomes '..' inside a
            // directory, or is removed at the roots.
            this.append("loading ...", null);
            this.setSelectedIndex(0, true);
            // Pauses half a second with the placeholder visible before the file system is read.
            Thread.sleep(500);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            Enumeration fileList = null;
            if (path.equals("")) {
                fileList = FileSystemRegistry.listRoots();
            } else {
                // Opened read-only; the finally block closes it even if list() throws.
                FileConnection fileCon = (FileConnection) Connector.open(
                        "file:///" + path, Connector.READ);
                try {
                    fileList = fileCon.list();
                } finally {
                    fileCon.close();
                }
            }

            while (fileList.hasMoreElements()) {
                String filePath = fileList.nextElement().toString();
                try {
                    // Only names ending in '/' are directories, so plain files are skipped. Each
                    // kept name is prefixed with currentPath to make it a full path.
                    if (filePath.endsWith("/")) {
                        this.append(currentPath + filePath, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Index 0 is still the placeholder here, because entries were only appended after it.
            if (this.size() > 0) {
                if (!currentPath.equals("")) {
                    this.set(0, "..", null);
                } else {
                    this.delete(0);
                }
                this.setSelectedIndex(0, true);
            }
        } catch (Exception e) {
            // On failure the placeholder is resolved the same way, so the user can still go up.
            if (this.size() > 0 && this.getString(0).equals("loading ...")) {
                if (!currentPath.equals("")) {
                    this.set(0, "..", null);
                } else {
                    this.delete(0);
                }
            }
            CommonUtils.showTipAndWait("读取目录失败！");
            e.printStackTrace();
        }
    }
}
