/**
 * Paces a repeating action against the shared GameApp.startMillis clock: checkDue reports true and
 * restarts the wait once more than interval has passed, backoff lengthens the wait and reset
 * returns it to the minimum.
 */
public final class BackoffTimer {
	public BackoffTimer( int min_interval, int max_interval ) {
		minInterval = 5000;
		maxInterval = 120000;
		lastTime = GameApp.startMillis;
		minInterval = min_interval;
		maxInterval = max_interval;
		interval = min_interval;
	}

	public BackoffTimer() {
		minInterval = 5000;
		maxInterval = 120000;
		lastTime = GameApp.startMillis;
		interval = minInterval;
	}

	public final boolean checkDue() {
		if( GameApp.startMillis - lastTime > interval ) {
			lastTime = GameApp.startMillis;
			return true;
		}
		return false;
	}

	public final void reset() {
		interval = minInterval;
	}

	public final void backoff() {
		if( interval > maxInterval ) {
			interval = maxInterval;
		} else if( interval < maxInterval ) {
			// Grows by half plus 1000, so 5000 becomes 8500; one step may pass maxInterval, and
			// the next call then clamps it back down.
			interval = interval + ( interval / 2 ) + 1000;
		}
	}

	public int interval;
	public long lastTime;
	private int minInterval;
	private int maxInterval;
}
