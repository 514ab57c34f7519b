/*
 * Callback interface that delivers an image's raw bytes together with its lcdui Image.
 */
import javax.microedition.lcdui.Image;

public interface ImageCallback {
	public void onImageReady(byte[] imageData, Image image);
}
