/*
 * Manages track files stored as tracks/<name>.ltt: listing, creating, renaming, deleting,
 * exporting, showing on the map, recording, and moving tracks to and from a server. Three name
 * fields mark the single track being recorded, uploaded and downloaded, and removeKey and
 * containsKey consult them to refuse a busy track. Recording goes through one TrackRecorder that
 * containsKey creates and clear() finishes. Server replies arrive in onResult, which treats a
 * non-negative request id as a download and a negative one as an upload; registered
 * SettingsListeners are told of each change.
 */
import java.util.Vector;

public final class TrackManager implements TextListener, SettingsStore, ResponseListener {
	private TrackRecorder recorder = null; /* track recorder */
	private Vector listeners = new Vector(); /* SettingsListener */
	private String recordingName = null;// track中正在记录的track名称
	private String uploadingName = null;/* 管理中上传的track名称 */
	private String downloadingName = null;/* 管理中正在下载的track名称 */
	private byte[] pendingData = null; /* 上传的track文件数据 */
	private int uploadOffset = 0; /* 上传的track文件上传到的位置 */

	/**
	 * Creates the tracks/ directory when storage is available; any exception goes to
	 * GameApp.hookStop().
	 */
	public TrackManager() {
		try {
			FileStorage ss;
			if ((ss = GameApp.createBuffer()) != null) {
				ss.makeDirs("tracks/");
			}
		} catch (Exception ex) {
			new StringBuffer("TrackControllerImp ").append(ex.toString()).toString();
			GameApp.hookStop();
		}
	}

	/**
	 * Returns true if this track is being downloaded
	 */
	public final boolean hasKey(String key) {
		// The key must be non-null, since equals is called on it; with nothing downloading,
		// downloadingName is null and the result is false. The next two checks work the same way.
		return key.equals(downloadingName);
	}

	/**
	 * Returns true if this track is being uploaded
	 */
	public final boolean isDirty(String key) {
		return key.equals(uploadingName);
	}

	/**
	 * Return true if this track is being recorded
	 */
	public final boolean isLocked(String key) {
		return key.equals(recordingName);
	}

	/**
	 * Returns true if this track is shown on the map
	 */
	public final boolean isEnabled(String key) {
		// Checks both ways getEntry puts a track on the map: an item-list entry keyed by the
		// name's hashCode with type 0 (the recorded track), or a skin overlay with that name (a
		// track opened in an editor).
		return ((GameApp.getItemList().itemAt(key.hashCode(), 0) != null)
				|| (GameApp.getSkinModel().hasOverlay(key)));
	}

	public final void addListener(SettingsListener listener) {
		listeners.addElement(listener);
	}

	public final void removeListener(SettingsListener listener) {
		listeners.removeElement(listener);
	}

	/**
	 * Sets the recording mode and stores it in the settings
	 */
	public final void setVersion(int type) {
		if (recorder != null) {
			recorder.mode = type;
		}
		GameApp.applySetting("TRM", type);
	}

	public final void refresh() {
		clear();
	}

	public final String[] getKeys() {
		Vector vector = new Vector();
		FileStorage ss;
		if ((ss = GameApp.createBuffer()).fileExists("tracks/")) {
			ss.open("tracks/");
		} else {
			Utils.showMessage("请在缓存目录下手工建立目录 tracks/");
			return new String[0];
		}
		String[] array = ss.listFiles();
		ss.closeFile();
		// Only .ltt files count, with the four-character extension removed: "walk.ltt" yields
		// "walk", while "walk.kml" is skipped.
		for (int i = 0; i < array.length; i++) {
			if (array[i].endsWith(".ltt")) {
				vector.addElement(array[i].substring(0, array[i].length() - 4));
			}
		}
		array = new String[vector.size()];
		vector.copyInto(array);
		vector.removeAllElements();
		return array;
	}

	public final int indexOf(String key) {
		int size = 0;
		FileStorage ss;
		// The result is the track file's size in bytes; callers pass it to listeners and test it
		// against the upload limit.
		size = (ss = GameApp.createBuffer()).getFileSize("tracks/" + key + ".ltt");
		return size;
	}

	/**
	 * Starts recording. Returns false while this key is downloading, without a network connection,
	 * when the recorder fails to start or when another recording is already running. Returns true
	 * on an exception.
	 */
	public final boolean containsKey(String key) {
		if (key.equals(this.downloadingName)) {
			Utils.showMessage("该轨迹正在下载中，不能记录！");
			return false;
		}

		if (recorder == null) {
			try {
				// Recording needs GameApp.getNetwork().isEmpty() to be true; otherwise the
				// GPS-not-open message is shown and no recorder is kept.
				if (GameApp.getNetwork().isEmpty()) {
					recorder = new TrackRecorder();
					if (!recorder.start(key)) {// 判断是否用记录
						recorder = null;
						return false;
					}
				} else {
					Utils.showMessage("GPS设备没有打开，不能记录！");
					return false;
				}
				indexOf(key);
				for (int i = 0; i < listeners.size(); i++) {
					((SettingsListener) listeners.elementAt(i)).onKeyHidden(key);
				}
				recordingName = key;
				GameApp.getItemList().setVisible(recordingName.hashCode(), 0, true);
				return true;
			} catch (Exception ex) {
				new StringBuffer("track record ").append(ex.toString()).toString();
				GameApp.hookStop();
				return true;
			}
		} else {
			Utils.showMessage("已经有轨迹在记录！");
			return false;
		}
	}

	/**
	 * Returns true exactly while a recorder exists, that is while a track is being recorded.
	 */
	public final boolean isEmpty() {
		// no track recorded
		if (recorder == null) {
			return false;
		}
		return true;
	}

	/**
	 * Rename a track
	 */
	public final boolean putString(String oldname, String newname) {
		// Renames by copying: the new file is truncated and filled from the old one, then closed
		// and reopened so the sizes can be compared. Equal sizes delete the old file and return
		// true; a mismatch deletes the copy and returns false. Equal names return true at once.
		if (oldname.equals(newname)) {
			return true;
		}
		FileStorage ss;
		if ((ss = GameApp.createBuffer()).open("tracks/" + newname + ".ltt")) {
			ss.truncate(0);
			FileStorage out;
			(out = GameApp.createBuffer()).open("tracks/" + oldname + ".ltt");
			out.copyTo(ss);
			ss.closeFile();
			ss.open("tracks/" + newname + ".ltt");
			if (ss.size() == out.size()) {
				System.out.println("new size " + ss.size() + " " + ss.getPath());
				System.out.println("delete old file");
				out.delete();
				ss.closeFile();
				out.closeFile();
				return true;
			}
			System.out.println("delete old file failed");
			// delete the new copy
			ss.delete();
			ss.closeFile();
			out.closeFile();
			return false;
		}
		return false;
	}

	/**
	 * Stops the current recording and finishes its track file
	 */
	public final void clear() {
		if (recorder != null) {
			TrackRecorder rec=recorder;
			try {
				// Buffered samples are reduced before closing. Among all but the last sample, the
				// one farthest from the line between lastPoint and the last sample is found, using
				// elements 1 and 2 of each int[] as coordinates. If that distance exceeds 2, that
				// sample is written and it and all before it are dropped; the last sample is
				// written in every case. Example: distances 1 and 5 for A and B, last C: B is
				// written, then C.
				if (rec.samples.size() > 1) {
					int ii= -1;
					int distance= -1;
					int[] goal=null;
					int j;
					int k;
					int[] sample=(int[])rec.samples.lastElement();
					int test;
					for (j=0; j < rec.samples.size() - 1; ++j) {
						goal=(int[])rec.samples.elementAt(j);
						if ((test=Utils.distanceToLine(goal[1],goal[2],rec.lastPoint.x,rec.lastPoint.y,sample[1],sample[2])) > distance) {
							ii=j;
							distance=test;
						}
					}
					// keep the sample farthest from the line to the last sample
					if (distance > 2) {
						goal=(int[])rec.samples.elementAt(ii);
						rec.recordPoint(goal[0],goal[1],goal[2],goal[3],goal[4],goal[5]);
						for (k = 0; k <= ii; ++k) {
							rec.samples.removeElementAt(0);
						}
					}
					rec.recordPoint(sample[0],sample[1],sample[2],sample[3],sample[4],sample[5]);
				}
				else if (rec.samples.size() == 1) {
					int[] sample=(int[])rec.samples.firstElement();
					rec.recordPoint(sample[0],sample[1],sample[2],sample[3],sample[4],sample[5]);
				}

				// Any exception in this closing sequence calls hookResume, but the listener
				// updates, hiding and reset below still run.
				rec.flush(0);
				rec.out.close();
				rec.buffer.close();
				rec.out=null;
				rec.buffer=null;
				// Cleanup
				rec.samples.removeAllElements();

				rec.flush(3);
				GameApp.getNetwork().drawItem(rec, 1);

				rec.lastGridY=0;
				rec.lastGridX=0;
			} catch (Exception ex) {
				GameApp.hookResume();
			}

			int size = indexOf(recordingName);

			for (int j = 0; j < listeners.size(); j++) {
				((SettingsListener) listeners.elementAt(j)).onIntHidden(rec.fileName,size);
			}

			ItemList itemList;
			/* 记录完后，从显示队列中删除 */
			if ((itemList=GameApp.getItemList()) != null) {
				itemList.setVisible(recordingName.hashCode(),0,false);
			}
			// Stores the stop time in milliseconds and the track name, joined by '|', under "LSTR"
			// before the recorder and name are cleared.
			GameApp.saveString("LSTR", System.currentTimeMillis() + "|" + recordingName);/*last time when track stop*/
			recorder=null;
			recordingName=null;
		}
	}

	/**
	 * Deletes a track file unless it is being recorded, downloaded, shown or uploaded
	 */
	public final boolean removeKey(String key) {
		// The four checks run in order; otherwise the file is deleted and listeners get onKeyAdded
		// with the name. An exception calls hookResume and returns false.
		try {
			if (key.equals(recordingName)) {
				return false;
			}
			if (key.equals(downloadingName)) {
				return false;
			}
			if (isEnabled(key)) {
				return false;
			}
			if (key.equals(uploadingName)) {// 正在上传的不能删除
				return false;
			}
			FileStorage ss;
			(ss = GameApp.createBuffer()).open("tracks/" + key + ".ltt");
			ss.delete();
			for (int i = 0; i < listeners.size(); i++) {
				((SettingsListener) listeners.elementAt(i)).onKeyAdded(key);
			}
			return true;
		} catch (Exception ex) {
			GameApp.hookResume();
		}
		return false;
	}

	/**
	 * Exports a track as kml (type 0) or gpx (type 1)
	 */
	public final boolean putInt(String fileName,int type) {
		StringBuffer buffer = new StringBuffer();
		GeoFile rBuilder = new GeoFile();
		FileStorage infile;
		(infile = GameApp.createBuffer()).open("tracks/" + fileName + ".ltt");
		infile.seek(0);
		int size=0;
		byte[] buf=null;
		if ((size = infile.size()) > 0) {
			buf = new byte[size];
			infile.read(buf, 0, buf.length);
		}
		infile.closeFile();
		rBuilder.parseBinary(buf);
		String str=null;
		FileStorage file;

		file = new FileStorage();
		// Any type other than 0 or 1 returns false after the read, without creating an output
		// file.
		switch (type) {
			case 0 ://kml
				str=rBuilder.toKml();
				file.open("tracks/" + "/" + fileName + ".kml");
				break;
			case 1 ://gpx
				str=rBuilder.toGpx();
				file.open("tracks/" + "/" + fileName +".gpx");
				break;
			default:
				return false;
		}
		file.truncate(0);
		// The text is written as UTF-8 over a truncated file; a failure shows the
		// conversion-failed message and returns false, and finally closes the file on both paths.
		try {
			byte[] newbuffer=null;
			newbuffer=str.getBytes("UTF-8");
			file.writeBytes(newbuffer, 0, newbuffer.length);
		} catch(Exception ex) {
			Utils.showMessage("转换失败");
			return false;
		} finally {
			file.closeFile();
		}
		Utils.showMessage("转换成功");
		return true;
	}

	/**
	 * Opens the add point form for the current page
	 */
	public final void flush() {
		this.setPage(GameApp.getCurrentPage());
	}
  
  /**
   * Shows a track on the map. The track being recorded is loaded into the
   * item list and null is returned; any other track gets a new editor.
   */
	public final RouteEditor getEntry(String key) {
		// A track already shown is taken off the map through deleteKey before being added again
		// below.
		if (isEnabled(key)) {
			deleteKey(key);
		}
		if (recorder != null && recorder.fileName.equals(key)) {
			recorder.flush(0);
			Route route;
			FileStorage ss;
			if (!(ss = GameApp.createBuffer()).open("tracks/" + recorder.fileName + ".ltt")) {
				ss.closeFile();
				GameApp.showMessage("读轨迹文件失败！");
				route=null;
			} else {
				byte[] buf;
				int len = 0;
				buf = new byte[(len = ss.size())];
				ss.seek(0);
				if (len > 0) {
					ss.read(buf, 0, len);
				}
				ss.closeFile();
				(route=(Route)GameApp.createBridge()).load(buf);			
				route.ensureIndex(false);
				route.hasStyles=true;
				
				// copy the recorded marker states onto the matching points
				if(recorder.markers.size()>0){
					int pointIndex=0;
					int markerSize=recorder.markers.size();
					// initialize the first point 
					int[] markerInfo=(int[])recorder.markers.firstElement();
					int currentPointTime=markerInfo[0];	// time tick
					byte currentPointStatus=(byte)markerInfo[1];	// 点状态
					pointIndex++;
					// deal with each points
					boolean targetHit=false;	// tpmark 是否有命中点
					byte thePointStatus=0;
					for(int j=0;j<route.getCount();j++){
						TrackPoint aTPWTPE=route.getItem(j);	
						if(aTPWTPE.time==currentPointTime){
							targetHit=true;
							aTPWTPE.radio=currentPointStatus;
							thePointStatus=currentPointStatus;
							if(pointIndex<markerSize){
								markerInfo=(int[])recorder.markers.elementAt(pointIndex);
								currentPointTime=markerInfo[0];
								currentPointStatus=(byte)markerInfo[1];					
								pointIndex++;
							}						
						}else{
							// 没有命中点
							if(targetHit){
								aTPWTPE.radio=thePointStatus;
							}
						}
					}
				}				
			}
			// 将轨迹显示出来
			ItemList itemList;
			// The item is keyed by the name's hashCode with type 0, which isEnabled and deleteKey
			// look up; it is made visible only for the track being recorded, and this branch
			// returns null.
			RouteOptions rr=(itemList=GameApp.getItemList()).createItem(key.hashCode(),0,key,route,"标记",true,false,true);
			rr.label="tracks/"+key+".ltt";
			if (key.equals(recordingName)) {
				itemList.setVisible(recordingName.hashCode(),0,true);
			}
			itemList.setOwner(this);
			// notify
			for (int i = 0; i < listeners.size(); i++) {
				((SettingsListener) listeners.elementAt(i)).onKeyShown(key);
			}
			return null;
		} else {
			// Any other track opens in a RouteEditor on its file, with this manager as listener,
			// added as an overlay that isEnabled finds by name.
			RouteEditor route=new RouteEditor("tracks/"+key+".ltt");
			route.addListener(this);
			(GameApp.getSkinModel()).addOverlay(route);
			// notify
			for (int i = 0; i < listeners.size(); i++) {
				((SettingsListener) listeners.elementAt(i)).onKeyShown(key);
			}
			return route;
		}
	}

	/**
	 * Removes a track from the map
	 */
	public final void deleteKey(String key) {
		// Acts on both display paths that isEnabled checks: calls setPosition on the item-list
		// entry keyed by the name's hashCode with type 0, and removes and releases any overlay
		// with that name. Listeners then get onKeyLocked.
		ItemList itemList;
		if ((itemList=GameApp.getItemList()) != null) {
			itemList.setPosition(key.hashCode(),0);
		}
		ScreenPart rr;
		if ((rr = (GameApp.getSkinModel()).getOverlayByName(key)) != null) {
			(GameApp.getSkinModel()).removeOverlayAndRelease(rr);
		}
		// notify
		for (int i = 0; i < listeners.size(); i++) {
			((SettingsListener) listeners.elementAt(i)).onKeyLocked(key);
		}
	}

	/**
	 * Accepts only a non-empty name with no '/' or '\', so a name taken from a download response
	 * names one file directly in tracks/; "a/b" and "" are refused.
	 */
	private static boolean isFileName(String name) {
		return name != null && name.length() > 0 && name.indexOf('/') < 0
				&& name.indexOf('\\') < 0;
	}

	private static byte[] readTrackBytes(String key) {
		byte[] buf;
		try {
			/* load the route to memory */
			FileStorage ss;
			(ss=GameApp.createBuffer()).open("tracks/"+key+".ltt");
			int len=0;
			ss.seek(0);
			buf=new byte[len=ss.size()];
			ss.read(buf,0,buf.length);
			ss.closeFile();
			return buf;
		} catch (Exception ex) {
			GameApp.hookResume();
			return null;
		}
	}

	/**
	 * Writes the data to the given file and notifies the listeners
	 */
	public final boolean equalsBytes(byte[] data, String key) {
		// Here key is a full path; after writing, it is cut to the bare name for listeners:
		// "tracks\x.ltt" becomes "tracks/x.ltt" and then "x". The method returns true even when
		// writing fails.
		try {
			FileStorage ss;
			(ss = GameApp.createBuffer()).open(key);
			ss.truncate(0);// first delete all bytes and write data into file
			if (data != null) {
				ss.writeBytes(data, 0, data.length);
			}
			ss.closeFile();
			key=key.replace('\\', '/');
			int slash=key.lastIndexOf('/');
			key=key.substring(slash + 1, key.lastIndexOf('.'));
			/* notify change listeners */
			for (int i = 0; i < listeners.size(); i++) {
				((SettingsListener) listeners.elementAt(i)).onIntShown(key,(data == null ? 0 : data.length));
			}
		} catch (Exception ex) {
			GameApp.hookResume();
		}
		return true;
	}

	/**
	 * Perform the save as -> (TextInputForm) --> result
	 */
	public final boolean containsBytes(byte[] data,String suggestedName) {
		if (suggestedName == null) {
			suggestedName="";
		}
		TextInputForm dialog = new TextInputForm("请输入轨迹名称",suggestedName,null,new TrackSaveCallback(this,data),0);
		GameApp.showPageOnStack(dialog);
		return true;
	}

	/**
	 * Asks for a track name, then either starts recording or creates a
	 * track from the waypoint
	 */
	public final void setOption(Waypoint wp,boolean selected) {
		if (selected) {
			// Start track recording
			Surface ni=GameApp.getNetwork();
			if (ni.isEmpty()) {
				TextInputForm dialog=new TextInputForm("请输入轨迹名称","",null,new TrackCreateCallback(this),0);
				GameApp.showPageOnStack(dialog);
			} else {
				Utils.showMessage("请先连接GPS设备！");
			}
		} else {
			// Start the track editor
			TextInputForm dialog=new TextInputForm("请输入轨迹名称","",null,new TrackImportCallback(this,wp),0);
			GameApp.showPageOnStack(dialog);
		}
	}

	/**
	 * Creates a new track and starts recording it
	 */
	public final void touchKey(String key) {
		// Runs the same create, record and show sequence as TrackCreateCallback, without its
		// blank-name check.
		if (putBytes(key, null)) {               			// new track
			containsKey(key);                              			// Start recording
			getEntry(key);
		}
	}

	public final void setPage(ItemCounter monitor) {
		AddPointForm pageAddMark = new AddPointForm(monitor);
		GameApp.showPageOnStack(pageAddMark);
	}

	/**
	 * Only the marker string is kept, as the recorder's pending marker, and only while a track is
	 * recording.
	 */
	public final void putBytesRaw(String marker, byte[] appDataUrl) {
		if (recordingName != null) {
			recorder.pendingMarker = marker;
		}
	}

	public final boolean putBytes(String key, byte[] data) {
		try {
			FileStorage ss;
			// An existing name is refused with a message, so no track is overwritten here.
			// Listeners get onIntAdded with the data length, or 0 for null data; an exception
			// calls hookStop and returns false.
			if ((ss = GameApp.createBuffer()).fileExists("tracks/" + key + ".ltt")) {
				Utils.showMessage("已经存在该轨迹名称，不能创建同名轨迹");
				return false;
			}
			ss.open("tracks/" + key + ".ltt");
			ss.seek(0);
			if (data != null) {
				ss.writeBytes(data, 0, data.length);
			}
			ss.closeFile();
			/* notify change listeners */
			for (int i = 0; i < listeners.size(); i++) {
				((SettingsListener) listeners.elementAt(i)).onIntAdded(key,(data == null ? 0 : data.length));
			}
		} catch (Exception ex) {
			new StringBuffer("createTrack").append(ex).toString();
			GameApp.hookStop();
			return false;
		}
		return true;
	}

	/**
	 * Removes a track from the map
	 */
	public final void onText(String key) {
		deleteKey(key);
	}

	public final void onResult(Request msg) {
		JsonItem data = null;
		/* download track */
		if (msg.id >= 0) {
			if (msg.sent == false) {
				endDownload();
				Utils.showMessage("下载轨迹失败!");
				return;
			}
			try {
				int remain = 0;
				data = msg.getParsedResponse();
				// A positive id carries data, which is appended at the end of the file.
				// downloadingName is cleared then, and also when no data comes or on an error.
				if ((remain = data.getIntByKey("id")) > 0) {
					byte[] tb = data.getBytesByKey("data");
					String tName = (data.getStringByKey("track_name"));
					// The name comes from the response, not from downloadingName, so it is checked
					// before being joined into a path.
					if (!isFileName(tName)) {
						endDownload();
						Utils.showMessage("下载轨迹失败!");
						return;
					}

					FileStorage ss;
					(ss = GameApp.createBuffer()).open("tracks/" + tName + ".ltt");
					// Seeking to the current size appends the chunk, so repeated responses for one
					// name grow the same file.
					ss.seek(ss.size());
					if (tb != null) {
						ss.writeBytes(tb, 0, tb.length);
					}
					ss.closeFile();

					for (int i = 0; i < listeners.size(); i++) {
						((SettingsListener) listeners.elementAt(i)).onIntRemoved(tName,indexOf(tName));
					}
					downloadingName = null;
				} else {
					endDownload();
				}
			} catch (Exception ex) {
				new StringBuffer("download track:").append(ex.toString()).toString();
				GameApp.hookStop();
				endDownload();
			}
		/* upload track */
		} else {
			if (msg.sent == false) {
				for (int i = 0; i < listeners.size(); i++) {
					((SettingsListener) listeners.elementAt(i)).onKeyUpdated(uploadingName);
				}
				uploadingName = null;
				Utils.showMessage("上传轨迹失败：" + msg.errorMessage);
				return;
			}
			/* receive response from server */
			data = msg.getParsedResponse();
			// With pendingData set, status 0 at index 0 sends the next piece to the server id at
			// index 1, status -100 leaves the upload state unchanged, and any other status ends
			// the upload with a failure message.
			if (pendingData != null) {
				if (data.getIntAt(0) == 0) {
					// send the next chunk of at most 256 bytes
					int l = ((pendingData.length - uploadOffset) > 256 ? 256: (pendingData.length - uploadOffset));
					String encoded = Base64Codec.encode(pendingData, uploadOffset, l);
					ServerApi.appendTrack(-1, data.getIntAt(1),encoded, this);
					uploadOffset += l;
					if (uploadOffset >= pendingData.length) {
						pendingData = null;
					}
					for (int i = 0; i < listeners.size(); i++) {
						((SettingsListener) listeners.elementAt(i)).onIntUpdated(uploadingName,uploadOffset);
					}
				} else if (data.getIntAt(0) == -100) {

				} else {
					for (int i = 0; i < listeners.size(); i++) {
						((SettingsListener) listeners.elementAt(i)).onKeyUpdated(uploadingName);
					}
					uploadingName = null;
					Utils.showMessage("上传轨迹失败!" + data.getStringAt(1));
				}
			} else {
				// Check status first
				if (data.getIntAt(0) == 0) {
					// Success and failure both notify onKeyUpdated and clear uploadingName; -100
					// is ignored, and failure also calls hookStop.
					for (int i = 0; i < listeners.size(); i++) {
						((SettingsListener) listeners.elementAt(i)).onKeyUpdated(uploadingName);
					}
					uploadingName = null;
					Utils.showMessage("上传轨迹成功!");
				} else if (data.getIntAt(0) == -100) {
				} else {
					for (int i = 0; i < listeners.size(); i++) {
						((SettingsListener) listeners.elementAt(i)).onKeyUpdated(uploadingName);
					}
					uploadingName = null;
					Utils.showMessage("上传轨迹失败："+ data.getStringAt(1));
					new StringBuffer("上传轨迹失败：").append(data.getStringAt(1)).toString();
					GameApp.hookStop();
				}
			}

		}
	}

	/**
	 * Ends a download that brought no data: the listeners take the track as no longer downloading.
	 */
	private void endDownload() {
		// The loop condition checks downloadingName, so with no download pending no listener is
		// called.
		for (int i = 0; downloadingName != null && i < listeners.size(); i++) {
			((SettingsListener) listeners.elementAt(i)).onIntRemoved(downloadingName, indexOf(downloadingName));
		}
		downloadingName = null;
	}

	public final void setIndexedName(int index, String trackname) {
		try {
			// The index fills both id arguments of downloadTrack; downloadingName is set only
			// after the request call returns, and an exception skips it.
			ServerApi.downloadTrack(index, index, this);
			downloadingName = trackname;

			for (int i = 0; i < listeners.size(); i++) {
				((SettingsListener) listeners.elementAt(i)).onKeyRemoved(trackname);
			}
		} catch (Exception ex) {
			GameApp.hookResume();
		}
	}

	/**
	 * Uploads a track
	 */
	public final void clearKey(String key) {
		// Only one upload runs at a time. Files over 1000000 bytes are refused (exactly 1000000
		// passes), as are unreadable or empty ones.
		if (uploadingName != null) {
			Utils.showMessage("轨迹["+uploadingName+"]正在上传！");
			return;
		}
		if(indexOf(key)>1000000){
			Utils.showMessage("轨迹不能超过1M");
			return;
		}
		pendingData = readTrackBytes(key);
		if (pendingData == null || pendingData.length == 0) {
			Utils.showMessage("轨迹不能为空");
			return;
		}
		if (GameApp.isNetworkAvailable()) {
			// The whole file goes in the addTrack request; pendingData is then cleared, so
			// onResult handles the reply through its final-status branch.
			ServerApi.addTrack(-1, key, pendingData, this);
			pendingData = null;
			uploadingName = key;
			for (int i = 0; i < listeners.size(); i++) {
				((SettingsListener) listeners.elementAt(i)).onIntUpdated(uploadingName, uploadOffset);
			}
		} else {
			Utils.showMessage("该功能需要网络支持！");
			return;
		}
	}
}
