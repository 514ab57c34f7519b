/**
 * Models a circular alert area around a copied center waypoint. It keeps the radius, its map-unit
 * size, a square bounding box, and the last inside/outside state that ZoneLayer tracks.
 */
public final class AlertZone {
	int radiusPixels;
	int radius;
	Waypoint center;
	IntRect bounds = new IntRect();
	int state = 0; // 0: not yet known, 1: inside, 2: outside

	// 1. create a zone:
	public AlertZone(Waypoint at, int r) {
		center = at.copy();
		this.radius = r;
		recalculate();
	}

	/********************************* methods *********************************************/
	final void recalculate() {
		// Converts the radius by measuring the distance across a 1000-unit x offset. For example,
		// realDist 2.0 and radius 500 give radiusPixels 250, a box starting 250 left of and above
		// the center, 500 wide and 500 high.
		Waypoint wpTL = center.copy(), wpBR = center.copy();
		wpBR.x -= 1000;
		wpTL.changeState((byte) 1);
		wpBR.changeState((byte) 1);
		double realDist = GameApp.getSkinModel().distance(wpTL.y, wpTL.x, wpBR.y,
				wpBR.x);
		radiusPixels = (int) ((double) radius / realDist);
		bounds.left = center.x - radiusPixels;
		bounds.top = center.y - radiusPixels;
		bounds.width = radiusPixels << 1;
		bounds.height = radiusPixels << 1;
	}

}
