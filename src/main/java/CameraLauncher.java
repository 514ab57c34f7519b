/**
 * Callback with two outcomes: onResult receives an ImageCallback, onCancel takes no arguments.
 */
public interface CameraLauncher {

	public void onResult(ImageCallback content);

	public void onCancel();

}
