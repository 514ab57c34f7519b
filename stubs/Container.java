// Stand-in for the in-app browser's UI library: a widget that holds child widgets and lays them out.
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Container extends BrowserWidget {

	public Vector children = new Vector();

	public LayoutManager layout;

	public Container(LayoutManager layout) {
		this.layout = layout;
	}

	public void add(BrowserWidget child) {
		child.parent = this;
		this.children.addElement(child);
	}

	/** Lays out the children and returns the size they cover */
	public int[] getContentSize() {
		this.layout.layout(this);
		return getDefaultSize();
	}

	/** The size the children cover where they stand */
	public int[] getDefaultSize() {
		int w = 0;
		int h = 0;
		for (int i = 0; i < this.children.size(); i++) {
			BrowserWidget child = (BrowserWidget) this.children.elementAt(i);
			w = Math.max(w, child.x + child.width);
			h = Math.max(h, child.y + child.height);
		}
		return new int[] { w, h };
	}

	public void paint(Graphics g) {
		g.setColor(this.bgColor);
		g.fillRect(0, 0, this.width, this.height);
		for (int i = 0; i < this.children.size(); i++) {
			BrowserWidget child = (BrowserWidget) this.children.elementAt(i);
			g.translate(child.x, child.y);
			child.paint(g);
			g.translate(-child.x, -child.y);
		}
	}
}
