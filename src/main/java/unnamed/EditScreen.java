/*
 * Keeps points in the record store edog_table, lists them as menu entries, and lets the user view,
 * add, edit, delete and download them. Each record holds seven '|'-joined fields: server id (0
 * when unpublished), name, x, y, kind, rank and flags. loadRecords and reload parse these records,
 * and saveRecord writes them. Server deletes and downloads carry an action code of 0 or 1 in the
 * request timestamp, and onResponse applies the reply to the store.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class EditScreen extends MenuScreen implements NetworkListener {
	public TreeNode addPointItem = new TreeNode("在当前位置增加信息点");
	public TreeNode viewPointItem = new TreeNode("查看信息点");
	public TreeNode editPointItem = new TreeNode("修改选中的信息点");
	public TreeNode deletePointItem = new TreeNode("删除选中的信息点");
	public TreeNode downloadItem = new TreeNode("下载我的信息点");
	public TreeNode backItem = new TreeNode("返回");

	/**
	 * Parsed MapMarker2 entries, indexed in step with the entries reload appends, so selectedIndex
	 * and removeItem address the same position in both.
	 */
	public Vector records = new Vector();

	public EditScreen() {
		super("电子狗信息点", null);
		this.addItem(viewPointItem);
		this.addItem(addPointItem);
		this.addItem(editPointItem);
		this.addItem(deletePointItem);
		this.addItem(downloadItem);
		this.addItem(backItem);

		reload();
	}

	/**
	 * Builds a fresh list without touching the screen, so saveRecord can use it statically. A
	 * record that fails to parse ends the loop, and the list keeps only the records read before
	 * it.
	 */
	public static Vector loadRecords() {
		Vector list = new Vector();
		RecordStore store = null;
		RecordEnumeration re = null;
		try {
			store = RecordStore.openRecordStore("edog_table", true);
			re = store.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				int id = re.nextRecordId();

				byte[] data = store.getRecord(id);
				Vector fields = CommonUtils.splitEscaped('|', new String(data, "UTF-8"));

				list.addElement(new MapMarker2(id,
							Integer.parseInt((String)fields.elementAt(0)),
							(String)fields.elementAt(1),
							new TransformPoint(Integer.parseInt((String)fields.elementAt(2)),
								Integer.parseInt((String)fields.elementAt(3))),
							Integer.parseInt((String)fields.elementAt(4)),
							Integer.parseInt((String)fields.elementAt(5)),
							Integer.parseInt((String)fields.elementAt(6))));
			}
		} catch (Exception err) {
			err.printStackTrace();
		} finally {
			if (re != null) re.destroy();
			if (store != null) { try { store.closeRecordStore(); } catch (Exception e) { } }
		}
		return list;
	}

	/**
	 * Id 0 is the value saveRecord treats as a new record, placed at the zoom bar's centre
	 * coordinate.
	 */
	private PointEditor newEditForm() {
		PointEditor form = null;

		form = new PointEditor(this, 0, "", AppController.getZoomBar().getCenterCoord(), 0, 0, 0);

		return form;
	}

	/**
	 * Saves a kind 1 point at the map centre at once through saveLocal, with no parent screen and
	 * without showing the editor.
	 */
	public static void showQuickAdd() {
		PointEditor form = null;
		form = new PointEditor(null, 0, "快速添加", AppController.getZoomBar().getCenterCoord(), 1, 0, 0);
		form.saveLocal();
	}

	/**
	 * Unpublished points (layer 0) are removed from the store, records and menu at the same index.
	 * Published points are only removed once onResponse case 0 confirms the server delete.
	 */
	public final void deletePoint(int idx) {
		MapMarker2 info = (MapMarker2)records.elementAt(idx);
		if (info.layer == 0) {
			try {
				RecordStore store = RecordStore.openRecordStore("edog_table", true);
				store.deleteRecord(info.id);
				store.closeRecordStore();

				records.removeElementAt(idx);

				removeItem(idx);
			} catch (Exception err) {
				err.printStackTrace();
			}
		} else {
			if (AppController.hasNetwork()) {
				// Action code 0 routes the reply to case 0 of onResponse, and the point's server
				// id is the only argument.
				StringBuffer sb = new StringBuffer(ServerUrls.deleteInfoPointUrl());
				sb.append("rsargs[]=").append(info.layer);
				HttpRequest request = new HttpRequest(0L, sb.toString(), this);
				AppController.submitRequest(request);
				CommonUtils.showTipAndWait("正在处理,请稍候.");
			} else {
				CommonUtils.showTipAndWait("该功能需要网络支持！");
			}
		}
	}

    public final void onCommand(Command c) {
		// A negative index means nothing is selected, which the edit, delete and view branches
		// refuse with a tip.
		int selectedIdx = selectedIndex;

		if (c == backItem) {
			AppController.canvas.setReturnScreen((ScreenHost)null);
			AppController.returnToCanvas();
		} else if (c == addPointItem) {
			PointEditor form = newEditForm();
			AppController.pushScreen(form);
		} else if (c == editPointItem) {
			if (selectedIdx < 0) {
				CommonUtils.showTipAndWait("请先选择信息点");
				return;
			}
			MapMarker2 info = (MapMarker2)records.elementAt(selectedIdx);

			// unpublished points are addressed by their negative list position
			int rsid = info.layer;
			if (rsid == 0) {
				// For example, index 2 becomes -3, which saveRecord maps back to list position 2.
				rsid = -(selectedIdx + 1);
			}

			PointEditor form = new PointEditor(this, rsid, info.name, info.location, info.kind, info.rank, info.flags);

			AppController.pushScreen(form);
		} else if (c == deletePointItem) {
			if (selectedIdx < 0) {
				CommonUtils.showTipAndWait("请先选择信息点");
				return;
			}
			deletePoint(selectedIdx);
			AppController.getZoomBar().removeMarkAt(0);
		} else if(c == this.viewPointItem) {
			if (selectedIdx < 0) {
				CommonUtils.showTipAndWait("请先选择信息点");
				return;
			}
			MapMarker2 info = (MapMarker2)records.elementAt(selectedIdx);
			// Making this the canvas return screen brings the map back here; mark 0 is replaced by
			// one for the chosen point.
			AppController.getZoomBar().centerOn(info.location);
			AppController.canvas.setReturnScreen((ScreenHost)this);
			AppController.getZoomBar().removeMarkAt(0);
			AppController.getZoomBar().createMark(-1, info.name, info.location, true, true);

			AppController.returnToCanvas();
		} else if(c == this.downloadItem) {
			if (AppController.hasNetwork()) {
				String url = ServerUrls.getMyInfoPointsUrl();

				HttpRequest request = new HttpRequest(1L, url, this);
				AppController.submitRequest(request);
				CommonUtils.showTipAndWait("正在处理,请稍候.");
			} else {
				CommonUtils.showTipAndWait("该功能需要网络支持！");
			}
		}
    }

	/**
	 * The sign of id picks the write. 0 appends a record. A positive server id overwrites the
	 * record with that layer, or appends one if none matches. A negative id -(n+1) overwrites the
	 * n-th record of loadRecords, so that order must match the list the id came from. Negative ids
	 * are stored as 0.
	 */
	public static void saveRecord(int id, String s, TransformPoint location, int kind, int rank, int flags) {
		try {
			Vector data = new Vector();
			data.addElement(String.valueOf(id < 0 ? 0 : id));
			data.addElement(s);
			// transitionTo(0) is called on the caller's point before its x and y are read.
			location.transitionTo((byte) 0);
			data.addElement(String.valueOf(location.x));
			data.addElement(String.valueOf(location.y));
			data.addElement(String.valueOf(kind));
			data.addElement(String.valueOf(rank));
			data.addElement(String.valueOf(flags));

			byte[] bytes = CommonUtils.joinVector('|', data).getBytes("UTF-8");
			RecordStore store = RecordStore.openRecordStore("edog_table", true);
			if (id == 0) {
				store.addRecord(bytes, 0, bytes.length);
				store.closeRecordStore();
			} else if (id > 0) {
				Vector list = EditScreen.loadRecords();
				int i = 0;
				boolean added = false;
				for (i = 0; i < list.size(); i++) {
					MapMarker2 m2 = (MapMarker2)list.elementAt(i);
					if (m2.layer == id) {
						store.setRecord(m2.id, bytes, 0, bytes.length);
						added = true;
						break;
					}
				}
				if (!added) {
					store.addRecord(bytes, 0, bytes.length);
				}
				list.removeAllElements();
				store.closeRecordStore();
			} else {
				Vector list = EditScreen.loadRecords();

				MapMarker2 mk = (MapMarker2)list.elementAt(-id - 1);
				store.setRecord(mk.id, bytes, 0, bytes.length);

				list.removeAllElements();

				store.closeRecordStore();
			}
		} catch (Exception err) {
			String e = "Edog:" + err;
		}
	}

	/**
	 * Clears and refills records and the menu together so their positions match. Each label is the
	 * kind's label, the name, then either the unpublished marker or the server id in brackets. For
	 * example, kind 2, name A and id 15 give labels[2] + ": A(15)".
	 */
	public final void reload() {
		records.removeAllElements();
		clearItems();

		RecordStore store = null;
		RecordEnumeration re = null;
		try {
			store = RecordStore.openRecordStore("edog_table", true);
			re = store.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				String task = "";
				int id = re.nextRecordId();

				byte[] data = store.getRecord(id);

				Vector fields = CommonUtils.splitEscaped('|', new String(data, "UTF-8"));


				int lid = Integer.parseInt((String)fields.elementAt(0));

				records.addElement(new MapMarker2(id, lid,
					(String)fields.elementAt(1),
					new TransformPoint(Integer.parseInt((String)fields.elementAt(2)), Integer.parseInt((String)fields.elementAt(3))),
					Integer.parseInt((String)fields.elementAt(4)),
					Integer.parseInt((String)fields.elementAt(5)),
					Integer.parseInt((String)fields.elementAt(6))
					));

				task += RoadAlertTracker.labels[Integer.parseInt((String)fields.elementAt(4))] + ": ";
				task += (String)fields.elementAt(1);
				if (lid == 0) {
					task += "(未发布)";
				} else {
					task += "(" + lid + ")";
				}
				appendItem(task, null);
			}
		} catch (Exception err) {
			err.printStackTrace();
		} finally {
			if (re != null) re.destroy();
			if (store != null) { try { store.closeRecordStore(); } catch (Exception e) { } }
		}
	}

	/**
	 * This method will handle the server responses
	 */
	public final void onResponse(HttpRequest response) {
		// The timestamp carries the action code chosen when the request was built: 0 for delete, 1
		// for download.
		int action = (int)response.timestamp;

		Vector data = CommonUtils.parseStringList(response.data);
		switch (action) {
			case 0:
				// A first field of "0" means success, and the second field is the server id whose
				// record is removed from the store, records and menu.
				if (data.elementAt(0).equals("0")) {
					try {
						int nid = 0;

						nid = Integer.parseInt((String)data.elementAt(1));

						for (int i = 0; i < records.size(); i++) {
							MapMarker2 info = (MapMarker2)records.elementAt(i);
							if (info.layer == nid) {
								RecordStore store = RecordStore.openRecordStore("edog_table", true);
								store.deleteRecord(info.id);
								store.closeRecordStore();

								records.removeElementAt(i);
								removeItem(i);
								break;
							}
						}
					} catch (Exception err) {
						err.printStackTrace();
					}
				} else {
					CommonUtils.showTipAndWait("删除失败");
				}
				break;
			case 1: { // get server point
					int idx = 1;
					// The reply holds a count, then seven fields per point in stored order. A
					// count of 0 or less is shown as a failed download.
					int count = Integer.parseInt((String)data.elementAt(0));
					if(count > 0) {
						RecordStore store = null;
						try {
						store = RecordStore.openRecordStore("edog_table", true);
						// Only published points (layer above 0) are dropped; unpublished local
						// points survive the download.
						for (int i = 0; i < records.size(); i++) {
							MapMarker2 info = (MapMarker2)records.elementAt(i);
							if (info.layer > 0) {
								store.deleteRecord(info.id);
							}
						}

						// idx advances by seven per point, so a reply of 1 + 7n elements adds n
						// records.
						while (idx < data.size()) {
							String sid = (String)data.elementAt(idx++);
							String s = (String)data.elementAt(idx++);
							String sx = (String)data.elementAt(idx++);
							String sy = (String)data.elementAt(idx++);
							String skind = (String)data.elementAt(idx++);
							String srank = (String)data.elementAt(idx++);
							String sflags = (String)data.elementAt(idx++);

							Vector data2 = new Vector();
							data2.addElement(String.valueOf(sid));
							data2.addElement(s);
							data2.addElement(sx);
							data2.addElement(sy);
							data2.addElement(skind);
							data2.addElement(srank);
							data2.addElement(sflags);

							byte[] bytes = CommonUtils.joinVector('|', data2).getBytes("UTF-8");
							store.addRecord(bytes, 0, bytes.length);
						}
						store.closeRecordStore();
						// Nulling store stops the catch from closing it again if reload throws.
						store = null;

						reload();
					} catch (Exception err) {
						err.printStackTrace();
						if (store != null) { try { store.closeRecordStore(); } catch (Exception e) { } }
					}
					} else { // load fail
						CommonUtils.showTipAndWait("下载失败");
					}

				}
				break;
		}
	}
}
