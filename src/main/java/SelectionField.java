/*
 * A focusable widget that shows a title and the currently selected option, and lets the user pick
 * among string options. The enter key, or any repeated key, opens an OptionList of the options,
 * unless listener is set, in which case the widget is handed to that listener. When the list
 * reports a choice, onChoice stores the new index and notifies the parent, which must implement
 * ItemEventListener.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SelectionField extends Widget implements ChoiceListener {
    private String title = null;

    private int spacing = 0;

    public Vector options = new Vector();

    private Vector imageList = new Vector();

    public int selectedIndex = 0;

    public WaypointListener listener = null;

    /**
     * The height is set to one font line; the spacing argument is not kept.
     */
    public SelectionField(final String title, final int spacing) {
        this.title = title;

        bounds.height = GameApp.getFont().getHeight();
    }

    /**
     * The image is not kept: a null placeholder keeps imageList aligned with options. The return
     * value is the new option's index, so the first call returns 0.
     */
    public final int addOption(final String label, final Image image) {
        options.addElement(label);
        imageList.addElement(null);
        return options.size() - 1;
    }

    public final String getOption(int index) {
        return (String) options.elementAt(index);
    }

    private void showChoiceDialog() {
        GameApp.showPageOnStack(new OptionList("请选择 - " + title,
                options, selectedIndex, this));
    }

    public final boolean onChoice(final int query, final int result,
                                  final Object tag) {
        // The widget is reset before the new index is stored; the parent cast fails if the parent
        // does not implement ItemEventListener.
        this.reset();
        selectedIndex = result;
        ((ItemEventListener) getParent()).onItemEvent(
                0, 3,
                null, this);
        return true;
    }

    public final void onCancel() {

    }

    public final void paintSelf(final Graphics g) {
        // paint border if focused
        if (isFocused()) {
            g.setColor(0x4040FF);
            g.drawRect(bounds.left, bounds.top, bounds.width,
                    bounds.height);
        }

        g.setColor(0);
        g.setFont(GameApp.getFont());
        int fontHeight = GameApp.getFont().getHeight();
        // The option text starts 14 pixels past the left edge plus this margin: 5 with no title,
        // otherwise the width of the title followed by " : ".
        int leftMargin = 5;
        if (title != null)
            leftMargin = GameApp.getFont().stringWidth(title + " : ");

        // Paint title
        if (title != null && !"".equals(title))
            g.drawString(title + " : " + "", bounds.left
                    + 2 // bitmap front area
                    + 10// bitmap
                    + 2,// bitmap area back
                    bounds.top + bounds.height / 2 - fontHeight / 2, Graphics.LEFT
                            | Graphics.TOP);

        // Paint content
        if (options.size() > selectedIndex)
            g.drawString((String) options.elementAt(selectedIndex),
                    bounds.left
                            + 2 // bitmap front area
                            + 10 // bitmap
                            + 2 // bitmap area back
                            + leftMargin, bounds.top + bounds.height / 2 - fontHeight
                            / 2, Graphics.LEFT | Graphics.TOP);

        super.paintSelf(g);
    }

    public final boolean isKeyHeld(int keyCode) {
        if (keyCode == KeyMap.enterKey) {
            if (listener == null)
                showChoiceDialog();
            else
                listener.handle(this);
            return true;
        }
        return super.isKeyHeld(keyCode);
    }

    /**
     * Reacts to any repeated key, whatever its code, in the same way as enter.
     */
    public final boolean onKeyRepeat(int keyCode, int count) {
        if (listener == null)
            showChoiceDialog();
        else
            listener.handle(this);
        return true;
    }
}
