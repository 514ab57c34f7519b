/*
 * Pointer and action handler that can also report, pause, resume and reset playback.
 */
package unnamed;

public interface Playable extends PointerHandler, ActionListener {

	boolean isPlaying();
	void pause();
	void resume();
	void reset();

}
