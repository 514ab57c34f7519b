import net.rim.blackberry.api.invoke.CameraArguments;
import net.rim.blackberry.api.invoke.Invoke;
import net.rim.device.api.io.file.FileSystemJournal;
import net.rim.device.api.ui.UiApplication;

/**
 * BlackBerry photo capture through the native camera: onResult keeps the picture listener, onCancel
 * starts watching the file system journal and opens the camera. JpegJournalListener hands the new
 * .jpg to the listener.
 */
public class PhotoCapture implements CameraLauncher {
	long lastUsn = 0;
	String imagePath = null;
	ImageCallback pictureListener = null;
	private JpegJournalListener journalListener = null;

	public final void onResult(ImageCallback content) {
		this.pictureListener = content;
	}

	public final void onCancel() {
		lastUsn = FileSystemJournal.getNextUSN();
		journalListener = new JpegJournalListener(this);
		UiApplication.getUiApplication().addFileSystemJournalListener(journalListener);
		Invoke.invokeApplication(Invoke.APP_TYPE_CAMERA, new CameraArguments());
	}

	final void stopWatching() {
		UiApplication.getUiApplication().removeFileSystemJournalListener(journalListener);
	}
}
