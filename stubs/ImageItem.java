// Stand-in for the in-app browser's UI library: a widget that shows an image.
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends BrowserWidget {

	private final Image image;

	public ImageItem(Image image, String label) {
		this.image = image;
		this.label = label;
	}

	public int[] getDefaultSize() {
		return new int[] { this.image.getWidth(), this.image.getHeight() };
	}

	/** The image is drawn at the top, placed across by the horizontal alignment */
	public void paint(Graphics g) {
		int anchor = getHorizontalAnchor();
		int x = anchor == 1 ? (this.width - this.image.getWidth()) / 2 : anchor == 2 ? this.width - this.image.getWidth() : 0;
		g.drawImage(this.image, x, 0, Graphics.LEFT | Graphics.TOP);
	}
}
