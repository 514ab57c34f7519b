/*
 * Scrollable panel that stacks child widgets vertically above a soft-key bar, with an ok button on
 * the left, a back button on the right, and a menu tree model. addChild appends widgets and links
 * up/down focus between enabled ones. setBoundsRect places the two buttons at the bottom, shrinks
 * the viewport and scroll bar to make room, and re-runs layoutItems. paintSelf relabels the ok
 * button from the menu's root child count before every paint. The soft keys go through handle: the
 * left key opens the menu or fires its only entry, and the right key exits and shows the listener
 * page.
 */
import javax.microedition.lcdui.Graphics;

public abstract class ListPanel extends ScrollArea implements ItemEventListener, ItemCounter {
    private Button okButton = new Button(" 确定 ");
    public Button backButton = new Button(" 返回 ");
    private MenuScreen menuModel = new MenuScreen();//menu tree model
    public ItemCounter listener = null;

    public ListPanel(String title) {
        super(title);
        onSetVisible(okButton,false);
        onSetVisible(backButton,false);
        (menuModel).sender =this;

    }

    public ListPanel(String title, ItemCounter page2) {
        this(title);
        this.listener = page2;
    }

    /**
     * Buttons are forced enabled so they can take focus; the returned value is the new item's
     * index in items.
     */
    public final int addChild(Widget c) {
        if (c instanceof Button) {
            c.enabled = true;
        }
        addChildAt(c, false, -1);

        // link focus navigation with the last enabled item
        Widget c2;
        // Scans backwards over the existing items, before c is appended, so the previous enabled
        // item gets linked to c rather than c to itself; if no item is enabled, c gets no up-link.
        for (int i = items.size() - 1; i >= 0; i--) {
            c2 = (Widget) items.elementAt(i);
            if (c2.enabled) {
                keyMap.link(c2, c, KeyMap.downKey, KeyMap.upKey);
                break;
            }
        }

        items.addElement(c);
        return items.size() - 1;
    }

    public final void setBoundsRect(int x, int y, int width, int height) {
        super.setBoundsRect(x, y, width, height);
        // Ok button sits at the bottom-left, sized to its text plus 4 pixels; with font height 16,
        // y 0 and height 320 its top is 300 and its height 20.
        this.okButton.setBoundsRect(x, y + height - font.getHeight() - 4, font.stringWidth(this.okButton.text) + 4, font.getHeight() + 4);

        this.backButton.setBoundsRect(x + width - font.stringWidth(this.backButton.text) - 4, y + height - font.getHeight() - 4, font.stringWidth(this.backButton.text) + 4, font.getHeight() + 4);

        // The viewport and scroll bar are shortened by the button height plus a 2-pixel gap so
        // that items never scroll under the button bar.
        viewport.height -= this.okButton.bounds.height + 2;
        scrollBarRect.height -= this.okButton.bounds.height + 2;
        // The menu model gets the full panel bounds, not the shortened viewport, so it can overlay
        // everything.
        this.menuModel.setBoundsRect(x, y, width, height);

        layoutItems();

    }

    public final void setBounds(IntRect rect) {
        setBoundsRect(rect.left, rect.top, rect.width, rect.height);
    }

    /**
     * Stacks items from y = 8, each placed at viewport.top - scrollOffset + y and followed by a
     * gap of one font height; two items 20 high with font height 16 get offsets 8 and 44 and a
     * contentHeight of 80.
     */
    public final void layoutItems() {
        int left = 0;
        int right = 0;
        int y = 8;

        for (int i = 0; i < items.size(); i++) {
            Widget c = (Widget) items.elementAt(i);

            left = viewport.left;
            // The value in right is passed as a width, and the 5 pixels kept back match the scroll
            // bar width.
            right = viewport.width - 5;

            if (c instanceof Button) {
                // buttons with a fixed width are centered
                left = (c.bounds.width == 0 ? viewport.left : (viewport.left + (viewport.width - c.bounds.width) / 2));

                // A zero-width button stretches across the viewport like any other widget.
                right = c.bounds.width == 0 ? viewport.width - 5 : c.bounds.width;
            }
            c.setBoundsRect(left, viewport.top - scrollOffset + y, right, c.bounds.height);
            y += c.bounds.height + GameApp.font.getHeight();
        }
        contentHeight = y;
    }

    public final void addMenuItem(MenuNode item) {
        this.menuModel.getRootNode().addChild(item);
    }

    public final void paintSelf(Graphics graphics) {
        // One menu entry puts its title on the ok button, several entries give it the menu label,
        // and with none it is hidden.
        if (menuModel.getRootNode().getChildCount() == 1) {
            okButton.setVisible(true);
            if (!okButton.text.equals(menuModel.getRootNode().getChild(0).getTitle())) {
                okButton.setText(menuModel.getRootNode().getChild(0).getTitle());
            }
        } else if (menuModel.getRootNode().getChildCount() > 1) {
            if (!okButton.text.equals(" 菜单 ")) {
                okButton.setText(" 菜单 ");
            }
            okButton.setVisible(true);
        } else {
            okButton.setVisible(false);
        }
        super.paintSelf(graphics);
    }

    public void onHide() {
        // Only the first enabled item is unfocused.
        if (items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                Widget temp = (Widget) items.elementAt(i);
                if (temp.enabled) {
                    unfocusChild(temp);
                    break;
                }
            }
        }

    }

    public void handle(MessageInfo source) {
        // With more than one root entry the menu overlay is shown; with exactly one, that entry is
        // fed back into handle as the source; with none the ok key does nothing.
        if (source == this.okButton) {
            if (this.menuModel.getRootNode().getChildCount() > 1) {
                this.onSetVisible(this.menuModel, true);
            }

            if (this.menuModel.getRootNode().getChildCount() == 1) {
                this.handle(this.menuModel.getRootNode().getChild(0));
                return;
            }
        } else if (source == this.backButton) {
            exit();
        }
    }

    public final void requestClose() {
        super.requestClose();
    }

    /**
     * canExit can veto; otherwise the panel is disposed first and only then is the listener page
     * shown.
     */
    public final void exit() {
        if (canExit()) {
            this.dispose();
            if (this.listener != null) {

                GameApp.showPageOnStack(listener);
            }
        }

    }

    /**
     * Hook for subclasses to keep the panel open by returning false.
     */
    public boolean canExit() {
        return true;
    }

    public final boolean isKeyHeld(int keyCode) {
        // The left and right soft keys are consumed here and report true; every other key goes to
        // ScrollArea.
        reset();
        if (keyCode == KeyMap.leftMenuKey) {
            this.handle(this.okButton);
        } else if (keyCode == KeyMap.rightMenuKey) {
            this.handle(this.backButton);
        } else {
            return super.isKeyHeld(keyCode);
        }
        return true;
    }

    public final void dispose() {
        // requestClose runs only while the panel is still attached to a root; after this, the
        // button fields are null.
        UiCanvas root = this.getRoot();
        if (root != null) {
            super.requestClose();
        }
        this.okButton = null;
        this.backButton = null;
        this.menuModel.dispose();

        super.dispose();
    }

    public final int getCount() {
        return Integer.MAX_VALUE;
    }


    public void onItemEvent(int itemId, int eventType, String focusId, Object target) {
        // Event type 2 triggers a full relayout of the items.
        if (eventType == 2) {
            layoutItems();
        }
    }

    /**
     * Before removal, scrolls so that the removed item's full extent lies within the viewport; an
     * item whose bottom is at 250 against a viewport bottom of 230 raises scrollOffset by 20 and
     * moves every item up 20.
     */
    public final void onChildRemoved(Widget item) {
        for (int i = 0; i < items.size(); i++) {
            if (item == (Widget) items.elementAt(i)) {
                if (item.bounds.top + item.bounds.height > viewport.top + viewport.height) {
                    int oldScrollOffset = scrollOffset;
                    scrollOffset += (item.bounds.top + item.bounds.height) - (viewport.top + viewport.height);
                    scrollBy(0, scrollOffset - oldScrollOffset);
                } else if (item.bounds.top < viewport.top) {
                    int oldScrollOffset = scrollOffset;
                    scrollOffset += item.bounds.top - viewport.top;
                    scrollBy(0, scrollOffset - oldScrollOffset);
                }
                break;
            }
        }
        super.onChildRemoved(item);
    }

    /**
     * dx is ignored and scrollOffset is not touched here, so callers must update scrollOffset
     * themselves before or after calling.
     */
    protected final void scrollBy(int dx, int dy) {
        for (int i = 0; i < items.size(); i++) {
            Widget c = (Widget) items.elementAt(i);
            c.move(0, -dy);
        }
    }
}
