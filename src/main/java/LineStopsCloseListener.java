/**
 * Draw hooks for the route overlay that LineStopsPage shows; the draw callbacks do nothing, and
 * clear restores the route caption and sets overlayIndex back to -1.
 */
final class LineStopsCloseListener implements DrawListener {
    LineStopsCloseListener(LineStopsPage page) {
        this.page = page;
    }

    private LineStopsPage page;

    public final void drawForeground(MapLayer layer, int value) {
    }

    public final void drawBackground(MapLayer layer, int value) {
    }

    public final void drawOverlay(MapLayer layer, int value) {
    }

    public final void drawRegion(int x, int y, MapLayer layer, int height, int style, MenuNode button) {
    }

    public final void clear() {
        page.showMapButton.setTitle("显示路线图");
        page.overlayIndex = -1;
    }
}
