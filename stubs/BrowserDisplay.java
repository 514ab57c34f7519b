// Stand-in for the in-app browser's UI library: the display, a Canvas that shows the current page widget and routes keys and commands to it.
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BrowserDisplay extends Canvas {

	/** Key codes of the soft keys and the navigation keys */
	public static int leftMenuKey;
	public static int rightMenuKey;
	public static int leftKey;
	public static int upKey;
	public static int rightKey;
	public static int downKey;
	public static int enterKey;

	private static BrowserDisplay instance = null;

	private static ConfigStore config = null;

	/** The page filling the screen above the soft key bar */
	private DocumentParser page = null;

	/** Widgets shown over the page, each with the key that dismisses it (overlayKeys) */
	private final Vector overlays = new Vector();
	private final Vector overlayKeys = new Vector();

	private BrowserWidget focusedWidget = null;

	private boolean busy = false;

	/** 2 once the browser is closing; keys are no longer routed then */
	private int state = 0;

	/** Text size: 0 medium, 1 small, 2 large */
	private int displayMode = 0;

	private BrowserDisplay() {
	}

	/** Creates the display and makes it the current screen */
	public static BrowserDisplay create(Display display) {
		instance = new BrowserDisplay();
		display.setCurrent(instance);
		return instance;
	}

	public static BrowserDisplay getInstance() {
		return instance;
	}

	public static BrowserDisplay current() {
		return instance;
	}

	/** The theme; an empty one until loadTheme has read one */
	public static ConfigStore getConfig() {
		if (config == null) {
			config = new ConfigStore();
		}
		return config;
	}

	public static void loadTheme(ResourceUrl url) throws IOException {
		ConfigStore store = new ConfigStore();
		InputStream in = url.openStream();
		try {
			store.load(in);
		} finally {
			in.close();
		}
		config = store;
	}

	public void setPage(DocumentParser page) {
		this.page = page;
		setFocusedWidget(page);
	}

	/** The top widget shown: the last overlay, else the page */
	public BrowserWidget getCurrent() {
		if (this.overlays.size() > 0) {
			return (BrowserWidget) this.overlays.lastElement();
		}
		return this.page;
	}

	public BrowserWidget getCurrentWidget() {
		return this.focusedWidget;
	}

	/** Shows the widget over the page, sized to its preferred or default size, until sendKey(key) */
	public void showWidget(BrowserWidget widget, int key) {
		if (widget instanceof Container) {
			((Container) widget).layout.layout((Container) widget);
		} else {
			int[] size = widget.getPreferredSize();
			if (size == null) {
				size = widget.getDefaultSize();
			}
			widget.width = size[0];
			widget.height = size[1];
		}
		this.overlays.addElement(widget);
		this.overlayKeys.addElement(new Integer(key));
		repaint();
	}

	public void setFocusedWidget(BrowserWidget widget) {
		if (this.focusedWidget != null) {
			this.focusedWidget.setFocused(false);
		}
		this.focusedWidget = widget;
		if (widget != null) {
			widget.setFocused(true);
		}
		repaint();
	}

	/** Removes the widgets that were shown with this key */
	public void sendKey(int key) {
		for (int i = this.overlays.size() - 1; i >= 0; i--) {
			if (((Integer) this.overlayKeys.elementAt(i)).intValue() == key) {
				this.overlays.removeElementAt(i);
				this.overlayKeys.removeElementAt(i);
			}
		}
		repaint();
	}

	/** Removes the shown widget that holds this widget */
	void close(BrowserWidget widget) {
		while (widget.parent != null) {
			widget = widget.parent;
		}
		int i = this.overlays.indexOf(widget);
		if (i >= 0) {
			this.overlays.removeElementAt(i);
			this.overlayKeys.removeElementAt(i);
		}
		repaint();
	}

	/** The soft key labels are read when painting, so a repaint shows the new ones */
	public void commandsChanged(BrowserWidget widget) {
		repaint();
	}

	/** An image of the screen as it is painted now; the flag is not used here */
	public Image captureScreen(boolean flag) {
		Image image = Image.createImage(getWidth(), getHeight());
		paint(image.getGraphics());
		return image;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
		repaint();
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getDisplayMode() {
		return this.displayMode;
	}

	public void setDisplayMode(int mode) {
		this.displayMode = mode;
		repaint();
	}

	/** Drops the page and the shown widgets; the next create makes a new display */
	public void release() {
		this.page = null;
		this.focusedWidget = null;
		this.overlays.removeAllElements();
		this.overlayKeys.removeAllElements();
		if (instance == this) {
			instance = null;
		}
	}

	/** The font for page text in the current display mode */
	Font getTextFont() {
		int size = this.displayMode == 1 ? Font.SIZE_SMALL : this.displayMode == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
	}

	/** The widget whose positive (or negative) command the soft key fires: the focused one or its nearest parent with one, else the page */
	private BrowserWidget commandOwner(boolean positive) {
		for (BrowserWidget w = this.focusedWidget; w != null; w = w.parent) {
			if ((positive ? w.getPositiveCommand() : w.getNegativeCommand()) != null) {
				return w;
			}
		}
		if (this.page != null && (positive ? this.page.getPositiveCommand() : this.page.getNegativeCommand()) != null) {
			return this.page;
		}
		return null;
	}

	protected void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		ConfigStore theme = getConfig();
		Font font = Font.getDefaultFont();
		int barHeight = font.getHeight() + 4;
		g.setClip(0, 0, w, h);
		g.setColor(theme.getInt("bg.color"));
		g.fillRect(0, 0, w, h);
		if (this.page != null) {
			this.page.x = 0;
			this.page.y = 0;
			this.page.width = w;
			this.page.height = h - barHeight;
			this.page.paint(g);
		}
		for (int i = 0; i < this.overlays.size(); i++) {
			BrowserWidget overlay = (BrowserWidget) this.overlays.elementAt(i);
			g.setClip(0, 0, w, h);
			g.translate(overlay.x, overlay.y);
			overlay.paint(g);
			g.translate(-overlay.x, -overlay.y);
		}
		// soft key bar
		g.setClip(0, 0, w, h);
		g.setColor(theme.getInt("fg.color"));
		g.fillRect(0, h - barHeight, w, barHeight);
		g.setColor(theme.getInt("bg.color"));
		g.setFont(font);
		BrowserWidget left = commandOwner(true);
		BrowserWidget right = commandOwner(false);
		if (left != null) {
			g.drawString(left.getPositiveCommand().getLabel(), 2, h - 2, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (right != null) {
			g.drawString(right.getNegativeCommand().getLabel(), w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
		}
		if (this.busy) {
			g.drawString("...", w / 2, h - 2, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	/**
	 * The soft keys fire the positive and negative commands on their own threads; enter fires the
	 * focused widget's default command; other keys go to the focused widget and its key handler.
	 */
	protected void keyPressed(int keyCode) {
		if (this.state == 2) {
			return;
		}
		if (keyCode == leftMenuKey || keyCode == rightMenuKey) {
			BrowserWidget owner = commandOwner(keyCode == leftMenuKey);
			if (owner != null && owner.commandListener != null) {
				if (keyCode == leftMenuKey) {
					new PrimaryCommandThread(this, owner).start();
				} else {
					new SecondaryCommandThread(this, owner).start();
				}
			}
			return;
		}
		BrowserWidget target = this.focusedWidget != null ? this.focusedWidget : this.page;
		if (target == null) {
			return;
		}
		if (keyCode == enterKey && target.defaultCommand != null && target.commandListener != null) {
			Command c = target.defaultCommand;
			target.commandListener.handleCommand(c, target);
		} else {
			target.onKeyPressed(keyCode);
			target.dispatchKey(keyCode);
		}
		repaint();
	}
}
