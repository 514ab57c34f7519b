/*
 * A map marker for one camera entry: it draws its icon and a short line toward the entry's
 * heading, and offers an edit, delete and back menu. Edit opens a point editor filled from the
 * entry. Delete sends an HTTP request with this marker as the listener. onResponse removes the
 * matching local record and asks the tracker to reload when the server replies "0", and otherwise
 * shows a failure tip.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class RoadAlertMarker extends MapMarker implements NetworkListener {
	public int heading = 0;
	public TreeNode editButton = new TreeNode(" 修改 ");
	public TreeNode deleteButton = new TreeNode(" 删除 ");
	public TreeNode backButton = new TreeNode(" 返回 ");

	/**
	 * Shared by every instance and loaded on the first construction; if loading fails it stays
	 * null and is tried again by the next marker.
	 */
	public static Image icon = null;

	public RoadAlertTracker listener = null;

	public RoadAlertMarker(int id, String label, TransformPoint pos, int heading,
			CameraEntry entry, RoadAlertTracker tracker2) {
		super(id);
		align = 1;

		listener = tracker2;

		this.tag = entry;

		action = new Behavior();

		action.mode = 1;
		TreeNode root = action.menu;

		root.addChild(editButton);
		root.addChild(deleteButton);
		root.addChild(backButton);

		action.owner = this;

		this.heading = heading;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		try {
			if (icon == null)
				icon = Image.createImage("/res/edog002.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		setIcon(icon);
		setAnchor(5);

		setLabel(label, 0, -1, -1, 1);

		showText = false;

		setTarget(pos);
	}

	public final void draw(Graphics g) {
		super.draw(g);
		if (enabled) {
			// A pointer 10 pixels straight up from the icon centre. It is turned by the heading
			// minus the map's current rotation, so it follows map rotation.
			PixelPoint point = new PixelPoint(0, -10);

			double angle = Math.toRadians(heading);
			angle -= AppController.getZoomBar().getRotation();

			CommonUtils.rotatePointRadians(point, new PixelPoint(0, 0), angle);

			g.setColor(0, 0, 0);
			g.drawLine(left + width / 2, top + height / 2, point.pixelX + left
					+ width / 2, point.pixelY + top + height / 2);
		}
	}

	public final void onCommand(Action cmd) {
		if (cmd == editButton) {
			CameraEntry entry = (CameraEntry) tag;
			PointEditor pe = new PointEditor(null, entry.id, "",
					entry.position, entry.kind, entry.flags, entry.heading);
			AppController.pushScreen(pe);
			return;
		}
		if (cmd == deleteButton) {
			CameraEntry entry = (CameraEntry) tag;

			// Without a network no request is made, and only the tip below is shown.
			if (AppController.hasNetwork()) {
				String url = ServerUrls.deleteInfoPointUrl()
						+ "rsargs[]=" + entry.id;
				HttpRequest request = new HttpRequest(0L, url, this);
				AppController.submitRequest(request);
				CommonUtils.showTipAndWait("正在处理,请稍候.");
				return;
			}
			CommonUtils.showTipAndWait("该功能需要网络支持！");
		}
	}

	public final void onResponse(HttpRequest request) {
		boolean net = true;
		Vector keyValues = CommonUtils.parseStringList(request.data);
		// A first element of "0" means success, and the second element is the server id matched
		// against each stored marker's layer.
		if (keyValues.elementAt(0).equals("0")) {
			net = false;
			try {
				int id = Integer.parseInt((String) keyValues.elementAt(1));
				Vector MarkerList = EditScreen.loadRecords();
				for (int i = 0; i < MarkerList.size(); i++) {
					MapMarker2 marker = (MapMarker2) MarkerList.elementAt(i);
					if (marker.layer == id) {
						RecordStore recordStore = RecordStore.openRecordStore(
								"edog_table", true);
						// The record id is the marker's own id. The loop breaks after the first
						// match, so duplicates stay.
						recordStore.deleteRecord(marker.id);
						recordStore.closeRecordStore();
						MarkerList.removeElementAt(i);
						break;
					}
				}
				listener.reloadMarks();
			} catch (Exception e) {
				e.printStackTrace();
				// A bad id or a record store error counts as failure and shows the tip.
				net = true;
			}

		}
		if (net) {
			CommonUtils.showTipAndWait("删除失败");
		}
	}
}
