/*
 * Builds a settings form for the image cache size, the cache directory and the backlight mode,
 * reading each value from StoreData and writing changes back. The constructor fills the form
 * through loadSettings. itemStateChanged then shows or hides a custom-path text field as the
 * directory choice changes, and it stores the backlight mode at once. On the save command,
 * handleCommand stores the size and creates the chosen directory if needed. It then proves the
 * directory can be written and read with a test file before storing the path and passing the
 * command up.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public final class CacheSettingsForm extends BasicSettingsForm {
	public ChoiceGroup backLightChoice = new ChoiceGroup("背景灯", ChoiceGroup.EXCLUSIVE);
	public ChoiceGroup cacheDirChoice = new ChoiceGroup("缓存文件路径", ChoiceGroup.EXCLUSIVE);
	public TextField customDirField = new TextField("自定义缓存文件路径", "", 40, TextField.ANY);
	public ChoiceGroup cacheSizeChoice = new ChoiceGroup("缓存文件大小", ChoiceGroup.EXCLUSIVE);
	/**
	 * Form index of customDirField while it is appended, or -1 when it is not; loadSettings and
	 * itemStateChanged keep it in step with append and delete.
	 */
	public int customItemIndex = -1;

	public CacheSettingsForm() {
		loadSettings();
	}

	public final void loadSettings() {
		append(cacheSizeChoice);

		cacheSizeChoice.append("大", null);
		cacheSizeChoice.append("小", null);

		// A nonzero stored size is folded to 1, so the index read next is 0 or 1 and fits the two
		// size entries; a missing key reads as 1 on the next line.
		if (StoreData.getIntOrDefault("ImageCacheSize", 0) != 0)
			StoreData.putInt("ImageCacheSize", 1);

		int tempA = StoreData.getIntOrDefault("ImageCacheSize", 1);
		cacheSizeChoice.setSelectedIndex(tempA, true);
		append(cacheDirChoice);
		try {
			String temp = StoreData.getString("ImageCacheDir");
			boolean selected = false;
			// Adds one entry per filesystem root, each being the root followed by the gpslook/
			// folder; the entry equal to the stored directory is selected.
			for (Enumeration e = FileSystemRegistry.listRoots(); e
					.hasMoreElements();) {
				String root = e.nextElement().toString();
				String path = root + "gpslook/";
				int idx = cacheDirChoice.append(path, null);
				if (temp != null && temp.equals(path)) {
					cacheDirChoice.setSelectedIndex(idx, true);
					selected = true;
				}
			}
			int idx = cacheDirChoice.append("自定义",null);
			// When no root entry matched, a non-empty stored path counts as custom: the text field
			// is shown holding it and the custom entry is selected; otherwise the first entry is
			// selected.
			if (!selected) {
				if (temp != null && !temp.equals("")) {
					customDirField.setString(temp);
					customItemIndex = append(customDirField);
					cacheDirChoice.setSelectedIndex(idx, true);
				} else {
					cacheDirChoice.setSelectedIndex(0, true);
				}
			}
			if(cacheDirChoice.getSelectedIndex() < 0)
			{
				cacheDirChoice.setSelectedIndex(0, true);
			}
		} catch (Exception e) {
			new StringBuffer("Load Map Path Failed ").append(e.toString())
					.toString();
			// If listing the roots failed before anything was appended, the custom entry is added
			// alone so the group still gets a selection.
			if (cacheDirChoice.size() == 0) {
				cacheDirChoice.append("自定义", null);
			}
			if (cacheDirChoice.getSelectedIndex() < 0) {
				cacheDirChoice.setSelectedIndex(0, true);
			}
		}
		append(backLightChoice);
		backLightChoice.append("系统控制", null);
		backLightChoice.append("厂商模式-暗", null);
		backLightChoice.append("厂商模式-中等", null);
		backLightChoice.append("厂商模式-亮", null);
		backLightChoice.append("通用模式", null);
		// The stored backlight mode is used directly as the index into the five entries appended
		// above.
		backLightChoice.setSelectedIndex(StoreData.getIntOrDefault(
				"BACK_LIGHT_BRIGHT", 0), true);
		super.loadSettings();
	}

	public final void setCustomDir(String dirPath) {
		customDirField.setString(dirPath);
	}

	public final void itemStateChanged(Item item) {
		super.itemStateChanged(item);
		if (item == cacheDirChoice) {
			String text= cacheDirChoice.getString(cacheDirChoice.getSelectedIndex());
			if (text.equals("自定义")) {
				// The field is appended and the directory browser opened only when the field is
				// not already on the form, so reselecting custom does not add it twice.
				if (customItemIndex == -1) {
					customItemIndex = append(customDirField);
					AppController.pushScreen(new DirectoryBrowser(this,this));
				}
				
			}
			else if (customItemIndex != -1) {
				this.delete(customItemIndex);
				customItemIndex = -1;
			}
		}
		// Backlight changes take effect without waiting for save: any difference from the stored
		// mode is stored and AppController.enableLoader is called.
		if (backLightChoice.getSelectedIndex() != StoreData.getIntOrDefault(
				"BACK_LIGHT_BRIGHT", 0)) {
			StoreData.putInt("BACK_LIGHT_BRIGHT", backLightChoice
					.getSelectedIndex());
			AppController.enableLoader();
		}
		}

	public final void commandAction(Command c, Displayable d) {
		handleCommand(c, d);
	}

	private void handleCommand(Command c, Displayable d) {
		if (saveCommand == c) {
			if (StoreData.getIntOrDefault("ImageCacheSize", 1) != cacheSizeChoice
					.getSelectedIndex()) {
				StoreData.putInt("ImageCacheSize", cacheSizeChoice
						.getSelectedIndex());
				changed = true;
			}
			String path = cacheDirChoice.getString(cacheDirChoice
							.getSelectedIndex());
			try {
				if (path.equals("自定义")) {
					String customDirName = customDirField.getString();
					customDirName = customDirName.trim();
					if (!customDirName.endsWith("/")) {
						customDirName += "/";
					}
					path = customDirName;
				}

				FileConnection fc;

				fc = (FileConnection) Connector.open("file:///" + path);

				try {
					// Creates the directory when the path is not already one; the connection is
					// closed even if mkdir throws, and the outer catch shows the error.
					if (!fc.isDirectory()) {
						fc.mkdir();
					}
				} finally {
					fc.close();
				}

				FileConnection fc2 = null;
				DataOutputStream dos = null;
				DataInputStream dis = null;

				// test r/w
				try {
					// Writes the four bytes of "test" to test.txt, recreating the file if it
					// exists, then reads the whole file back; the directory is stored and the
					// command passed on only when the text matches.
					fc2 = (FileConnection) Connector
							.open("file:///" + path + "test.txt");

					if (fc2.exists()) {
						fc2.delete();
					}

					fc2.create();

					dos = fc2.openDataOutputStream();

					byte[] data = "test".getBytes();
					dos.write(data, 0, data.length);
					dos.flush();
					dos.close();

					dis = fc2.openDataInputStream();
					byte[] buf = new byte[(int) fc2.fileSize()];
					dis.read(buf);
					String verifyData = new String(buf);
					if (!verifyData.equals("test")) {
						// test fail!

						CommonUtils.showTip("缓存目录测试错误,读写检查失败", 4000);
					} else {
						// Only a path different from the stored one is written and marks the form
						// changed.
						if(!path.equals(StoreData.getString("ImageCacheDir")))
						{
							StoreData.putString("ImageCacheDir", path);
							changed = true;
						}
						super.commandAction(c, d);
					}

					dis.close();
					fc2.close();
				} catch (Exception e2) {
					CommonUtils.showTip("缓存目录测试错误："+e2.toString(), 4000);
				} finally {
					try { if (dos != null) dos.close(); } catch (Exception e3) {}
					try { if (dis != null) dis.close(); } catch (Exception e3) {}
					try { if (fc2 != null) fc2.close(); } catch (Exception e3) {}
				}
				
			} catch (Exception e) {
				CommonUtils.showTip("缓存目录错误："+e.getMessage(), 4000);
			}
		}
		else
		{
			// Every command other than save goes straight to the base form.
			super.commandAction(c, d);
		}
	}

}
