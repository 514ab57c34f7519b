/*
 * Keeps track files as tracks/<name>.ltt in the file store, records them through a TrackRecorder,
 * shows them as map overlays, and moves them to and from a server. Four name fields record which
 * track is recording, playing, uploading or downloading. deleteTrack and startRecording check
 * these fields to refuse conflicting actions. Registered TrackListForm listeners are told of every
 * state change. Upload requests are built with -1 and downloads with the object id, and onResponse
 * branches on whether the reply's timestamp is negative.
 */
package unnamed;

import java.util.Vector;

/**
 * track controller 负责管理轨迹的cache, 轨迹的录制, 播放, 轨迹数据的上传/下载
 */

public final class TrackController implements ListenerBase, NetworkListener {
	/**
	 * Non-null only between a successful startRecording and stopRecording, so at most one track
	 * records at a time.
	 */
	public TrackRecorder recorder = null;
	public Vector listeners = new Vector();
	public String currentTrack = null;
	public String uploadingTrack = null;
	public String downloadingTrack = null;
	public String playingTrack = null;

	/**
	 * Holds the bytes still being uploaded and is set to null once the last chunk has been sent,
	 * which is how onResponse recognises the final reply.
	 */
	public byte[] uploadData = null;//发送信息数据
	/**
	 * Index of the next unsent byte in uploadData, advanced by each chunk of up to 256 bytes.
	 */
	public int uploadOffset = 0;

	public TrackController() {
		try {
			CacheFile fs = AppContext.getFileStore();
			if (fs != null) {
				fs.makeDirs("tracks/");
			}

		} catch (Exception ex) {
			new StringBuffer("TrackControllerImp ").append(ex.toString()).toString();
		}
	}

	/**
	 * These checks call equals on the argument, so the argument must be non-null; a null field
	 * simply gives false.
	 */
	public boolean isDownloading(String track) {
		return track.equals(downloadingTrack);
	}

	public boolean isUploading(String track) {
		return track.equals(uploadingTrack);
	}

	public boolean isRecording(String track) {
		return track.equals(currentTrack);
	}

	public boolean isPlaying(String track) {
		return track.equals(playingTrack);
	}

	public void addListener(TrackListForm l) {
		listeners.addElement(l);
	}

	public void removeListener(TrackListForm l) {
		listeners.removeElement(l);
	}

	public void execute() {
		stopRecording();
	}

	/**
	 * Returns the names of .ltt files without the extension, so walk.ltt gives walk and other
	 * files are skipped. If tracks/ is missing, a tip is shown and an empty array is returned.
	 */
	public String[] listTracks() {
		String[] list = null;
		Vector trackNames = new Vector();
		CacheFile tempFile = AppContext.getFileStore();
		if (tempFile.fileExists("tracks/")) {
			tempFile.openFor("tracks/");
			list = tempFile.listFiles();
			tempFile.closeFile();
			
			if (list != null) {
				list.getClass();
			}
			
			for (int i = 0; i < list.length; i++) {
				if (list[i].endsWith(".ltt")) {
					trackNames.addElement(list[i].substring(0, list[i].length() - ".ltt".length()));
				}
			}
			
			String[] listStrings = new String[trackNames.size()];
			trackNames.copyInto(listStrings);
			trackNames.removeAllElements();
			return listStrings;
		} else {
			CommonUtils.showTipAndWait("请在缓存目录下手工建立目录 tracks/");
			return new String[]{};
		}
	}

	/**
	 * 返回track数据文件的大小
	 */
	public int getTrackSize(String track) {
		// Returns whatever the file store's sizeOf reports for the track's .ltt path.
		CacheFile fs = AppContext.getFileStore();
		return fs.sizeOf(new StringBuffer("tracks/").append(track).append(".ltt").toString());
	}

	/**
	 * Refuses while the track is downloading, while another recording runs, or while the notice is
	 * closed. On success listeners are told and currentTrack is set. If the track is already
	 * playing, its overlay becomes the recorder's layer and is made visible so that new points
	 * appear live.
	 */
	public boolean startRecording(String track) {
		if (track.equals(downloadingTrack)) {
			CommonUtils.showTipAndWait("该轨迹正在下载中，不能记录！");
			return false;
		}
		if (recorder == null) {
			try {
				if (AppContext.getNotice().isOpen()) {
					recorder = new TrackRecorder();
					if (!recorder.start(track)) {
						recorder = null;
						return false;
					}

					int originalSize = getTrackSize(track);

					for (int i = 0; i < listeners.size(); i++) {
						TrackListForm l = (TrackListForm) listeners.elementAt(i);
						l.startRecording(track);
					}
					currentTrack = track;

					if (track.equals(playingTrack)) {
						Navigator track_or_null = (Navigator) AppContext.getZoomBar().findOverlay(track);
						recorder.mapLayer = track_or_null;
						track_or_null.setVisible(true);
					}
					return true;
				} else {
					CommonUtils.showTipAndWait("GPS设备没有打开，不能记录！");
					return false;
				}
			} catch (Exception ex) {
				new StringBuffer("track record ").append(ex.toString()).toString();
			}
			return true;
		} else {
			CommonUtils.showTipAndWait("已经有轨迹在记录！");
		}
		return false;
	}

	/**
	 * 停止记录
	 */
	public void stopRecording() {
		// Hides the live layer and stops the recorder. It then reads the file size after the stop
		// and passes it to listeners before clearing the recording state.
		if (recorder != null) {

			Navigator l = recorder.mapLayer;
			if (l != null) {
				l.setVisible(false);
			}

			recorder.stop();

			int finalSize = getTrackSize(currentTrack);

			for (int i = 0; i < listeners.size(); i++) {
				TrackListForm l2 = ((TrackListForm) listeners.elementAt(i));
				l2.stopRecording(recorder.trackName, finalSize);
			}

			recorder = null;
			currentTrack = null;
		}
	}

	/**
	 * Refuses a track that is recording, downloading, playing or uploading. Otherwise it deletes
	 * the file and notifies listeners, returning false if an exception is thrown.
	 */
	public boolean deleteTrack(String track) {
		try {
			if (track.equals(currentTrack)) return false; // can't delete current track
			if (track.equals(downloadingTrack)) return false; // can't delete downloading track
			if (track.equals(playingTrack)) return false; // can't delete playing track
			if (track.equals(uploadingTrack)) return false; // can't delete uploading track
			CacheFile fs = AppContext.getFileStore();
			fs.openFor(new StringBuffer("tracks/").append(track).append(".ltt").toString());
			fs.delete();
			for (int i = 0; i < listeners.size(); i++) {
				((TrackListForm) listeners.elementAt(i)).removeTrack(track);
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * The track being recorded is built from the recorder's own data, while any other track is
	 * read whole from its file. An empty file leaves datas null, and that null is passed to
	 * loadBinary.
	 */
	private Route loadTrack(String track) {
		if (recorder != null && recorder.trackName.equals(track)) {
			Route rt = recorder.buildTrack();
			return rt;
		} else {
			CacheFile fs = AppContext.getFileStore();
			fs.openFor(new StringBuffer("tracks/").append(track).append(".ltt").toString());
			fs.seekTo(0);
			
			byte[] datas = null;
			
			int t = fs.getSize();
			if (t > 0) {
				datas = new byte[t];
				
				fs.read(datas, 0, datas.length);
			}
			fs.closeFile();

			Route rt = AppContext.createWidget();
			rt.loadBinary(datas);
			rt.refresh();
			return rt;
		}
	}

	/**
	 * Only one track plays at a time, so any previously playing track is unloaded first. The new
	 * overlay is shown at once only if the track is also recording. The map centres on the track's
	 * first point when there is one, and a live recorder is linked to the layer so later points
	 * draw on it.
	 */
	public void playTrack(String track) {
		if (playingTrack != null && playingTrack.equals("") == false) {
			unloadTrack(playingTrack);
		}

		Route rt = loadTrack(track);

		Navigator rl = AppContext.createPainter();
		rl.showMessage(track);
		rl.addEntry(rt, "路标"); //这里添加了一个元素
		if (track.equals(currentTrack)) {
			rl.setVisible(true);
		}


		Layer zb = AppContext.getZoomBar();
		zb.addOverlay(rl);

		MarkedPlace mk = rt.firstPoint();
		if (mk != null) {
			zb.centerOn(mk);
		}

		rl.setListener(this);

		if (recorder != null && recorder.trackName.equals(track)) {
			recorder.mapLayer = rl;
		}

		for (int i = 0; i < listeners.size(); i++) {
			((TrackListForm) listeners.elementAt(i)).stackTrack(track);
		}
		playingTrack = track;
	}

	/**
	 * Unlinks the recorder's layer and removes the overlay found under the track's name. It clears
	 * playingTrack whichever track name was passed.
	 */
	public void unloadTrack(String track) {
		if (recorder != null && recorder.trackName.equals(track)) {
			recorder.mapLayer = null;
		}

		Layer zb = AppContext.getZoomBar();
		Navigator rl2 = (Navigator) zb.findOverlay(track);
		if (rl2 != null) {
			zb.removeOverlay(rl2);
			rl2.refresh();
		}

		for (int i = 0; i < listeners.size(); i++) {
			((TrackListForm) listeners.elementAt(i)).unstackTrack(track);
		}
		playingTrack = null;
	}

	/**
	 * Reads the whole file into a new array and returns null if anything throws.
	 */
	private static byte[] readTrackBytes(String track) {
		try {
			CacheFile fs = AppContext.getFileStore();
			fs.openFor(new StringBuffer("tracks/").append(track).append(".ltt").toString());
			fs.seekTo(0);
			
			byte[] datas = new byte[fs.getSize()];
			fs.read(datas, 0, datas.length);
			fs.closeFile();
			return datas;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public boolean loadFromBytes(byte[] datas) {
		AddTraceForm temp = new AddTraceForm(AppContext.currentScreen(), datas);
		AppContext.pushScreen(temp);
		return true;
	}

	public void replayFrom(ScreenHost form) {
		AddTraceForm temp = new AddTraceForm(form, null);
		AppContext.pushScreen(temp);

	}

	public void startFrom(ScreenHost form) {
		AddMarkerForm temp = new AddMarkerForm(form);
		AppContext.pushScreen(temp);

	}

	/**
	 * Forwards data to the recorder only while currentTrack is set; otherwise it does nothing.
	 */
	public void appendToTrack(String track, byte[] datas) {
		if (currentTrack != null) {
			recorder.setLabel(track, datas);
		}
	}

	/**
	 * Refuses a name that already has a file. Otherwise it writes datas, or nothing when datas is
	 * null, and reports the length to listeners, which is 0 for null.
	 */
	public boolean createTrack(String track, byte[] datas) {
		try {
			System.out.println("sss");

			CacheFile fs = AppContext.getFileStore();
			if (fs.fileExists(new StringBuffer("tracks/").append(track).append(".ltt").toString())) {
				CommonUtils.showTipAndWait("已经存在该轨迹名称，不能创建同名轨迹");
				return false;
			}

			fs.openFor(new StringBuffer("tracks/").append(track).append(".ltt").toString());
			fs.seekTo(0);
			if (datas != null) fs.write(datas, 0, datas.length);
			fs.closeFile();
			
			for (int i = 0; i < listeners.size(); i++) {
				((TrackListForm) listeners.elementAt(i)).addTrack(track, (datas == null ? 0 : datas.length));
			}
			return true;
		} catch (Exception ex) {
			new StringBuffer("createTrack").append(ex).toString();
			return false;

		}
	}

	/**
	 * Seeks to the current size, so received data is appended after any bytes already in the file.
	 */
	private static boolean writeTrack(String track, byte[] datas) {
		CacheFile fs = AppContext.getFileStore();
		fs.openFor(new StringBuffer("tracks/").append(track).append(".ltt").toString());
		fs.seekTo(fs.getSize());	
		if (datas != null) fs.write(datas, 0, datas.length);
		fs.closeFile();
		return true;
	}

	public void discardTrack(String track) {
		unloadTrack(track);
	}

	/**
	 * 处理网络响应, 更新轨迹数据
	 */
	public void onResponse(HttpRequest req) {
		// Upload replies are split into fields: field 0 equal to "0" means success and field 1
		// carries the message or the value sent back.
		if (req.timestamp < 0) {
			if (req.success) {
				Vector v = CommonUtils.parseStringList(req.data);
				// uploadData is already null here when the chunk just answered was the last one,
				// so this reply ends the upload.
				if (uploadData == null) { // last segment
					for (int i = 0; i < listeners.size(); i++) {
						((TrackListForm) listeners.elementAt(i)).stopUploading(uploadingTrack);
					}
					uploadingTrack = null;
					if (v.elementAt(0).equals("0")) {
						CommonUtils.showTipAndWait("上传轨迹成功!");
					} else {
						CommonUtils.showTipAndWait("上传轨迹失败!" + v.elementAt(1));
						new StringBuffer("上传轨迹失败!").append(v.elementAt(1)).toString();
					}
				} else {
					// Field 1 of the reply is sent with the next chunk. For example, 600 bytes go
					// out as 256 bytes in uploadTrack, then 256 bytes here, then the final 88
					// bytes, after which uploadData becomes null.
					if (v.elementAt(0).equals("0")) {
						int nSend = 256;
						if (uploadData.length > uploadOffset + 256) {
							nSend = 256;
						} else {
							nSend = uploadData.length - uploadOffset;
						}
						String data = new StringBuffer(String.valueOf(ServerUrls.appendTrackUrl())).append("rsargs[]=").append(v.elementAt(1).toString()).append("&rsargs[]=").append(CommonUtils.urlEncode(Base64.encode(uploadData, uploadOffset, nSend))).toString();
						uploadOffset += nSend;
						if (uploadOffset >= uploadData.length) {
							uploadData = null;
						}
						AppContext.submitRequest(new HttpRequest(-1, data, this));
					} else {
						for (int i = 0; i < listeners.size(); i++) {
							((TrackListForm) listeners.elementAt(i)).stopUploading(uploadingTrack);
						}
						uploadingTrack = null;
						CommonUtils.showTipAndWait("上传轨迹失败!" + v.elementAt(1));
					}
				}
			} else {
				for (int i = 0; i < listeners.size(); i++) {
					((TrackListForm) listeners.elementAt(i)).stopUploading(uploadingTrack);
				}
				uploadingTrack = null;
				CommonUtils.showTipAndWait("上传轨迹失败!" + new String(req.data));
			}
		} else {
			if (req.success) {
				try {
					// Field 0 is a number in UTF-8 text, and only a positive code appends field 1
					// to the track file and reports completion.
					Vector v = CommonUtils.parseByteArrayList(req.data);
					int code = Integer.parseInt(new String((byte[]) v.elementAt(0), "UTF-8"));
					if (code > 0) {
						byte[] trackData = (byte[]) v.elementAt(1);
						writeTrack(downloadingTrack, trackData);

						for (int i = 0; i < listeners.size(); i++) {
							((TrackListForm) listeners.elementAt(i)).finishDownloading(downloadingTrack, getTrackSize(downloadingTrack));
						}

						downloadingTrack = null;
					}
				} catch (Exception ex) {
					new StringBuffer("download track:").append(ex.toString()).toString();
				}
			} else {
				CommonUtils.showTipAndWait("下载轨迹失败!");
			}
			// Reached when the download did not complete above, whether from failure, a code that
			// is not positive or an exception. Listeners still get finishDownloading with the
			// current file size, and the downloading state is cleared.
			if (downloadingTrack != null) {
				for (int i = 0; i < listeners.size(); i++) {
					((TrackListForm) listeners.elementAt(i)).finishDownloading(downloadingTrack, getTrackSize(downloadingTrack));
				}
				downloadingTrack = null;
			}
		}
	}

	/**
	 * 开始从服务器下载轨迹
	 */
	public void startDownload(int oid, String trackName) {
		// Sends oid both in the URL and as the request's id. It then marks trackName as
		// downloading so that recording or deleting that track is refused until the reply arrives.
		try {
			String data = new StringBuffer(String.valueOf(ServerUrls.downloadTrackUrl())).append("rsargs[]=").append(oid).toString();
			AppContext.submitRequest(new HttpRequest(oid, data, this));
			downloadingTrack = trackName;
			for (int i = 0; i < listeners.size(); i++) {
				((TrackListForm) listeners.elementAt(i)).startDownloading(trackName);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 更新轨迹到服务器, 轨迹大小不能大于1M
	 */
	public void uploadTrack(String trackName) {
		// Allows one upload at a time. The first chunk, at most 256 bytes, is Base64- and
		// URL-encoded and sent together with the encoded track name, and onResponse sends the
		// remaining chunks. A 100-byte track therefore goes in a single request, and uploadData
		// becomes null immediately.
		if (uploadingTrack != null) {
			CommonUtils.showTipAndWait(new StringBuffer("轨迹[").append(uploadingTrack).append("]正在上传！").toString());
			return;
		}
		if (getTrackSize(trackName) > 1000000) {
			CommonUtils.showTipAndWait("轨迹不能超过1M");
			return;
		}
		uploadData = readTrackBytes(trackName);
		if (uploadData == null) {
			CommonUtils.showTipAndWait("轨迹不能为空");
			return;
		}
		if (AppContext.hasNetwork()) {

			StoreData.getBoolean("wapproxy_enable");

			uploadOffset = 0;
			int nSend = 256;
			if (uploadData.length > 256) nSend = 256;
			else nSend = uploadData.length;

			String base64 = Base64.encode(uploadData, uploadOffset, nSend);
			String url = new StringBuffer(String.valueOf(ServerUrls.addTrackUrl())).append("rsargs[]=").append(CommonUtils.urlEncode(trackName)).toString();
			url = new StringBuffer(String.valueOf(url)).append("&rsargs[]=").append(CommonUtils.urlEncode(base64)).toString();

			uploadOffset += nSend;
			if (uploadOffset >= uploadData.length) uploadData = null;
			AppContext.submitRequest(new HttpRequest(-1, url, this));

			for (int i = 0; i < listeners.size(); i++) {
				((TrackListForm) listeners.elementAt(i)).startUploading(trackName);
			}
			uploadingTrack = trackName;
			CommonUtils.showTipAndWait("正在处理,请稍候.");

		} else {

			CommonUtils.showTipAndWait("该功能需要网络支持！");

		}

	}

}
