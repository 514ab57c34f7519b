/*
 * Lets the user walk the device file system and pick a file for a FileAcceptor. currentPath is
 * always empty (the list of roots) or a path ending in '/'. showDirectory rebuilds the item list
 * from it. Back, "..", directory entries, create and delete all change it or the disk and then
 * call showDirectory again. When the acceptor takes a name, the browser closes and wakes any
 * thread waiting on it.
 */
import java.util.Enumeration;

import javax.microedition.io.Connector;

public final class FileBrowser extends MenuForm {
	private MenuNode selectCommand = new MenuNode("选定");
	private MenuNode createDirCommand = new MenuNode("创建目录");
	private MenuNode deleteDirCommand = new MenuNode("删除目录");

	private InputBox listView = null;
	private String currentPath = "";
	private FileAcceptor acceptor = null;
	private String selectedName = "";
	private String[] suffixFilters = null;

	/**
	 * Static, so a path given to one browser becomes the starting folder of every later browser
	 * that passes no path.
	 */
	private static String initialPath = null;

	public FileBrowser(ItemCounter parent,
			FileAcceptor acceptor, String title, String filters,
			boolean xxx, String pathStr) {
		super(title, parent);
		// A blank filter string counts as no filter, and then showDirectory lists directories
		// only.
		if (filters != null) {
			filters = filters.trim();
			if (filters.equals("")) {
				filters = null;
			}
		}
		if (filters != null) {
			suffixFilters = Utils.splitByChar(filters,
					'|');
		}
		if (pathStr != null) {
			pathStr = pathStr.trim();
			if (pathStr.equals("")) {
				pathStr = null;
			}
		}
		if (pathStr != null) {
			initialPath = pathStr;
		}
		this.acceptor = acceptor;
		if (initialPath != null) {
			this.currentPath = initialPath;
			this.showDirectory(initialPath);
		} else {
			this.showDirectory("");
		}
		this.sender = this;
		super.addItem(this.selectCommand);
	}

	
	/**
	 * Back key: at the root list it reports a cancel to the acceptor with null and returns true.
	 * Otherwise it moves up one level and returns false.
	 */
	public final boolean updateLayout() {
		if (this.currentPath.equals("")
				|| this.currentPath.equals("/")) {
			if (acceptor != null) {
				acceptor.accept(null);
			}
			return true;
		}
		// Starting the search before the trailing slash finds the parent: "root1/maps/" (length
		// 11) searches from index 9, finds '/' at 5, and becomes "root1/". "root1/" finds nothing
		// and becomes "", the root list.
		int pos = this.currentPath.lastIndexOf('/',
				this.currentPath.length() - 2);
		if (pos >= 0) {
			this.currentPath = this.currentPath
					.substring(0, pos + 1);
		} else {
			this.currentPath = "";
		}
		this.showDirectory(this.currentPath);
		return false;
	}

	
	/**
	 * Handles ".." and directory entries itself and passes plain files on to the menu's default
	 * action.
	 */
	public final void activateSelected() {
		int idx;
		if ((idx = this.selectedIndex) < 0) {
			return;
		}
		String name = super.getItemText(idx);
		if (name.equals("..")) {
			int pos = this.currentPath.lastIndexOf('/',
					this.currentPath.length() - 2);
			if (pos >= 0) {
				this.currentPath = this.currentPath
						.substring(0, pos + 1);
			} else {
				this.currentPath = "";
			}
			this.showDirectory(this.currentPath);
			return;
		}
		if (name.endsWith("/")) {
			this.currentPath = this.currentPath + name;
			this.showDirectory(this.currentPath);
			return;
		}
		super.activateSelected();
	}

	
	/**
	 * Select skips ".." and keeps the browser open when the acceptor returns false.
	 */
	public final void handle(MessageInfo e) {
		int idx = this.selectedIndex;
		if (e == this.selectCommand) {
			if (idx < 0) {
				return;
			}
			this.selectedName = getItemText(idx);
			if (this.selectedName.equals("..")) {
				return;
			}
			if (acceptor != null
					&& !acceptor.accept(this.currentPath + selectedName)) {
				return;
			}
			this.requestClose();
				// Wakes any thread blocked on this browser waiting for the user's choice.
				try {
					synchronized (this) {
						this.notifyAll();
					}
				} catch (Exception _t) {
					GameApp.hookResume();
				}
		} else if (e == this.createDirCommand) {
			GameApp.showPageOnStack(new CreateDirDialog(this));
		} else if (e == this.deleteDirCommand) {
			if (idx < 0) {
				return;
			}
			// the directory name sits between '|' and '('
			String text = super.getItemText(idx);
			String afterBar = Utils.splitByChar(text, '|')[1];
			String dirName = Utils.splitByChar(afterBar, '(')[0].trim();
			this.deleteDirectory(dirName);
		} else {
			super.handle(e);
		}
	}

	private boolean deleteDirectory(String path) {
		javax.microedition.io.file.FileConnection conn = null;
		try {
			conn = (javax.microedition.io.file.FileConnection) Connector
					.open("file:///" + path + "/",
							Connector.READ_WRITE);
			if (conn.exists() == false) {
				conn.close();
				conn = null;
				Utils.showMessage("该目录不存在！");
				return false;
			}
			conn.delete();
			conn.close();
			conn = null;
			showDirectory(currentPath);
			return true;
		} catch (Exception ex) {
			Utils.showMessage("删除失败！");
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ignored) {
			}
			GameApp.hookResume();
			return false;
		}
	}

	public final boolean createDirectory(String name) {
		javax.microedition.io.file.FileConnection conn = null;
		try {
			String fullPath = ("file:///" + currentPath + name);
			if (fullPath.endsWith("/") == false) {
				fullPath = fullPath + "/";
			}
			conn = (javax.microedition.io.file.FileConnection) Connector
					.open(fullPath, Connector.READ_WRITE);
			if (conn.exists()) {
				conn.close();
				Utils.showMessage("该目录已经存在！");
				return false;
			}
			conn.mkdir();
			this.showDirectory(this.currentPath);
			conn.close();
			return true;
		} catch (Exception ex) {
			Utils.showMessage("该目录字符非法:" + ex.toString());
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex2) {
					GameApp.hookResume();
				}
			}
		}
		GameApp.hookResume();
		return false;
	}

	/**
	 * Records the path up to its last '/' under "LUD". For a folder path ending in '/' that is the
	 * path itself. An empty path lists the file system roots and labels back "取消". Any other path
	 * lists that folder. Directory entries are always added. Files are added only when some filter
	 * is "*" or is a suffix of the name.
	 */
	private void showDirectory(String path) {
		String parentDir = null;
		int lastSlash;
		if ((lastSlash = path.lastIndexOf('/')) >= 0) {
			parentDir = path.substring(0, lastSlash + 1);
		}
		PrefsCache.putIfChanged("LUD", parentDir != null ? parentDir : "");
		super.clearItems();
		// ".." depends on currentPath rather than the path argument, so it is offered everywhere
		// except the root list.
		if (!this.currentPath.equals("")) {
			addItem("..", null);
		}
		try {
			Enumeration en = null;
			if (path.equals("")) {
				setBackText("取消");
				en = javax.microedition.io.file.FileSystemRegistry
						.listRoots();
			} else {
				setBackText("返回");
				javax.microedition.io.file.FileConnection fc = (javax.microedition.io.file.FileConnection) Connector
						.open("file:///" + path,
								Connector.READ);
				try {
					en = fc.list();
				} finally {
					fc.close();
				}
			}
			while (en.hasMoreElements()) {
				String name = en.nextElement().toString();
				try {
					if (name.endsWith("/")) {
						addItem(name, null);
					} else {
						if (suffixFilters != null) {
							for (int o = 0; o < suffixFilters.length; ++o) {
								if (suffixFilters[o].equals("*")) {
									addItem(name, null);
									break;
								} else if (name.endsWith(suffixFilters[o])) {
									addItem(name, null);
									break;
								}
							}
						}
					}
				} catch (Exception _t) {
					GameApp.hookResume();
				}
			}
		} catch (Exception ex) {
			GameApp.hookResume();
		}
	}

	public final void setBoundsRect(int x, int y, int w, int h) {
		super.setBoundsRect(x, y, w, h);
	}
}
