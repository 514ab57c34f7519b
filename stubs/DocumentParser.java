// Stand-in for the in-app browser's UI library: the scrollable page that holds a document's content.
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class DocumentParser extends BrowserWidget {

	/** The up and down keys scroll the content */
	public boolean scrollable;

	/** The page fills the display */
	public boolean standalone = false;

	/** The content, item 0 */
	private final Vector items = new Vector();

	private int scrollY = 0;

	/** The flags are not used here */
	public DocumentParser(Container content, int flags, boolean scrollable) {
		this.scrollable = scrollable;
		setContent(content);
	}

	/** Shows new content from its top */
	void setContent(Container content) {
		content.parent = this;
		this.items.removeAllElements();
		this.items.addElement(content);
		this.scrollY = 0;
	}

	public BrowserWidget getItem(int index) {
		return (BrowserWidget) this.items.elementAt(index);
	}

	public void setCommandHandler(CommandHandler handler) {
		setCommandListener(handler);
	}

	public void setKeyHandler(BrowserKeyHandler handler) {
		setSelectionListener(handler);
	}

	/** The first command goes on the left soft key, the next on the right one */
	public void addCommand(Command command) {
		if (getPositiveCommand() == null) {
			setPositiveCommand(command);
		} else {
			setNegativeCommand(command);
		}
	}

	/** Down and up scroll by a page less one line */
	public void onKeyPressed(int keyCode) {
		if (!this.scrollable) {
			return;
		}
		BrowserWidget content = getItem(0);
		int step = Math.max(1, this.height - BrowserDisplay.getInstance().getTextFont().getHeight());
		if (keyCode == BrowserDisplay.downKey) {
			this.scrollY = Math.min(this.scrollY + step, Math.max(0, content.height - this.height));
		} else if (keyCode == BrowserDisplay.upKey) {
			this.scrollY = Math.max(0, this.scrollY - step);
		}
	}

	public void paint(Graphics g) {
		Container content = (Container) getItem(0);
		content.layout.layout(content);
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(0, 0, this.width, this.height);
		g.setColor(this.bgColor);
		g.fillRect(0, 0, this.width, this.height);
		g.translate(0, -this.scrollY);
		content.paint(g);
		g.translate(0, this.scrollY);
		if (this.scrollable && content.height > this.height) {
			g.setColor(this.fgColor);
			g.fillRect(this.width - 3, this.scrollY * this.height / content.height, 3, this.height * this.height / content.height);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
