/*
 * Base scrollable widget with an optional title bar, a viewport below the title, and a 5-pixel
 * scroll bar along the right edge. scrollOffset counts the pixels scrolled, and subclasses
 * override scrollBy to move their content, since the base version does nothing. With no items, the
 * up and down keys scroll by half a viewport and clamp to the content; with items, they go to
 * Widget focus handling. Pointer movement scrolls when it is mostly vertical. paintSelf draws the
 * background, title, border and scroll bar, then leaves the clip on the content area for
 * subclasses.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollArea extends Widget {
	public int titleHeight = 0;
	public Font font = GameApp.font;
	protected int scrollBarWidth = 0;
	public IntRect viewport = new IntRect(0, 0, 0, 0);
	public IntRect scrollBarRect = new IntRect(0, 0, 0, 0);
	public String title = null;
	int scrollOffset = 0;
	private int borderColor = 0x00b0b0b0;
	private int scrollBarColor = 0x00646464;
	private int dragStartX = -1;
	private int dragStartY = -1;
	protected int contentHeight = 0;
	public Vector items = new Vector();

	public ScrollArea(String title) {
		this.title = title;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public void setBoundsRect(int x, int y, int width, int height) {
		super.setBoundsRect(x, y, width, height);
		scrollBarWidth = 5;
		// titleHeight is set only for a non-empty title and is never reset to 0 here.
		if (title != null && !"".equals(title)) {
			this.titleHeight = font.getHeight() + 2;
		}
        // The viewport starts below the title and fills the rest of the bounds; the scroll bar
        // spans the same height at the right edge.
        viewport.setBounds(x,y+titleHeight,width,height-titleHeight);
        scrollBarRect.setBounds(x+width-scrollBarWidth,viewport.top,scrollBarWidth,viewport.height);
	}

	public boolean isKeyHeld(int keyCode) {
		if (keyCode == KeyMap.upKey) {
			// With items present, the key moves focus instead of scrolling.
			if (items.size() > 0) {
				return super.isKeyHeld(keyCode);
			}
			// Steps up half a page, then clamps at 0; with viewport height 200 and offset 60, the
			// offset goes to -40 and is then pulled back by 40 to 0.
			if (scrollOffset > 0) {
				scrollOffset += -viewport.height / 2;
				scrollBy(0, -viewport.height / 2);
			}
			if (scrollOffset < 0) {
				int delta = -scrollOffset;
				scrollOffset = 0;
				scrollBy(0, delta);
			}
		} else if (keyCode == KeyMap.downKey) {
			if (items.size() > 0) {
				return super.isKeyHeld(keyCode);
			}
			// With content 500, viewport 200 and offset 250, the offset goes up by 100 to 350,
			// then is clamped back by 50 to 300.
			if (scrollOffset + viewport.height < contentHeight) {
				scrollOffset += viewport.height / 2;
				scrollBy(0, viewport.height / 2);
			}
			if (scrollOffset + viewport.height > contentHeight) {
				// Math.max keeps the offset at 0 when the content is shorter than the viewport.
				int delta = Math.max(0, contentHeight - viewport.height) - scrollOffset;
				scrollOffset += delta;
				scrollBy(0, delta);
			}
		} else {
			return super.isKeyHeld(keyCode);
		}
		reset();
		return true;
	}

	public final boolean onUpdate() {
		return true;
	}

	public final boolean onPointerReleased(int x, int y) {
		// Stores the start point that the pressed and dragged handlers measure movement from.
		this.dragStartX = x;
		this.dragStartY = y;
		return true;
	}

	public final boolean onEvent(int eventType, int semanticId, int delta) {
		// A positive delta scrolls down and any other value scrolls up, reusing the key paths.
		if (delta > 0) {
			isKeyHeld(KeyMap.downKey);
		} else {
			isKeyHeld(KeyMap.upKey);
		}
		return true;
	}

	public final boolean onPointerPressed(int x, int y) {
		// Only movement that is at least as vertical as it is horizontal scrolls; dragging the
		// content down lowers scrollOffset.
		if (Math.abs(x - dragStartX) <= Math.abs(y
				- this.dragStartY)) {
			int oldScrollOffset = scrollOffset;
			scrollOffset -= y - this.dragStartY;
			this.dragStartY = y;
			// The upper clamp runs first and the lower clamp last, so content shorter than the
			// viewport ends at offset 0.
			if (scrollOffset + viewport.height > contentHeight) {
				scrollOffset = contentHeight - viewport.height;
			}
			if (scrollOffset < 0) {
				scrollOffset = 0;
			}
			scrollBy(0, scrollOffset - oldScrollOffset);
		}
		reset();
		return true;
	}

	public final boolean onPointerDragged(int x, int y) {
		// Unlike onPointerPressed, the start point is not advanced here.
		if (Math.abs(x - dragStartX) <= Math.abs(y - this.dragStartY)) {
			int oldScrollOffset = scrollOffset;
			scrollOffset -= y - this.dragStartY;

			if (scrollOffset + viewport.height > contentHeight) {
				scrollOffset = contentHeight - viewport.height;
			}
			if (scrollOffset < 0) {
				scrollOffset = 0;
			}
			scrollBy(0, scrollOffset - oldScrollOffset);

		}
		reset();
		return true;
	}

	public void paintSelf(Graphics graphics) {
		super.paintSelf(graphics);
		// All drawing is clipped to the widget bounds until the final setClip.
		graphics.setClip(bounds.left, bounds.top, bounds.width, bounds.height);
		int color1 = GameApp.backgroundColor;
		int color2 = 0;
		if (GameApp.skin != null) {
			color1 = GameApp.skin.listBgColor;
			color2 = GameApp.skin.listFontColor;
		}
		graphics.setColor(color1);
		graphics.fillRect(bounds.left, bounds.top, bounds.width, bounds.height);

		int textX = 0;
		int textY = 0;
		if (title != null) {
			graphics.setColor(128, 128, 250);
			graphics.fillRect(bounds.left + 1, bounds.top + 1, bounds.width - 2,
					titleHeight - 2);
			graphics.setColor(color2);
			graphics.setFont(font);
			textX = bounds.left + 2;
			textY = bounds.top + 1;
			graphics.drawString(title, textX, textY, Graphics.TOP
					| Graphics.LEFT);
		}

		graphics.setColor(borderColor);
		graphics.drawRect(bounds.left, bounds.top, bounds.width - 1,
				bounds.height - 1);
		drawScrollBar(graphics);

		// Leaves the clip on the viewport's left edge, width and top, reaching down to the bottom
		// of the bounds, so subclass painting after this call is confined there.
		graphics.setClip(viewport.left, viewport.top, viewport.width, bounds.top
				+ bounds.height - viewport.top);

	}

    private void drawScrollBar(Graphics imageHandle)
    {
       int contentHeight=this.contentHeight;
        int clientHeight=viewport.height;
        if(contentHeight>clientHeight) {
            // The bar height is proportional to the visible share of the content; with client 200
            // and content 800 the bar is 50 high, and at offset 300 of a 600 range it starts 75
            // pixels below scrollBarRect.top.
            int barHeight=clientHeight*clientHeight/contentHeight;
            int barTop=scrollBarRect.top+(clientHeight-barHeight)*scrollOffset/(contentHeight-clientHeight);
            imageHandle.setColor(scrollBarColor);
            imageHandle.fillRect(scrollBarRect.left,barTop,scrollBarRect.width,barHeight);
        }
      }
    /**
     * Does nothing here; subclasses move their children by dy.
     */
    protected void scrollBy(int dx, int dy) {

	}




}
