/*
 * Draws an alert zone as a red triple ring on the map and offers resize and delete menu items.
 * setAlertState vibrates and starts blinking. touchUpdate advances the blink counter every 500 ms,
 * and paintSelf skips drawing on odd counts. The blink stops after the counter passes 60. onResult
 * applies a new radius from the text input and recomputes the zone.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//zone sprite.
public final class ZoneSprite extends MapPin implements ResultCallback {

	private MenuNode resizeCommand = new MenuNode(" 修改半径 ");
	private MenuNode deleteCommand = new MenuNode(" 删除 ");

	AlertZone zone;
	private int alertState = 0; // 0: no alert.
	private long lastBlinkTime = 0;
	private int blinkCount = 0;

	public ZoneSprite(int id, AlertZone zone) {
		super(-1);
		kind = 9;
		this.zone = zone;
		menu = new MenuScreen();
		menu.setScreenStyle(1);
		MenuNode root = menu.getRootNode();
		root.addChild(resizeCommand);
		root.addChild(deleteCommand);
		menu.sender = this;

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		setAnchorFlags(5);
		Waypoint wp = zone.center.copy();
		setPosition(wp);
	}

	/******************************** draw method*******************************************************/
	public void paintSelf(Graphics g) {
		super.paintSelf(g);
		if (shown == false) return;
		// The on-screen radius is radiusPixels divided by the horizontal resolution, with a
		// minimum of 6. For example, 400 units at resolution 8 gives 50.
		int z = (int) (zone.radiusPixels / GameApp.getSkinModel().getResolutionX());
		if (z < 6) z = 6;
		// Odd blink counts hide the rings, so each toggle makes them flash.
		if (alertState != 0 && (blinkCount & 1) == 1) return;
		// boundary
		g.setColor(0xff0000);
		// The arcs at z-1, z and z+1 together form a ring three pixels thick.
		g
				.drawArc(anchorX - (z - 1), anchorY - (z - 1), 2 * (z - 1),
						2 * (z - 1), 0, 360);
		g.drawArc(anchorX - z, anchorY - z, 2 * z, 2 * z, 0, 360);
		g.setColor(0xff0000);
		g.drawArc(anchorX - (z + 1), anchorY - (z + 1), 2 * (z + 1),
				2 * (z + 1), 0, 360);
	}

	/*********************** events ************************************************************************************/
	public void handle(MessageInfo item) {
		if (item == resizeCommand) {
			String zoneRadius = String.valueOf(zone.radius);
			TextInputForm dts = new TextInputForm("请输入半径(米)", zoneRadius, null,
					this, 0);
			GameApp.showPageOnStack(dts);
		} else if (item == deleteCommand) {
			// The layer is found by its overlay name and is assumed to be a ZoneLayer.
			ZoneLayer zl = (ZoneLayer) GameApp.getSkinModel().getOverlayByName(
					"`EFENCE_LAYER`");
			zl.removeZone(this);
			GameApp.restartDisplay();
		}
	}

	public void touchUpdate() {
		// check if blinking is needed.
		if (alertState != 0) {
			// Time comes from GameApp.startMillis. A toggle happens only after more than 500 ms,
			// so 61 toggles end the blink after roughly 30 seconds.
			if (GameApp.startMillis - lastBlinkTime > 500) {
				// toggle
				lastBlinkTime = GameApp.startMillis;
				blinkCount = blinkCount + 1;
				GameApp.restartDisplay();
				if (blinkCount > 60) {
					alertState = 0;
					blinkCount = 0;
				}
			}
		}
		super.touchUpdate();
	}

	/**
	 * Only an enabled sprite is hit-tested. The hit area is the band from z-2 to z+2. At the
	 * minimum z of 6 the whole disc counts, so small zones stay easy to tap.
	 */
	public boolean containsPoint(int x, int y) {
		if (shown == false) return false;
		int z = (int) (zone.radiusPixels / GameApp.getSkinModel().getResolutionX());
		if (z < 6) z = 6;
		int innerSq = (z - 2) * (z - 2);
		if (z == 6) innerSq = 0;
		int dist = (anchorX - x) * (anchorX - x)
				+ (anchorY - y) * (anchorY - y);
		if (dist >= innerSq && dist <= (z + 2) * (z + 2))
			return true;
		return false;
	}

	public void setAlertState(int state) {
		// Any state other than 1 or 2 is ignored. Both handled states restart the blink counter
		// and vibrate for 15000 ms.
		switch (state) {
		case 1:
			alertState = state;
			blinkCount = 0;
			lastBlinkTime = GameApp.startMillis;
			GameApp.getDisplay().vibrate(15000);
			break;
		case 2:
			alertState = state;
			lastBlinkTime = GameApp.startMillis;
			GameApp.getDisplay().vibrate(15000);
			blinkCount = 0;
			break;
		}
	}

	// text result
	public void onResult(int id, String value, Object data) {
		try {
			int radius = (int) Double.parseDouble(value);
			// Same accepted range as ZoneLayer; recalculate refreshes radiusPixels and the bounds
			// used by checkZones.
			if (radius > 10 && radius < 100000) {
				zone.radius = radius;
				zone.recalculate();
			} else if (radius <= 10)
				Utils.showMessage("请输入大于10的整数");
			else
				Utils.showMessage("请输入小于100000的整数");
		} catch (Exception e) {
			Utils.showMessage("请输入整数");
		}
	}

}
