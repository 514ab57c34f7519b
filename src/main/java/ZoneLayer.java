/*
 * Holds the alert-zone sprites of a map overlay. onResult creates a zone from a typed radius
 * around the Waypoint passed as data. checkZones tests a position against every zone and starts an
 * alert when it crosses a boundary. onHide recomputes each zone's size for the current coordinate
 * type, and onClose drives each sprite's blink timer.
 */
import java.util.Vector;

/////////////////////////////////Zone Layer//////////////////////////

public final class ZoneLayer extends AbstractMapItem implements ResultCallback {
	private Vector zones = new Vector();

	public void onResult(int id, String value, Object data) {
		try {
			// The value is parsed as a double and truncated, so "25.9" gives 25. Only 11 to 99999
			// is accepted; text that is not a number shows a message.
			int radius = (int) Double.parseDouble(value);
			if (radius > 10 && radius < 100000) {
				AlertZone zone = new AlertZone((Waypoint) data, radius);
				ZoneSprite sp = new ZoneSprite(-1, zone);
				parent.addMark(sp);
				zones.addElement(sp);
			} else if (radius <= 10)
				Utils.showMessage("请输入大于10的整数");
			else
				Utils.showMessage("请输入小于100000的整数");
		} catch (Exception e) {
			Utils.showMessage("请输入整数");
		}
	}

	public void removeZone(ZoneSprite toRemove) {
		parent.removeMark(toRemove);
		zones.removeElement(toRemove);
	}

	public void onHide() {
		ZoneSprite sp;
		AlertZone z;
		for (int i = 0; i < zones.size(); ++i) {
			sp = (ZoneSprite) zones.elementAt(i);
			z = sp.zone;
			z.center.changeState(GameApp.getSkinModel().getCoordType());
			z.recalculate();
		}
	}

	public void onClose() {
		ZoneSprite sp;
		for (int i = 0; i < zones.size(); ++i) {
			sp = (ZoneSprite) zones.elementAt(i);
			sp.touchUpdate();
		}
	}

	public void checkZones(Waypoint pos) {
		AlertZone zone;
		ZoneSprite sp;
		// point is the same object as pos, so each changeState converts the caller's waypoint into
		// that zone's center state.
		GameApp.getSkinModel().clampCoordType(pos);
		Waypoint point;
		for (int i = 0; i < zones.size(); ++i) {
			sp = (ZoneSprite) zones.elementAt(i);
			zone = sp.zone;
			point = pos;
			point.changeState(zone.center.state);
			int state = 2; // outside
			// The bounding-square test rules out far points cheaply before the squared-distance
			// circle test.
			if (zone.bounds.contains(point.x, point.y)) {
				int xx = (point.x - zone.center.x);
				int yy = (point.y - zone.center.y);
				// width is always 2*radiusPixels, so (width/2)*(width/2) equals radius squared:
				// radius 40 gives 40*40 = 1600.
				if (xx * xx + yy * yy < (zone.bounds.width / 2) * (zone.bounds.width / 2)) {
					state = 1; //inside
				}
			}

			int alert = 0;
			// The first check only records the state without alerting, so a zone that starts with
			// the position inside stays quiet. A later change from 2 to 1 raises alert 1.
			if (zone.state == 0)
				zone.state = state; //init
			else if (zone.state != state) //the state has been changed
				if (state == 1) {
					zone.state = state; //inside
					alert = 1;
				} else if (state == 2) {
					zone.state = state; //outside
					alert = 2;					
				}
			
			// Alert 0 is ignored by setAlertState, so an unchanged state leaves any running blink
			// alone.
			sp.setAlertState(alert);
		}
	}

}
