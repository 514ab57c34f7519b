/*
 * Base screen that draws a grey title bar, a framed content area and two soft buttons, menu and
 * back. It routes soft keys, the enter key and taps on those buttons to handleSelect or onCommand,
 * and passes other input to the superclass. Menu items go lazily into a Behavior tree under a
 * fresh root node. onSizeChanged recomputes the title height, the content area and the scroll-bar
 * bounds, and pause calls it so the layout follows the current size.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 带标题栏及菜单、返回按钮的界面基类
 */
public abstract class TitleBarScreen extends GameView implements ActionListener {

    public Behavior menuTree = null;
    public IconButton menuButton = null;
    public IconButton backButton = null;
    /**
     * When the tree has several children, handleSelect fires this item directly, and
     * setCurrentItem puts its text on the menu button.
     */
    public TreeNode currentItem = null;
    /**
     * When non-null, the back button and the right menu key fire this item instead of backButton.
     */
    public TreeNode returnItem = null;
    /**
     * Screen pushed on back; when null, AppController.returnToCanvas is used instead.
     */
    public ScreenHost parent = null;
    public Rect area = new Rect(0, 0, 0, 0);
    public String title = "";
    public int titleHeight = 20;
    public Font titleFont = AppController.font;
    public ScrollIndicator scrollBar = null;
    public ScrollIndicator bottomScrollBar = null;

    public TitleBarScreen(String title, ScreenHost parent) {
        this.title = title;
        this.parent = parent;
        this.setFullScreenMode(true);
        // Defaults are white text on green with bold colour 0, replaced by the skin's values when
        // a skin is set.
        int color = 0xFFFFFF, back = 0x00B400, boldColor = 0;
        if (AppController.skin != null) {
            back = AppController.skin.buttonBackground1;
            color = AppController.skin.buttonFontColor;
            boldColor = AppController.skin.buttonBoldColor;
        }
        menuButton = new IconButton(1);
        menuButton.setLabel(" 菜单 ", color, back, boldColor, 2);

        backButton = new IconButton(2);
        backButton.setLabel(" 返回 ", color, back, boldColor, 0);
    }

    public final void setScrollBarVisible(boolean visible) {
        if (visible) {
            if (this.scrollBar == null) {
                this.scrollBar = new ScrollIndicator();
            }
            // A vertical bar 6 pixels wide along the right edge of the content area.
            this.scrollBar.horizontal = 0;
            this.scrollBar.setBounds(area.x + area.width - 6, area.y, 6, area.height);
        } else {
            this.scrollBar = null;
        }
    }

    public final void setCurrentItem(TreeNode menuItem) {
        if (menuItem == null) {
            // Passing null restores the generic menu label.
            menuButton.setText(" 菜单 ");
            this.currentItem = menuItem;
            return;
        }
        menuButton.setText(menuItem.getDisplayText());
        this.currentItem = menuItem;
    }

    public final void setReturnItem(TreeNode menuItem) {
        this.returnItem = menuItem;
    }

    /**
     * Creates the root only once, so later calls keep the items already added.
     */
    public final void ensureTree() {
        if (menuTree == null) {
            TreeNode root = new TreeNode(0, "Root", null);
            menuTree = new Behavior(this, root);
        }
    }

    public final void addItem(TreeNode menuItem) {
        ensureTree();
        menuTree.root.addChild(menuItem);
        // A single item leaves the button text as it was, because handleSelect fires that item
        // directly; from the second item on, the button shows the generic label.
        if (menuTree.root.getChildCount() > 1) {
            menuButton.setText(" 菜单 ");
        }
    }

    public void onSizeChanged(int width, int height) {
        titleHeight = AppController.getFont().getHeight() + 2;
        // With a 16-pixel font, titleHeight is 18, and a 240x320 screen gets an area of (0, 18,
        // 240, 284), leaving an 18-pixel strip at the bottom for the buttons.
        area.setBounds(0, titleHeight, width, height - 2 * titleHeight);
        this.menuButton.layout(0, height);
        this.backButton.layout(width, height);
        if (this.menuTree != null) {
            // Insets the tree by one pixel on each side, below a fixed 20-pixel top offset that
            // does not depend on titleHeight.
            menuTree.setBounds(1, 20 + 1, width - 2, height - 1 - 1 - 20);
        }
        if (this.bottomScrollBar != null) {
            this.bottomScrollBar.setBounds(area.x, area.y + area.height - 6, area.width, 6);
        }
        if (this.scrollBar != null) {
            this.scrollBar.setBounds(area.x + area.width - 6, area.y, 6, area.height);
        }
    }

    /**
     * Without a tree the menu button itself is the command; with one child that child fires;
     * otherwise currentItem fires, and only when it is null is the tree shown as a widget.
     */
    public final void handleSelect() {
        if (this.menuTree == null) {
            this.onCommand(menuButton);
            return;
        }
        if (this.menuTree.root.getChildCount() == 1) {
            this.onCommand(menuTree.root.getChild(0));
            return;
        }
        if (currentItem != null) {
            this.onCommand(currentItem);
            return;
        }
        this.addWidget(menuTree, true);
    }

    /**
     * Only backButton is handled here; subclasses override this to handle menu items.
     */
    public void onCommand(Marker action) {
        if (action == backButton) {
            if(parent!=null)                
                AppController.pushScreen(parent);
            else
                AppController.returnToCanvas();
        }
    }

    public void paintContent(Graphics g) {
        try {
            // An open tree covers the whole screen, so nothing else is painted.
            if (this.menuTree != null && this.menuTree.visible) {
                menuTree.paint(g);
                return;
            }
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());

            g.setColor(0xb0b0b0);
            g.fillRect(this.canvasSize.x, this.canvasSize.y, this.canvasSize.width, this.titleHeight);

            g.setColor(0);
            g.drawLine(this.canvasSize.x, this.canvasSize.y + this.titleHeight, this.canvasSize.x + this.canvasSize.width, this.canvasSize.y + this.titleHeight);
            g.setFont(this.titleFont);
            g.drawString(this.title, this.canvasSize.x + 2, this.canvasSize.y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0);
            // Frames the bottom and then the top edge of the content area.
            g.drawLine(this.area.x, this.area.y + this.area.height, this.getWidth(), this.area.y + this.area.height);
            g.drawLine(this.area.x, this.area.y, this.getWidth(), this.area.y);
            if (this.scrollBar != null) {
                scrollBar.paint(g);
            }
            if (this.bottomScrollBar != null) {
                bottomScrollBar.paint(g);
            }
            menuButton.draw(g);
            this.backButton.draw(g);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        // Layout is recomputed from the current size before the superclass pauses.
        onSizeChanged(this.getWidth(), this.getHeight());
        super.pause();
    }

    public final boolean isOverCenter(int x, int y) {
        // Taps on either button are consumed and return true; other taps reach the superclass.
        if (this.menuButton.isOverCenter(x, y)) {
            this.handleSelect();
            return true;
        }
        if (this.backButton.isOverCenter(x, y)) {
            if (this.returnItem == null) {
                onCommand(backButton);
            } else {
                onCommand((Marker) this.returnItem);
            }
            return true;
        }
        return super.isOverCenter(x, y);
    }

    public void setState(int state) {
        try {

            if (state == KeyCodes.leftMenuKey || state == KeyCodes.enterKey) {
                handleSelect();
            } else if (state == KeyCodes.rightMenuKey) {
                if (this.returnItem == null) {
                    // onBack runs only on this key path; a tap on the back button goes straight to
                    // onCommand.
                    onBack();
                    onCommand(backButton);
                } else {
                    onCommand((Marker) this.returnItem);
                }
            } else {
                super.setState(state);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
