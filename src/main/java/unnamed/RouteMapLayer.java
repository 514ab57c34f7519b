/*
 * Map marker showing a start or end icon, whose action menu is behavior.root. activate switches
 * that menu between the current route's menu children while navigating and the two canvas nodes,
 * plus extraItem, otherwise. currentLayer records which menu is shown, so a repeat call with no
 * change returns early.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class RouteMapLayer extends MapMarker {
	public TreeNode
			startMarker = AppController.canvas.z,
			endMarker = AppController.canvas.A, currentLayer = null;

	public RouteMapLayer(int caller, TransformPoint location, int type) {
		super(caller);
		Image icon = null;
		// Type 0 gets the start icon; any other value gets the end icon.
		if (type == 0) {
			icon = AppController.loadImage("start.png");
		} else {
			icon = AppController.loadImage("end.png");
		}
		init(null, location, icon, 5);
	}

	private void init(String text, TransformPoint location, Image icon, int iconAlign) {
		markerType = 6;
		setIcon(icon);
		setIconAlign(iconAlign);
		font = Font.getFont(Font.FACE_SYSTEM,
						  Font.STYLE_PLAIN,
						  Font.SIZE_SMALL);
		// A label is set only for non-empty text; the constructor passes null, so no label is
		// shown.
		if (text != null && !text.equals("")) {
			setLabel(text, 0xff0000, 0xffffff, 0xff0000, 1);
			showLabel = true;
		}
		setTarget(location);
		//工作台
		behavior = new Behavior();
		behavior.priority = 1;
		TreeNode menu = behavior.root;
		menu.addChild( startMarker);
		menu.addChild( endMarker);
		behavior.owner = this;
		setClearButtonVisible(true);
	}

	public final void activate() {
		if (AppController.getZoomBar().isNavigating()) {
			TreeNode mapPoint = AppController.getZoomBar().getRoutePlanner().getCurrentRoute().menu;
			// The same route menu is already shown, so the rebuild is skipped.
			if (mapPoint == currentLayer) {
				return;
			}
			behavior.root.clear();
			currentLayer = mapPoint;
			TreeNode menu = behavior.root;
			for (int i = 0; i < currentLayer.getChildCount(); i++) {
				menu.addChild( mapPoint.getChild(i));
			}
		} else {
			// A null currentLayer means the default items are already in place.
			if (currentLayer == null) {
				return;
			}
			behavior.root.clear();
			currentLayer = null;
			behavior.root.addChild( startMarker);
			behavior.root.addChild( endMarker);
			if(extraItem != null)
				behavior.root.addChild(extraItem);
			if (AppController.getZoomBar().isNavigating()) {
				startMarker.setText(" 终止导航 ");
			} else {
				startMarker.setText(" 驾车导航 ");
			}
		}
		// Runs only after one of the rebuilds above, since both unchanged cases return earlier.
		behavior.update();
	}
}
