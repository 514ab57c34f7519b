/*
 * Static helpers that manage the folder on the file system used by the tile image cache.
 * ensureStarted reports whether the cache is ready; until it is, it starts a single CacheDirFinder
 * and returns false. setCacheDir normalizes a path, validates it with ensureCacheDirs, and saves
 * it under the "ImageCacheDir" key in StoreData. getCacheDirectory reads that key back, falling
 * back to a default path. ensureCacheDirs creates the root and its fixed subfolders, then proves
 * the folder works by writing and reading back a test file.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * 图像缓存接口
 */
public final class ImageCacheUtil {
	/**
	 * Nothing in this class sets this flag to true.
	 */
	public static boolean cacheReady = false;
	public static CacheDirFinder preloader = null; // 缓存目录查询器

	/**
	 * 准备好了么？
	 */
	public static boolean ensureStarted() {
		if (cacheReady) {
			return true;
		}
		// If the constructor throws, preloader stays null and the next call tries again.
		if (preloader == null) {
			try {
				// 生成缓存目录管理器
				preloader = new CacheDirFinder();
				preloader.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public static String getProtocol() {
		return "file";
	}

	/**
	 * 通过路径来设置所以缓存文件所在的目录
	 * 
	 * @param dirpath
	 *            目录路径
	 */
	public static boolean setCacheDir(String dirpath) {
		// A trailing '/' is added, so "SD/x" and "SD/x/" validate and save as the same value.
		dirpath = dirpath.trim();
		if (!dirpath.endsWith("/")) {
			dirpath = new StringBuffer(dirpath).append("/").toString();
		}
		// 测试一把
		if (ensureCacheDirs(dirpath)) {
			// 到这里说明dir可用

			// 保存配置
			StoreData.putString("ImageCacheDir",
					dirpath);
			return true;
		}
		return false;
	}

	/**
	 * 确保缓存目录存在
	 */
	public static boolean ensureCacheDirs(String dirpath) {
		FileConnection fileConn = null;
		try {
			dirpath = dirpath.trim();
			if (!dirpath.endsWith("/")) {
				dirpath = new StringBuffer(dirpath).append("/").toString();
			}
			fileConn = (FileConnection) Connector.open("file:///" + dirpath);
			if (!fileConn.isDirectory()) {
				fileConn.mkdir();
			}
			fileConn.close();

			fileConn = (FileConnection) Connector.open("file:///" + dirpath
					+ "SOGOU/");
			if (!fileConn.isDirectory()) {
				fileConn.mkdir();
			}
			fileConn.close();

			fileConn = (FileConnection) Connector.open("file:///" + dirpath
					+ "MAPABC/");
			if (!fileConn.isDirectory()) {
				fileConn.mkdir();
			}
			fileConn.close();

			fileConn = (FileConnection) Connector.open("file:///" + dirpath
					+ "SATELLITE/");
			if (!fileConn.isDirectory()) {
				fileConn.mkdir();
			}
			fileConn.close();

			fileConn = (FileConnection) Connector.open("file:///" + dirpath
					+ "TERRAIN/");
			if (!fileConn.isDirectory()) {
				fileConn.mkdir();
			}
			fileConn.close();

			fileConn = (FileConnection) Connector
					.open("file:///" + dirpath + "oursmap/");
			if (!fileConn.isDirectory()) {
				fileConn.mkdir();
			}
			fileConn.close();

			// 尝示读写一把？？
			FileConnection fc = null;
			DataOutputStream dos = null;
			DataInputStream dis = null;
			try {
				// Any leftover test.txt is deleted first so that create succeeds. The code then
				// writes the 4 bytes "test" and reads back fileSize bytes. The folder counts as
				// usable only if the text read back equals "test".
				fc = (FileConnection) Connector.open("file:///"
						+ dirpath + "test.txt");
				if (fc.exists()) {
					fc.delete();
				}
				fc.create();
				dos = fc.openDataOutputStream();
				byte data[] = "test".getBytes();
				dos.write(data, 0, data.length);
				dos.flush();
				dos.close();
				dis = fc.openDataInputStream();
				byte indata[] = new byte[(int) fc.fileSize()];
				dis.read(indata);
				String instr = new String(indata);
				boolean ok = instr.equals("test");
				if (!ok) {
					CommonUtils.showTip("缓存目录测试错误,读写检查失败", 4000);
				}
				dis.close();
				fc.delete();
				fc.close();
				return ok;
			} catch (Exception ee) {
				CommonUtils.showTip("缓存目录测试错误：" + ee.toString(), 4000);
				if (dos != null) {
					try {
						dos.close();
					} catch (Exception ce) {
					}
				}
				if (dis != null) {
					try {
						dis.close();
					} catch (Exception ce) {
					}
				}
				if (fc != null) {
					try {
						fc.close();
					} catch (Exception ce) {
					}
				}
				return false;
			}
		} catch (Exception e) {
			CommonUtils.showTip("缓存目录错误：" + e.getMessage(), 4000);
			e.printStackTrace();
			if (fileConn != null) {
				try {
					fileConn.close();
				} catch (Exception ce) {
				}
			}
			return false;
		}
	}

	/**
	 * 获得缓存管理器
	 */
	public static ResourceCache getCacheManager() {
		return TileImageCache.getInstance();
	}

	/**
	 * 获得缓存目录所在
	 */
	public static RecordFile getCacheDirectory() {
		// Falls back to "SD/gpslook/" when no directory has been saved.
		String path = StoreData.getString("ImageCacheDir");
		if (path == null) {
			path = "SD/gpslook/";
		}
		return new RecordFile(path);
	}

	/**
	 * 创建一个新的缓存操作对象
	 */
	public static CacheFile newCache() {
		return new CacheFile();
	}
}
