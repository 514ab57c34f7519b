/**
 * Callback that, once complete, releases the AdBannerView it was built with.
 */
final class ReleaseTask implements Callback {
	private AdBannerView owner;

	ReleaseTask(AdBannerView owner) {
		this.owner = owner;
	}

	public final void onComplete() {
		owner.release();
	}

}
