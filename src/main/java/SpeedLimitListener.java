/**
 * Receives the speed limit picked from the list; the row text is the limit in km/h.
 */
final class SpeedLimitListener implements ChoiceListener {
	public final boolean onChoice(int id, int index, final Object data) {
		GameApp.getMapView().setSpeed(Integer.parseInt((String) data));
		return true;
	}

	public final void onCancel() {
	}
}
