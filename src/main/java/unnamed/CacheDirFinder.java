/*
 * Runs at startup to settle the image cache directory, then shows the startup notice and sets
 * ImageCacheUtil.cacheReady. The saved ImageCacheDir preference is tried first; if it is empty, a
 * few fixed root names are probed and saved. If ImageCacheUtil.ensureCacheDirs rejects the result,
 * findCacheRoot picks a path itself. As a last resort a DirectoryBrowser is shown and this thread
 * blocks until that browser notifies it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class CacheDirFinder extends StartupNotice {

	public CacheDirFinder(){
		
	}
	
	/**
	 * Exceptions are only printed and other throwables shown as a message; cacheReady is set after
	 * the try in every case.
	 */
	public final void run()
	{
		try {
			ensureCacheDir();
			showStartupNotice();
		} catch (Exception e) {
			e.printStackTrace();
		}catch (Throwable e) {
			AppController.showTimedMessage(e.getMessage());
		}
		ImageCacheUtil.cacheReady = true;
	}
	
	/**
	 * Sorts directory roots by total size, largest first, and returns a path ending in gpslook/ on
	 * the first root whose totalSize exceeds 500000000. That path is the root itself if writable,
	 * otherwise its first subdirectory, with a name containing other preferred, then one
	 * containing doc. Returns null when no root qualifies or on any exception.
	 */
	private String findCacheRoot() {
		try{
			class RootInfo {
				
				public String path = null;
				public long totalSize = 0;
				public boolean writable;
				
				public RootInfo(String name,long totalSize,long availableSize, boolean readable, boolean writable) {
					this.path = name;
					this.totalSize = totalSize;
					this.writable = writable;
				}
			}
			
			Enumeration roots = FileSystemRegistry.listRoots();
			Vector rootInfos = new Vector();
			while(roots.hasMoreElements()){
				String root = roots.nextElement().toString();
				FileConnection conn =(FileConnection) Connector.open(new StringBuffer("file:///").append(root).toString(),Connector.READ);
				if(!conn.isDirectory()) {
					conn.close();
					continue;
				}
				long availableSize = conn.availableSize();
				long totalSize = conn.totalSize();
				boolean insert = false;
				// Keeps the vector in descending totalSize order, and a root equal in size to an
				// existing one goes before it. Example: sizes 8 then 16 give [16, 8].
				for(int i = 0; i < rootInfos.size(); i++) {
					RootInfo riCompare = (RootInfo)rootInfos.elementAt(i);
					if(riCompare.totalSize > totalSize) {
						continue;
					}
					insert = true;
					rootInfos.insertElementAt(new RootInfo(root,totalSize,availableSize, conn.canRead(), conn.canWrite()),i);
					break;
				}
				if(!insert) {
					rootInfos.addElement(new RootInfo(root,totalSize,availableSize, conn.canRead(), conn.canWrite()));
				}
				conn.close();
			}
			
			for(int i = 0; i <rootInfos.size(); i++) {
				RootInfo ri = (RootInfo)rootInfos.elementAt(i);
				if(ri.totalSize <= 500000000) {
					continue;
				}
				if(ri.writable) {
					return new StringBuffer(ri.path).append("gpslook/").toString();
				}
				
				FileConnection conn =(FileConnection) Connector.open(new StringBuffer("file:///").append(ri.path).toString(),Connector.READ);
				Enumeration files = conn.list();
				conn.close();
				Vector dirs = new Vector();
				String temp = null;
				while(files.hasMoreElements()) {
					String file;
					if((file = files.nextElement().toString()).endsWith("/")) {
						if(file.toLowerCase().indexOf("other")>=0) {
							temp = file;
						}
						if(temp == null && file.toLowerCase().indexOf("doc")>=0) {
							temp = file;
						}
						dirs.addElement(file);
					}	
				}
				
				// move the preferred directory to the front
				if(dirs.size() > 1 && temp != null) {
					dirs.removeElement(temp);
					dirs.insertElementAt(temp, 0);
				}
				
				// A large root with no subdirectories is passed over for the next one.
				if(dirs.size() > 0) {
					String dir = new StringBuffer(ri.path).append((String)dirs.elementAt(0)).toString();
					conn = (FileConnection)Connector.open(new StringBuffer("file:///").append(dir).toString());
					if(conn.canWrite() && conn.canWrite()) {
						conn.close();
					}
					conn.close();
					return new StringBuffer(dir).append("gpslook/").toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Resolves the cache directory in up to three stages, storing an accepted choice in Prefs with
	 * ImageCacheSize 1; a missing file API class gives its own message.
	 */
	private void ensureCacheDir() {
		try {
			String dir = Prefs.getString("ImageCacheDir");
			if(dir == null || dir.equals("")){//如果缓存路径没有设置
				int count = 0;
				Enumeration roots = FileSystemRegistry.listRoots();
				
				// At most 100 roots are examined. Only E:/, SD/ and SDCard/ are accepted, and E:/
				// is narrowed to its other/ subdirectory when that exists.
				while(roots.hasMoreElements() && count<100){
					String root = roots.nextElement().toString();
					count++;
					if(!(root.equals("E:/") || root.equals("SD/") || root.equals("SDCard/"))) {
						continue;
					}
					if(root.equalsIgnoreCase("E:/")) {
						FileConnection conn1 = (FileConnection) Connector.open(new StringBuffer("file:///").append(root).append("other/").toString());
						if(conn1.isDirectory()){
							root = new StringBuffer(root).append("other/").toString();
						}
						conn1.close();
					}
						
					// The path is saved before the directory is created, so the ensureCacheDirs
					// check below is what decides whether it is usable.
					Prefs.putString("ImageCacheDir", new StringBuffer(root).append("gpslook/").toString());
					Prefs.putInt("ImageCacheSize", 1);
					Prefs.save();
					// On success the loop stops after a short pause; on failure the message is
					// shown and the next accepted root is tried.
					try {
						FileConnection f = (FileConnection) Connector.open(new StringBuffer("file:///").append(root).append("gpslook/").toString());
						if(!f.isDirectory()){
							f.mkdir();
						}
						f.close();
						Thread.sleep(500);
						break;
					} catch (Exception e) {
						e.printStackTrace();
						AppController.showTimedMessage(new StringBuffer("创建路径:").append(e.getMessage()).toString());
					}
				}	
			}
			
			boolean created = false;
			dir = Prefs.getString("ImageCacheDir");
			if(dir != null && !dir.equals("")) {
				created = ImageCacheUtil.ensureCacheDirs(dir);
			}
			// Reached when the saved path is empty or ensureCacheDirs rejects it; an automatically
			// found path is stored only if it passes.
			if(!created){
				dir = findCacheRoot();
				System.out.println(new StringBuffer("Auto Select Cache ").append(dir).toString());
				if(dir == null){
					created = false;
				}else{
					created = ImageCacheUtil.ensureCacheDirs(dir);
				}
				if(created){
					Prefs.putString("ImageCacheDir",dir);
					Prefs.putInt("ImageCacheSize", 1);
					Prefs.save();
				}
			}
			
			
			// This thread waits on the browser's monitor until it is notified. It then takes
			// selectedName as the cache directory and pushes back the screen that was current
			// before.
			if(!created){
				final DirectoryBrowser dms = new DirectoryBrowser(null,null);
				final ScreenHost oldPage = AppController.currentScreen();
				AppController.pushScreen(dms);
				try{
					synchronized(dms){
						dms.wait();
						ImageCacheUtil.setCacheDir(dms.selectedName);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				AppController.pushScreen(oldPage);
			}
		} catch (Exception e) {
			AppController.showTimedMessage(e.getMessage());
		}catch (NoClassDefFoundError e) {
			AppController.showTimedMessage("该系统不支持文件存取！");
		}catch (Error e) {
			AppController.showTimedMessage(e.getMessage());
		}
	}
}
