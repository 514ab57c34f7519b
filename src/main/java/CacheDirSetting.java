/*
 * Settings form for choosing where map images are cached and, except on Android and BlackBerry,
 * how large cache files are. loadSettings builds a size choice, a directory choice with a gpslook/
 * folder under each file system root plus a custom entry last, and an input box shown only while
 * the custom entry is selected. Choosing the custom entry opens a FileBrowser, whose accept
 * callback fills the box. On save, handleCommand creates the directory and proves it writable with
 * a test file before storing it and passing the message on.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class CacheDirSetting extends BasicSettingsForm
    implements AsyncCommandListener, FileAcceptor {

  private SelectionField cacheDirChoice = new SelectionField("缓存目录", 2);
  private InputBox dirInput = new InputBox("目录", "", 40, 8);

  private SelectionField cacheSizeChoice = new SelectionField(
      "缓存文件大小", 2);

  /**
   * accept sets this flag; while it is set, handle routes messages through CommandDispatchThread.
   */
  private boolean dirChanged = true;
  /**
   * Index that addChild returned for dirInput, or -1 while the box is not shown; onItemEvent uses
   * it to remove the box.
   */
  private int selectedIndex = -1;

  public CacheDirSetting() {
    super(null);
    loadSettings();
  }

  public final void loadSettings() {
    if (!GameApp.isAndroid()&&!GameApp.isBlackBerry()) {
      addChild(cacheSizeChoice);
      cacheSizeChoice.addOption("大", null);
      cacheSizeChoice.addOption("小", null);
      // A stored size other than 0 is rewritten as 1, so the selection index read below is 0
      // (large) or 1 (small).
      if (PrefsCache.getIntOrDefault("ImageCacheSize", 0) != 0) {
        PrefsCache.putInt("ImageCacheSize", 1);
      }
      cacheSizeChoice.selectedIndex = PrefsCache.getIntOrDefault(
          "ImageCacheSize", 0);
    }
    addChild(cacheDirChoice);

    try {
      String cacheDir = GameApp.getImageCacheDir();
      boolean usedDefaultDir = false;
      Enumeration roots = FileSystemRegistry.listRoots();
      while (roots.hasMoreElements()) {
        // Each root yields one option; a stored directory equal to one of these strings selects
        // that option.
        String path = roots.nextElement().toString() + "gpslook/";
        int index = cacheDirChoice.addOption(path, null);
        if (cacheDir != null && cacheDir.equals(path)) {
          cacheDirChoice.selectedIndex = index;
          usedDefaultDir = true;
        }
      }
      int index = cacheDirChoice.addOption("自定义", null);

      // A stored directory outside the listed roots goes into the input box with the custom entry
      // selected; with no stored directory the first option is chosen.
      if (!usedDefaultDir) {
        if (cacheDir != null && !cacheDir.equals("")) {
          dirInput.text4 = cacheDir;
          selectedIndex = addChild(dirInput);
          cacheDirChoice.selectedIndex = index;
        } else {
          cacheDirChoice.selectedIndex = 0;
        }
      }

      // Keeps the index at zero or above, so getOption in handleCommand reads a real option.
      if (cacheDirChoice.selectedIndex < 0) {
        cacheDirChoice.selectedIndex = 0;
      }
    } catch (Exception ex) {
    	new StringBuffer("Load Map Path Failed ").append(ex.toString()).toString();
      GameApp.hookStop();
    }
    super.loadSettings();
  }

  /**
   * Callback from the FileBrowser opened in onItemEvent; a null path leaves the box unchanged.
   */
  public boolean accept(String path) {
    if (path != null) {
      dirInput.text4 = path;
      this.dirChanged = true;
    }
    return true;
  }

  public void onItemEvent(int type, int code, String name, Object item) {
    // Only event code 3 from the directory choice is handled here; every event still reaches the
    // superclass afterwards.
    if (code == 3) {
      if ( ( (Widget) item) == cacheDirChoice) {
        String path = cacheDirChoice.getOption(cacheDirChoice.selectedIndex);
        if (path.equals("自定义")) {
          // The input box is added at most once; selecting the custom entry again only reopens the
          // browser.
          if (selectedIndex == -1) {
            selectedIndex = addChild(dirInput);
            this.layoutItems();
          }
          GameApp.showPageOnStack(new FileBrowser(this,
              this, "请选择地图缓存目录", null, false , null));
        } else if (selectedIndex != -1) {
          int i = selectedIndex;
          this.removeChild( ((Widget) items.elementAt(i)));
          this.items.removeElementAt(i);
          this.layoutItems();
          selectedIndex = -1;
        }
      }
    }
    super.onItemEvent(type, code, name, item);
  }

  public void handle(MessageInfo message) {
    if (dirChanged) {
      CommandDispatchThread.dispatch(this, message);
    } else {
      super.handle(message);
    }
  }

  public void handleCommand(MessageInfo message) {
    // Only the save button is processed here; the size setting is saved first, so it is kept even
    // if the directory check below fails.
    if (saveButton == message) {
      if (!GameApp.isAndroid()&&!GameApp.isBlackBerry()) {
        if (PrefsCache.getIntOrDefault("ImageCacheSize", 0) !=
            cacheSizeChoice.selectedIndex) {
          PrefsCache.putInt("ImageCacheSize",
                            cacheSizeChoice.selectedIndex);
          changed = true;
        }
      }
      String dir = cacheDirChoice.getOption(cacheDirChoice.selectedIndex);
      try {
        if (dir.equals("自定义")) {
          dir = dirInput.getText().trim();
          if (!dir.endsWith("/")) {
            dir += "/";
          }
        }

        FileConnection fc = (FileConnection) Connector.open(
            "file:///" + dir, Connector.READ_WRITE);
        if (fc==null) {
    		fc = (FileConnection) Connector.open(
                    "file:///" + dir.substring(0, dir.length()-1), Connector.READ_WRITE);

        }
        try {
          // The directory is created when the path is not already one, and the connection is
          // closed in every case.
          if (!fc.isDirectory()) {
            fc.mkdir();
          }
        } finally {
          fc.close();
        }
        DataOutputStream o = null;
        DataInputStream i = null;
        try {
          // write and read back a test file to check the directory is usable
        	fc = (FileConnection) Connector.open(
        			"file:///" + dir+"test.txt", Connector.READ_WRITE);
          // An old test file is deleted so create() starts from an empty file.
          if(fc.exists()){
        	  fc.delete();
          }
          fc.create();
          o = fc.openDataOutputStream();
          byte [] dat="test".getBytes();
          o.write(dat, 0, dat.length);
          o.close();
          i=fc.openDataInputStream();
          dat=new byte[(int)fc.fileSize()];
          i.read(dat);
          String readBack=new String(dat);
          // The directory is stored, and super.handle completes the save, only when "test" reads
          // back; otherwise the form stays open and a message shows for 4000 ms.
          if(readBack.equals("test")){
	          if (!dir.equals(GameApp.getImageCacheDir())) {
	 	          GameApp.setImageCacheDir(dir);
	 	          changed = true;
	 	        }
	 	        super.handle(message);
          }
         else Utils.showMessageTimed("缓存目录测试错误,读写检查失败",4000);
          i.close();
          fc.close();
        } catch (Exception e) {
           Utils.showMessageTimed("缓存目录测试错误："+e.toString(),
               4000);
        } finally {
          // Each stream and the connection are closed separately, so one failing close does not
          // skip the others.
          try {
            if (o != null) o.close();
          } catch (Exception ex) {
          }
          try {
            if (i != null) i.close();
          } catch (Exception ex) {
          }
          try {
            fc.close();
          } catch (Exception ex) {
          }
        }
      } catch (Exception e) {
        // Failures while opening or creating the directory show the directory in the message, and
        // the save is not passed on.
        Utils.showMessageTimed("缓存目录错误："+e.toString()+"\n "+dir, 4000);
      }
    } else {
      super.handle(message);
    }
  }
}
