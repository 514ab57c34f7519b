/**
 * Receives key press and release notifications, each with a key code.
 */
public interface KeyEventListener {
	void keyPressed(int keyCode);
	void keyReleased(int keyCode);
}
