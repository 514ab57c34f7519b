/*
 * Tracks the road alert points named in typeNames, both around the map view and around the current
 * position. checkNearbyPoints runs on every show, press, drag and hide, and places up to 16
 * markers for those entries in the area under the map centre that lie in view. onPosition filters
 * the same area's entries by heading and bearing. As the distance to a point falls through fixed
 * bands, it shows and records messages once per band, using each entry's alertDistance as a latch
 * that only decreases until the point is more than 1.2 km away.
 */
package unnamed;

import java.util.Vector;

public final class RoadAlertTracker extends Widget {
	static {
		// Indexed by CameraEntry.type, so type must be 0 to 5.
		typeNames = new String[] { "测速点", "电子眼", "限速标志", "事故多发路段", "严管路段", "禁左标志" };
	}

	public final void reloadMarks() {
		owner.clearAllMarks();
		pois.requestUpdate();
	}
	public final void onShow() {
		checkNearbyPoints();
	}
	public final void onPress(int x, int y) {
		checkNearbyPoints(); 
	}
	public final void onDrag(int x, int y) {
		checkNearbyPoints();
	}
	public final void onHide() {
		checkNearbyPoints();
	}
	
	public final void checkNearbyPoints() {
		try {
			double resX = owner.getResolutionX();
			// Markers are handled only at a resolution of 18 or less; above that nothing changes.
			if (resX <= 18) {
				MapController zoomBar = owner;
				TransformPoint pp = zoomBar.getCenterCoord();
				if (!pp.transitionChecked((byte) 0, false)) {
					return;
				}
				// The area key packs coarse cells, with x/10000 in the high 16 bits plus y/10000;
				// pixel (123456, 78901) gives (12 << 16) + 7 = 786439.
				int key = (pp.pixelX / 10000 << 16) + pp.pixelY / 10000;
				// get points around
				if (key != pois.areaId) {
					// 被地图鼠标拖动，删除以前的
					zoomBar.clearAllMarks();
				}
				Vector vecs = pois.getEntries(key);
				if (vecs == null) {
					return;
				}
				Rect visibleRange = zoomBar.getViewBounds();
				int flashCount=0; //最多显示16个闪点，再多的话，要卡机
				MapController zoomBar2 = AppController.getZoomBar();
				for (int i = 0; i < vecs.size(); i++) {
					CameraEntry ce = (CameraEntry) vecs.elementAt(i);
					// check if inside map area.
					if (!visibleRange.contains(ce.position.pixelX, ce.position.pixelY)) {
						// Leaving the view unlinks the marker by setting markerId to -1, so a new
						// marker is made when the point comes back into view.
						if (ce.markerId > 0) {
							zoomBar.updateMark(ce.markerId, 1);
						}
						ce.markerId = -1;
					} else {
						flashCount++;
						// Returning at the 17th visible entry leaves all later entries as they
						// were.
						if (flashCount > 16) {
							return;
						}
						// A marker already held under this id is reused; otherwise a new one
						// labelled "type(name)" is added, and its id is saved on the entry.
						RoadAlertMarker existing = (RoadAlertMarker)zoomBar2.getMarkAt(ce.markerId, 1);
						if (existing == null) {
							existing = new RoadAlertMarker(ce.markerId, typeNames[ce.type] + "(" + ce.name + ")",ce.position, ce.heading, ce, this);
							zoomBar2.addLayer(existing);
						}
						ce.markerId = existing.id;
					}
				}

			}
		} catch (Exception e) {
			String message = getClass().getName() + ":" + e.toString();
			e.printStackTrace();
		}
	}

	public final void onPosition(TransformPoint latPt, int speed, int heading) {
		// Allowed heading difference: the stored setting SOFTLADAR_TARGET_VALID_ANGLE picks 30, 60
		// or 180 degrees, and the default index 0 gives 30.
		final int[] angleArray = new int[] { 30, 60, 180 };
		TransformPoint ptPixel = latPt.copy();
		if (ptPixel.state != 0) {
			ptPixel.transitionTo((byte) 0);
		}
		
		
		AppController.getZoomBar().normalizeCoord(latPt);
		// The area key comes from ptPixel, converted to state 0 when needed, and uses the same
		// packing as checkNearbyPoints.
		int areaId = (ptPixel.pixelX / 10000 << 16) + ptPixel.pixelY / 10000;
		
		// get points around
		Vector vecs = pois.getEntries(areaId);
		if (vecs == null) {
			return;
		}
		for (int i = 0; i < vecs.size(); i++) {
			CameraEntry ce = (CameraEntry) vecs.elementAt(i);
			
			{
				// check angle
				int diff = heading - ce.heading;
				// Folds the difference into 0..180; heading 10 and point heading 350 give -340,
				// then abs 340, then 20.
				diff = Math.abs(diff % 360);
				if (diff > 180) {
					diff = 360 - diff;
				}			
				if (diff >= angleArray[StoreData.getIntOrDefault("SOFTLADAR_TARGET_VALID_ANGLE", 0)]) {
					continue;
				}
			}
			
			// 此处，应该判断位置。看看是否处于前方。 
			if (ce.alertDistance <= 0) { // 已经播报完毕
				continue;
			}
			// Skips a point only when it is both 500 or more ahead in x and 400 or more ahead in
			// y.
			if((ce.position.pixelX - latPt.pixelX ) >=500 && 
					(ce.position.pixelY - latPt.pixelY )>=400){
				continue;
			}
			// 此处，应当使用绝对角度去计算。
			{
				// check angle
				int absCameraAngle = (int)(MathUtils.atan2(ce.position.pixelX - latPt.pixelX, ce.position.pixelY - latPt.pixelY) / Math.PI * 180);
				int diff = heading - absCameraAngle;
				diff = Math.abs(diff % 360);
				if (diff > 180) {
					diff = 360 - diff;
				}			
				if (diff > 30) {
					continue;
				}
			}
			double dis = owner.distanceKm(latPt, ce.position);
			if (dis < 1.2) {
				// 1km开始提示
				owner.setMarksVisible(ce.markerId, 1, true);

				// Bands are open intervals of 1.0–1.2, 0.30–0.35, 0.20–0.25 and 0.10–0.15 km, and
				// a reading in a gap does nothing. Each band fires only while alertDistance is
				// above its value, then lowers it. At 1.1 km, speed 90 and limit 60, alertDistance
				// becomes 1000 and the message gains the slow-down text.
				if (dis < 1.2 && dis > 1.0) {
					if (ce.alertDistance > 1000) {
						ce.alertDistance = 1000;
						// alertDistance is lowered even at 80 or below, so a slower car gets no 1
						// km message on this approach.
						if (speed > 80) {
							// 1公里前，且速度大于80才提示。
							String s = "1公里后 " + typeNames[ce.type] + (ce.speedLimit > 0 ? (" 限速 " + ce.speedLimit + " 公里") : "");
							// 超过限速时，提醒减速慢行。
							if (ce.speedLimit > 0 && speed > ce.speedLimit) {
								s += " 请减速慢行";
							}
							AppController.recordEvent(s);
							AppController.showMessage(s, 5);
						}
					}
				} else if (dis < 0.35 && dis > 0.3) {
					if (ce.alertDistance > 300) {
						ce.alertDistance = 300;
						String s = "300米后 " + typeNames[ce.type] + (ce.speedLimit > 0 ? (" 限速 " + ce.speedLimit + " 公里") : "");
						if (ce.speedLimit > 0 && speed > ce.speedLimit) {
							s += " 请减速慢行";
						}
						AppController.recordEvent(s);
						AppController.showMessage(s, 5);
					}
				} else if (dis < 0.25 && dis > 0.2) {
					if (ce.alertDistance > 200) {
						ce.alertDistance = 200;
						String s = "200米后 " + typeNames[ce.type] + (ce.speedLimit > 0 ? (" 限速 " + ce.speedLimit + " 公里") : "");
						if (ce.speedLimit > 0 && speed > ce.speedLimit) {
							s += " 请减速慢行";
						}
						// The 200 m message is shown but not passed to recordEvent.
						AppController.showMessage(s, 2);
					}
				} else if (dis < 0.15 && dis > 0.1) {
					if (ce.alertDistance > 0) {
						ce.alertDistance = 0;
						// Setting alertDistance to 0 ends all alerts for this point; the 100 m
						// message is given only below 40.
						if (speed < 40) {
							String s = "100米后 " + typeNames[ce.type] + (ce.speedLimit > 0 ? (" 限速 " + ce.speedLimit + " 公里") : "");
							if (ce.speedLimit > 0 && speed > ce.speedLimit) {
								s += " 请减速慢行";
							}
							AppController.recordEvent(s);
							AppController.showMessage(s, 5);
						}
					}
				} else if (dis < 0.10 && ce.alertDistance > 300) {
					// 已经到了测速点100米，没有减速，已经过去。标识为已经播报完毕。
					ce.alertDistance = 0;
				}
			} else {
				owner.setMarksVisible(ce.markerId, 1, false);
				// Beyond 1.2 km the latch resets, so the next approach alerts again.
				if (ce.alertDistance < Integer.MAX_VALUE) {
					ce.alertDistance = Integer.MAX_VALUE;
				}
			}
		}
	}

	public static String[] typeNames;
	/**
	 * Entries are looked up by area key, and checkNearbyPoints compares the centre key with its
	 * areaId.
	 */
	public PoiCollection pois = new PoiCollection();
}
