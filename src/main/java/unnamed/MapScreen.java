/*
 * Lists map sources and applies the chosen one. Each pause rebuilds the list: six built-in entries
 * at indices 0 to 5, then one entry per subdirectory of oursmap/ in the file store. It then
 * preselects the entry that matches the zoom bar's current map name. On the OK command, switchMap
 * turns the selected index into a source name. Only if the zoom bar accepts that source is the
 * name saved under __CUR_MAP__ and the canvas shown again.
 */
package unnamed;

import java.util.Vector;

/**
 * 地图类型的选择菜单创建
 */
public final class MapScreen extends MenuScreen implements ActionListener {
	
	public TreeNode okCommand = new TreeNode(" 确定 ");
	
	public MapScreen() {
		super("地图", null);
		new Vector();
		setFullScreenMode(true);
		addItem(okCommand);
		setMenu(okCommand);
		showIndex = true;
	}
	
	public void pause() {
		super.pause();
		loadMapList();
	}
	
	private void loadMapList() { // 地图类型选择
		clearItems();
		addItem(0, "51DITU", null);
		addItem(0, "SOGOU", null);
		addItem(0, "MAPABC", null);
		addItem(0, "卫星地图", null); 
		addItem(0, "地形图（等高线）", null); 
		addItem(0, "Google全球", null);
		
		CacheFile fs = AppContext.getFileStore();
		if (fs.fileExists("oursmap/")) {
			fs.openFor("oursmap/");
			String[] names = fs.listDirectories();
			for (int i = 0; i < names.length; i++) {
				addItem(0, names[i], null);
			}
		} else {
			CommonUtils.showTipAndWait("在缓存目录下找不到oursmap目录！");
		}
				
		// Index 0 is the fallback for a null, empty or unmatched name, while built-in names map to
		// fixed indices; for example, TERRAIN selects 4.
		setSelectedIndex(0);
		String cur = AppContext.getZoomBar().getMapName();
		if (cur != null && !cur.equals("")) {
			if ("SOGOU".equals(cur)) {
				setSelectedIndex(1);
				return;
			}

			if ("MAPABC".equals(cur)) {
				setSelectedIndex(2);
				return;
			}

			if ("SATELLITE".equals(cur)) {
				setSelectedIndex(3);
				return;
			}

			if ("TERRAIN".equals(cur)) {
				setSelectedIndex(4);
				return;
			}

			if ("GOOGLE".equals(cur)) {
				setSelectedIndex(5);
				return;
			}

			// Custom directories start at index 6, and because the loop does not stop at a match,
			// the last matching label wins.
			for (int i = 6; i < ((ItemListScreen) this).size(); i++) {
				if (getText(i).equals(cur)) setSelectedIndex(i);
			}
			
		}
	}
	
	private void switchMap() { // 切换地图
		// Index 0 passes a null source and stores an empty name, so the next loadMapList leaves
		// index 0 selected.
		if (selectedIndex == 0){
			if (AppContext.getZoomBar().setMapSource(null, false)) {
				StoreData.putString("__CUR_MAP__", "");
				AppContext.refreshCanvas();
				AppContext.returnToCanvas();
				return;
			}
		}else if (selectedIndex == 1) { //搜狗
			if (AppContext.getZoomBar().setMapSource("SOGOU", false)) {
				StoreData.putString("__CUR_MAP__", "SOGOU");
				AppContext.refreshCanvas();
				AppContext.returnToCanvas();
				return;
			}
		} else if (selectedIndex == 2) {
			if (AppContext.getZoomBar().setMapSource("MAPABC", false)) {
				StoreData.putString("__CUR_MAP__", "MAPABC");
				AppContext.refreshCanvas();
				AppContext.returnToCanvas();
				return;
			}
		} else if (selectedIndex == 3) {
			if (AppContext.getZoomBar().setMapSource("SATELLITE", false)) {
				StoreData.putString("__CUR_MAP__", "SATELLITE");
				AppContext.refreshCanvas();
				AppContext.returnToCanvas();
				return;
			}
		} else if (selectedIndex == 4) {
			if (AppContext.getZoomBar().setMapSource("TERRAIN", false)) {
				StoreData.putString("__CUR_MAP__", "TERRAIN");
				AppContext.refreshCanvas();
				AppContext.returnToCanvas();
				return;
			}
		} else if (selectedIndex == 5) {
			if (AppContext.getZoomBar().setMapSource("GOOGLE", false)) {
				StoreData.putString("__CUR_MAP__", "GOOGLE");
				AppContext.refreshCanvas();
				AppContext.returnToCanvas();
				return;
			}
		}else{
			// From index 6 on, the source name is the item's label, which is the directory name
			// added in loadMapList.
			MenuItem s =getSelectedItem();
			if (AppContext.getZoomBar().setMapSource(s.label, false)) {
				StoreData.putString("__CUR_MAP__", s.label);
				AppContext.refreshCanvas();
				AppContext.returnToCanvas();
				return;
			}
		}
	}
	
	public void onCommand(Marker cmd) {
		if (cmd == null) return;
		if (cmd == okCommand) {
			switchMap();
			return;
		}
	}
	
}
