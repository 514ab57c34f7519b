/*
 * Builds a tree of menu entries. Each node has lazily created children, a parent link, and a
 * cursor (selectedIndex) whose scroll offset keeps it within a window of VISIBLE_ROWS rows.
 * Lookups are depth-first and pre-order, by inherited id through findByTag or by key through
 * findByKey. selectNext and selectPrevious wrap around and skip separators ('-'), hidden entries
 * and disabled entries. A node can also list observer nodes; remove deletes it from its parent's
 * children and from each observer's children.
 */
package unnamed;

import java.util.Vector;

public final class TreeNode extends Marker {
    public Vector children = null;
    public TreeNode parent = null;
    /**
     * Index into children of the highlighted entry; scrollOffset is the index of the first visible
     * row.
     */
    public int selectedIndex = 0;
    public int scrollOffset = 0;
    /**
     * Static and not final, so changing it changes the window of every menu.
     */
    public static int VISIBLE_ROWS = 8;

    public boolean marked = false;      // 选中标记
    public boolean visible = true;
    public boolean enabled = true;
    public boolean selectable = true;// 可选/不可选，用于通用可选列表
    /**
     * Stays Integer.MIN_VALUE unless the id constructor receives a positive id.
     */
    public int key = Integer.MIN_VALUE;
    public String label = null;

    public Vector observers = null;


    public TreeNode(String name) {
        super(name);
    }

    public TreeNode(int id, String name, TreeNode parent) {
        super(id, name);
        // Only positive ids get a key; others keep Integer.MIN_VALUE.
        if (id > 0) key = MenuPanel.root(id);
        this.parent = parent;
    }

    public final void addObserver(TreeNode node) {
        if (observers == null) {
            observers = new Vector();
        }
        // Uses Vector.contains, so a node equal to one already listed is not added twice.
        if (!observers.contains(node)) {
            observers.addElement(node);
        }
    }

    public final void removeObserver(TreeNode node) {
        if (observers != null) {
            observers.removeElement(node);
            // The vector is dropped when empty, so null means no observers.
            if (observers.size() == 0) {
                observers = null;
            }
        }
    }

    /**
     * Appends without a duplicate check and sets the node's parent; a null node is ignored and
     * returns null.
     */
    public final TreeNode addChild(TreeNode node) {
        if (node == null) {
            return null;
        }
        if (children == null) {
            children = new Vector();
        }
        node.parent = this;
        children.addElement(node);
        return node;
    }

    /**
     * Inserts at position, or appends when position is negative or past the last index. E.g. with
     * 3 children, position 2 goes before the last one and position 3 appends. A node already
     * present is returned unchanged, but that check is skipped when children was null.
     */
    public final TreeNode insertChild(int position, TreeNode node) {
        if (children == null) {
            children = new Vector();
        } else if (containsChild(node)) {
            return node;
        }
        node.parent = this;
        if (position < 0 || position > children.size() - 1) {
            children.addElement(node);
        } else {
            children.insertElementAt(node, position);
        }
        return node;
    }

    public final boolean containsChild(TreeNode node) {
        if (children == null) {
            return false;
        }
        for (int i = 0; i < children.size(); i++) {
            if (node == ((TreeNode) children.elementAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the child through the id constructor, so it gets its parent and key; no check is made
     * for an existing equal child.
     */
    public final TreeNode createChild(int key, String text, boolean selectable) {
        if (children == null) {
            children = new Vector();
        }
        TreeNode node = new TreeNode(key, text, this);
        node.selectable = selectable;
        children.addElement(node);
        return node;
    }

    /**
     * selectable defaults to false here, so collectSelectable leaves such entries out.
     */
    public final TreeNode createChild(int key, String text) {
        return createChild(key, text, false);
    }

    public final TreeNode createChild(int key, String text, ActionListener listener) {
        TreeNode node = createChild(key, text);
        // layer is inherited and receives the listener for this entry.
        node.layer = listener;
        return node;
    }

    /**
     * Uses the same position rule as insertChild.
     */
    public final TreeNode createChildAt(int key, String text, ActionListener listener, int position, boolean selectable) {
        if (children == null) {
            children = new Vector();
        }
        TreeNode node = new TreeNode(key, text, this);
        node.selectable = selectable;
        node.layer = listener;
        if (position < 0 || position > children.size() - 1) {
            children.addElement(node);
        } else {
            children.insertElementAt(node, position);
        }
        return node;
    }

    public final void removeChild(TreeNode node) {
        children.removeElement(node);
    }

    /**
     * Matches the inherited id, not key, via findByTag, then clears the found node's subtree and
     * detaches it from its parent.
     */
    public final void removeByKey(int key) {
        TreeNode node = findByTag(key);
        if (node == null) return;
        node.clear();
        node.parent.children.removeElement(node);
    }

    /**
     * Clears the subtree first, then detaches this node from its parent and from every observer's
     * children.
     */
    public final void remove() {
        clear();
        if (parent != null) {
            parent.children.removeElement(this);
        }
        if (observers != null) {
            for (int i = 0; i < observers.size(); ++i) {
                TreeNode observer = (TreeNode) observers.elementAt(i);
                observer.removeChild(this);
            }
        }
    }

    /**
     * Depth-first: each child's own children are emptied before this level's vector. The vector
     * itself is kept, so hasChildren still returns true afterwards.
     */
    public final void clear() {
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.size(); i++) {
            TreeNode node = (TreeNode) children.elementAt(i);
            node.clear();
        }
        children.removeAllElements();
    }

    /**
     * True whenever a vector exists, even an empty one.
     */
    public final boolean hasChildren() {
        return children != null;
    }

    /**
     * children must exist; a node without a vector fails here, as does getSelected.
     */
    public final TreeNode getChild(int index) {
        return (TreeNode) children.elementAt(index);
    }

    public final TreeNode getSelected() {
        return (TreeNode) children.elementAt(selectedIndex);
    }

    /**
     * Pre-order depth-first search on the inherited id; returns the first match, which can be this
     * node.
     */
    private TreeNode findByTag(int key) {
        TreeNode found;
        if (id == key) {
            return this;
        }
        if (children == null) {
            return null;
        }
        for (int i = 0; i < children.size(); i++) {
            if ((found = this.getChild(i).findByTag(key)) != null) {
                return found;
            }
        }
        return null;
    }

    public final void setText(String text) {
        this.name = text;
    }

    public final void setEnabledByTag(int key, boolean enabled) {
        TreeNode node = findByTag(key);
        if (node != null) node.enabled = enabled;
    }

    /**
     * Adds only leaves (children null) that are selectable and not separators, in tree order. A
     * node whose children were cleared adds nothing.
     */
    public final void collectSelectable(Vector result) {
        if (children == null) {
            if (!"-".equals(name) && this.selectable) {
                result.addElement(this);
            }
            return;
        }
        for (int i = 0; i < children.size(); i++) {
            ((TreeNode) children.elementAt(i)).collectSelectable(result);
        }
    }

    /**
     * Same search as findByTag, but on key.
     */
    public final TreeNode findByKey(int key) {
        TreeNode found;
        if (this.key == key) {
            return this;
        }
        if (children == null) {
            return null;
        }
        for (int i = 0; i < children.size(); i++) {
            if ((found = ((TreeNode) children.elementAt(i)).findByKey(key)) != null) {
                return found;
            }
        }
        return null;
    }

    public final boolean setTextByTag(int key, String text) {
        TreeNode node = findByTag(key);
        if (node != null) {
            node.name = text;
            return true;
        }
        return false;
    }

    public final String getDisplayText() {
        // Marked entries are prefixed with ' * '.
        StringBuffer sbuffer = new StringBuffer(String.valueOf(marked ? " * " : ""));
        return sbuffer.append(name).toString();
    }

    public final void setMarked(int key, boolean marked) {
        TreeNode node = findByTag(key);
        if (node != null) node.marked = marked;
    }

    public final int getChildCount() {
        return children != null ? children.size() : 0;
    }

    /**
     * Indexes at or past the end are ignored. The window moves one row when the index reaches
     * VISIBLE_ROWS past the offset, e.g. offset 0 and index 8 gives offset 1.
     */
    public final void setSelectedIndex(int index) {
        if (index >= children.size()) {
            return;
        }
        this.selectedIndex = index;
        if (this.selectedIndex - scrollOffset >= VISIBLE_ROWS) {
            scrollOffset++;
        }
    }

    /**
     * Moves the cursor up; from the first entry it wraps to the last, with the window ending on
     * it, e.g. 12 children give index 11 and offset 4. Unusable entries are skipped by recursing,
     * and hasSelectableChild stops the recursion when none is usable.
     */
    public final void selectPrevious() {
        if (selectedIndex != 0) {
            selectedIndex--;
            if (scrollOffset > selectedIndex) {
                scrollOffset = selectedIndex;
            }
        } else {
            selectedIndex = children.size() - 1;
            scrollOffset = selectedIndex + 1 - VISIBLE_ROWS;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
        TreeNode node = (TreeNode) children.elementAt(selectedIndex);
        if ((node.isSeparator() || !node.visible || !node.enabled) && hasSelectableChild()) {
            selectPrevious();
        }
    }

    public final boolean isSeparator() {
        if (name.equals("-")) {
            return true;
        }
        return false;
    }

    /**
     * Ignores the selectable flag; only separators, hidden entries and disabled entries count as
     * unusable.
     */
    private boolean hasSelectableChild() {
        for (int i = 0; i < children.size(); i++) {
            TreeNode child = (TreeNode) children.elementAt(i);
            if (!child.isSeparator() && child.visible && child.enabled) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves down, scrolling one row when the cursor leaves the window, and wraps to the top with
     * offset 0; unusable entries are skipped as in selectPrevious.
     */
    public final void selectNext() {
        if (selectedIndex < children.size() - 1) {
            selectedIndex++;
            if (selectedIndex - scrollOffset >= VISIBLE_ROWS) {
                scrollOffset++;
            }
        } else {
            selectedIndex = 0;
            scrollOffset = 0;
        }
        TreeNode node = (TreeNode) children.elementAt(selectedIndex);
        if ((node.isSeparator() || !node.visible || !node.enabled) && hasSelectableChild()) {
            selectNext();
        }
    }

}
