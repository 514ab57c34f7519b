import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class CameraPage extends ButtonForm {
	public ImageCallback callback = null;

	public final MenuNode captureCommand = new MenuNode(
			"拍照");
	public final MenuNode nextCommand = new MenuNode(
			"下一步");

	public byte[] imageData = null;
	public int imageWidth = 0;
	public int imageHeight = 0;
	public Image preview = null;
	public String imageName = "";
	public Player player;
	public VideoControl videoControl;

	public CameraPage(ItemCounter parent,
			ImageCallback callback) {
		super("取景", parent);
		this.callback = callback;
		removeItem(captureCommand);
	}

	/**
	 * On show the camera's video plays straight onto the canvas over the viewport.
	 */
	public final void onHide() {
		try {
			if (player == null) {
				player = Manager.createPlayer("capture://video");
				player.realize();
				videoControl = (VideoControl) player.getControl("VideoControl");
				if (videoControl != null) {
					videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, getRoot());
					videoControl.setDisplayLocation(viewport.left, viewport.top);
					imageWidth = viewport.width;
					imageHeight = viewport.height;
					videoControl.setDisplaySize(imageWidth, imageHeight);
					videoControl.setVisible(true);
				}
				player.start();
			}
		} catch (Exception e) {
			GameApp.hookResume();
		}
	}

	/**
	 * 拍照 stills the video on a snapshot and offers 下一步; pressed again it drops the snapshot and
	 * plays the video again. 下一步 closes the page and hands the snapshot to the callback.
	 */
	public final void handle(MessageInfo item) {
		try {
			if (item == captureCommand) {
				if (preview == null) {
					imageData = videoControl.getSnapshot(GameApp.skinName);
					preview = Utils.scaleImage(Image.createImage(imageData, 0, imageData.length),
							imageWidth, imageHeight);
					player.stop();
					removeItem(nextCommand);
				} else {
					imageData = null;
					preview = null;
					player.start();
					addItem(nextCommand);
				}
				return;
			} else if (item == nextCommand) {
				close();
				callback.onImageReady(imageData, preview);
				return;
			}
		} catch (Exception e) {
			GameApp.hookResume();
		}
		super.handle(item);
	}

	public final boolean canClose() {
		if (player != null) {
			player.close();
		}
		return true;
	}

	public final void paintSelf(Graphics g) {
		super.paintSelf(g);
		if (preview != null) {
			g.drawImage(preview, viewport.left, viewport.top, Graphics.LEFT | Graphics.TOP);
		}
	}
}
