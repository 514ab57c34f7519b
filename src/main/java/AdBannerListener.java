final class AdBannerListener implements Callback {
	private AdBannerView owner;

	AdBannerListener(AdBannerView owner) {
		this.owner = owner;
	}

	/**
	 * Repaints the owning banner view once the new ad has arrived.
	 */
	public final void onComplete() {
		owner.reset();
	}

}
