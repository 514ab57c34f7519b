/*
 * Lays out a scrollable form with a confirm button at its bottom-left and a back button at its
 * bottom-right. The scroll viewport is trimmed so content stays above the buttons. The confirm
 * button mirrors the root of the attached menu: hidden with no entries, showing the title of a
 * single entry, or labelled 菜单 when there are several. The left and right menu keys become presses
 * of these buttons through handle. Back closes the form and, unless the owner is null or the main
 * screen, puts the owner back on the page stack.
 */
import javax.microedition.lcdui.Graphics;

// 按钮窗体基类

public abstract class ButtonForm extends ScrollArea implements
		WaypointListener, ItemCounter {
	private Button confirmButton = new Button(" 确定 ");
	public Button backButton = new Button(" 返回 ");
	public MenuScreen menu = new MenuScreen();
	private ItemCounter owner = null;

	@Override
	public final void setBoundsRect(int x, int y, int width, int height) {
		super.setBoundsRect(x, y, width, height);
		confirmButton.setBoundsRect(x, y + height - font.getHeight() - 4,
				font.stringWidth(confirmButton.text) + 4, font.getHeight() + 4);
		backButton.setBoundsRect(x + width - font.stringWidth(backButton.text)
				- 4, y + height - font.getHeight() - 4, font
				.stringWidth(backButton.text) + 4, font.getHeight() + 4);
		// Each button is its text width plus 4 px wide and the font height plus 4 px tall.
		// Viewport and scroll bar lose that height plus a 2 px gap, so with a 12 px font they
		// shrink by 18 px.
		viewport.height -= confirmButton.bounds.height + 2;
		scrollBarRect.height -= confirmButton.bounds.height + 2;
		menu.setBoundsRect(x, y, width, height);
	}

	@Override
	public final int getCount() {
		return Integer.MAX_VALUE;
	}

	public final ItemCounter getOwner() {
		return owner;
	}

	public final void addItem(MenuNode item) {
		menu.getRootNode().removeChild(item);
		updateButtons();
	}

	public final void removeItem(MenuNode item) {
		menu.getRootNode().addChild(item);
		updateButtons();
	}

	/**
	 * One item: the button shows its title; several: a menu label; none: hidden.
	 */
	public final void updateButtons() {
		if (menu.getRootNode().getChildCount() == 1) {
			confirmButton.setVisible(true);
			confirmButton.setText(menu.getRootNode().getChild(0).getTitle());
		} else if (menu.getRootNode().getChildCount() > 1) {
			confirmButton
					.setText("菜单");
			confirmButton.setVisible(true);
		} else {
			confirmButton.setVisible(false);
		}
	}

	public void touchUpdate() {
		super.touchUpdate();
	}

	public void handle(MessageInfo lp) {
		// With several menu entries the menu is shown. With exactly one, that entry is handled
		// directly, as if it had been chosen.
		if (lp == confirmButton) {
			if (menu.getRootNode().getChildCount() > 1) {
				onSetVisible(menu, true);
			}

			if (menu.getRootNode().getChildCount() == 1) {
				handle((MessageInfo) menu.getRootNode().getChild(0));
				return;
			}
		} else if (lp == backButton) {
			close();
		}
	}

	@Override
	public final void dispose() {
		if (getRoot() != null) {
			super.requestClose();
		}

		super.dispose();
	}

	@Override
	public final void requestClose() {
		super.requestClose();
	}

	public final void close() {
		canClose();
		dispose();

		if (owner != null && owner != GameApp.mainScreen) {
			GameApp.showPageOnStack(owner);
		}
	}

	public boolean canClose() {
		return true;
	}

	@Override
	public boolean isKeyHeld(int code) {
		// After a soft key is turned into a button press, reset is called and true reports the key
		// as consumed. Other keys go to the scroll area.
		if (code == KeyMap.leftMenuKey) {
			handle((MessageInfo) confirmButton);
		} else if (code == KeyMap.rightMenuKey) {
			handle((MessageInfo) backButton);
		} else {
			return super.isKeyHeld(code);
		}

		reset();
		return true;
	}

	@Override
	public void paintSelf(Graphics graphics) {
		super.paintSelf(graphics);
		graphics.setClip(bounds.left, bounds.top, bounds.width, bounds.height);
	}

	public ButtonForm(String title, ItemCounter owner) {
		super(title);
		this.owner = owner;
		onSetVisible(confirmButton, false);
		onSetVisible(backButton, false);
		menu.sender = this;
		// Stays hidden until the menu gets items.
		confirmButton.setVisible(false);
	}
}
