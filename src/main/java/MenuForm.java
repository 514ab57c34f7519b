/*
 * List view with a soft-key bar: a left ok button labelled from a menu tree model, and a right
 * back button whose text can be set. Menu entries are added and removed through addItem and
 * removeItem, and paintSelf keeps the ok label in step with the entry count. handle sends the ok
 * key either to the menu overlay or to the single entry, through that entry's own sender when it
 * has one. The back key goes to moveSelectionDown, which disposes the form and shows returnPage,
 * unless updateLayout vetoes. activateSelected uses the selected row's renderer, or else behaves
 * like pressing ok.
 */
import javax.microedition.lcdui.Graphics;

public class MenuForm extends ScrollableListView implements ItemCounter {
    /**
     * When false, activateSelected always falls back to the superclass behaviour.
     */
    public boolean active = true;
    public Button okButton = new Button(" \u786e\u5b9a ");
    public Button backButton = new Button(" \u8fd4\u56de ");
    public MenuScreen menuModel = new MenuScreen();//menu tree model
    public ItemCounter returnPage = null;

    public MenuForm(String title) {
        super(title);
        onSetVisible(okButton,false);
        onSetVisible(backButton,false);
        menuModel.sender = this;
    }


    public void activateSelected() {
        // Falls back when inactive, when a navigator is set, when the menu is empty, or when no
        // row is selected.
        if (!active || navigator != null || menuModel.getRootNode().getChildCount() <= 0 || selectedIndex < 0) {
            super.activateSelected();
        } else {
            ListRow selected = getSelectedItem();
            // A row with a renderer activates that renderer; otherwise the selection acts like the
            // ok key.
            if (selected.hasRenderer()) {
                selected.renderer.activate();
            } else {
                this.handle(okButton);
            }
        }
    }

    /**
     * Repeats the setup of the one-argument constructor instead of chaining to it, so a change to
     * either constructor must be copied to the other.
     */
    public MenuForm(String title, ItemCounter parent) {
        super(title);
        this.returnPage = parent;
        onSetVisible(okButton,false);
        onSetVisible(backButton,false);
        menuModel.sender = this;
    }


    public void setBoundsRect(int x, int y, int width, int height) {
        super.setBoundsRect(x, y, width, height);
        this.okButton.setBoundsRect(x, y + height - font.getHeight() - 4, font.stringWidth(this.okButton.text) + 4, font.getHeight() + 4);

        this.backButton.setBoundsRect(x + width - font.stringWidth(this.backButton.text) - 4, y + height - font.getHeight() - 4, font.stringWidth(this.backButton.text) + 4, font.getHeight() + 4);

        // Reserves the button bar height plus 2 pixels at the bottom of the viewport and scroll
        // bar.
        viewport.height -= this.okButton.bounds.height + 2;
        scrollBarRect.height -= this.okButton.bounds.height + 2;
        this.menuModel.setBoundsRect(x, y, width, height);
    }

    public final void setBackText(String text) {
        // A null or empty text falls back to the default back label.
        if (text == null || "".equals(text)) {

            text = " 返回 ";
        }
        backButton.text = text;
        this.reset();
    }

    public final void addItem(MenuNode item) {
        this.menuModel.getRootNode().addChild(item);
    }
    public final void removeItem(MenuNode item) {
      // Removal is attempted only while the root has children.
      if(this.menuModel.getRootNode().getChildCount()>0)
        this.menuModel.getRootNode().removeChild(item);
    }

    public void paintSelf(Graphics graphics) {
        // One entry shows its title on the ok button, several show the menu label, and none hide
        // the button.
        if (this.menuModel.getRootNode().getChildCount() == 1) {
            this.okButton.setVisible(true);
            if (!this.okButton.text.equals(this.menuModel.getRootNode().getChild(0).getTitle())) {
                this.okButton.setText(this.menuModel.getRootNode().getChild(0).getTitle());
            }
        } else if (this.menuModel.getRootNode().getChildCount() > 1) {
            if (!this.okButton.text.equals(" 菜单 ")) {
                this.okButton.setText(" 菜单 ");
            }
            this.okButton.setVisible(true);
        } else {
            this.okButton.setVisible(false);
        }
        super.paintSelf(graphics);
    }


    public void handle(MessageInfo source) {
        if (source == this.okButton) {
            if (this.menuModel.getRootNode().getChildCount() > 1) {
                // Subclass hook runs before the overlay appears.
                this.ensureSelectionVisible();
                this.onSetVisible(this.menuModel, true);
            }

            if (this.menuModel.getRootNode().getChildCount() == 1) {
                // A single entry is dispatched to its own sender if it has one; otherwise it
                // re-enters this handle as a non-button source and ends up in super.handle.
                if (this.menuModel.getRootNode().getChild(0).sender != null) {
                    this.menuModel.getRootNode().getChild(0).sender.handle(this.menuModel.getRootNode().getChild(0));
                } else {
                    this.handle(this.menuModel.getRootNode().getChild(0));
                }
                return;
            }


        } else if (source == this.backButton) {
            // The page is left only when updateLayout returns true, which subclasses can override.
            // After dispose, returnPage is shown if it is set.
            moveSelectionDown();
            return;
        } else {
            // Sources that are neither button go to the list view.
            super.handle(source);
        }
    }


    // hook for subclasses, called before the menu is shown
    public void ensureSelectionVisible() {
    }

    public void dispose() {
        // requestClose runs only when the form is attached to a root; afterwards the button fields
        // are null.
        UiCanvas root = this.getRoot();
        if (root != null) {
            super.requestClose();
        }

        this.okButton = null;
        this.backButton = null;
        this.menuModel.dispose();

        super.dispose();
    }

    public final void requestClose() {
        super.requestClose();
    }

    public final void moveSelectionDown() {
        // Disposal happens before returnPage is shown.
        if (this.updateLayout()) {
            this.dispose();
            if (this.returnPage != null)
                GameApp.showPageOnStack(returnPage);
        }

    }

    /**
     * Returning false keeps the form open and skips both dispose and the return to returnPage.
     */
    public boolean updateLayout() {
        return true;
    }


    public boolean isKeyHeld(int keyCode) {
        // The left and right soft keys are consumed and report true; other keys go to the
        // superclass.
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


    public final int getCount() {
        return Integer.MAX_VALUE;
    }

}
