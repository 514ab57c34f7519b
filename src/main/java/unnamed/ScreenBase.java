/*
 * Base widget with a hit rectangle, an optional list of child widgets and a root that pause and
 * setState forward to when it is not this object. draw and reset recurse into the children, which
 * must be ScreenBase instances. Most hit tests reduce to contains on hitBox, while isOverBottom
 * and isOverCenter answer false unless overridden.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class ScreenBase extends Action implements Playable {

	public Screen screen;
	public Rect hitBox = new Rect();
	public Playable root;
	public Vector children;

	public ScreenBase() {
		this.screen = null;
		this.root = this;
		this.children = null;
	}

	public ScreenBase(int size) {
		super(size);
		this.screen = null;
		this.root = this;
		this.children = null;
	}

	public void resume() {
	}

	/**
	 * Requests a repaint of the owning screen, then forwards to root when root is another object.
	 */
	public void pause() {
		if (this.screen != null) {
			this.screen.requestRepaint();
		}
		if (this.root != this) {
			this.root.pause();
		}
	}

	/**
	 * When children exist, only they are drawn, in vector order, so later children paint over
	 * earlier ones.
	 */
	public void draw(Graphics g) {
		if (this.children != null) {
			for (int i = 0; i < this.children.size(); ++i) {
				((ScreenBase) (this.children.elementAt(i))).draw(g);
			}
			return;
		}
	}

	public void reset() {
		if (this.children != null) {
			for (int i = 0; i < this.children.size(); ++i) {
				((ScreenBase) (this.children.elementAt(i))).reset();
			}
			return;
		}
	}

	public boolean contains(int x, int y) {
		return this.hitBox.contains(x, y);
	}

	public void setState(int state) {
		if (this.root != this) {
			this.root.setState(state);
		}
	}

	public boolean isPlaying() {
		return false;
	}

	public boolean isOverLeft(int x, int y) {
		if (contains(x, y))
			return true;
		return false;
	}

	public boolean isOverBottom(int x, int y) {
		return false;
	}

	public final boolean isOverRight(int x, int y) {
		if (contains(x, y))
			return true;
		return false;
	}

	public boolean isOverTop(int x, int y) {
		if (contains(x, y))
			return true;
		return false;
	}

	public boolean isOverCenter(int x, int y) {
		return false;
	}

	public void onCommand(Action command) {
	}

	public boolean isDragging(int x, int y) {
		if (this.contains(x, y)) {
			return true;
		}
		return false;
	}

	public final boolean isPressedAt(int x, int y) {
		if (this.contains(x, y)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the first child, in vector order, whose contains hits; failing that, this widget if
	 * it contains the point; otherwise null.
	 */
	public final Playable findTarget(int x, int y) {
		boolean found = false;
		if (children != null) {
			for (int i = 0; i < children.size(); ++i) {
				found = ((ScreenBase) (children.elementAt(i)))
						.contains(x, y);
				if (found)
					return (ScreenBase) (children.elementAt(i));
			}
		}
		if (this.contains(x, y)) {
			return this;
		}
		return null;
	}
}
