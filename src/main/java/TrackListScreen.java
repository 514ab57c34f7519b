/*
 * Lists stored tracks as menu rows, each carrying a TrackEntry, and drives track operations
 * through the shared SettingsStore. The constructor adds the per-track commands as unfocusable and
 * the global commands as visible, registers as a store listener, fills the list via tick and
 * registers with the network handler. Store callbacks find the row by track name, update its
 * TrackEntry flags or counts, and rebuild its text with refreshItem. handle turns menu commands
 * into store calls, mostly on the selected row; onStateChange offers to resume the last recorded
 * track; dispose clears the store and unregisters.
 */
import java.util.Vector;

public final class TrackListScreen extends MenuForm implements WaypointListener, SettingsListener, ChoiceListener, Event{
	private MenuNode newTrackCommand = new MenuNode("新建轨迹");
	private MenuNode startRecordCommand = new MenuNode("开始记录");
	private MenuNode addMarkCommand = new MenuNode("增加标记");
	private MenuNode showTrackCommand = new MenuNode("显示轨迹");
	private MenuNode publishCommand = new MenuNode("发布轨迹");
	private MenuNode renameCommand = new MenuNode("重命名轨迹");
	private MenuNode publishedCommand = new MenuNode("发布的轨迹");
	private MenuNode deleteCommand = new MenuNode("删除轨迹");
	private MenuNode exportCommand = new MenuNode("导出轨迹");
	private MenuNode importCommand = new MenuNode("导入轨迹");
	private MenuNode refreshCommand = new MenuNode("更新列表");
	private MenuNode settingsCommand = new MenuNode("轨迹设置");
	/**
	 * Shared store that owns the track data and notifies this screen of changes; set in the
	 * constructor and unregistered in dispose.
	 */
	SettingsStore trackManager = null;
	/**
	 * Set once the startup check in onStateChange has run for event 1; a later event 0 then clears
	 * the store, and onIntHidden resets it.
	 */
	private boolean startupChecked = false;
	
	public TrackListScreen(){
		super("轨迹列表");
		setEmptyMessage("无数据");
		
		// These stay hidden until ensureSelectionVisible marks them focusable for a selected track.
		addHiddenItem(showTrackCommand);
		addHiddenItem(publishCommand);
		addHiddenItem(deleteCommand);
		
		addHiddenItem(exportCommand);
		addHiddenItem(renameCommand);
		
		addItem(newTrackCommand);
		addItem(importCommand);
		addItem(publishedCommand);//发布的轨迹
		addItem(settingsCommand);
		addItem(refreshCommand);
		
		int color = GameApp.textColor;
		if(GameApp.skin!=null){
			color = GameApp.skin.listFocusFontColor;
			color = GameApp.skin.listFocusBgColor;
			color = GameApp.skin.listBgColor;
		}
		backButton.setVisible(true);
		trackManager = GameApp.getSettingsStore();
		trackManager.addListener(this);
		// Builds the initial rows from the store's keys.
		tick();
		GameApp.getNetwork().handleEvent(this);
	}
	/**
	 * Adds a row that cannot take focus until ensureSelectionVisible enables it.
	 */
	private void addHiddenItem(MenuNode item){
		item.focusable = false;
		addItem(item);
	}
	/**
	 * Rebuilds the context commands for the selected row: the start/stop and add-mark commands are
	 * removed first so repeated calls do not add them twice, then re-inserted at position 0 of the
	 * root node.
	 */
	public final void ensureSelectionVisible() {
		ListRow mi = getSelectedItem();
		removeItem(startRecordCommand);
		removeItem(addMarkCommand);
		if(mi!=null){
			TrackEntry track = ((TrackEntry)mi.data);
			if(track.isRecording()){
				// Both are inserted at 0, so addMarkCommand ends up above startRecordCommand,
				// which is relabelled as stop.
				menuModel.getRootNode().insertChild(0,startRecordCommand);
				startRecordCommand.text = "停止记录";
				menuModel.getRootNode().insertChild(0,addMarkCommand);
			}else if(GameApp.getNetwork().isEmpty()){
				menuModel.getRootNode().insertChild(0,startRecordCommand);
				startRecordCommand.text = "开始记录";
			}
			// The label toggles between hide and show according to the store's shown state.
			showTrackCommand.text = track.isShown() ? "取消显示" : "显示轨迹";
			publishCommand.selected = track.isUploading();
			showTrackCommand.focusable = true;
			publishCommand.focusable = true;
			deleteCommand.focusable = true;
			exportCommand.focusable = true;
			renameCommand.focusable = true;
		}
	}
	/**
	 * Clears and rebuilds every row from the store's keys; each row is inserted at 0, so keys [a,
	 * b, c] end up listed as c, b, a. The value from indexOf is shown as the point count, and
	 * hasKey, isDirty and isLocked set downloading, uploading and recording before the row text is
	 * rebuilt.
	 */
	private void tick() {
		String[] list = this.trackManager.getKeys();
		clearItems();
		for(int i=0; i<list.length; i++){
			int pointCount = this.trackManager.indexOf(list[i]);
			TrackEntry te = new TrackEntry(list[i],pointCount);
			int idx = insertItem(0,list[i]+"("+pointCount+")",te);
			te.setDownloading(trackManager.hasKey(list[i]));
			te.setUploading(trackManager.isDirty(list[i]));
			te.setRecording(trackManager.isLocked(list[i]));
			refreshItem(idx);
        }
	}

	/**
	 * A new track becomes the top row and is selected.
	 */
	public final void onIntAdded(String key, int pointCount) {
		TrackEntry te = new TrackEntry(key,pointCount);
		int idx = insertItem(0,key+"("+pointCount+")",te);
		setSelectedIndex(idx);
	}

	/**
	 * Drops the row for this key, if present.
	 */
	public final void onKeyAdded(String key) {
		int index = this.findTrackIndex(key);
		if(index >= 0){
			removeItem(index);
		}
	}

	/**
	 * Marks the track as downloading.
	 */
	public final void onKeyRemoved(String key) {
		int index = this.findTrackIndex(key);
		if(index >= 0){
			ListRow item = this.getItem(index);
			TrackEntry te = (TrackEntry)item.data;
			te.setDownloading(true);
			refreshItem(index);
		}
	}

	/**
	 * Clears downloading and takes the new point count.
	 */
	public final void onIntRemoved(String key, int count) {
		int index = this.findTrackIndex(key);
		if(index >= 0){
			ListRow item = getItem(index);
			TrackEntry te = (TrackEntry)item.data;
			te.setDownloading(false);
			te.pointCount = count;
			refreshItem(index);
		}
	}

	/**
	 * Marks the track as uploading and stores count as its upload counter shown in the row.
	 */
	public final void onIntUpdated(String key, int count) {
		int index = this.findTrackIndex(key);
		if(index >= 0){
			ListRow item = getItem(index);
			TrackEntry te = (TrackEntry)item.data;
			te.setUploading(true);
			te.uploadCount = count;
			refreshItem(index);
		}
	}

	/**
	 * Clears the uploading flag.
	 */
	public final void onKeyUpdated(String key) {
		int index = this.findTrackIndex(key);
		if(index >= 0){
			ListRow item = getItem(index);
			TrackEntry te = (TrackEntry)item.data;
			te.setUploading(false);
			refreshItem(index);
		}
	}

	/**
	 * Marks the track as recording.
	 */
	public final void onKeyHidden(String key) {
		int index = this.findTrackIndex(key);
		if(index >= 0){
			ListRow item = getItem(index);
			TrackEntry te = (TrackEntry)item.data;
			te.setRecording(true);
			refreshItem(index);
		}
	}

	/**
	 * Clears recording and takes the new point count; startupChecked is reset even when no row
	 * matches.
	 */
	public final void onIntHidden(String key, int count) {
		int index = this.findTrackIndex(key);
		if(index >= 0){
			ListRow item = getItem(index);
			TrackEntry te = (TrackEntry)item.data;
			te.setRecording(false);
			te.pointCount = count;
			refreshItem(index);
		}
		startupChecked = false;
	}

	/**
	 * Refreshes the row, then shows this page followed by the blank page.
	 */
	public final void onKeyShown(String key) {
		int index = this.findTrackIndex(key);
		if(index >= 0){
			ListRow item = getItem(index);
			refreshItem(index);
			GameApp.showPage(this);
			GameApp.showBlankPage();
		}
	}
	
	/**
	 * Only refreshes the row text.
	 */
	public final void onKeyLocked(String key) {
		int index = this.findTrackIndex(key);
		if(index >= 0){
			ListRow item = getItem(index);
			refreshItem(index);
		}
	}
	
	/**
	 * Updates the row's point count.
	 */
	public final void onIntShown(String key, int count) {
		int index = this.findTrackIndex(key);
		if(index >= 0){
			ListRow item = getItem(index);
			TrackEntry te = (TrackEntry)item.data;
			te.pointCount = count;
			refreshItem(index);
		}
	}
	
	/**
	 * Linear scan by track name that returns -1 when no row matches, which each caller here
	 * checks; key must be non-null because equals is called on it.
	 */
	private int findTrackIndex(String key){
		for(int i=0; i<getItemCount(); i++){
			TrackEntry te = (TrackEntry)this.getItem(i).data;
			if(key.equals(te.name)){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Runs only when GameApp.maxRetries is 2 and setting TAR (default 1) is 1. On event 1 with a
	 * non-empty store it reads LSTR as millis|name; if that entry is under two days old, the user
	 * is asked for up to 60 seconds whether to continue it. Accepting selects the row, starts
	 * recording and shows the track; declining, an old entry, no entry or a missing row instead
	 * calls touchKey with a name formatted from the current time. An LSTR that does not split into
	 * exactly two parts changes nothing.
	 */
	public final void onStateChange(int event){
		if(GameApp.maxRetries == 2 && GameApp.getIntSetting("TAR",1) == 1){
			if(event == 1 && !trackManager.isEmpty()){
				String lastTrack = GameApp.getStringSetting("LSTR", null);
				if(lastTrack != null){
					String[] pair = Utils.splitByChar(lastTrack, '|');
					if(pair.length==2){
						// offer to resume only if the last track is less than two days old
						if(System.currentTimeMillis()-Long.parseLong(pair[0]) < 2*86400000){
							int ret = MessageBox.show(null,"提示","发现上次记录的轨迹["+pair[1]+"]，是否继续？",0,60*1000);
							// A result of 1 is treated as accepting.
							if(ret == 1){
								int idx = this.findTrackIndex(pair[1]);
								if(idx>=0){
									setSelectedIndex(idx);
									// Reuses the start-command path on the row just selected, then
									// shows the track only if it is hidden, because
									// showTrackCommand toggles.
									this.handle(startRecordCommand);
									TrackEntry te = (TrackEntry)this.getItem(idx).data;
									if(!te.isShown()){
										this.handle(showTrackCommand);
									}
								}else{
									trackManager.touchKey(Utils.formatDatePattern(System.currentTimeMillis(), "Ymd_His"));
								}
							}else{
								trackManager.touchKey(Utils.formatDatePattern(System.currentTimeMillis(), "Ymd_His"));
							}
						}else{
							trackManager.touchKey(Utils.formatDatePattern(System.currentTimeMillis(), "Ymd_His"));
						}
					}
				}else{
					trackManager.touchKey(Utils.formatDatePattern(System.currentTimeMillis(), "Ymd_His"));
				}
				// Set whenever event 1 reaches this branch, whichever way the prompt went.
				startupChecked = true;
			}else if(event == 0 && startupChecked){
				// Event 0 clears the store only after the event 1 check has run.
				trackManager.clear();
			}
		}
	}

	/**
	 * Dispatches menu commands by identity; index is the selected row, and the start, add-mark and
	 * delete commands refuse a negative one.
	 */
	public final void handle(MessageInfo cmd) {
		TrackListScreen me = this;
		int index = me.selectedIndex;
		if (cmd == newTrackCommand){
			// With an empty network, a new recording is refused while any row is recording;
			// otherwise the new track is seeded with the skin model's centre point and the blank
			// page is shown.
			if(GameApp.getNetwork().isEmpty()){
				for (int entryIndex = 0; entryIndex < this.items.size(); entryIndex++) {
					TrackEntry entry = (TrackEntry) this.getItem(entryIndex).data;
					if (entry.isRecording()) {
						Utils.showMessage("轨迹'"+entry.name+"'正在记录，请先停止！");
						return;
					}
				}
				this.trackManager.setOption(null, true);
			}else{
				this.trackManager.setOption(GameApp.getSkinModel().getCenterPoint(), false);
				GameApp.showBlankPage();
			}
		}else if (cmd == startRecordCommand){
			if (index < 0){
				Utils.showMessage("请先选择轨迹");
				return;
			}else{
				TrackEntry entry = (TrackEntry)getItem(index).data;
				// Toggles the track: a recording track triggers clear, otherwise its name is
				// passed to containsKey.
				if(entry.isRecording()){
					this.trackManager.clear();
				}else{
					this.trackManager.containsKey(entry.name);
				}
			}
		}else if (cmd == addMarkCommand){
			if (index < 0){
				Utils.showMessage("请先选择轨迹");
			}else{
				TrackEntry entry = (TrackEntry) getItem(index).data;
				if(entry.isRecording()){
					this.trackManager.setPage(this);
				}else{
					Utils.showMessage("正在记录的轨迹，才可以添加标记！");
				}
			}
		}else if (cmd == deleteCommand){
			if (index < 0){
				Utils.showMessage("请先选择轨迹");
			}else{
				TrackEntry entry = (TrackEntry)getItem(index).data;
				// A track that is recording, uploading, shown or downloading counts as in use and
				// is kept.
				if(entry.isRecording() || entry.isUploading() || entry.isShown() || entry.isDownloading()){
					Utils.showMessage("轨迹正在使用中！");
				}else{
					this.trackManager.removeKey(entry.name);
				}
			}
		}else if (cmd == showTrackCommand){
			TrackEntry entry = (TrackEntry)getItem(index).data;
			// Shown tracks are hidden via deleteKey; hidden ones are loaded via getEntry unless
			// they are still downloading.
			if(entry.isShown()){
				this.trackManager.deleteKey(entry.name);
			}else{
				if(!entry.isDownloading()){
					this.trackManager.getEntry(entry.name);
				}else{
					Utils.showMessage("轨迹正在下载，不能显示！");
				}
			}
		}else if (cmd == renameCommand){
			TrackEntry entry = (TrackEntry)getItem(index).data;
			if(entry.isRecording() || entry.isUploading() || entry.isShown() || entry.isDownloading()){
				Utils.showMessage("轨迹正在使用中,不能重新命名！");
			}else{
				// RenameCallback keeps the old name, the entry and the row index so it can update
				// this row once the store accepts the new name.
				TextInputForm tec = new TextInputForm("请输入轨迹名称", entry.name, null, new RenameCallback(this,entry.name,entry,index), 0);
				GameApp.showPageOnStack(tec);
			}
		}else if (cmd == publishCommand){
			try {
				TrackEntry te = (TrackEntry)getItem(index).data;
				// Upload is refused while the track is uploading or downloading; a failing
				// clearKey, or any failure reading the row, shows the same message.
				if(te.isUploading() || te.isDownloading()){
					Utils.showMessage("轨迹正在上传中！");
				}else{
					try {
						trackManager.clearKey(te.name);
					} catch (final Exception ex) {
						Utils.showMessage("开启上传任务失败");
						GameApp.hookResume();
					}
				}
			}catch (final Exception ex2) {
				Utils.showMessage("开启上传任务失败");
				GameApp.hookResume();
			}
		}else if (publishedCommand == cmd) {// 发布的轨迹
			if (GameApp.isNetworkAvailable()) {
				GameApp.showPageOnStack(new UploadTask(this));
			} else {
				Utils.showMessage("该功能需要网络支持！");
			}
		}else if (importCommand == cmd){
			if(!GameApp.isSkinValid()){
				Utils.showMessage("本版本不支持轨迹导入");
				return;
			}
			// Browsing starts at the LUD preference, otherwise at the tracks/ folder under
			// ImageCacheDir.
			String startfile = PrefsCache.get("LUD");
			if(startfile == null){
				startfile = PrefsCache.get("ImageCacheDir")+"tracks/";
			}
			// TrackFileImporter stores each accepted file; the filter admits kml, gpx and plt.
			FileBrowser fileScreen = new FileBrowser(this,new TrackFileImporter(this),"请选择轨迹文件","kml|gpx|plt",false,startfile);
			GameApp.showPageOnStack(fileScreen);
		}else if (exportCommand == cmd){
			if(!GameApp.isSkinValid()){
				Utils.showMessage("本版本不支持轨迹导出");
				return;
			}
			String[] list = new String[]{"Google KML","GPX"};
			// The chosen format comes back through onChoice.
			OptionList optionForm = new OptionList("请选择导出格式",list,0,this);
			optionForm.focusIndex = 0;
			GameApp.showPageOnStack(optionForm);
		}else if (settingsCommand == cmd){
			Vector items = new Vector();
			// Each entry is a pipe-separated row for ConfigForm: label, setting key, current
			// value, 0, then the option labels.
			items.addElement("记录方法|TRM|"+GameApp.getIntSetting("TRM",0)+"|0|优化|原始");
			items.addElement("显示方法|TDM|"+GameApp.getIntSetting("TDM",0)+"|0|优化|原始");
			String[] list = new String[items.size()];
			items.copyInto(list);
			ConfigForm cf = new ConfigForm("轨迹设置", list, this, null);
			GameApp.showPageOnStack(cf);
		}else if(refreshCommand == cmd){
			this.tick();
		}else{
			super.handle(cmd);
		}
	}

	public final void onCancel() {
		GameApp.showPageOnStack(this);
	}
	/**
	 * Returns to this page first, then branches on index: 0 stores i against the selected track
	 * via putInt, 1 passes i to setVersion, and any other index only navigates back. Always
	 * returns true.
	 */
	public final boolean onChoice(int index, int i, Object tag) {
		GameApp.showPageOnStack(this);
		if(index == 0){
			TrackEntry te = (TrackEntry)this.getSelectedItem().data;
			this.trackManager.putInt(te.name, i);
		}else if(index == 1){
			this.trackManager.setVersion(i);
		}
		return true;
	}
	/**
	 * Builds the row text as status words, then '-', then name(count). A recording track a with
	 * uploadCount 5 and 10 points gives 记录 上传(5) -a(10); with no status set the text is just
	 * a(10).
	 */
	final void refreshItem(int index){
		TrackEntry entry = (TrackEntry)getItem(index).data;
        String s = "";
        if (entry.isRecording()){
        	s += "记录 ";
        }
        if (entry.isUploading()){
        	s += "上传("+entry.uploadCount+") ";
        }
        if (entry.isDownloading()){
        	s += "下载 ";
        }
        if (entry.isShown()){
        	s += "显示 ";
        }
        if(!s.equals("")){
        	s += "-";
        }
		s += entry.name+"("+entry.pointCount+")";
		setItemText(index, s);
	}
	/**
	 * Refreshes every row before showing, because the shown state is read from the store rather
	 * than cached in the entry.
	 */
	public final void onShowAll() {
		for (int i = 0; i < items.size(); i++) {
			refreshItem(i);
		}
		super.onShowAll();
	}
	/**
	 * Asks the form to close and returns false.
	 */
	public final boolean updateLayout() {
		requestClose();
		return false;
	}
	/**
	 * Clears the store and unregisters before the form is disposed, so later store changes no
	 * longer reach this screen.
	 */
	public final void dispose() {
		this.trackManager.clear();
		trackManager.removeListener(this);
		super.dispose();
	}
}
