/**
 * Saves the byte data captured at construction as a new track named by the dialog's result; null
 * or empty names are ignored, and the name is not trimmed.
 */
final class TrackSaveCallback implements ResultCallback {
	private TrackManager controller;

	private final byte[] data;

	TrackSaveCallback(TrackManager controller, byte[] data) {
		this.controller = controller;
		this.data = data;
	}

	public final void onResult(int reason, String r, Object data) {
		if (r == null || "".equals(r)) {
			return;
		}
		controller.putBytes(r, this.data);
	}
}
