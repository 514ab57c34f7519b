import javax.microedition.lcdui.Image;

public class CameraPage extends ButtonForm {
	public ImageCallback callback = null;

	public final MenuItem2 captureCommand = new MenuItem2(
			"拍照");
	public final MenuItem2 nextCommand = new MenuItem2(
			"下一步");

	public byte[] imageData = null;
	public int imageWidth = 0;
	public int imageHeight = 0;
	public Image preview = null;
	public String imageName = "";

	public CameraPage(ItemCounter parent,
			ImageCallback callback) {
		super("取景", parent);
		this.callback = callback;
	}
}
