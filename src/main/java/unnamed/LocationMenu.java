/*
 * Builds the popup that appears at a tapped map point, offering route start or end, a new marker,
 * fine movement and the user's location. The constructor fills the Behavior's menu root once and
 * registers itself as its owner. onPointTapped converts the tap into selectedPoint and shows the
 * popup there. onCommand then acts on that stored point, so it relies on a tap having come first.
 */
package unnamed;

/**
 * 双击或者触屏事件,弹出菜单, 设置起点, 终点
 * 
 */
public final class LocationMenu implements ActionListener {
	public TreeNode myLocationItem = new TreeNode(" 我的位置 ");
	public TreeNode setStartItem = new TreeNode(" 设为起点 ");
	public TreeNode setEndItem = new TreeNode(" 设为终点 ");
	public TreeNode addMarkItem = new TreeNode(" 添加标注 ");
	public TreeNode fineMoveItem = new TreeNode(" 细微移动 ");
	private Behavior form = new Behavior();
	public TransformPoint selectedPoint = null;

	public LocationMenu() {
		form.mode = 1;
		TreeNode root = form.menuRoot;
		InfoBox infobox = AppContext.getZoomBar().getInfoBox();
		if (infobox != null) {
			TowerItem twit = infobox.getItem();
			root.addChild(twit.menuItem);
		}
		// The location entry is left out only when the notice is already open and the zoom bar is
		// already following, the one state where onCommand would change nothing.
		if (!AppContext.getNotice().isOpen() || !AppContext.getZoomBar().isFollowing()) {
			root.addChild(myLocationItem);
		}
		root.addChild(setStartItem);
		root.addChild(setEndItem);
		root.addChild(addMarkItem);
		root.addChild(fineMoveItem);
		form.owner = this;
	}	

	public void onPointTapped(int x, int y) {
		// The fine-move entry's mark is set to the opposite of the zoom bar's current fine-move
		// state.
		if (AppContext.getZoomBar().isFineMove()) {
			fineMoveItem.marked = false;
		} else {
			fineMoveItem.marked = true;
		}
		
		selectedPoint = AppContext.getZoomBar().screenToPoint(x, y);

		((GameView) AppContext.canvas).addWidget(form, true);
		form.showAt(new PixelPoint(x, y));
		AppContext.refreshCanvas();	
	}

	public void onCommand(Marker cmd) {
		if (cmd == setStartItem) {
			AppContext.getZoomBar().setStart(selectedPoint);
		} else if (cmd == setEndItem) {
			AppContext.getZoomBar().setEnd(selectedPoint);
		} else if (cmd == myLocationItem) {
			if (!AppContext.getNotice().isOpen()) {
				AppContext.getNotice().open();
			} else {
				if (!AppContext.getZoomBar().isFollowing()) {
					AppContext.getZoomBar().setFollowing(true);
				}
			}
		} else if (cmd == addMarkItem) {
			PoiInfo mark = new PoiInfo();
			mark.kind = 0;
			mark.position = selectedPoint;
			MarkerEditForm form = new MarkerEditForm(null, mark);
			AppContext.pushScreen(form);
		} else if (cmd == fineMoveItem) {
			AppContext.getZoomBar().setFineMove(!AppContext.getZoomBar().isFineMove());
		}
	}
}
