public final class ToggleStateItem extends SatellitePlot
	implements Ticker
{

	public final boolean isRepeating()
	{
	  return false;
	}

	public final boolean isChecked()
	{
		return this.checked;
	}

	/**
	 * While Palette.enabled is on, each tick clears checked. Otherwise the tick leaves it
	 * unchanged.
	 */
	public final void tick()
	{
		if(!Palette.enabled)
			return;

		if(this.checked)
		{
			this.checked = false;
		}
	}

	private boolean checked;
}
