/*
 * A menu tree node that keeps its children in a Vector, a link back to its parent, and the cursor
 * and scroll state for paging through its own children. The addChild, insertChild and addItem
 * methods all set the child's parent link, which back navigation follows. moveCursorUp and
 * moveCursorDown wrap at both ends and skip separators, disabled items and unfocusable items. They
 * use pageSize to keep the cursor inside the visible page. As a MessageInfo, a node's text and
 * sender are what a menu delivers when the item is chosen.
 */
import java.util.Vector;

public final class MenuNode extends MessageInfo {// 也做为参数使用
    /**
     * Stays null until the first child is added; getChildCount and hasChildren treat null as
     * empty.
     */
    public Vector children = null;

    public MenuNode parent = null;

    /**
     * Index into children of the focused item, moved by the cursor methods and set directly by the
     * screen on taps.
     */
    public int cursor = 0;

    /**
     * Index of the first visible child; the cursor methods keep cursor - scrollTop between 0 and
     * pageSize - 1.
     */
    public int scrollTop = 0;

    /**
     * Visible row count; the menu screen overwrites it whenever it lays out or paints this node.
     */
    public int pageSize = 8;

    public boolean selected = false;
    /**
     * Disabled children are skipped by the cursor; the menu screen also does not draw them.
     */
    public boolean enabled = true;
    public boolean focusable = true;

    /**
     * Integer.MIN_VALUE means no hot key; any other value is shown next to the title.
     */
    public int keyCode = Integer.MIN_VALUE;

    public String iconName = null;
    
    public MenuNode(String title) {
        super(title);
    }
	
	public MenuNode(final int menuId, final String title) {
        super(-1, title);
	}
	
	public MenuNode(final int menuId, final String title, final MenuNode parent) {
        super(menuId, title);

        // Only positive ids are looked up in the hot-key table; the lookup returns
        // Integer.MIN_VALUE when the id has no entry.
        if (menuId > 0) {
	        keyCode = MenuScreen.getHotKeyCode(menuId);
        }

        this.parent = parent;
    }

	public MenuNode(final int menuId, final String title, final MenuNode parent, final WaypointListener sender) {
        super(-1, title, sender);
        
		this.parent = parent;
    }
    
    public final MenuNode addChild(MenuNode child) {
        // A null child stops through GameApp.hookStop and returns null instead of being added.
        if (child == null) {
            GameApp.hookStop();
            return null;
        }

        if (children == null) {
            children = new Vector();
        }

        // The parent is relinked before the duplicate check, so a child that is already present
        // still ends up pointing at this node.
        child.parent = this;
        
        if (children.contains(child)) {
            return child;
        }

        children.addElement(child);

        return child;
    }

    public final MenuNode insertChild(int newPos, MenuNode child) {
        if (children == null) {
            children = new Vector();
        } else if (children.contains(child)) {
            return child;
        }
        child.parent = this;

        // A position equal to size - 1 inserts before the current last child, while negative
        // positions or positions past it append. For example, with 5 children newPos 4 lands at
        // index 4, and newPos 5 or -1 appends.
        if (newPos < 0 || newPos > children.size() - 1) {
            children.addElement(child);
        } else {
        	children.insertElementAt(child, newPos);
        }
        
        return child;
    }

    public final MenuNode addItem(final int menuId, final String title) {
        if (children == null) {
            children = new Vector();
        }

        // No duplicate check here: each call builds a fresh node, which also picks up its hot key
        // from its id.
        MenuNode child = new MenuNode(menuId, title, this);
        children.addElement(child);

        return child;
    }

    public final MenuNode addItem(final int menuId, final String title, final WaypointListener sender) {
        MenuNode child = addItem(menuId, title);
        child.sender = sender;

        return child;
    }
    
	public final void removeChild(MenuNode item) {
		children.removeElement(item);
	}

    public final void clearChildren() {
        if (children != null) {
            // Recurses depth first, so every descendant list is emptied before this one is
            // cleared.
            for (int i = 0; i < children.size(); i++) {
                MenuNode child = (MenuNode)children.elementAt(i);
                child.clearChildren();
            }

			children.removeAllElements();
        }
    }

    public final boolean hasChildren() {
        if (children != null && children.size() > 0) {
            return true;
        }
        
        return false;
    }

    public final MenuNode getChild(int index) {
		return (MenuNode)children.elementAt(index);
    }
    
    public final void setTitle(String title) {
		this.text = title;
    }
    
	public final String getTitle() {
		// Selected items are prefixed with " * " wherever the title is drawn or measured.
		return ((selected) ? " * " : "") + text;
    }

    public final void setSelected(boolean state) {
        selected = state;
    }

    public final int getChildCount() {
		if (children != null) {
			return children.size();
		}
		
		return 0;
    }

    final void moveCursorUp() {
        MenuNode child;
        
        // Repeats until it lands on an enabled, focusable, non-separator child.
        while (true) {
            if (cursor != 0) {
                cursor--;
                if (scrollTop > cursor)
                    scrollTop = cursor;
            } else {
                // Wrap around
                cursor = children.size() - 1;
                scrollTop = cursor + 1 - pageSize;
                if (scrollTop < 0) {
                    scrollTop = 0;
                }
            }
            child = (MenuNode)children.elementAt(cursor);

            if (!(child.isSeparator() || !child.enabled || !child.focusable))
                break;
        }
    }
    
	final boolean isSeparator() {
		// A title of exactly "-" marks a separator line.
		return text.equals("-");
	}

    final void moveCursorDown() {
        MenuNode child;

        while (true) {
            if (cursor < children.size() - 1) {
                cursor++;
                // Scrolls one row once the cursor passes the page. For example, with pageSize 8
                // and scrollTop 0, cursor 8 gives scrollTop 1.
                if (cursor - scrollTop >= pageSize) {
                    scrollTop++;
                }
            } else {
                // Wrapping from the bottom returns to the first child and the first page.
                cursor = 0;
                scrollTop = 0;
            }

            child = (MenuNode)children.elementAt(cursor);
            
            if (!(child.isSeparator() || !child.enabled || !child.focusable))
                break;            
        }
    }
}
