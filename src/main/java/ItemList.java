/**
 * Contract for a screen part holding route items: items are created, added, hidden, looked up by
 * position or selection, cleared or closed, and tied to a TrackManager owner.
 */
public interface ItemList extends ScreenPart{
	RouteOptions createItem(int X, int Y, String caption, MapLayer
			itemLineColor, String name, boolean selected, boolean 

enabled, boolean visible);
	void setPosition(int Xaxis, int Yaxis);
	void addItem(RouteOptions item);
	void setVisible(int itemIndex, int drawnWidth, boolean 
	visible);
	MapLayer itemAt(int Xpos, int Ypos);
	RouteOptions selectedItem();
	void clearItems();
	RouteOptions getActiveRoute();
	void closeRoute(RouteOptions item);
	void setOwner(TrackManager owner);
}
