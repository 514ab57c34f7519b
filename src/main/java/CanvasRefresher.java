/**
 * Calls reset() on its AdCanvas when that canvas's banner reports a handled ad response.
 */
final class CanvasRefresher implements Callback
{
	private AdCanvas owner;
	
	CanvasRefresher( AdCanvas owner )
	{
		this.owner = owner;
	}
	
	public final void onComplete()
	{
		this.owner.reset();
	}
}
