/*
 * Lets the user assign a key code to each hot-key entry; each list item carries a TreeNode whose
 * key holds the code, with Integer.MIN_VALUE meaning no key. Key presses arrive through setState:
 * the right key arms a capture mode so the next key is stored, the left key clears, and other
 * non-navigation keys are stored directly. The soft keys leave the screen, the left one first
 * asking the owning MenuPanel to save. Touches on the two drawn buttons are handled in
 * isOverCenter with the same save or cancel outcome.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class HotKeySettingForm extends ItemListScreen {
    /**
     * Set by the right key and cleared after one key is captured or when an error occurs.
     */
    public boolean capturingKey = false;
    public IconButton saveButton = null, cancelButton = null;
    public Vector keyItems = null;
    public MenuPanel owner = null;

    /**
     * 构造方法
     */
    public HotKeySettingForm(final MenuPanel menuPanel) {
        super("自定义快捷键");
        this.owner = menuPanel;
        setFullScreenMode(true);

        // Defaults used when no skin is set; a non-null skin replaces all three.
        int frontColor = 0xffffff;
        int backColor = 0xB400;
        int borderColor = 0x000000;

        if (AppController.skin != null) {
            backColor = AppController.skin.backColor;
            frontColor = AppController.skin.frontColor; // 前景色
            borderColor = AppController.skin.borderColor; // 边框颜色
        }

        saveButton = new IconButton(1);
        saveButton.setLabel(" 保存 ", frontColor, backColor, borderColor,
                2);
        cancelButton = new IconButton(2);
        cancelButton.setLabel(" 取消 ", frontColor, backColor, borderColor,
                0);
    }

    /**
     * 填充按键
     */
    public void populateKeys(final Vector items) {
        // Each TreeNode becomes an item whose payload is the node itself, so later changes to key
        // are written straight into the nodes of the passed vector.
        keyItems = items;
        for (int i = 0; i < keyItems.size(); i++) {
            TreeNode ki = (TreeNode) keyItems.elementAt(i);

            if (ki.key == Integer.MIN_VALUE) {
                addItem(0, ki.name + " (无)", ki); // 第三个参数用于保存数据
            } else {
                addItem(0, ki.name + " (" + getKeyName(ki.key) + ")",
                        ki); // 第三个参数用于保存数据
            }
        }
    }

    public void onSizeChanged(final int w, final int h) {
        // The list area stops font height plus 6 pixels above the bottom, leaving a strip for the
        // buttons. The buttons are laid out from the bottom-left point (0, h) and the bottom-right
        // point (w, h).
        setBounds(0, 0, w, h - AppController.font.getHeight() - 6);
        saveButton.layout(0, h);
        cancelButton.layout(w, h);
    }

    // 当Item被选中
    public void onSelect() {
    }

    public boolean isOverCenter(final int x, final int y) {
        // A touch on save stores the keys and returns to the canvas. Cancel only returns, leaving
        // any key values already written into the nodes in place.
        if (saveButton.isOverCenter(x, y)) {
            owner.saveHotKeys();
            AppController.returnToCanvas();

            return true;
        } else if (cancelButton.isOverCenter(x, y)) {
            AppController.returnToCanvas();

            return true;
        }

        return super.isOverCenter(x, y);
    }

    public void setState(final int keyCode) {
        try {
            requestRepaint();

            // 那么按键将直接被捕获
            if (capturingKey) {
                // This check comes before the soft-key checks, so while capturing even the soft
                // keys and arrow keys are recorded as hot keys.
                MenuItem mi = getSelectedItem();
                TreeNode k = (TreeNode) mi.payload;

                k.key = keyCode;
                mi.label = k.name + " (" + getKeyName(k.key) + ")";
                capturingKey = false; // 退出当前的捕获状态

                return;
            }

            // 左软键-保存并返回
            if (keyCode == KeyCodes.leftMenuKey) {
                // Unlike the touch buttons, the soft keys also call onBack before returning to the
                // canvas.
                owner.saveHotKeys();
                onBack();
                AppController.returnToCanvas();

                return;
            }

            // 右软键-返回
            if (keyCode == KeyCodes.rightMenuKey) {
                onBack();
                AppController.returnToCanvas();

                return;
            }

            // 上下键-上下
            if ((keyCode == KeyCodes.upKey) || (keyCode == KeyCodes.downKey)) {
                super.setState(keyCode);
            }

            // 右键-选择按键
            else if (keyCode == KeyCodes.rightKey) {
                capturingKey = true;
                MenuItem mi = getSelectedItem();
                TreeNode k = (TreeNode) mi.payload;

                // The key is cleared while waiting, so if the capture ends in an exception the
                // entry is left with no key.
                k.key = Integer.MIN_VALUE;
                mi.label = k.name + "( ? )";
            }

            // 左键-无
            else if (keyCode == KeyCodes.leftKey) {
                MenuItem mi = getSelectedItem();
                TreeNode k = (TreeNode) mi.payload;

                k.key = Integer.MIN_VALUE;
                mi.label = k.name + " (无)";
            }

            // 一般按键，记录按键值
            else {
                MenuItem mi = getSelectedItem();
                TreeNode k = (TreeNode) mi.payload;

                k.key = keyCode;
                mi.label = k.name + " (" + getKeyName(k.key) + ")";
            }
        } catch (Exception e) {
            // Capture mode is dropped on any error so the next key press is handled normally.
            capturingKey = false;
            System.out.println(new StringBuffer("HotKeySettingForm keyReleased:").append(e).toString());
            e.printStackTrace();
        }
    }

    public void paintContent(final Graphics g) {
        try {
            super.paintContent(g);
            saveButton.draw(g);
            cancelButton.draw(g);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
