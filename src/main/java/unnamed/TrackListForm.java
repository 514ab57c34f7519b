/*
 * Full-screen list of stored tracks with a pop-up menu for creating, recording, marking,
 * overlaying, uploading, browsing server tracks and deleting. Rows are filled on a background
 * thread from the TrackController. Each row carries a NamedFlags whose four flags mirror
 * recording, uploading, downloading and playing. The form registers as the controller's listener,
 * so its callbacks update those flags and refreshItem rebuilds the row text. Menu marks and
 * enablement are recomputed from the selected row whenever the menu opens.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TrackListForm extends ItemListScreen implements ActionListener {

	public TrackController trackManager = null;
	public MenuPanel menu = null;
	public IconButton menuCommand = null;
	public IconButton backCommand = null;

	public TrackListForm() {
		super("轨迹列表");
		super.setFullScreenMode(true);

		// Child tags are the action ids handled in onCommand; the -1 entry labelled - has no
		// handler there.
		TreeNode root = new TreeNode(0, "Root", null);
		this.menu = new MenuPanel(this, root);
		root.createChild(10, "创建新轨迹");			
		root.createChild(20, "记录轨迹");
		root.createChild(30, "在轨迹上增加标记");
		root.createChild(40, "在地图上显示");
		root.createChild(50, "发布选定的轨迹");
		root.createChild(60, "已发布的轨迹");
		root.createChild(70, "删除选定的轨迹");		
		root.createChild(-1, "-");
		root.createChild(80, "返回");
		
		// Default label colours apply when no skin is set; otherwise the skin's text, background
		// and shadow colours are used.
		int fc = 0xFFFFFF;
		int bc = 0x00B400;
		int sc = 0;
		if(AppController.skin != null){
			bc = AppController.skin.backgroundColor;
			fc = AppController.skin.textColor;
			sc = AppController.skin.shadowColor;
		}	
		
		this.menu = new MenuPanel(this, root);

		this.menuCommand = new IconButton(1);
		menuCommand.setLabel(" 菜单 ", fc, bc, sc, 2);
		this.backCommand = new IconButton(2);
		backCommand.setLabel(" 返回 ", fc, bc, sc, 0);
		
		
		super.showIndex = true;
		this.trackManager = AppController.getMenu();
		trackManager.addListener(this);
		// Placeholder row shown until loadTracks clears the list on the background thread.
		super.appendItem("数据读取中", null);
		new Thread() {
			public final void run() {
				loadTracks();
			}
		}.start();
	}

	/**
	 * Adds the menu widget and sets state from the selected row: mark 20 follows recording, 40
	 * playing and 50 uploading. Entry 30 is enabled only while that track records. With no
	 * selection 20, 30, 40, 50 and 70 are disabled, leaving 10, 60 and 80 usable.
	 */
	private void updateMenu() {
		this.addWidget(menu, true);
		MenuItem item = null;		
		if((item = this.getSelectedItem()) != null) {
			NamedFlags flags = (NamedFlags)item.data;
			menu.setMarkedByTag(20, flags.isVisible());
			menu.setMarkedByTag(40, flags.isLocked());
			menu.setMarkedByTag(50, flags.isSelected());
			
			if(flags.isVisible()) {
				menu.setEnabledByTag(30, true);
			}else{
				menu.setEnabledByTag(30, false);
			}
			menu.setEnabledByTag(20, true);
			menu.setEnabledByTag(40, true);
			menu.setEnabledByTag(50, true);			
			menu.setEnabledByTag(70, true);
			
		}else{
			menu.setEnabledByTag(30, false);
			menu.setEnabledByTag(20, false);
			menu.setEnabledByTag(40, false);
			menu.setEnabledByTag(50, false);
			menu.setEnabledByTag(70, false);
		}		
		
	}
	
	/**
	 * Rebuilds every row from listTracks. For each track it reads the point count and queries the
	 * four states, then refreshItem adds the matching status prefixes to the row text.
	 */
	public final void loadTracks()
	{
		String[] tracks = trackManager.listTracks();
		super.clearItems();
		for(int i = 0; i < tracks.length; i++){
			int points = trackManager.getTrackSize(tracks[i]);
			NamedFlags flags = new NamedFlags(tracks[i],points);
			int index = super.addItem(0,new StringBuffer("-").append(tracks[i]).append("(").append(points).append(")").toString(), flags);
			flags.setHidden(trackManager.isDownloading(tracks[i]));
			flags.setSelected(trackManager.isUploading(tracks[i]));
			flags.setVisible(trackManager.isRecording(tracks[i]));
			flags.setLocked(trackManager.isPlaying(tracks[i]));
			refreshItem(index);
		}
	}
	
	/**
	 * No flags are set here, and the new row becomes the selection.
	 */
	public final void addTrack(String name,int size) {
		NamedFlags flags = new NamedFlags(name,size);
		super.setSelectedIndex(super.addItem(0,new StringBuffer("-").append(name).append("(").append(size).append(")").toString(), flags));
	}
	
	/**
	 * Like each state callback below, a name with no row is ignored.
	 */
	public final void removeTrack(String name) {
		int index  = indexOfTrack(name);
		if(index < 0) {
			return;
		}
		super.removeItem(index);
	}
	
	public final void startDownloading(String name) {
		int index  = indexOfTrack(name);
		if(index < 0) {
			return;
		}
		NamedFlags flags = (NamedFlags)super.getItem(index).data;
		flags.setHidden(true);
		refreshItem(index);
	}

	/**
	 * The size is stored in flags.id, which refreshItem prints in parentheses after the name.
	 */
	public final void finishDownloading(String name,int size) {
		int index  = indexOfTrack(name);
		if(index < 0) {
			return;
		}
		NamedFlags flags = (NamedFlags)super.getItem(index).data;
		flags.setHidden(false);
		flags.id = size;
		refreshItem(index);
	}
	
	public final void startUploading(String name) {
		int index  = indexOfTrack(name);
		if(index < 0) {
			return;
		}
		NamedFlags flags = (NamedFlags)super.getItem(index).data;
		flags.setSelected(true);
		refreshItem(index);
	}

	public final void stopUploading(String name) {
		int index  = indexOfTrack(name);
		if(index < 0) {
			return;
		}
		NamedFlags flags = (NamedFlags)super.getItem(index).data;
		flags.setSelected(false);
		refreshItem(index);
	}
	
	public final void startRecording(String name) {
		int index  = indexOfTrack(name);
		if(index < 0) {
			return;
		}
		NamedFlags flags = (NamedFlags)super.getItem(index).data;
		flags.setVisible(true);
		refreshItem(index);
	}
	
	public final void stopRecording(String name,int size) {
		int index  = indexOfTrack(name);
		if(index < 0) {
			return;
		}
		NamedFlags flags = (NamedFlags)super.getItem(index).data;
		flags.setVisible(false);
		flags.id = size;
		refreshItem(index);
	}

	
	/**
	 * Besides marking the row as playing, it shows this screen and then returns to the canvas.
	 */
	public final void stackTrack(String name) {
		int index  = indexOfTrack(name);
		if(index < 0) {
			return;
		}
		NamedFlags flags = (NamedFlags)super.getItem(index).data;
		flags.setLocked(true);
		refreshItem(index);
		
		AppController.showScreen(this);
		AppController.returnToCanvas();
	}
	
	public final void unstackTrack(String name) {
		int index  = indexOfTrack(name);
		if(index < 0) {
			return;
		}
		NamedFlags flags = (NamedFlags)super.getItem(index).data;
		flags.setLocked(false);
		refreshItem(index);	
	}
		
	/**
	 * Linear search by name; the first match wins, so duplicate names resolve to the earliest row.
	 * Returns -1 when absent.
	 */
	private int indexOfTrack(String name) {
		for(int i = 0; i < super.size(); i++) {
			if(name.equals(((NamedFlags)super.getItem(i).data).name)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Touch hit test: the menu button opens the menu, the back button returns to the canvas, and
	 * other points go to the list.
	 */
	public final boolean isOverCenter(int x, int y) {
		if(menuCommand.isOverCenter(x, y)){
			this.updateMenu();
			return true;
		}

		if(backCommand.isOverCenter(x, y)){
			AppController.returnToCanvas();
			return true;
		}
		return super.isOverCenter(x, y);
	}
	
	/**
	 * While the menu is open every key goes to it. Otherwise the left soft key opens the menu, the
	 * right one returns to the canvas and the rest go to the list.
	 */
	public final void setState(int keyCode)
	{
		try {
			if(menu.open){
				menu.setState(keyCode);	
				super.requestRepaint();
			}else{
				if(keyCode == KeyCodes.leftMenuKey) {
					this.updateMenu();
				}else if(keyCode == KeyCodes.rightMenuKey){
					AppController.returnToCanvas();
				}else{
					super.setState(keyCode);
				}	
			}				
		} catch (Exception e) {
			new StringBuffer("GpsTrackForm keyReleased:").append(e).toString();
			e.printStackTrace();
		}
	}

	public final void onSelect(){
		
		updateMenu();
	}
	
	/**
	 * Ids that act on a row first require a selection. Recording (20) and playing (40) toggle
	 * according to the row's current flag.
	 */
	public final void onCommand(Action action) {
		if(action == null) {
			return;
		}
		int id = action.id;
		int index = super.selectedIndex;
		
		if(id == 80){
			
			AppController.showScreen(this);
			AppController.returnToCanvas();
			
		}else if(id == 10) {
			
			trackManager.replayFrom(this);
			
		}else if(id == 20) {
			
			if(index < 0) {
				CommonUtils.showTipAndWait("请先选择轨迹");
				return;
			}
			NamedFlags flags = (NamedFlags)super.getItem(index).data;
			if(flags.isVisible()) {
				trackManager.stopRecording();
			}else{
				trackManager.startRecording(flags.name);
			}
			
		}else if(id == 30) {
			
			if(index < 0) {
				CommonUtils.showTipAndWait("请先选择轨迹");
				return;
			}
			NamedFlags flags = (NamedFlags)super.getItem(index).data;
			// A marker can be added only to the track currently recording.
			if(flags.isVisible()) {
				trackManager.startFrom(this);
			}else{
				CommonUtils.showTipAndWait("正在记录的轨迹，才可以添加陆标！");
			}

		}else if(id == 70) {
			
			if(index < 0) {
				CommonUtils.showTipAndWait("请先选择轨迹");
				return;
			}
			NamedFlags flags = (NamedFlags)super.getItem(index).data;
			// Deletion requires all four flags clear; for example, a track being uploaded is
			// refused.
			if(!flags.isVisible() && !flags.isSelected() && !flags.isLocked() && !flags.isHidden()) {
				trackManager.deleteTrack(flags.name);
			}else{
				CommonUtils.showTipAndWait("轨迹正在使用中！");
			}
			
		}else if(id == 40) {
			
			if(index < 0) {
				CommonUtils.showTipAndWait("请先选择轨迹");
				return;
			}
			NamedFlags flags = (NamedFlags)super.getItem(index).data;
			if(flags.isLocked()) {
				trackManager.unloadTrack(flags.name);
			}else{
				if(!flags.isHidden()) {
					trackManager.playTrack(flags.name);
				}else{
					CommonUtils.showTipAndWait("轨迹正在下载，不能叠加！");
				}
			}
			
		}else if(id == 50) {
			
			if(index < 0) {
				CommonUtils.showTipAndWait("请先选择轨迹");
				return;
			}
			try{
				NamedFlags flags = (NamedFlags)super.getItem(index).data;
				// Upload starts only when the track is neither uploading nor downloading;
				// uploadTrack failures are caught and printed by the inner catch, so the outer tip
				// is not shown for them.
				if(!flags.isSelected() && !flags.isHidden()) {
					try {
						trackManager.uploadTrack(flags.name);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					CommonUtils.showTipAndWait("轨迹正在上传中！");
				}
			}catch (Exception e) {
				CommonUtils.showTipAndWait("开启上传任务失败");
				e.printStackTrace();
			}
			
		}else if(60 == id){
			// Browsing server tracks requires network access; the list is pushed on top of this
			// form.
			if(!AppController.hasNetwork()) {
				CommonUtils.showTipAndWait("该功能需要网络支持！");
				return;
			}
			ServerTrackList trackList = new ServerTrackList(this);
			AppController.pushScreen(trackList);
		}
	}
	
	/**
	 * Builds prefixes in fixed order (recording, uploading, downloading, playing), then -name(id).
	 * A track recording and uploading with id 42 gets both prefixes before -name(42).
	 */
	private void refreshItem(int index){
		NamedFlags flags = (NamedFlags)super.getItem(index).data;	
		String prefix = "";
		
		if(flags.isVisible())
			prefix = new StringBuffer(prefix).append("记录中 ").toString();
		if(flags.isSelected())
			prefix = new StringBuffer(prefix).append("上传中 ").toString();
		if(flags.isHidden())
			prefix = new StringBuffer(prefix).append("下载中 ").toString();		
		if(flags.isLocked())
			prefix = new StringBuffer(prefix).append("已叠加 ").toString();
		
		String name = new StringBuffer(prefix).append("-").append(flags.name).append("(").append(flags.id).append(")").toString();
		super.setText(index, name);
	}

	/**
	 * An open menu is drawn alone, covering the list and both buttons.
	 */
	public final void paintContent(Graphics g){
		try {
			if(menu.open){
				menu.draw(g);	
				return;
			}
			super.paintContent(g);
			menuCommand.draw(g);
			backCommand.draw(g);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The list leaves one font line plus 6 pixels at the bottom; the buttons are laid out at (0,h)
	 * and (w,h), and the menu sits in a 1-pixel border from y 21. Example: 240×320 with a 16-pixel
	 * font gives a list 298 high and a 238×298 menu.
	 */
	public final void onSizeChanged(int w,int h) {
		int fontHeight = AppController.getFont().getHeight();
		super.setBounds(0,0,w,h - fontHeight - 6);
		
		menuCommand.layout(0, h);
		backCommand.layout(w, h);

		int border = 1;
		
		int tw = w - border*2;
		int th = h - border*2 - 20;

		menu.setBounds(border, 21, tw, th);
	}
	
	/**
	 * Unregisters from the controller, so its callbacks no longer reach this form.
	 */
	public final void onBack() {
		trackManager.removeListener(this);
	}

}
