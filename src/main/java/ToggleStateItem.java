import java.util.Vector;

public final class ToggleStateItem extends SatellitePlot
	implements Ticker
{

	public ToggleStateItem(Vector route, Route path)
	{
		super(route, path);
	}

	public final boolean isRepeating()
	{
	  return false;
	}

	public final boolean isChecked()
	{
		return this.checked;
	}

	/**
	 * While the item is visible, each tick clears checked. Otherwise the tick leaves it
	 * unchanged.
	 */
	public final void tick()
	{
		if(!this.visible)
			return;

		if(this.checked)
		{
			this.checked = false;
		}
	}

	private boolean checked;
}
