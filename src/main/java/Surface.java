/**
 * Extends Refreshable with drawing of an item or its focus at a y offset, event handling, item
 * count, emptiness and model access, an item array setter, clearing, activation and connection.
 */
public interface Surface extends Refreshable {
	public void drawItem(Item item, int y);
	public void drawItemFocus(Item item, int y);
	
	/**
	 * Handles the input event.
	 *
	 * @param event  Input event.
	 */
	public void handleEvent(Event event);
	
	public GpsFix wrapItem(GpsFix item);
	
	public Waypoint getModel();
	
	public int getCount();
	
	public void setItems(MapOptions[] value);
	
	public boolean isEmpty();
	
	public void ensureConnected();
	
	public void clear() ;
	
	public void setActive(boolean active);
	
	public GpsLocationPin getFont();
	
	public boolean isVisible();
	
}
