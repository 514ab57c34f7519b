/*
 * Shows a titled, scrollable list of ListRow rows. Rows hold word-wrapped text that can be
 * numbered, indented and given icons, and a row can instead be a banner drawn by its own renderer.
 * Changes to the items Vector mark layoutDirty, and layoutItems then stores each row's rectangle
 * in its callback field in content coordinates. Painting, tap hit tests and the scroll bar all
 * subtract scrollOffset from those rectangles, while ensureSelectionVisible and
 * clampScrollToBottom keep the offset in range. Keys, drags with a timed fling, taps and tree
 * expand or collapse change the selection or the rows, and activateSelected either opens the
 * navigator popup or reports the choice to actionHandler.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollableListView extends Widget {

    /**
     * Popup menu created on first use by addToRoot or insertNode; once it exists, activateSelected
     * opens it instead of calling actionHandler.
     */
    protected MenuScreen navigator = null;
    /**
     * Holds ListRow objects, which are cast back on every read; a row's position in this Vector is
     * its position on screen and its selection index.
     */
    public Vector items = new Vector();

    /**
     * Set by every change to rows, numbering or geometry; paintSelf runs layoutItems only while it
     * is set, and layoutItems clears it.
     */
    private boolean layoutDirty = true;

    /**
     * -1 means no selection; adding a row to a list with no selection makes it 0, and removals
     * pull it back to the last valid index.
     */
    public int selectedIndex = -1;

    /**
     * Height of the title strip, which also pushes the viewport down; setBoundsRect recomputes it
     * as font height plus 4.
     */
    private int itemHeight = 20;

    Font font = GameApp.font;
    private int scrollBarWidth = 0;
    ChoiceListener actionHandler = null;
    int actionCode = 0;

    /**
     * Area below the title where rows are drawn; row rectangles from layoutItems already include
     * viewport.top.
     */
    IntRect viewport = new IntRect(0, 0, 0, 0);
    IntRect scrollBarRect = new IntRect(0, 0, 0, 0);

    private String title = "";
    private boolean showNumbers = true;

    /**
     * Pixels the content is moved up; 0 puts the first row at viewport.top, and
     * clampScrollToBottom keeps it from going below 0.
     */
    private int scrollOffset = 0;

    private int borderColor = 0xb0b0b0;
    private int scrollBarColor = 0x646464;
    private String emptyMessage = "数据处理中，请稍后！";

    /**
     * When true, tapping an unselected row only selects it; when false, the same tap also
     * activates it.
     */
    public boolean autoSelect = true;

    /**
     * Last pointer y seen; each pointer move scrolls by the difference from this value and then
     * stores the new y.
     */
    private int dragStartY = -1;
    /**
     * Set when a pointer sequence starts in onPointerReleased and cleared in onPointerDragged;
     * while set, onKeyUp ignores taps.
     */
    private boolean dragging = false;
    /**
     * Pixels per second copied from the root canvas; touchUpdate keeps scrolling with it until a
     * stop condition zeroes it.
     */
    private int flingVelocity = 0;
    private long flingStartTime = 0;

    public ScrollableListView(String title) {
        this.title = title;
        this.items = new Vector();
    }

    public final void setEmptyMessage(String s) {
        if (s == null) {
            s = "";
        }
        emptyMessage = s;
    }

    /**
     * A null title is stored as an empty string, so the drawString call in paintSelf always gets
     * an object.
     */
    public final void setTitle(String newTitle) {
        if (newTitle == null) {
            newTitle = "";
        }
        title = newTitle;
        reset();
    }

    /**
     * Number prefixes change how much text fits on a line, so layout is marked stale; the flag
     * reaches each row as item.visible on the next layout pass.
     */
    public final void setShowNumbers(boolean show) {
        showNumbers = show;
        layoutDirty = true;
    }

    /**
     * Uses item.enabled as the expanded flag, so a row that is already expanded is left alone.
     * Children are inserted right after the parent in reverse order, each followed by its own
     * expanded rows. With children A and B, B goes in first, then A in front of it, giving parent,
     * A, A's rows, B, B's rows. The flag is set even when the row has no children.
     */
    public final void expandItem(ListRow item) {
        if (item.enabled) {
            return;
        }
        item.enabled = true;
        Vector cs;
        if ((cs = item.children) == null || cs.size() == 0) {
            return;
        }
        int parentIndex = items.indexOf(item);
        for (int i = cs.size() - 1; i >= 0; --i) {
            ListRow tn = (ListRow) cs.elementAt(i);
            insertItemObject(parentIndex + 1, tn);
            expandChildren(tn);
        }
        updateLayout();
    }

    /**
     * Re-adds the rows below a child that was itself expanded, using the same reverse insertion
     * after that child's current index. A collapsed child contributes only itself. The single
     * relayout happens in expandItem.
     */
    private void expandChildren(ListRow item) {
        if (!item.enabled) {
            return;
        }
        Vector cs;
        if ((cs = item.children) == null || cs.size() == 0) {
            return;
        }
        int parentIndex = items.indexOf(item);
        for (int i = cs.size() - 1; i >= 0; --i) {
            ListRow tn = (ListRow) cs.elementAt(i);
            insertItemObject(parentIndex + 1, tn);
            expandChildren(tn);
        }
    }

    /**
     * Clears the expanded flag and removes each child, plus the visible rows of any child still
     * marked expanded. The children keep their own flags, so expanding this row again restores the
     * same nested state.
     */
    public final void collapseItem(ListRow item) {
        if (!item.enabled) {
            return;
        }
        item.enabled = false;
        Vector cs;
        if ((cs = item.children) == null || cs.size() == 0) {
            return;
        }
        for (int i = 0; i < cs.size(); ++i) {
            ListRow tn = (ListRow) cs.elementAt(i);
            removeItemObject(tn);
            collapseChildren(tn);
        }
        updateLayout();
    }

    /**
     * Mirrors expandChildren: a row marked collapsed has no children in the list, so only expanded
     * rows are walked.
     */
    private void collapseChildren(ListRow item) {
        if (!item.enabled) {
            return;
        }
        Vector cs;
        if ((cs = item.children) == null || cs.size() == 0) {
            return;
        }
        for (int i = 0; i < cs.size(); ++i) {
            ListRow tn = (ListRow) cs.elementAt(i);
            removeItemObject(tn);
            collapseChildren(tn);
        }
    }

    /**
     * The title strip takes the top itemHeight pixels, and the viewport takes the rest. The scroll
     * bar is a 5-pixel strip at the right edge of the viewport. Example: font height 16 gives
     * itemHeight 20, and bounds (0,0,240,300) give viewport (0,20,240,280) and scroll bar
     * (235,20,5,280).
     */
    public void setBoundsRect(int newLeft, int newTop, int newWidth,
            int newHeight) {
        super.setBoundsRect(newLeft, newTop, newWidth, newHeight);
        this.scrollBarWidth = 5;
        this.itemHeight = font.getHeight() + 4;
        viewport.setBounds(newLeft, newTop + itemHeight, newWidth, newHeight
                - itemHeight);
        scrollBarRect.setBounds(newLeft + newWidth - this.scrollBarWidth,
                viewport.top, this.scrollBarWidth, viewport.height);
        layoutDirty = true;
        // Re-scrolls for the new viewport height so the selected row stays on screen.
        ensureSelectionVisible();
    }

    /**
     * On the first call, creates the navigator with a new root node and screen style 1; later
     * calls reuse its root. Returns what root.addChild returns.
     */
    public final MenuNode addToRoot(MenuNode item) {
        MenuNode root;
        if (navigator == null) {
            navigator = new MenuScreen();
            root = new MenuNode(0, "Root", null);
            navigator = new MenuScreen(this, root);
            navigator.setScreenStyle(1);
        } else {
            root = navigator.getRootNode();
        }
        return root.addChild(item);
    }

    /**
     * Same lazy setup as addToRoot, but places the node at a given child position under the root.
     */
    public final MenuNode insertNode(int index, MenuNode item) {
        MenuNode root;
        if (navigator == null) {
            navigator = new MenuScreen();
            root = new MenuNode(0, "Root", null);
            navigator = new MenuScreen(this, root);
            navigator.setScreenStyle(1);
        } else {
            root = navigator.getRootNode();
        }
        return root.insertChild(index, item);
    }

    /**
     * Does nothing until a navigator exists.
     */
    public final void removeNode(MenuNode item) {
        if (navigator == null) {
            return;
        }
        MenuNode root = navigator.getRootNode();
        root.removeChild(item);
    }

    /**
     * Appends a level-0 text row without icons and returns its index.
     */
    public final int addItem(String text, Object data) {
        return insertItemFull(-1, 0, text, data, null, null);
    }

    public final int insertItem(int index, String text, Object data) {
        // index is not used: the row is appended, so callers' lists keep their response order.
        return insertItemFull(-1, 0, text, data, null, null);
    }

    /**
     * 在末尾插入一个图标项目
     */
    public final int addItemWithIcons(int index, String text, Object data,
            Image fontImage, Image normalImage) {
        // fontImage becomes the row's focusedImage, which is drawn when the row is not selected.
        // normalImage is drawn instead while the row is selected.
        return insertItemFull(-1, 0, text, data, fontImage,
                normalImage);
    }

    public final int insertItemWithIcons(int index, String text, Object data,
            Image fontImage, Image normalImage) {
        // Unlike addItemWithIcons, this honours index; rows at and after it move down one.
        return insertItemFull(index, 0, text, data, fontImage,
                normalImage);
    }

    public final int addItemAtLevelWithIcons(int index, int level, String text,
            Object data, Image fontImage, Image normalImage) {
        // level becomes the row's type: the row is indented 20 pixels per level and numbered among
        // rows of the same level.
        return insertItemFull(index, level, text, data, fontImage,
                normalImage);
    }

    /**
     * Inserts an existing row, as tree expansion needs. An index equal to the size appends, so a
     * child of the last row still lands after it.
     */
    private int insertItemObject(int index, ListRow item) {
        reset();
        layoutDirty = true;
        if (index < 0 || index >= items.size()) {
            return appendItemObject(item);
        }
        items.insertElementAt(item, index);
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }
        return index;
    }

    public final int appendItem(int level, String text, Object data) {
        // Builds a row without icons at the given level and appends it.
        return appendItemObject(new ListRow(level, text, data));
    }

    /**
     * Returns the new last index; if nothing was selected, the first row becomes the selection.
     */
    public final int appendItemObject(ListRow item) {
        items.addElement(item);
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }
        layoutDirty = true;
        reset();
        return items.size() - 1;
    }

    public final int addItemAtLevel(int index, int level, String text,
            Object data) {
        return insertItemFull(index, level, text, data, null, null);
    }

    // an index outside the list appends the item
    private int insertItemFull(int index, int level, String text, Object data,
            Image fontImage, Image normalImage) {
        // Builds the row, stores both images and marks layout stale. For an in-range index, rows
        // from that index move down one, and selectedIndex keeps its number rather than following
        // the row it pointed to.
        reset();
        layoutDirty = true;
        ListRow item = new ListRow(level, text, data);
        item.normalImage = normalImage;
        item.focusedImage = fontImage;
        if (index < 0 || index >= items.size()) {
            return appendItemObject(item);
        }
        items.insertElementAt(item, index);
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }
        return index;
    }

    public final int addAdItem() {
        // A banner row is added only when AdBannerView.adTypes is set and the list is empty, so
        // the banner always sits at index 0. In every other case it returns -1.
        if (AdBannerView.adTypes == null) {
            return -1;
        }

        System.out.println("Add ad");
        if (items.size() == 0) {
            ListRow item = new ListRow();
            item.renderer = new AdBannerView();
            item.renderer.setParent(this);
            return appendItemObject(item);
        }
        return -1;
    }

    public final void setItemIcons(int index, Image icon,
            Image selectedIcon) {
        // icon becomes focusedImage, shown when the row is not selected, and selectedIcon becomes
        // normalImage, shown on the selected row. The index must be in range, because getItem
        // returns null otherwise.
        ListRow item = getItem(index);
        item.focusedImage = icon;
        item.normalImage = selectedIcon;
        layoutDirty = true;
        reset();
    }

    public final void setItemText(int index, String text) {
        // The index must be in range, since getItem returns null otherwise. Layout is not marked
        // stale here, so row heights keep their earlier values until another change sets
        // layoutDirty.
        getItem(index).setTitle(text);
        reset();
    }

    public final void setItemObject(int index, ListRow item) {
        items.setElementAt(item, index);
    }

    public final String getItemText(int index) {
        // The index must be in range, since getItem returns null otherwise.
        return getItem(index).getTitle();
    }

    public final void removeItem(int index) {
        removeItemAt(index);
        layoutDirty = true;
    }

    public final void removeItemAt(int index) {
        // Indexes at or past the size leave the rows untouched but still re-scroll and redraw. A
        // renderer row releases its renderer before it is dropped. Example: with 5 rows and the
        // last one selected, removing index 4 moves the selection to 3.
        if (index < items.size()) {
            ListRow item = (ListRow) items
                    .elementAt(index);
            if (item.hasRenderer()) {
                item.renderer.release();
            }
            items.removeElementAt(index);
            if (selectedIndex >= items.size()) {
                selectedIndex = items.size() - 1;
            }
        }
        ensureSelectionVisible();
        layoutDirty = true;
        reset();
    }

    public final void clearItems() {
        // Every renderer row is released before the list is emptied. A selection of 0 or more then
        // becomes -1. ensureSelectionVisible, seeing no rows, only resets scrollOffset to 0, so
        // the next added row becomes the selection again.
        for (int i = 0; i < items.size(); i++) {
            ListRow item = (ListRow) items.elementAt(i);
            if (item.hasRenderer()) {
                item.renderer.release();
            }
        }
        items.removeAllElements();
        if (selectedIndex >= items.size()) {
            selectedIndex = items.size() - 1;
        }
        ensureSelectionVisible();
        layoutDirty = true;
        reset();
    }

    public final void clearItemsKeepSelected(boolean keepAdBanner) {
        // Remembers the last row that has a renderer and puts it back, unreleased, as the only
        // row. A selection of 0 or more first becomes -1. When the banner is put back and the list
        // has a height, ensureSelectionVisible turns -1 into 0.
        ListRow adBanner = null;
        for (int i = 0; i < items.size(); i++) {
            ListRow item = (ListRow) items.elementAt(i);
            if (item.hasRenderer()) {
                adBanner = item;
            }
        }
        items.removeAllElements();
        if (selectedIndex >= items.size()) {
            selectedIndex = items.size() - 1;
        }
        if (adBanner != null) {
            items.addElement(adBanner);
        }
        ensureSelectionVisible();
        layoutDirty = true;
        reset();
    }

    private void removeItemObject(ListRow item) {
        // Used by collapsing; removes the first matching row. The caller relayouts afterwards.
        if (item.hasRenderer()) {
            item.renderer.release();
        }
        items.removeElement(item);
    }

    private void updateLayout() {
        // Keeps the selection inside a shorter list: 8 rows with selection 7, after collapsing
        // away 3 rows, gives selection 4.
        if (selectedIndex >= items.size()) {
            selectedIndex = items.size() - 1;
        }
        ensureSelectionVisible();
        layoutDirty = true;
        reset();
    }

    public final ListRow getItem(int index) {
        // Returns null for any index out of range, including -1, so getSelectedItem is null when
        // nothing is selected.
        if (index >= 0 && index < items.size()) {
            return (ListRow) items.elementAt(index);
        }
        return null;
    }

    public final void setSelectedIndex(int index) {
        // Values at or past the size are ignored. A negative value is stored, and
        // ensureSelectionVisible turns it into 0 when there are rows and the list has a height.
        if (index < items.size()) {
            selectedIndex = index;
        }
        ensureSelectionVisible();
    }

    public final ListRow getSelectedItem() {
        return getItem(selectedIndex);
    }

    public final int getItemCount() {
        return items.size();
    }

    public final void selectLast() {
        // On an empty list this leaves selectedIndex at -1.
        selectedIndex = items.size() - 1;
        ensureSelectionVisible();
        reset();
    }

    private void tick() {
        // Moves the selection up one row, stopping at 0, and scrolls it into view; the up key and
        // negative onEvent deltas call it.
        if (items.size() == 0) {
            return;
        }
        if (selectedIndex > 0) {
            selectedIndex--;
        }
        ensureSelectionVisible();
    }

    private void clampScrollToBottom() {
        // Skipped while the list has no height. Relayouts first, then stops the last row's bottom
        // from rising above the viewport bottom. Example: last bottom 500, viewport bottom 300 and
        // offset 250 put that bottom at 250 on screen, so the offset becomes 200. The offset is
        // then kept at 0 or more for lists shorter than the viewport.
        if (bounds.height == 0) {
            return;
        }
        layoutItems();
        if (items == null || items.size() == 0) {
            return;
        }
        ListRow last = (ListRow) items.lastElement();
        if (last.callback.top + last.callback.height - scrollOffset < viewport.top + viewport.height) {
            scrollOffset = last.callback.top + last.callback.height - viewport.top - viewport.height;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    private void ensureSelectionVisible() {
        // Relayouts first, because the scroll is computed from each row's current rectangle.
        // Example: viewport top 20 and height 280 give a bottom of 300. A selected row at top 290
        // with height 40 and offset 0 ends at 330, so the offset becomes 30. The bottom check runs
        // first, so a row taller than the viewport lines up by its bottom.
        layoutItems();
        if (items == null || items.size() == 0) {
            scrollOffset = 0;
            return;
        }
        if (bounds.height == 0) {
            return;
        }
        if (selectedIndex <= -1) {
            selectedIndex = 0;
        }
        ListRow item = (ListRow) items
                .elementAt(selectedIndex);
        // A row that has not been laid out yet has no rectangle, and the offset is left as it is.
        if (item.callback == null) {
            return;
        }
        if (item.callback.top + item.callback.height - scrollOffset > viewport.top + viewport.height) {
            scrollOffset = item.callback.top + item.callback.height - viewport.top - viewport.height;
            return;
        }
        if (item.callback.top - scrollOffset < viewport.top) {
            scrollOffset = item.callback.top - viewport.top;
        }
    }

    private void moveSelectionDown() {
        // Moves the selection down one row, stopping at the last row, and scrolls it into view.
        if (items.size() == 0) {
            return;
        }
        if (selectedIndex < items.size() - 1) {
            selectedIndex++;
        }
        ensureSelectionVisible();
    }

    public final void touchUpdate() {
        if (flingVelocity != 0) {
            long frameTime = System.currentTimeMillis();
            // dt is measured from lastUpdateTime, which this class reads but never sets.
            int dt = (int) (frameTime - lastUpdateTime);
            int flingTime = (int) (frameTime - flingStartTime);
            // Half the velocity is applied per second of frame time. Example: velocity 600 and a
            // 50 ms frame move the offset up 15 pixels, since 300*50/1000 = 15. Integer division
            // drops fractions.
            scrollOffset -= (flingVelocity / 2) * dt / 1000;
            clampScrollToBottom();
            // The fling stops 300 ms after release, when the offset goes negative, when the list
            // is empty, or when the last row's bottom is above the viewport bottom.
            if (flingTime > 300 || scrollOffset < 0 || items.size() == 0) {
                flingVelocity = 0;
            } else {
                ListRow last = (ListRow) items.lastElement();
                if (last.callback.top + last.callback.height - scrollOffset < viewport.top + viewport.height) {
                    flingVelocity = 0;
                }
            }
            reset();
        }
        super.touchUpdate();
    }

    // computes each item's bounds and its number within its level
    private void layoutItems() {
        // Before bounds exist there is nothing to measure, and layoutDirty stays set.
        if (bounds == null) {
            return;
        }
        if (items == null || items.size() <= 0) {
            layoutDirty = false;
            return;
        }

        // Keeps one running counter per level, so row types must stay below 32. Going deeper
        // resets the new level's counter, while returning to a shallower level continues that
        // level's count. For example, levels 0,1,1,0 are numbered 0,0,1,1.
        int[] childIndexes = new int[32];
        int y = 0;
        int currentLevel = -1;
        int indentation = 20;
        for (int i = 0; i < items.size(); i++) {
            ListRow item = (ListRow) items.elementAt(i);
            if (currentLevel < item.type) {
                currentLevel = item.type;
                childIndexes[currentLevel] = 0;
            } else {
                if (currentLevel > item.type) {
                    currentLevel = item.type;
                }
            }
            int xPos = 0, itemHeight, oneLineHeight;
            // Same width as the rectangle built below, so measuring here and painting in paintSelf
            // wrap against the same limit.
            int lineMax = viewport.width - scrollBarRect.width - 1 - item.type * 20 - 2;

            if (item.renderer != null) {
                // Banner rows take a fixed height from AdBannerView and their contents are not
                // measured.
                itemHeight = AdBannerView.getAdHeight();
            } else {
                itemHeight = oneLineHeight = GameApp.font.getHeight() + 4;
                xPos = 0;
                // The icon and the number prefix share the first line with the text, so their
                // widths count toward the first wrap.
                if (item.focusedImage != null) {
                    xPos += item.focusedImage.getWidth();
                }
                if (item.visible) {
                    xPos += GameApp.font.stringWidth(item.selectedIndex + ". ");
                }
                Font font = GameApp.font;
                for (int k = 0; k < item.entries.size(); ++k) {
                    ItemEntry t = (ItemEntry) item.entries.elementAt(k);
                    // The top byte of itemType counts character widths added before the entry, and
                    // bits 8 to 15 count widths added after it; here they are measured with 'E',
                    // as painting measures them.
                    int rightIndent = (t.itemType >>> 24) * font.charWidth('E');
                    int leftIndent = (t.itemType >> 8 & 0xff) * font.charWidth('E');
                    xPos += rightIndent;
                    for (int j = 0; j < t.label.length(); ++j) {
                        char ch = t.label.charAt(j);
                        int chWidth = 0;
                        if (ch != '\n') {
                            chWidth = font.charWidth(ch);
                        }
                        // A character that would cross lineMax starts a new line, as does a
                        // newline; the new line begins at the entry's leading indent. Example:
                        // with lineMax 100 and xPos 95, an 8-pixel character adds one line and
                        // sets xPos to rightIndent + 8.
                        if (xPos + chWidth + leftIndent > lineMax || ch == '\n') {
                            xPos = rightIndent + chWidth;
                            itemHeight += oneLineHeight;
                        } else {
                            xPos += chWidth;
                        }
                    }
                    xPos += leftIndent;

                    // A selected entry ends its line, so the next entry starts on a new line at x
                    // 0.
                    if (t.selected) {
                        itemHeight += oneLineHeight;
                        xPos = 0;
                    }
                }
                // Bottom padding of two thirds of the font height. With font height 12, a one-line
                // row is 16 + 8 = 24 pixels and a two-line row is 40.
                itemHeight += (font.getHeight() << 1) / 3;
            }

            // Indented 20 pixels per level. The y is viewport.top plus the heights of the rows
            // above, without scrollOffset, which is applied only when drawing and hit testing.
            IntRect lbt = new IntRect(viewport.left + 2 + item.type * indentation,
                    viewport.top + y, viewport.width - scrollBarRect.width - 1 - item.type * indentation - 2, itemHeight);

            if (item.hasRenderer()) {
                item.renderer.setBounds(lbt);
            }
            item.callback = lbt;

            y += itemHeight;
            // The number flag and the row's number are stored after the row is measured.
            item.visible = showNumbers;
            item.selectedIndex = childIndexes[currentLevel]++;
        }

        layoutDirty = false;
    }

    public void dispose() {
        // Releases renderer rows through clearItems and drops the popup before the base class
        // cleans up.
        clearItems();
        navigator = null;
        super.dispose();
    }

    public void paintSelf(Graphics g) {
        try {

            // Full-bounds clip for the background, title strip and border.
            g.setClip(bounds.left, bounds.top, bounds.width, bounds.height);

            int backgroundColor = GameApp.backgroundColor;
            int foregroundColor = 0;
            int selectedColor = GameApp.textColor;
            int selectedBackgroundColor = 0;
            // Skin colours, when present, replace the defaults.
            if (GameApp.skin != null) {
                backgroundColor = GameApp.skin.listBgColor;
                foregroundColor = GameApp.skin.listFontColor;
                selectedBackgroundColor = GameApp.skin.listFocusBgColor;
                selectedColor = GameApp.skin.listFocusFontColor;
            }
            g.setColor(backgroundColor);
            g.fillRect(bounds.left, bounds.top, bounds.width, bounds.height);

            // draw title

            g.setColor(0x8080FA);
            // Title strip, inset one pixel and one row height tall.
            g.fillRect(bounds.left + 1, bounds.top + 1, bounds.width - 2, itemHeight - 2);
            g.setColor(foregroundColor);
            g.setFont(this.font);
            g.drawString(this.title, bounds.left + 2, bounds.top + 1 + 1, Graphics.LEFT | Graphics.TOP);

            // draw borders

            g.setColor(this.borderColor);
            g.drawRect(bounds.left, bounds.top, bounds.width - 1, bounds.height - 1);

            // Rows are clipped to the viewport, one pixel taller so the bottom row's separator
            // line still shows.
            g.setClip(this.viewport.left, this.viewport.top, this.viewport.width,
                    this.viewport.height + 1);

            // Layout runs only when stale; the clamp afterwards stops a shorter list from leaving
            // a gap at the bottom.
            if (this.layoutDirty) {
                layoutItems();
                clampScrollToBottom();
            }

            if (this.items.size() > 0) {
                g.setFont(this.font);
                for (int i = 0; i < this.items.size(); ++i) {
                    ListRow item = (ListRow) this.items.elementAt(i);
                    // Skips rows whose bottom is above the viewport top after scrolling.
                    if (item.callback.top + item.callback.height - this.scrollOffset < this.viewport.top) {
                        continue;
                    }
                    // y holds the scroll offset, which is subtracted from content positions below.
                    int yShift = this.scrollOffset;
                    boolean selected = (this.selectedIndex == i);

                    int y = yShift;
                    if (item.hasRenderer()) {
                        // Banner rows draw themselves with the scroll offset, and are outlined
                        // while selected.
                        item.renderer.showBorder = selected;
                        item.renderer.setScrollOffset(y);
                        item.renderer.paintSelf(g);
                    } else {
                        int listBgColor = GameApp.backgroundColor;
                        int focusFontColor = GameApp.textColor;
                        int focusBgColor = 0;
                        int listFontColor = 0;
                        if (GameApp.skin != null) {
                            listBgColor = GameApp.skin.listBgColor;
                            listFontColor = GameApp.skin.listFontColor;
                            focusBgColor = GameApp.skin.listFocusBgColor;
                            focusFontColor = GameApp.skin.listFocusFontColor;
                        }

                        Font font = GameApp.font;
                        g.setFont(font);
                        if (selected) {
                            g.setColor(focusBgColor);
                            g.fillRect(item.callback.left, item.callback.top - y, item.callback.width,
                                    item.callback.height);
                        }

                        if (selected) {
                            g.setColor(focusFontColor);
                        } else {
                            g.setColor(listFontColor);
                        }
                        int oneLineHeight = font.getHeight() + 2;
                        // Baseline of the first text line, offset by the scroll. With font height
                        // 12, oneLineHeight is 14 and the text is drawn at top - offset + 14 + 4 +
                        // 2 = top - offset + 20.
                        int selHeight = oneLineHeight - y + font.getHeight() / 3;
                        int x = 0;

                        if (item.visible) {
                            int c = g.getColor();
                            g.setColor(0x404080);
                            g.drawString(item.selectedIndex + ". ", item.callback.left + x, item.callback.top + selHeight + 2, Graphics.LEFT | Graphics.BOTTOM);
                            // The number is drawn in a fixed colour, then the row colour is
                            // restored for the text.
                            x += font.stringWidth(item.selectedIndex + ". ");
                            g.setColor(c);
                        }

                        Image img = item.focusedImage;
                        // focusedImage is the default icon, and normalImage replaces it only on
                        // the selected row.
                        if (selected && item.normalImage != null) {
                            img = item.normalImage;
                        }
                        if (img != null) {
                            // Bottom-anchored on the current baseline and shifted by half the
                            // difference between line height and icon height.
                            g.drawImage(img, item.callback.left + x, item.callback.top + selHeight - (oneLineHeight - img.getHeight()) / 2, Graphics.LEFT | Graphics.BOTTOM);
                            x += img.getWidth();
                        }
                        for (int k = 0; k < item.entries.size(); ++k) {
                            ItemEntry t = (ItemEntry) item.entries.elementAt(k);

                            if (t == null) {
                                System.out.println("Error get TextBlock");
                                continue;
                            }

                            if (selected) {
                                // A groupId of 0 or more is used as the text colour on the
                                // selected row, and an iconId of 0 or more on other rows.
                                // Otherwise the skin colours are used.
                                if (t.groupId >= 0) {
                                    g.setColor(t.groupId);
                                } else {
                                    g.setColor(focusFontColor);
                                }
                            } else {
                                if (t.iconId >= 0) {
                                    g.setColor(t.iconId);
                                } else {
                                    g.setColor(listFontColor);
                                }
                            }

                            int rightIndent = (t.itemType >>> 24) * font.charWidth('E');
                            int leftIndent = (t.itemType >> 8 & 0xff) * font.charWidth('E');
                            x += rightIndent;

                            int start = 0, len, curLen = 0;
                            char ch;
                            int chWidth;
                            if (t.label != null) {
                                for (len = 0; len < t.label.length(); ++len) {
                                    ch = t.label.charAt(len);
                                    chWidth = 0;
                                    if (ch != '\n') {
                                        chWidth = font.charWidth(ch);
                                    }
                                    // Wraps by the same rule as layoutItems: the text so far is
                                    // drawn, the next line starts at the leading indent, and a
                                    // newline character itself is skipped.
                                    if (curLen + chWidth + x + leftIndent > item.callback.width || ch == '\n') {
                                        g.drawSubstring(t.label, start, len - start, item.callback.left + x, item.callback.top + selHeight + 2, Graphics.LEFT | Graphics.BOTTOM);
                                        selHeight += oneLineHeight;
                                        x = rightIndent;
                                        curLen = chWidth;
                                        start = len;
                                        if (ch == '\n') {
                                            ++start;
                                        }
                                    } else {
                                        curLen += chWidth;
                                    }
                                }
                                // Draws whatever is left after the last wrap, and moves x past it
                                // for the next entry.
                                if (start != len) {
                                    g.drawSubstring(t.label, start, len - start, item.callback.left + x, item.callback.top + selHeight + 2, Graphics.LEFT | Graphics.BOTTOM);
                                    x += curLen;
                                }
                                x += leftIndent;
                            }
                            // A selected entry forces the next entry onto a new line, matching the
                            // extra height counted in layoutItems.
                            if (t.selected) {
                                selHeight += oneLineHeight;
                                x = 0;
                            }
                        }

                        // draw separator
                        g.setColor(0xAAAAAA);
                        g.setStrokeStyle(Graphics.DOTTED);
                        // Dotted separator drawn at the row's bottom edge on screen.
                        int separatorY = item.callback.top - y + item.callback.height;
                        g.drawLine(item.callback.left, separatorY, item.callback.left + item.callback.width, separatorY);
                        g.setStrokeStyle(Graphics.SOLID);
                    }
                    // Drawing stops after the first row whose bottom reaches past the viewport.
                    if (item.callback.top + item.callback.height - this.scrollOffset > this.viewport.top
                            + this.viewport.height) {
                        break;
                    }
                }
            }

            // draw empty message

            if (this.items.size() == 0 || (this.items.size() == 1 && ((ListRow) this.items.firstElement()).hasRenderer())) {
                g.setColor(foregroundColor);
                g.setFont(this.font);
                g.drawString(emptyMessage,
                        this.viewport.left + this.viewport.width / 2 - font.stringWidth(emptyMessage) / 2, this.viewport.top
                        + this.viewport.height / 2 + 1, Graphics.LEFT | Graphics.TOP);
            }

            drawScrollBar(g);

            // Restores the full-bounds clip so the base class paints over the whole widget.
            g.setClip(bounds.left, bounds.top, bounds.width, bounds.height);
            super.paintSelf(g);
        } catch (Exception e) {
            // Any exception while painting ends this frame and calls GameApp.hookResume.
            GameApp.hookResume();
        }
    }

    private void drawScrollBar(Graphics g) {
        // draw scrollbar

        ScrollableListView list = this;

        {
            // Sized from the last row's bottom as total content height. Example: content 560 and
            // viewport 280 give a 140-pixel thumb. At the largest offset, 280, its top is
            // 140*280/280 = 140 below the bar top. No thumb is drawn when everything fits.
            if (list.items == null || list.items.size() == 0) {
                return;
            }

            ListRow last = (ListRow) list.items.lastElement();
            int totalHeight = last.callback.top + last.callback.height - list.viewport.top;
            int visibleHeight = list.viewport.height;

            if (totalHeight > visibleHeight) {
                int barHeight = visibleHeight * visibleHeight / totalHeight;
                int barTop = (visibleHeight - barHeight) * list.scrollOffset / (totalHeight - visibleHeight) + list.scrollBarRect.top;
                g.setColor(list.scrollBarColor);
                g.fillRect(list.scrollBarRect.left, barTop, list.scrollBarRect.width, barHeight);
            }
        }

    }

    public boolean isKeyHeld(int keyCode) {
        // Up and down move the selection, enter activates it, and left and right are ignored.
        // Every key triggers a redraw and counts as handled.
        if (keyCode == KeyMap.upKey) {
            tick();
        } else if (keyCode == KeyMap.downKey) {
            moveSelectionDown();
        } else if (keyCode == KeyMap.enterKey) {
            activateSelected();
        } else if (keyCode == KeyMap.leftKey || keyCode == KeyMap.rightKey) {
            // ignore
        } else {
            int index = -1;
            if (keyCode == KeyMap.num0Key) {
                index = 0;
            } else if (keyCode == KeyMap.num1Key) {
                index = 1;
            } else if (keyCode == KeyMap.num2Key) {
                index = 2;
            } else if (keyCode == KeyMap.num3Key) {
                index = 3;
            } else if (keyCode == KeyMap.num4Key) {
                index = 4;
            } else if (keyCode == KeyMap.num5Key) {
                index = 5;
            } else if (keyCode == KeyMap.num6Key) {
                index = 6;
            } else if (keyCode == KeyMap.num7Key) {
                index = 7;
            } else if (keyCode == KeyMap.num8Key) {
                index = 8;
            } else if (keyCode == KeyMap.num9Key) {
                index = 9;
            }

            // Number keys 0 to 9 pick the row with that index and activate it at once, if that row
            // exists.
            if (index != -1 && index < items.size()) {
                selectedIndex = index;
                activateSelected();
            }
        }
        reset();
        return true;
    }

    public final boolean onUpdate() {
        // Reports the widget as always needing updates.
        return true;
    }

    public final boolean onPointerReleased(int x, int y) {
        // Starts a pointer sequence: stores the y, marks it as dragging and stops any fling.
        dragStartY = y;
        dragging = true;
        flingVelocity = 0;
        return true;
    }

    public final boolean onPointerPressed(int x, int y) {
        // Moving the pointer down 10 pixels lowers the offset by 10, showing rows further up; the
        // clamp keeps it in range.
        scrollOffset -= y - dragStartY;
        clampScrollToBottom();
        dragStartY = y;
        reset();
        return true;
    }

    public final boolean onPointerDragged(int x, int y) {
        // Ends the sequence: the last movement is applied, then a fling starts with the root
        // canvas's drag speed, if there is a root.
        dragging = false;
        int dragDstY = dragStartY;
        scrollOffset -= y - dragStartY;
        UiCanvas root = getRoot();
        if (root != null) {
            flingVelocity = root.dragSpeedY;
            flingStartTime = System.currentTimeMillis();
        }
        clampScrollToBottom();
        reset();
        return true;
    }

    public final boolean onEvent(int x, int y, int delta) {
        // A negative delta moves up; zero or a positive delta moves down.
        if (delta < 0) {
            tick();
        } else {
            moveSelectionDown();
        }
        return true;
    }

    /**
     * pointer clicked detection
     *
     * @param x pointer screen X
     * @param y pointer screen y
     * @return true if the pointer event was handled
     */
    public final boolean onKeyUp(int x, int y) {
        // Taps are ignored while a pointer sequence is marked as dragging.
        if (dragging) {
            return true;
        }
        if (items == null) {
            return true;
        }

        reset();
        for (int i = 0; i < items.size(); ++i) {
            ListRow item = (ListRow) items.elementAt(i);

            // Rows are in content coordinates, so the screen y is shifted by scrollOffset before
            // testing. Tapping the selected row activates it.
            if (item.callback.contains(x, y + scrollOffset)) {
                int mousedOverIndex = i;
                if (selectedIndex == mousedOverIndex) {
                    activateSelected();
                } else {
                    if (this.autoSelect) {
                        selectedIndex = mousedOverIndex;
                    } else {
                        selectedIndex = mousedOverIndex;
                        activateSelected();
                    }
                }
                return true;

            }
        }

        // touch scrollbar
        if (scrollBarRect != null && scrollBarRect.contains(x, y)) {
            if (items.size() != 0) {
                ListRow last = (ListRow) items.lastElement();
                int totalHeight = last.callback.top + last.callback.height - viewport.top;
                int visibleHeight = viewport.height;
                if (totalHeight > visibleHeight) {
                    int barHeight = visibleHeight * visibleHeight / totalHeight;
                    int newTop = y -
                            viewport.top - barHeight / 2;
                    if (newTop < 0) {
                        newTop = 0;
                    }
                    if (newTop + barHeight > visibleHeight) {
                        newTop = visibleHeight -
                                barHeight;
                    }
                    scrollOffset = newTop * totalHeight / visibleHeight;
                }
            }

            return true;
        }
        return false;
    }

    public final void onHideAll() {
        // Releases each banner renderer while the list is hidden; onShowAll shows them again.
        for (int i = 0; i < items.size(); i++) {
            ListRow item = (ListRow) items.elementAt(i);
            if (item.hasRenderer()) {
                item.renderer.release();
            }
        }
        super.onHideAll();
    }

    public void onShowAll() {
        // Shows banner renderers again and makes sure a non-empty list has a selection.
        for (int i = 0; i < items.size(); i++) {
            ListRow item = (ListRow) items.elementAt(i);
            if (item.hasRenderer()) {
                item.renderer.show();
            }
        }
        if (items != null && items.size() > 0 && selectedIndex < 0) {
            selectedIndex = 0;
        }
        super.onShowAll();
    }

    public void activateSelected() {
        // When a popup exists and a row is selected, a banner row handles its own activation. A
        // root with exactly one child is handled directly, without showing the popup. Otherwise
        // onSelected runs and the popup opens, anchored at the centre of the row. When there is no
        // popup or no selection, actionHandler gets the action code, the index and the row's data,
        // and a true result closes this widget.
        if (this.navigator != null && selectedIndex >= 0) {
            ListRow item = getSelectedItem();
            if (item.hasRenderer()) {
                item.renderer.activate();
                return;
            }
            if (navigator.getRootNode().getChildCount() == 1) {
                handle((MessageInfo) navigator.getRootNode().getChild(0));
                return;
            }
            onSelected();
            // The screen y of the row's vertical centre, with the scroll applied.
            int py = item.callback.top - scrollOffset + item.callback.height / 2;
            IntPoint anchor = new IntPoint(viewport.left + viewport.width / 2, py);
            navigator.setAlignment(1);
            navigator.setAnchor(anchor);
            this.onSetVisible(navigator, true);
        } else {
            if (this.actionHandler != null) {
                if (this.actionHandler.onChoice(this.actionCode,
                        this.selectedIndex, getSelectedItem() == null ? null : getSelectedItem().
                        data)) {
                    this.requestClose();
                }
            }
        }
    }

    /**
     * Hook called just before the popup opens; empty here.
     */
    public void onSelected() {
    }
}
