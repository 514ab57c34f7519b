/**
 * One-method notification that work has completed; AdBanner calls it after handling an ad
 * response.
 */
public interface Callback
{
	public void onComplete();

}
