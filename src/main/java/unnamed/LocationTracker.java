/*
 * Toggles coordinate reporting from a menu item. Each onCommand flips active, marks the sending
 * TreeNode and adds or removes this object as listener 1 on AppController's notice. While active,
 * onBounds sends a coordinate request only after enough movement and time have passed. The ready
 * flag allows one request in flight at a time: sendQuery clears it and onResponse sets it again.
 */
package unnamed;

public class LocationTracker implements MarkerItem, ActionListener,
		PositionListener, NetworkListener {
	public boolean active = false;
	public int lastX = 0;
	public int lastY = 0;
	public long lastTime = 0;
	public boolean ready = true;
	public TreeNode current = null;
	public LocationTracker() {
	}
	
	public final TreeNode getCurrent() {
		return current;
	}

	public final boolean onMenuAction(SkinManager event, TreeNode currentMenu) {
		this.current = currentMenu;
		return true;
	}

	public final boolean setOption(String key,Object value) {
		return true;
	}

	public final boolean isEnabled() {
		return true;
	}

	public final void onCommand(Action sender) {
		active = !active;
		((TreeNode)sender).marked = active;
		if(active) {
			AppController.getNotice().addListener(this, 1);
		} else {
			AppController.getNotice().removeListener(this, 1);
		}
	}

	public final void onPosition(double latitude,double longitude) {}

	public final void onBounds(int xType,int x,int y,int maxX,int xAdj,
			int yAdj) {
		if(!ready) {
			return;
		}
		long now = System.currentTimeMillis();
		// Movement is measured as |dx|+|dy|, e.g. moving from (0,0) to (15,10) gives 25, which
		// passes the 20 limit; more than 10000 ms must also have elapsed since the last query.
		if(Math.abs(x - lastX) + Math.abs(y - lastY) > 20 &&
		   now - lastTime > 10000) {
			// sendQuery takes y before x, so this call order matches its parameters.
			sendQuery(y, x, maxX, xAdj, yAdj, now);
		}
	}

	public final void sendQuery(int y, int x, int maxX, int xAdj, int yAdj,long now) {
		lastTime = now;
		lastX = x;
		lastY = y;
		String
			query = ServerUrls.setCoordUrl(y, x, (byte)1, maxX,
									xAdj, yAdj);
		HttpRequest request = new HttpRequest(0, query, this);
		request.compressed = true;
		request.retries = 1;
		AppController.submitRequest(request);
		// onResponse sets ready again whether or not the request succeeded.
		ready = false;
	}

	public final void onResponse(HttpRequest request) {
		ready = true;
	}

}
