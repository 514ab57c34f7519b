/*
 * Builds a tree of checkbox or radio options from ItemSource entries and writes the choices back.
 * Each row's checked state is held only by which icon object sits on it, and isChecked compares
 * icons by reference. addItem links each row to the nearest earlier row one level up. After every
 * toggle, clampScrollToBottom expands or collapses each branch to match its state. Selecting flips
 * a checkbox, or moves the radio mark among top-level rows or among one parent's children.
 * Confirming runs tick, which pushes every row's state back into its ItemSource as 1 or 0.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class CheckTree extends MenuForm {

    /**
     * Soft-key commands; handle tells them apart by reference, so the select command toggles the
     * highlighted row and the confirm command commits every row.
     */
    private MenuNode selectLabel = new MenuNode(" 选中 ");
    private MenuNode confirmLabel = new MenuNode(" 确定 ");

    /**
     * These four images double as state markers: a row counts as checked only when its focused
     * icon is the same object as checkedImage or radioChecked. Replacing an icon with an equal but
     * different Image would read as unchecked.
     */
    private Image checkedImage;
    private Image uncheckedImage;
    private Image radioChecked;
    private Image radioUnchecked;

    /**
     * Stores the pair (source, index) as row data so tick can later write the state back through
     * setLayerState(index, ...). The row starts checked only when getLayerState returns exactly 1.
     * Style 0 gives a checkbox and any other value a radio button.
     */
    public final void addOption(int level, ItemSource source, int index, int style) {
        addItem(level, source.getLayerName(index),
                new ObjectPair(source, new Integer(index)), source.getLayerState(index) == 1, style);
    }

    /**
     * Sets the same image as both normal and focused icon, so a row looks alike whether or not it
     * is highlighted. The type argument is the row's tree depth.
     */
    private void addItem(int type, String text, Object data, boolean checked, int style) {
        int rowIndex = appendItem(type, text, data);
        ListRow node = getItem(rowIndex);
        if (style == 0) {
            if (checked) {
                setItemIcons(rowIndex, this.checkedImage, this.checkedImage);
            } else {
                setItemIcons(rowIndex, this.uncheckedImage, this.uncheckedImage);
            }
        } else if (checked) {
            setItemIcons(rowIndex, this.radioChecked, this.radioChecked);
        } else {
            setItemIcons(rowIndex, this.radioUnchecked, this.radioUnchecked);
        }

        // attach to the nearest preceding row one level up
        if (type != 0) {
            // Scans backwards, so the parent is the closest earlier row whose depth is exactly one
            // less. For example, with depths 0,1,0,1 the last row joins row 2, not row 0. If no
            // such row exists, the row stays without a parent.
            for (int i = rowIndex - 1; i >= 0; i--) {
                ListRow n;
                if ((n = getItem(i)).type == type - 1) {
                    ListRow widg = node;
                    ListRow parent = n;
                    if (n.children == null) {
                        parent.children = new Vector();
                    }
                    widg.parent = parent;
                    parent.children.addElement(widg);
                    break;
                }
            }
        }
    }

    /**
     * Walks every top-level row that has children: a checked one is expanded and an unchecked one
     * collapsed. expandChildren then applies the same rule to deeper branches, so checking a group
     * reveals its options.
     */
    public final void clampScrollToBottom() {
        for (int rowIndex = 0; rowIndex < getItemCount(); rowIndex++) {
            ListRow n;
            if ((n = getItem(rowIndex)).type == 0 && n.hasChildren()) {
                if (isChecked(rowIndex)) {
                    expandItem(n);
                } else {
                    collapseItem(n);
                }
                expandChildren(n);
            }
        }
    }

    /**
     * Applies the checked-means-expanded rule to each child that has children of its own,
     * recursing down the whole branch. Leaf children are left as they are.
     */
    private void expandChildren(ListRow widget) {
        Vector childList = widget.children;
        for (int rowIndex = 0; rowIndex < childList.size(); rowIndex++) {
            ListRow child;
            if ((child = (ListRow) childList.elementAt(rowIndex)).hasChildren()) {
                if ((child.focusedImage == this.checkedImage) || (child.focusedImage == this.radioChecked)) {
                    expandItem(child);
                } else {
                    collapseItem(child);
                }
                expandChildren(child);
            }
        }
    }

    /**
     * The select command is added before the icons load and the confirm command after. The counter
     * argument is not used here.
     */
    public CheckTree(ItemCounter counter, String title) {
        super(title, null);
        addItem(this.selectLabel);

        try {
            this.checkedImage = GameApp.getImage("/res/checked.png");
            this.uncheckedImage = GameApp.getImage("/res/unchecked.png");
            this.radioChecked = GameApp.getImage("/res/radio_checked.png");
            this.radioUnchecked = GameApp.getImage("/res/radio_unchecked.png");
        } catch (Exception e) {
            GameApp.hookResume();
        }
        setBackText("取消");
        addItem(this.confirmLabel);
        setShowNumbers(false);
    }

    /**
     * Mirrors the highlighted row's checked state onto the select command before the superclass
     * scrolls it into view.
     */
    public final void ensureSelectionVisible() {
        this.selectLabel.selected = isChecked(this.selectedIndex);
        super.ensureSelectionVisible();
    }

    public final boolean updateLayout() {
        return super.updateLayout();
    }

    private boolean isChecked(int rowIndex) {
        return (getItem(rowIndex).focusedImage == this.checkedImage) ||
                (getItem(rowIndex).focusedImage == this.radioChecked);
    }

    /**
     * Rows whose data is not an ObjectPair holding an ItemSource, such as rows made by addItem
     * without addOption, are skipped. Every other row writes 1 for checked or 0 for unchecked to
     * its source, using the stored index.
     */
    public void tick() {
        for (int rowIndex = 0; rowIndex < getItemCount(); rowIndex++) {
            ListRow n;

            if (((n = getItem(rowIndex)).data != null) && ((n.data instanceof ObjectPair))) {
                ObjectPair pair;
                if ((pair = (ObjectPair) n.data).first instanceof ItemSource) {
                    ItemSource source = (ItemSource) pair.first;
                    int action = (Integer) pair.second;
                    ListRow current = n;
                    CheckTree parent = this;
                    source.setLayerState(action, ((current.focusedImage == parent.checkedImage) || (current.focusedImage == parent.radioChecked)) ? 1 : 0);
                }
            }
        }

    }

    /**
     * The select command changes only the highlighted row's icon. A checked radio button stays
     * checked, because only its unchecked form matches a branch. Every other message goes to
     * MenuForm.
     */
    public final void handle(MessageInfo message) {
        ListRow n;
        if (message == this.selectLabel) {
            ListRow current;
            if ((n = getSelectedItem()) != null) {
                if (n.focusedImage == this.checkedImage) {
                    n.focusedImage = this.uncheckedImage;
                    n.normalImage = this.uncheckedImage;
                } else if (n.focusedImage == this.uncheckedImage) {
                    n.focusedImage = this.checkedImage;
                    n.normalImage = this.checkedImage;
                } else if (n.focusedImage == this.radioUnchecked) {
                    // A top-level radio clears the radio mark on every top-level row. A nested one
                    // clears only its siblings under the same parent, so each group keeps at most
                    // one marked row.
                    if (n.type == 0) {
                        for (int rowIndex = 0; rowIndex < getItemCount(); rowIndex++) {
                            ListRow rowN;
                            if (((rowN = getItem(rowIndex)).type == 0) && (rowN.focusedImage == this.radioChecked)) {
                                rowN.focusedImage = this.radioUnchecked;
                                rowN.normalImage = this.radioUnchecked;
                            }
                        }
                    } else {
                        current = n;
                        ListRow parentNode = n.parent;
                        ListRow parent = parentNode;
                        Vector childList = parentNode.children;
                        for (int rowIndex = 0; rowIndex < childList.size(); rowIndex++) {
                            ListRow child;
                            if ((child = (ListRow) childList.elementAt(rowIndex)).focusedImage == this.radioChecked) {
                                child.focusedImage = this.radioUnchecked;
                                child.normalImage = this.radioUnchecked;
                            }
                        }
                    }
                    n.focusedImage = this.radioChecked;
                    n.normalImage = this.radioChecked;
                }
                // Re-syncs branch expansion with the new states before reset, so a newly checked
                // branch opens at once.
                clampScrollToBottom();
                reset();
                return;
            }
        } else if (message == this.confirmLabel) {
            tick();
            moveSelectionDown();
            return;
        } else {
            super.handle(message);
        }
    }
}
