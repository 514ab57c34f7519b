/*
 * Keeps map markers for nearby places in step with the part of the map around the view. attach
 * registers the layer as an overlay on the zoom bar, sizes a cell to the view bounds and marks the
 * layer dirty, and onMove, touch and onShow mark it dirty again. onTick turns a dirty flag into at
 * most one HTTP request for a 3x3 block of cells. onResponse rebuilds the point and tag tables,
 * reusing markers whose ids come back and removing the rest. detach removes every marker and
 * clears both tables.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class AnchorLayer extends Widget implements ActionTarget, Handler, NetworkListener{
    public Hashtable tags = new Hashtable();
    public Hashtable points = new Hashtable();
    public long lastRequestTime = 0;
    /**
     * Cleared when a request is submitted and set again on any response, so at most one request is
     * in flight.
     */
    public boolean canRequest = true;
	public boolean dirty = false;
	public boolean active = false;
	/**
	 * Start pixel used by the last request, compared against in onMove.
	 */
	public int lastX = 0;
	public int lastY = 0;
	/**
	 * One cell is the size of the view bounds; requests cover three cells in each direction.
	 */
	public int cellWidth = 0;
	public int cellHeight = 0;
	/**
	 * Read from and stored in StoreData and sent with each request; 0 turns the layer off.
	 */
	public int activeAnchor;
	public Image activeAnchorIcon = null;
	public Image anchorIcon = null;
	public Image dotIcon = null;

	public TreeNode current = null;
    public final TreeNode getCurrent() {
		return current;
	}

	public AnchorLayer() {
        // A failed load is only printed, so later icons in the block stay null.
        try {
			activeAnchorIcon = Image.createImage(getClass().getResourceAsStream("/res/active_anchor.png"));
			anchorIcon = Image.createImage(getClass().getResourceAsStream("/res/anchor_2.png"));
			dotIcon = Image.createImage(getClass().getResourceAsStream("/res/dot.png"));
		} catch (Exception err) {
			err.printStackTrace();
		}
    }

    public final boolean isEnabled() {
		return true;
	}

    public final boolean setOption(String key, Object value) {
        return true;
    }

    public final void onShow() {
		// View bounds may have changed since attach, so the cell size is read again before a
		// request is scheduled.
		Rect bounds = owner.getViewBounds();
		cellWidth = bounds.width;
		cellHeight = bounds.height;

        touch();
    }

    public final void onTick() {
        // No request while navigating or paused, without network, or when another screen is shown.
        if (AppController.getZoomBar().isNavigating() || AppController.getZoomBar().isNavigationPaused() || !AppController.hasNetwork() || AppController.canvas != AppController.currentScreen()) {
            return;
        }
        if(!dirty) {
            return;
        }
        long c = System.currentTimeMillis();
        // Waits 2 seconds after the last dirty mark or request; a touch at time t allows a request
        // from t+2000 on.
        if(c - lastRequestTime < 2000 || !canRequest) {
            return;
        }
		PixelPoint pt = owner.getStartPixel();
		lastX = pt.pixelX;
		lastY = pt.pixelY;

		// request a 3x3 block of cells around the current one
		pt.pixelX = pt.pixelX - (cellWidth/2 + cellWidth);
		pt.pixelY = pt.pixelY - (cellHeight/2 + cellHeight);

        dirty = false;
        lastRequestTime = c;

		Rect rect = owner.getViewport();
		String url = ServerUrls.getNearPlacesUrl(pt.pixelX, pt.pixelY, cellWidth*3, cellHeight*3, rect.width*3, rect.height*3, activeAnchor);
        HttpRequest request = new HttpRequest(0L, url, this);
		request.retries = 1;
		request.timeout = 60 * 1000;
        AppController.submitRequest(request);
        canRequest = false;
    }

    public final void attach() {
		owner = AppController.getZoomBar();
        owner.addOverlay(this);
        dirty = true;
		active = true;
		Rect bounds = owner.getViewBounds();
		cellWidth = bounds.width;
		cellHeight = bounds.height;
    }

    public final void detach() {
        AppController.getZoomBar().removeOverlay(this);
        Enumeration iter = tags.elements();
        while(iter.hasMoreElements()) {
            PoiDetailForm gi = (PoiDetailForm)iter.nextElement();
            owner.removeMark(gi);
        }
        iter = points.elements();
        while(iter.hasMoreElements()) {
            PoiDetailForm pi = (PoiDetailForm)iter.nextElement();
            owner.removeMark(pi);
        }
        // Both tables are emptied so a later attach starts with no markers.
        points.clear();
        active = false;
        dirty = false;
        tags.clear();
		AppController.refreshCanvas();
    }

    public final void onMove(int deltaX, int deltaY) {
        if(!active) {
            return;
        }
		// Marks the layer dirty once the offset is at least one cell away from the last request
		// origin on either axis.
		if (Math.abs(deltaX - lastX) >= cellWidth || Math.abs(deltaY - lastY) >= cellHeight)	{
	        lastRequestTime = System.currentTimeMillis();
			dirty = true;
		}
    }

    public final void touch() {
        lastRequestTime = System.currentTimeMillis();
        dirty = true;          
    }

    public final void onCommand(Command c) {
        AppController.pushScreen(new LifeAnnotationMenu(this, points));
    }

	public final boolean onMenuAction(MenuTree source, TreeNode s) {
		current = s;
		// A missing key gives -1, which is not 0, so the layer attaches unless 0 was stored.
		activeAnchor = StoreData.getIntOrDefault("ACTIVE_ANCHOR", -1);
		if (activeAnchor != 0) {
			attach();
		}
		return true;
	} 

	public final void setAnchor(int model) {
		this.activeAnchor = model;

		StoreData.putString("ACTIVE_ANCHOR", this.activeAnchor+"");
		// Detach then attach removes all markers and marks the layer dirty, so the next tick
		// fetches with the new value.
		if (activeAnchor != 0) {
			detach();
			attach();
		} else {
			detach();
		}
	}

    public final void onResponse(HttpRequest response) {
        // Set before the success check so a failed reply does not block later requests.
        canRequest = true;
        if (response.success) {
            // Element 1 holds the point count, then one entry per point, then the tag count and
            // four fields per tag.
            Vector data = CommonUtils.parseStringList(response.data);
			int idx = 0;
            Integer.parseInt((String)data.elementAt(0));
            int count = Integer.parseInt((String)data.elementAt(1));
            if(count > 0) {
                Hashtable nt = new Hashtable();
                // With count 3, points are read from elements 2, 3 and 4.
                int cnt = 2 + count;
                for(int i = 2; i < cnt; i++) {
                    PoiInfo info = PoiInfo.create(-1,(String)data.elementAt(i));    
                    Integer id = new Integer(info.kind);
                    // A known id moves into the new table and out of points, so what is left in
                    // points afterwards was not in the reply.
                    if(points.containsKey(id)) {
                        nt.put(id, points.get(id));
                        PoiDetailForm pi = (PoiDetailForm)owner.getMarkAt(id.intValue(), 3);
						if (pi == null) {
							owner.addMark((PoiDetailForm)points.get(id));
						}
                        points.remove(id);
                    } else {
                        PoiDetailForm pi = (PoiDetailForm)owner.getMarkAt(id.intValue(), 3);
                        if(pi != null) {
							pi.refresh();
						} else {
							Image img = dotIcon;

							// One address value selects anchorIcon and four others select
							// activeAnchorIcon; any other value keeps dotIcon.
							if (info.address.equals("促销")) {
								img = anchorIcon;
							} else if (info.address.equals("活动") || info.address.equals("租售") || info.address.equals("交友") || info.address.equals("新闻")){
								img = activeAnchorIcon;
							}
	                        pi = new PoiDetailForm(id, info.title, info.position, img, info);
							owner.addMark(pi);

							// Icon markers get popup text from title and remark; dot markers are
							// switched to mode 6 and drawn simple.
							if (img != dotIcon) {
								pi.popupText = info.title + "\r" + info.remark;
							} else {
								pi.setMode(6);
								pi.simple = true;
							}
						}
                        nt.put(id, pi);
                    }
                }
                // Markers left in the old table are removed from the map before the new table
                // replaces it.
                Enumeration iter = points.elements();
                while(iter.hasMoreElements()) {
                    PoiDetailForm pi = (PoiDetailForm)iter.nextElement();
                    owner.removeMark(pi);
                }
                points.clear();
                points = nt;
            } else {
                Enumeration iter = points.elements();
                while(iter.hasMoreElements()) {
                    PoiDetailForm pi = (PoiDetailForm)iter.nextElement();
                    owner.removeMark(pi);
                }
                points.clear();
            }
			AppController.refreshCanvas();

			// With a point count of 3 the tag count sits at element 5 and tag fields start at 6.
			idx = 2 + count;
			count = Integer.parseInt((String)data.elementAt(idx++));

			if (count > 0) {
				Hashtable nt = new Hashtable();
				int cnt = count - 1;
				// Tags are read last to first; with idx 6, tag i=1 uses elements 10 to 13 as id,
				// name, lat and lng.
				for (int i = cnt; i >= 0; i--) {
					Integer id = Integer.valueOf ((String)data.elementAt(i * 4 + idx));
					String s = (String)data.elementAt(i * 4 + idx + 1);
					String s2 = (String)data.elementAt(i * 4 + idx + 2);
					String s3 = (String)data.elementAt(i * 4 + idx + 3);

					int lat, lng;
					lat = Integer.parseInt(s2);
					lng = Integer.parseInt(s3);
					if(tags.containsKey(id)) {
						nt.put(id, tags.get(id));
						tags.remove(id);
					}else {
						MapMarker du = owner.getMarkAt(id.intValue(), MapMarker.idCounter);

						if (du != null) {
							du.refresh();
						}else {
							du = owner.createMark(id.intValue(), s, new TransformPoint(lat, lng, (byte) 0), true, false);
						}

						nt.put(id, du);
					}
				}
				// Tags not in this reply are removed from the map, as with points above.
				Enumeration iter = tags.elements();
				while(iter.hasMoreElements()) {
					MapMarker du = (MapMarker)iter.nextElement();
					owner.removeMark(du);
				}
				tags.clear();
				tags = nt;
				AppController.refreshCanvas();
			} else {
				Enumeration iter = tags.elements();
				while(iter.hasMoreElements()) {
					MapMarker du = (MapMarker)iter.nextElement();
					owner.removeMark(du);
				}
				tags.clear();
			}
        }
    }
}
