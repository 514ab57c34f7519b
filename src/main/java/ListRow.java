/*
 * Holds one menu window. Its entries vector keeps the title as element 0, followed by item entries
 * that addEntry appends or setEntry places. The title is stored twice, in the title field and in
 * entry 0's label: setTitle writes both, and getTitle reads only entry 0. The parent and children
 * fields link rows into a tree, and hasChildren and hasRenderer let callers test those links
 * before using them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * 菜单窗口数据结构
 */
public final class ListRow {
    public ListRow parent = null;//ListRow
    public Vector children = null;//ListRow
    public AdBannerView renderer = null;//渲染
    public IntRect callback = null;
    public int type = 0;
    public Object data = null;
    public Image normalImage = null;
    public Image focusedImage = null;
    public Vector entries = new Vector();//ItemEntry
    public int selectedIndex = 0;  //当前选中项，包括第0项（标题）
    public boolean visible = true;
    public String title = null;
    public boolean enabled = true;

    /**
     * Entry 0 is built from aTitle, so the title fills index 0 of entries and selectedIndex counts
     * from it; a null aTitle is stored as-is in both places.
     */
    public ListRow(int aType, String aTitle, Object aData) {
        this.type = aType;
        ItemEntry entry = new ItemEntry(this);
        entry.label = aTitle;
        this.entries.addElement(entry);
        this.title = aTitle;
        this.data = aData;
    }

    public final boolean hasChildren() {
        if ((this.children != null) && (this.children.size() > 0)) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean hasRenderer() {
        if (this.renderer != null) {
            return true;
        } else {
            return false;
        }
    }

    public final void setTitle(String aTitle) {
        ItemEntry entry = (ItemEntry) this.entries.firstElement();
        entry.label = aTitle;
        this.title = aTitle;
    }

    public final void setImages(javax.microedition.lcdui.Image aFocusedImage, javax.microedition.lcdui.Image aNormalImage) {
        this.focusedImage = aFocusedImage;
        this.normalImage = aNormalImage;
    }

    public final void addEntry(String aLabel, int itemType, String aGroupName, int icon, int aIconSize, int reservedInt, boolean aChecked) {
        ItemEntry entry = new ItemEntry(this);
        // The label is taken from aGroupName and the icon id from aIconSize, while groupId is set
        // to -1 whatever the arguments.
        entry.label = aGroupName;
        entry.iconId = aIconSize;
        entry.groupId = -1;
        entry.selected = aChecked;
        entry.itemType = itemType;
        this.entries.addElement(entry);
    }

    public final void setEntry(int index, String aLabel, int anItemType, String aGroupName, int icon, int aIconSize, int reservedInt, boolean aChecked) {
        // Grows the vector so that index is valid, and the new slots in between are null. Example:
        // with size 1 and index 3, the size becomes 4, slots 1 and 2 stay null, and slot 3 is set
        // below.
        if (this.entries.size() <= index) {
            this.entries.setSize(index + 1);
        }
        ItemEntry entry = new ItemEntry(this);
        entry.label = aGroupName;
        entry.iconId = aIconSize;
        entry.groupId = -1;
        entry.selected = aChecked;
        entry.itemType = anItemType;
        this.entries.setElementAt(entry, index);
    }

    public final String getTitle() {
        // Throws NoSuchElementException when entries is empty, as with a row built by the no-arg
        // constructor, which adds no title entry.
        ItemEntry entry = (ItemEntry) this.entries.firstElement();
        return entry.label;
    }

    public ListRow() {}
}
