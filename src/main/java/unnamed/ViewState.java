/*
 * Holds view flags and a scroll position, all starting false or zero.
 */
package unnamed;

public final class ViewState
{
	public boolean dirty;
	public boolean loaded;
	public int scrollX;
	public int scrollY;
	public int pageIndex;
	
	public ViewState()
	{
		dirty = false;
		loaded = false;
		scrollX = 0;
		scrollY = 0;
		pageIndex = 0;
	}
}
