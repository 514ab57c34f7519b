/*
 * Collects a description and an optional photo for a new marked point. Photo data arrives through
 * onImageReady, which keeps the raw bytes and shows a preview in the photo row. The add button
 * passes the description text and those bytes to the settings store and closes the form. The
 * camera menu item either loads a class by name, on BlackBerry when no skin name is set, or pushes
 * a CameraPage that reports back to this form.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

public final class AddPointForm extends ListPanel implements ImageCallback {

	private InputBox descriptionField = new InputBox("描述", "", 16, 8);
	private InfoRow photoField = new InfoRow("照片", null, 3, "照片");
	private InputBox extraField = new InputBox("", "", 0, 32);
	private Button saveButton = new Button(" 增加 ");
	private MenuNode takePhotoCommand = new MenuNode("拍照");

	/**
	 * Stays null until an image arrives, and is saved as is, so a point added without a photo is
	 * stored with null bytes.
	 */
	private byte[] photoBytes = null;

	/********************************* constructor ***************************************************************/
	public AddPointForm(ItemCounter counter) {
		super("增加标记", counter);
		addChild(descriptionField);
		addChild(photoField);
		addChild(extraField);
		addChild(saveButton);
		addMenuItem(takePhotoCommand);
		sender = this;
	}

	/********************************* public methods ************************************************************/
	public void onHide() {
		unfocusChild((CanvasHandler) descriptionField);
	}

	/********************************* events ************************************************************************/
	public void onImageReady(byte[] data, Image image) {
		try {
			photoBytes = data;
			if (photoBytes != null) {
				// When only bytes are supplied, they are decoded and scaled to the form's bounds.
				// If decoding fails, the exception is caught, the preview is left unchanged, and
				// photoBytes still holds the new data.
				if (image == null) {
					Image orig = Image.createImage(new ByteArrayInputStream(
							photoBytes));
					image = Utils.scaleImage(orig, bounds.width,
							bounds.height);
					photoField.setValueImage(image);
				} else {
					photoField.setValueImage(image);
				}
			}
		} catch (Exception ex) {
			GameApp.hookResume();
		}
	}

	public void handle(MessageInfo item) {
		if (item == saveButton) {
			GameApp.getSettingsStore().putBytesRaw(descriptionField.getText(), photoBytes);
			exit();
		} else if (item == takePhotoCommand) {
			// The skin name counts as unset when it is null or is the literal text "null".
			if (GameApp.isBlackBerry() && (GameApp.skinName==null || "null".equals(GameApp.skinName))) {
				try {
					// The class is loaded by name; if loading or the cast fails, the stack trace
					// is printed and no camera opens.
					CameraLauncher capture = (CameraLauncher) Class.forName(
							"PhotoCapture").newInstance();
					capture.onResult(this);
					capture.onCancel();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				GameApp.showPageOnStack(new CameraPage(this, this));
			}
		} else
			super.handle(item);
	}
}
