/*
 * Draws one TabBar tab as an outline with rounded top corners. The selected tab gets a white body
 * with a black label, and the others get a grey body with a white label. It treats its parent as a
 * TabBar: it reads selectedIndex when painting and reports itself through selectTab when shown.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 分页组件选项卡
 */
final class TabItem extends Widget { //** Tab选项卡 */
	TabItem(String s) {
		super( s);
	}

	public final void onShowAll() {
		((TabBar) getParent()).selectTab(this);
		// Records this tab as the selected one before the inherited show logic runs.
		super.onShowAll();
	}

	public final void paintSelf(Graphics g) {
		g.setFont(GameApp.font);
		// --- frame ---
		g.setColor(0x00, 0x00, 0x40);
		// Four stepped lines, each one pixel lower and wider on both sides than the last, together
		// with the two verticals starting at top+4, form the rounded top.
		g.drawLine(bounds.left + 4, bounds.top, bounds.left + bounds.width - 4,
				bounds.top);
		g.drawLine(bounds.left + 3, bounds.top + 1, bounds.left
				+ bounds.width - 3, bounds.top + 1);
		g.drawLine(bounds.left + 2, bounds.top + 2, bounds.left
				+ bounds.width - 2, bounds.top + 2);
		g.drawLine(bounds.left + 1, bounds.top + 3, bounds.left
				+ bounds.width - 1, bounds.top + 3);
		g.drawLine(bounds.left, bounds.top + 4, bounds.left, bounds.top + bounds.height);
		g.drawLine(bounds.left + bounds.width, bounds.top + 4, bounds.left
				+ bounds.width, bounds.top + bounds.height);

		// Selection is decided by identity with the tab at the bar's selectedIndex.
		if (((TabBar) getParent()).getTab(((TabBar)getParent()).selectedIndex) == this) {
			// --- top space ---
			g.setColor(0xafafff);
			// Inner highlight lines sit one pixel inside the dark frame. They are left out for
			// unselected tabs.
			g.drawLine(bounds.left + 4, bounds.top + 1, bounds.left + bounds.width
					- 4, bounds.top + 1);
			g.drawLine(bounds.left + 3, bounds.top + 2, bounds.left
					+ bounds.width - 3, bounds.top + 2);
			g.drawLine(bounds.left + 2, bounds.top + 3, bounds.left
					+ bounds.width - 2, bounds.top + 3);
			g.drawLine(bounds.left + 1, bounds.top + 4, bounds.left + 1, bounds.top + bounds.height);
			g.drawLine(bounds.left + bounds.width - 1, bounds.top + 4, bounds.left
					+ bounds.width - 1, bounds.top + bounds.height);

			// back ground
			g.setColor(0xffffff);
			// The white body starts inside the highlight verticals, at left+2 with width minus 3,
			// so the highlight columns stay visible.
			g.fillRect(bounds.left + 2, bounds.top + 4, bounds.width - 3, bounds.height - 4);
			g.setColor(0x000000);
			// The label is centred horizontally and placed just below the 4-pixel rounded top.
			g.drawString(text, bounds.left + bounds.width / 2,
					bounds.top + 4, Graphics.TOP | Graphics.HCENTER);
		} else {
			// --- top space ---
			g.setColor(0x8F8F8F);
			g.drawLine(bounds.left + 4, bounds.top + 1, bounds.left + bounds.width
					- 4, bounds.top + 1);
			g.drawLine(bounds.left + 3, bounds.top + 2, bounds.left
					+ bounds.width - 3, bounds.top + 2);
			g.drawLine(bounds.left + 2, bounds.top + 3, bounds.left
					+ bounds.width - 2, bounds.top + 3);
			// Unselected tabs fill from left+1 with the grey already used for their top lines,
			// covering the area where the highlight would be.
			g.fillRect(bounds.left + 1, bounds.top + 4, bounds.width - 1, bounds.height - 4);

			g.setColor(0xffffff);
			g.drawString(text, bounds.left + bounds.width / 2,
					bounds.top + 4, Graphics.TOP | Graphics.HCENTER);
		}
		super.paintSelf(g);
	}

}
