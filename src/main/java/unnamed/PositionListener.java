/*
 * Receives position updates as latitude and longitude, and bounds rectangles.
 */
package unnamed;

public interface PositionListener {
    public void onPosition(double lat, double lng);
    public void onBounds(int x1, int y1, int x2, int y2, int width, int height);
} // PositionListener
