/*
 * Lists the info points stored in the "edog_table" record store. Each record is a '|'-escaped list
 * of seven fields: server id, name, x, y, kind, limit and direction. tick rebuilds the points
 * vector and the menu items together, so index i means the same point in both. Points with server
 * id 0 are unpublished and are deleted locally; published ones are deleted through a server
 * request answered in onResult with id 0. Download uses request id 1 and replaces all
 * server-backed records. savePointRecord is the shared writer that other pages call.
 */
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/// /////////////////////////////////////电子眼信息点/////////////////////////////////////////////
public final class EdogPointPage extends MenuForm implements
		ResponseListener {

	/**
	 * Indexed by the stored kind field. A kind of 6 or more throws inside tick's try block, so the
	 * list stops being built at that record.
	 */
	private static String[] typeNames = { "测速点", "电子眼", "限速标志",
			"事故多发路段", "严管路段", "禁左标志" };

	/**
	 * Must stay aligned with the menu items; every removal here is paired with removeItemAt at the
	 * same index.
	 */
	private Vector points = new Vector(); // EdogPoint
	private MenuNode addPointCommand = new MenuNode("在当前位置增加信息点");
	private MenuNode viewPointCommand = new MenuNode("查看信息点");
	private MenuNode editPointCommand = new MenuNode("修改选中的信息点");
	private MenuNode deletePointCommand = new MenuNode("删除选中的信息点");
	private MenuNode downloadCommand = new MenuNode("下载我的信息点");

	/********************************** constructor ******************************/
	public EdogPointPage() {
		super("电子狗信息点", null);
		addToRoot(viewPointCommand);
		addToRoot(editPointCommand);
		addToRoot(deletePointCommand);
		addItem(downloadCommand);
		addItem(addPointCommand);
		tick();
	}

	/**
	 * Parses records the same way as tick but touches no UI. savePointRecord uses it to map a
	 * server id or a list index back to a record id. On any error it returns the points read so
	 * far.
	 */
	private static Vector refreshPoints() {
		Vector localPoints = new Vector();
		RecordStore rs = null;
		RecordEnumeration renum = null;
		try {
			Vector r = null;
			rs = RecordStore.openRecordStore("edog_table", true);
			renum = rs
					.enumerateRecords(null, null, false);
			while (renum.hasNextElement()) {
				int recordId = renum.nextRecordId();
				r = Utils.parseEscapedList('|', new String(rs.getRecord(recordId),
						"UTF-8"));
				localPoints.addElement(new EdogPoint(
						recordId,
						Integer.parseInt((String) r.elementAt(0)),
						(String) r.elementAt(1),
						new Waypoint(Integer.parseInt((String) r.elementAt(2)),
								Integer.parseInt((String) r.elementAt(3))),
						Integer.parseInt((String) r.elementAt(4)),
						Integer.parseInt((String) r.elementAt(5)),
						Integer.parseInt((String) r.elementAt(6))));
			}
		} catch (Exception ex) {
			GameApp.hookResume();
		} finally {
			if (renum != null) renum.destroy();
			closeStore(rs);
		}
		return localPoints;
	}

	/**
	 * Ignores close errors, so a finally block never throws from here.
	 */
	private static void closeStore(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Both lists are cleared first. This keeps each rebuild starting from an empty, aligned state.
	 */
	void tick() {
		points.removeAllElements();
		clearItems();
		RecordStore rs = null;
		RecordEnumeration renum = null;
		try {
			rs = RecordStore.openRecordStore("edog_table", true);
			renum = rs
					.enumerateRecords(null, null, false);
			while (renum.hasNextElement()) {
				int recordId = renum.nextRecordId();
				Vector r = Utils.parseEscapedList('|', new String(rs
						.getRecord(recordId), "UTF-8"));
				int serverId = Integer.parseInt((String) r.elementAt(0));
				points.addElement(new EdogPoint(
						recordId,
						serverId,
						(String) r.elementAt(1),
						new Waypoint(Integer.parseInt((String) r.elementAt(2)),
								Integer.parseInt((String) r.elementAt(3))),
						Integer.parseInt((String) r.elementAt(4)),
						Integer.parseInt((String) r.elementAt(5)),
						Integer.parseInt((String) r.elementAt(6))));
				// The label is the kind name, the point's name, and then either the server id in
				// brackets or an unpublished marker when the server id is 0.
				addItem(typeNames[Integer.parseInt((String) r.elementAt(4))]
						+ ": " + (String) r.elementAt(1)
						+ (serverId == 0 ? "(未发布)" : "(" + serverId + ")"), null);
			}
		} catch (Exception ex) {
			GameApp.hookResume();
		} finally {
			if (renum != null) renum.destroy();
			closeStore(rs);
		}
		setEmptyMessage("无数据");
	}

	/**
	 * Creates a StopEditPage with no owner and kind 1 at the map center, then saves it straight to
	 * the store without showing the page.
	 */
	public static void openQuickAdd() {
		StopEditPage sep = new StopEditPage(null, 0, "快速添加",
				GameApp.getSkinModel().getCenterPoint(), 1, 0, 0);
		sep.saveLocal();
	}

	public void deletePoint(int i) {
		EdogPoint item = (EdogPoint) points.elementAt(i);
		if (item.serverId == 0) {
			try {
				RecordStore rs = RecordStore.openRecordStore("edog_table", true);
				rs.deleteRecord(item.recordId);
				rs.closeRecordStore();
				// Removed from both lists at the same index so the selection still maps to the
				// right point.
				points.removeElementAt(i);
				removeItemAt(i);
			} catch (Exception ex) {
				GameApp.hookResume();
			}
		} else {
			// delete from server.
			if( GameApp.isNetworkAvailable() ){
				// Request id 0 routes the reply to the delete case in onResult, which removes the
				// local copy only after the server confirms.
				ServerApi.deleteEdogInfoPoint( 0, item.serverId, this );
				Utils.showMessage("正在处理,请稍候.");
			} else Utils.showMessage("该功能需要网络支持！" );
		}
	}

	/********************************* events *********************************************/
	public void handle(MessageInfo item) {
		// selectedIndex is negative when nothing is selected; each command that needs a point
		// checks for that first.
		int i = selectedIndex;
		if (item == addPointCommand) {
			requestClose();
			StopEditPage sep = new StopEditPage(this, 0,
					"",
					GameApp.getSkinModel().getCenterPoint(), 0, 0, 0);
			GameApp.showPageOnStack(sep);
		} else if (item == editPointCommand) {
			if (i < 0) Utils.showMessage("请先选择信息点");
			else {
				requestClose();
				EdogPoint point = (EdogPoint) points.elementAt(i);
				StopEditPage sep = new StopEditPage(
						this,
						point.serverId == 0 ? -1 - i : point.serverId,
						point.name,
						point.location,
						point.kind, point.speedLimit, point.direction);
				GameApp.showPageOnStack(sep);
			}
		} else if (item == deletePointCommand) {
			if (i < 0) Utils.showMessage("请先选择信息点");
			else {
				deletePoint(i);
				GameApp.getSkinModel().removeMarksOfType(0);
			}
		} else if (item == viewPointCommand) {
			// find the point on the map.
			if (i < 0) Utils.showMessage("请先选择信息点");
			else {
				requestClose();
				EdogPoint point = (EdogPoint) points.elementAt(i);
				GameApp.getSkinModel().centerOn(point.location);
				GameApp.showPage(this);
				// Type-0 marks are cleared before the single mark for the selected point is added.
				GameApp.getSkinModel().removeMarksOfType(0);
				GameApp.getSkinModel().addMarkAt(-1, point.name, point.location,
						true, true);
				GameApp.showBlankPage();
			}
		} else if (item == downloadCommand) {
			if( GameApp.isNetworkAvailable() ){
				// Request id 1 routes the reply to the download case in onResult.
				ServerApi.getMyInfoPoints( 1, this );
				Utils.showMessage("正在处理,请稍候.");
			} else Utils.showMessage("该功能需要网络支持！" );
		} else super.handle(item);
	}

	/**
	 * The id chooses the write: 0 appends a new record, a positive id overwrites the record with
	 * that server id or appends if none matches, and a negative id overwrites the local record at
	 * index -1 - id.
	 */
	static void savePointRecord(int id, String name, Waypoint pos,
			int kind, int limit, int direction) {
		RecordStore rs = null;
		try {
			Vector r = new Vector();
			// Negative local ids are stored as 0, so edited local points stay unpublished.
			r.addElement(String.valueOf(id < 0 ? 0 : id)); // serverId
			r.addElement(name);
			// This converts the caller's waypoint in place, so the stored x and y are in state 0.
			pos.changeState((byte) 0);
			r.addElement(String.valueOf(pos.x));
			r.addElement(String.valueOf(pos.y));
			r.addElement(String.valueOf(kind));
			r.addElement(String.valueOf(limit));
			r.addElement(String.valueOf(direction));
			byte[] b = Utils.joinEscaped('|', r).getBytes("UTF-8");
			rs = RecordStore.openRecordStore("edog_table", true);

			if (id == 0) // new point
				rs.addRecord(b, 0, b.length);
			else if (id > 0) {
				Vector v = refreshPoints();
				boolean added = false;
				for (int j = 0; j < v.size(); ++j) {
					EdogPoint tmp = (EdogPoint) v.elementAt(j);
					if (tmp.serverId == id) {
						rs.setRecord(tmp.recordId, b, 0, b.length);
						added = true;
						break;
					}
				}
				if (added == false) rs.addRecord(b, 0, b.length);
				v.removeAllElements();
			} else { // replace local point by id.
				Vector v = refreshPoints();
				// replace
				EdogPoint tmp = (EdogPoint) v.elementAt(-1 * id - 1);
				rs.setRecord(tmp.recordId, b, 0, b.length);
				v.removeAllElements();
			}
		} catch (Exception ex) {
			new StringBuffer("Edog:").append(ex).toString();
			GameApp.hookStop();
		} finally {
			closeStore(rs);
		}
	}

	/********************************* interface ResponseListener ***************************/
	public void onResult(Request request) {
		// The request id set when the request was sent chooses how the reply is read.
		int i = (int) request.id;
		JsonItem r = request.getParsedResponse();
		switch (i) {

		case 0: { // delete
			// The first value is 0 on success; the second is the server id of the deleted point.
			boolean deleted = (r.getIntAt(0) == 0);
			if (!deleted)
				Utils.showMessage("删除失败");
			else {
				try {
					int serverId = r.getIntAt(1);
					// The loop reuses i and removes the matching point from the store, the vector
					// and the menu, then stops at the first match.
					for (i = 0; i < points.size(); ++i) {
						EdogPoint ep = (EdogPoint) points.elementAt(i);
						if (ep.serverId == serverId) {
							RecordStore rs = RecordStore.openRecordStore(
									"edog_table", true);
							rs.deleteRecord(ep.recordId);
							rs.closeRecordStore();
							points.removeElementAt(i);
							removeItemAt(i);
							break;
						}
					}
				} catch (Exception ex) {
					GameApp.hookResume();
				}
			}
		}
			break;

		case 1: { // download my saved points.
			// After the count, the reply is a flat run of seven strings per point. For example, a
			// size of 15 holds two points, at indices 1–7 and 8–14.
			int count = r.getIntAt(0);
			if (count > 0) {
				RecordStore rs = null;
				try {
					Vector records = new Vector();
					byte[] b;
					for( i = 1; i < r.size(); ){
						String id = r.getStringAt(i++);
						String name = r.getStringAt(i++);
						String x = r.getStringAt(i++);
						String y = r.getStringAt(i++);
						String kind = r.getStringAt(i++);
						String limit = r.getStringAt(i++);
						String dir = r.getStringAt(i++);

						Vector fields = new Vector();
						fields.addElement(String.valueOf(id));
						fields.addElement(name);
						fields.addElement(x);
						fields.addElement(y);
						fields.addElement(kind);
						fields.addElement(limit);
						fields.addElement(dir);
						// All records are serialized before the store is opened, so a bad reply
						// fails before any existing record is deleted.
						b = Utils.joinEscaped('|', fields).getBytes("UTF-8");
						records.addElement(b);
					}
					rs = RecordStore.openRecordStore("edog_table", true);
					// delete oldies that have server ids.
					for( i = 0; i < points.size(); ++i ){
						EdogPoint ep = (EdogPoint)points.elementAt(i);
						if( ep.serverId > 0 )
							rs.deleteRecord( ep.recordId );
					}
					for( i = 0; i < records.size(); ++i ){
						b = (byte[])records.elementAt(i);
						rs.addRecord(b, 0, b.length);
					}
					rs.closeRecordStore();
					// Nulling rs stops the finally block from closing the store a second time.
					// tick then rebuilds the list from the new contents.
					rs = null;
					tick();
				} catch (Exception ex) {
					GameApp.hookResume();
				} finally {
					closeStore(rs);
				}
			} else Utils.showMessage("下载失败");
		}
			break;
		}
	}

}
