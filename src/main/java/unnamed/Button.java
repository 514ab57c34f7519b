/*
 * Touchable widget made of an icon or animation frames plus an optional text label, each placed
 * around an anchor point. layout turns the stored origin and anchor bits into the icon and label
 * rectangles, updateHitBox joins them into the inherited hitBox, and contains tests a point
 * against all three. isOverCenter marks the button pressed and sends the tap to a popup menu, a
 * listener or the owning screen. draw paints one frame and clears the pressed flag, so a press
 * shows highlighted for exactly one paint.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Button extends ScreenBase {
	public Object tag = null;
	public MenuPanel action = null;
	public boolean visible = true;
	public boolean enabled = true;
	public boolean showText = true;
	public boolean pressed = false;
	public int offsetX = 0;
	public int left = 0;
	public int top = 0;
	public int width = 0;
	public int height = 0;
	public int labelLeft = 0;
	public int labelTop = 0;
	public int labelWidth = 0;
	public int labelHeight = 0;
	/**
	 * Bits 0-1 pick horizontal placement (0 puts the left edge at the origin, 1 centers, 2 puts
	 * the right edge there) and bits 2-3 pick vertical placement (0 top, 4 center, 8 bottom).
	 */
	public int anchor = 0;
	/**
	 * Uses the same bit layout but places the label against the icon box: 0 before or above it, 1
	 * or 4 centered on it, 2 or 8 after or below it.
	 */
	public int labelAnchor = 0;
	public int originX = 0;
	public int originY = 0;
	public Image icon = null;
	public Image[] frames = null;
	public boolean animated = false;
	public int frameIndex = 0;
	public String text = null;
	/**
	 * A color of -1 is not painted. fillColor and borderColor paint the label box; backColor and
	 * outlineColor paint the whole hitBox.
	 */
	public int fillColor = -1;
	public int textColor = -1;
	public int borderColor = -1;
	public int backColor = -1;
	public int outlineColor = -1;
	/**
	 * Read from AppContext.font when the button is built; labelWidth and labelHeight are measured
	 * with this font.
	 */
	public Font font = AppContext.font;
	public boolean hideOnBusy = false;

	public Button(int id) {
		super(id);
	}

	/**
	 * Each of these setters re-runs layout with the last origin, so the change takes effect
	 * without the caller passing coordinates again.
	 */
	public final void setLabelAnchor(int newAnchor) {
		this.labelAnchor = newAnchor;
		layout(this.originX, this.originY);
	}

	public final void setAnchor(int newAnchor) {
		this.anchor = newAnchor;
		layout(this.originX, this.originY);
	}

	public final void setEnabled(boolean newState) {
		this.enabled = newState;
		layout(this.originX, this.originY);
	}

	public final int getCenterX() {
		return this.left + this.width / 2;
	}

	/**
	 * Stores the origin, then places the icon box and, when text is set, the label box. Anchor
	 * values of 3 (horizontal) or 12 (vertical) match no case and leave left or top unchanged.
	 * Example: left 10, width 20, labelWidth 30 and labelAnchor 1 give labelLeft 10 + 10 - 15 = 5.
	 */
	public final void layout(int centerX, int baseY) {
		this.originX = centerX;
		this.originY = baseY;
		switch (anchor & 3) {
		case 0:
			this.left = centerX;
			break;
		case 1:
			this.left = centerX - this.width / 2;
			break;
		case 2:
			this.left = centerX - this.width;
		}
		switch (anchor & 12) {
		case 0:
			this.top = baseY;
			break;
		case 4:
			this.top = baseY - this.height / 2;
			break;
		case 8:
			this.top = baseY - this.height;
		}
		// Label sizes come from setLabel or setText, which do not call layout, so layout must run
		// after them for the label box to move.
		if (this.text != null) {
			switch (labelAnchor & 3) {
			case 0:
				this.labelLeft = left - this.labelWidth;
				break;
			case 1:
				this.labelLeft = left + width / 2 - this.labelWidth / 2;
				break;
			case 2:
				this.labelLeft = left + width;
			}
			switch (labelAnchor & 12) {
			case 0:
				this.labelTop = top - this.labelHeight;
				break;
			case 4:
				this.labelTop = top + height / 2 - this.labelHeight / 2 - 1;
				break;
			case 8:
				this.labelTop = this.top + this.height;
			}
		}
	}

	/**
	 * Sets hitBox to the smallest rectangle that holds both the icon box and the label box.
	 * Example: an icon spanning 10..30 and a label spanning 5..35 give x 5 and width 30. It reads
	 * the positions computed by layout.
	 */
	public final void updateHitBox() {
		this.hitBox.x = (this.left < this.labelLeft ? this.left
				: this.labelLeft);
		this.hitBox.y = (this.top < this.labelTop ? this.top : this.labelTop);
		this.hitBox.width = ((this.left + this.width > this.labelLeft
				+ this.labelWidth ? this.left + this.width : this.labelLeft
				+ this.labelWidth) - this.hitBox.x);
		this.hitBox.height = ((this.top + this.height > this.labelTop
				+ this.labelHeight ? this.top + this.height : this.labelTop
				+ this.labelHeight) - this.hitBox.y);
	}

	/**
	 * A disabled button never hits. The icon box is widened by 2 pixels on every side with
	 * exclusive bounds, the label box counts only while showText is on, and the stored hitBox is
	 * tried last.
	 */
	public boolean contains(int px, int py) {
		if (!this.enabled) {
			return false;
		}
		if ((px < this.left + this.width + 2)
				&& (px > this.left - 2)
				&& (py < this.top + this.height + 2)
				&& (py > this.top - 2)) {
			return true;
		}
		if ((this.showText)
				&& (px < this.labelLeft + this.labelWidth)
				&& (px > this.labelLeft)
				&& (py < this.labelTop + this.labelHeight)
				&& (py > this.labelTop)) {
			return true;
		}
		if (this.hitBox.contains(px, py))
			return true;
		return false;
	}

	public final Rect getHitBox() {
		return this.hitBox;
	}

	public final void setHitBox(int x, int y, int width, int height) {
		this.hitBox.setBounds(x, y, width, height);
	}

	public final boolean isOverBottom(int px, int py) {
		return contains(px, py);
	}

	/**
	 * Empty hook that runs after the popup panel is shown; subclasses can override it.
	 */
	public void activate() {
	}

	/**
	 * On a hit, the button is marked pressed and the canvas refreshed, then the tap goes to
	 * exactly one target. That is the popup action panel (shown at the touch point, added to the
	 * current Screen, then activate), otherwise the listener, otherwise the owning screen.
	 */
	public final boolean isOverCenter(int px, int py) {
		boolean found = false;
		if (contains(px, py)) {
			found = true;
			this.pressed = true;
			AppContext.refreshCanvas();
			if (this.action != null) {
				this.action.screen = ((Screen) AppContext.canvas);
				this.action.showAt(new Point(px, py));
				((Screen) AppContext.canvas).addWidget(this.action, true);
				activate();
			} else if (this.listener != null) {
				this.listener.onCommand(this);
			} else if (this.screen != null) {
				this.screen.onCommand(this);
			}
		}
		return found;
	}

	/**
	 * Sizes the icon box from the image, or 0 by 0 for null, then re-runs layout.
	 */
	public final void setIcon(Image newIcon) {
		this.icon = newIcon;
		if (this.icon != null) {
			this.width = this.icon.getWidth();
			this.height = this.icon.getHeight();
		} else {
			this.width = 0;
			this.height = 0;
		}
		layout(this.originX, this.originY);
	}

	/**
	 * The backColor argument becomes fillColor and outlineColor becomes borderColor. A null label
	 * clears text but keeps the old colors, anchor and sizes. The width gets 2 extra pixels to
	 * match the 2-pixel text inset in draw.
	 */
	public final void setLabel(String label, int color, int backColor,
			int outlineColor, int anchor) {
		this.text = label;
		if (this.text != null) {
			this.textColor = color;
			this.labelAnchor = anchor;
			this.borderColor = outlineColor;
			this.fillColor = backColor;
			this.labelWidth = (this.font.stringWidth(label) + 2);
			this.labelHeight = this.font.getHeight();
		}
		caption = this.text;
	}

	public final void setColors(int backColor, int borderColor) {
		this.backColor = backColor;
		this.outlineColor = borderColor;
	}

	public final void setTextColors(int textColor, int backColor,
			int borderColor) {
		this.textColor = textColor;
		this.fillColor = backColor;
		this.borderColor = borderColor;
	}

	/**
	 * Same as setLabel but keeps the colors and anchor; the label box is not re-placed here
	 * either.
	 */
	public final void setText(String newText) {
		this.text = newText;
		if (this.text != null) {
			this.labelWidth = (this.font.stringWidth(newText) + 2);
			this.labelHeight = this.font.getHeight();
		}
		caption = this.text;
	}

	/**
	 * Nothing is drawn while the button is disabled or hidden, or when hideOnBusy is set and
	 * AppContext.isTimedOut() is true.
	 */
	public void draw(Graphics g) {
		if (!this.enabled) {
			return;
		}
		if (!this.visible) {
			return;
		}
		if (this.hideOnBusy) {
			if (AppContext.isTimedOut()) {
				return;
			}
		}
		if (this.backColor != -1) {
			g.setColor(this.backColor);
			g.fillRect(this.hitBox.x, this.hitBox.y, this.hitBox.width,
					this.hitBox.height);
		}
		if (this.outlineColor != -1) {
			g.setColor(this.outlineColor);
			g.drawRect(this.hitBox.x, this.hitBox.y, this.hitBox.width,
					this.hitBox.height);
		}
		// A pressed label fill turns red, or white when the text itself is red, so the text stays
		// readable. pressed is reset on every draw.
		int usedColor = this.fillColor;
		if (this.pressed) {
			usedColor = 0xFF0000;
			if (this.textColor == usedColor) {
				usedColor = 0xFFFFFF;
			}
		}
		this.pressed = false;

		g.setColor(0xFF0000);
		if ((this.icon != null) || (this.frames != null) || (this.text != null)
				|| (this.hitBox == null)) {
			// Skips drawing only when both the icon box and the label box lie wholly off screen.
			if ((((this.top > AppContext.getScreenHeight())
					|| (this.left > AppContext.getScreenWidth())
					|| (this.top < -this.height) || (this.left < -this.width)) && (((this.labelTop > AppContext
					.getScreenHeight())
					|| (this.labelLeft > AppContext.getScreenWidth())
					|| (this.labelTop < -this.labelHeight) || (this.labelLeft < -this.labelWidth))))) {
				return;
			}
			// Frames take precedence over icon. An animated button advances one frame per draw and
			// wraps, so with 3 frames the index runs 1, 2, 0, 1 and so on. Otherwise frame 0 is
			// always shown.
			if (this.frames != null) {
				if (this.animated) {
					this.frameIndex = (this.frameIndex + 1);
					if (this.frameIndex >= this.frames.length)
						this.frameIndex = 0;
				} else {
					this.frameIndex = 0;
				}
				g.drawImage(this.frames[this.frameIndex], this.left, this.top, Graphics.TOP | Graphics.LEFT);
			} else if (this.icon != null) {
				g.drawImage(this.icon, this.left, this.top, Graphics.TOP | Graphics.LEFT);
			}
			if ((this.showText) && (this.text != null)) {
				g.setFont(this.font);
				if (usedColor != -1) {
					g.setColor(usedColor);
					g.fillRect(this.labelLeft, this.labelTop, this.labelWidth,
							this.labelHeight);
				}
				if (this.borderColor != -1) {
					g.setColor(this.borderColor);
					g.drawRect(this.labelLeft, this.labelTop, this.labelWidth,
							this.labelHeight);
				}
				g.setColor(this.textColor);
				g.drawString(this.text, this.labelLeft + 2, this.labelTop, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			g.setColor(usedColor);
			if (usedColor != -1) {
				g.fillRect(this.hitBox.x, this.hitBox.y, this.hitBox.width,
						this.hitBox.height);
			}
		}
	}
}
