/**
 * Contract for a canvas handler that takes pointer, key, soft-key, game-key and generic events,
 * each answered with a boolean, plus update ticks and visibility notices, and that can be attached
 * to a parent it later reports.
 */
public interface CanvasHandler extends WaypointListener,Stateful{
	boolean isKeyHeld(int key);
	boolean isActive();
	boolean onPointerPressed(int x, int y);
	boolean onPointerReleased(int x, int y);
	boolean onPointerDragged(int x, int y);
	boolean onKeyDown(int keyCode, int gameAction);
	boolean onKeyUp(int keyCode, int gameAction);
	boolean onKeyRepeat(int keyCode, int gameAction);
	boolean onSoftKey(int keyCode, int keyIndex);
	boolean onGameKey(int keyCode, int gameAction);
	boolean onEvent(int keyCode, int gameAction, int extra);
	boolean onAction(int action, int keyCode);
	boolean onUpdate();
	void onSetVisible(final Widget widget, final boolean visible);
	void onShowAll();
	void onHideAll();
	CanvasHandler getParent();
	boolean attachTo(final CanvasHandler widget);
}
