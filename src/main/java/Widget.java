/*
 * Base node of a widget tree drawn on a UiCanvas. setRoot stores the canvas reference across a
 * whole subtree, and getRoot finds it by walking up the parents, so a node not attached to a
 * canvas reports null. Children sit in a Vector created on first add and set back to null when the
 * last child is removed. Keyboard focus is held by the canvas, while each node's focusedChild
 * remembers which child to return to. Arrow keys follow keyMap links or move into the first
 * enabled child, then pass up the tree.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Widget extends MessageInfo implements CanvasHandler {
    /**
     * Set by setRoot on every node of a subtree; getRoot returns the first non-null value going
     * up.
     */
    protected UiCanvas root = null;
    public Widget parent = null;
    private boolean visible = true;
    public boolean marked = false;
    public IntRect bounds = new IntRect(0, 0, 0, 0);
    public boolean disposed = false;
    /**
     * Pointing at itself means no child is remembered.
     */
    public Widget focusedChild = this;
    /**
     * Null whenever there are no children, so every loop checks for null first.
     */
    public Vector children = null;
    /**
     * Arrow-key links between widgets, checked first by isKeyHeld.
     */
    public LinkRegistry keyMap = new LinkRegistry();
    private int counter = 0;
    public boolean enabled = true;
    public long lastUpdateTime = 0L;

    public Widget() {
    }

    public Widget(int id) {
        super(id);
    }

    public Widget(String text) {
        super(text);
    }

    /**
     * Always 2; Navigator.show uses this value to tell widgets from screens.
     */
    public final int getState() {
        return 2;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void move(int dx, int dy) {
        this.bounds.left += dx;
        this.bounds.top += dy;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final UiCanvas getRoot() {
        Widget widget;
        // Stops at the first node holding a root, or returns null when the topmost parent has
        // none.
        for(widget = this; widget.root == null; widget = widget.parent) {
            if (widget.parent == null) {
                return null;
            }
        }

        return widget.root;
    }

    public final void setRoot(UiCanvas canvas) {
        this.root = canvas;

        for(int i = 0; this.children != null && i < this.children.size(); ++i) {
            Widget child = (Widget)this.children.elementAt(i);
            child.setRoot(canvas);
        }

    }

    public final void setParent(Widget parent) {
        this.parent = parent;
    }

    /**
     * A child already present is ignored. Otherwise it takes this node's canvas, goes to the end
     * of the list (painted last, hit-tested first) and gets canvas focus when focus is true and a
     * canvas exists.
     */
    public final void onSetVisible(Widget child, boolean focus) {
        if (this.children != null && this.children.contains(child)) {
        } else {
            UiCanvas canvas = this.getRoot();
            child.setRoot(canvas);
            child.parent = this;
            if (this.children == null) {
                this.children = new Vector();
            }

            this.children.addElement(child);
            if (focus && canvas != null) {
                canvas.setFocused(child);
            }

        }
    }

    public final void addChildAt(Widget child, boolean focus, int index) {
        if (this.children != null && this.children.contains(child)) {
        } else {
            child.setRoot(this.getRoot());
            child.parent = this;
            if (this.children == null) {
                this.children = new Vector();
            }

            if (0 < this.children.size()) {
                this.children.elementAt(0);
            }

            // Always inserted at the front, whatever index is given
            this.children.insertElementAt(child, 0);
        }
    }

    public final void removeChild(Widget child) {
        // Clears the remembered focus if it pointed at the child.
        if (this.focusedChild == child) {
            this.focusedChild = this;
        }

        UiCanvas canvas;
        // If the canvas focus is on the child, focus moves to this node.
        if ((canvas = this.getRoot()) != null && canvas.focused == child) {
            this.unfocusChild(this);
        }

        if (this.children != null) {
            this.children.removeElement(child);
            if (this.children.size() == 0) {
                this.children = null;
            }
        }

        // Clears the canvas reference through the removed subtree so that getRoot returns null
        // there.
        child.setRoot((UiCanvas)null);
        child.parent = null;
    }

    /**
     * A top-level widget is removed from its canvas view, and one with no canvas calls hookStop; a
     * child is removed from its parent.
     */
    public void requestClose() {
        if (this.parent == null) {
            if (this.root == null) {
                this.root = this.getRoot();
            }

            if (this.root != null) {
                this.root.removeView(this);
            } else {
                GameApp.hookStop();
            }
        } else {
            this.parent.removeChild(this);
        }

    }

    public void setBounds(IntRect rect) {
        // Keeps the given IntRect object itself and always calls onResize, even if nothing
        // changed.
        this.bounds = rect;
        this.onResize(rect.width, rect.height);
    }

    public void onResize(int width, int height) {
    }

    public void setBoundsRect(int left, int top, int width, int height) {
        if (this.bounds == null) {
            this.bounds = new IntRect(left, top, width, height);
            this.onResize(width, height);
        } else {
            // onResize runs only when some value differs; setting the same four values again does
            // nothing.
            if (this.bounds.left != left || this.bounds.top != top || this.bounds.width != width || this.bounds.height != height) {
                this.bounds.setBounds(left, top, width, height);
                this.onResize(width, height);
                return;
            }

        }
    }

    public void dispose() {
        this.disposed = true;
    }

    public void onHideAll() {
    }

    public void onHide() {
    }

    public static void resetAll() {
    }

    /**
     * Resets the canvas, then either refocuses a remembered child that is still attached or
     * records this node on the focus path of each ancestor up to the canvas.
     */
    public void onShowAll() {
        UiCanvas canvas;
        if ((canvas = this.getRoot()) != null) {
            canvas.reset();
            if (this.focusedChild != this && this.focusedChild != null && this.focusedChild.getRoot() != null) {
                this.unfocusChild(this.focusedChild);
            } else {
                // Record the path to this widget as the focused child of each ancestor
                Widget child = this;

                for(CanvasHandler ancestor = this.getParent(); ancestor != canvas && ancestor != null; ancestor = ((Widget)ancestor).getParent()) {
                    Widget ancestorWidget = (Widget)ancestor;
                    ancestorWidget.focusedChild = child;
                    child = ancestorWidget;
                }
            }

        }
    }

    public final void reset() {
        UiCanvas canvas;
        if ((canvas = this.getRoot()) != null) {
            canvas.reset();
        }

    }

    /**
     * Requires the widget to be attached, since getRoot must not be null.
     */
    public final CanvasHandler getFocusedChild() {
        return this.getRoot().focused;
    }

    public final boolean isFocused() {
        return this.getFocusTarget() != null;
    }

    /**
     * Gives the handler canvas focus; when the handler is a direct child, the onChildRemoved hook
     * runs as well.
     */
    public final void unfocusChild(CanvasHandler handler) {
        this.getRoot().setFocused(handler);

        for(int i = 0; this.children != null && i < this.children.size(); ++i) {
            if (handler == (CanvasHandler)this.children.elementAt(i)) {
                this.onChildRemoved((Widget) handler);
                return;
            }
        }

    }

    public void onChildRemoved(Widget child) {
    }

    public void paintSelf(Graphics graphics) {
        if (this.visible) {
        }
    }

    /**
     * Depth first in list order, so later children and their subtrees are drawn over earlier ones.
     */
    public final void paintChildren(Graphics graphics) {
        if (this.children != null) {
            for(int i = 0; i < this.children.size(); ++i) {
                Widget child;
                (child = (Widget)this.children.elementAt(i)).paintSelf(graphics);
                child.paintChildren(graphics);
            }

        }
    }

    /**
     * Stamps lastUpdateTime on this node and every descendant.
     */
    public final void updateTree() {
        this.touchUpdate();
        if (this.children != null) {
            for(int i = 0; i < this.children.size(); ++i) {
                Widget child = (Widget)this.children.elementAt(i);
                child.updateTree();
            }

        }
    }

    public void touchUpdate() {
        this.lastUpdateTime = System.currentTimeMillis();
    }

    public boolean containsPoint(int x, int y) {
        // A hidden widget never contains a point, so it is skipped by hit tests.
        return this.visible?this.bounds.contains(x, y):false;
    }

    public boolean isKeyHeld(int key) {
        if (key == KeyMap.leftKey || key == KeyMap.upKey || key == KeyMap.rightKey || key == KeyMap.downKey) {
            Widget current = (Widget)this.getFocusTarget();
            Widget linked;
            // A keyMap link from the focused widget wins and stops key handling here.
            if ((linked = this.keyMap.getLinked(current, key)) != null) {
                this.unfocusChild(linked);
                return true;
            }

            if (this.children != null && this.children.size() > 0) {
                this.getRoot().reset();
                // Only when focus is on this node itself does an arrow key move into the first
                // enabled child.
                if (current == this) {
                    for(int i = 0; i < this.children.size(); ++i) {
                        Widget child;
                        if ((child = (Widget)this.children.elementAt(i)).enabled) {
                            this.unfocusChild(child);
                            return true;
                        }
                    }
                }
            }
        }

        // Keys not handled here are passed to the parent, or to the canvas for a top-level widget;
        // the method always returns true.
        if (this.parent != null) {
            this.parent.isKeyHeld(key);
        } else {
            this.getRoot().isKeyHeld(key);
        }

        return true;
    }

    public boolean isActive() {
        return true;
    }

    public boolean onUpdate() {
        return false;
    }

    public boolean onPointerPressed(int x, int y) {
        return true;
    }

    public boolean onKeyDown(int x, int y) {
        return true;
    }

    public boolean onKeyUp(int x, int y) {
        return true;
    }

    public boolean onEvent(int x, int y, int code) {
        return true;
    }

    public boolean onAction(int x, int y) {
        return true;
    }

    public void handle(MessageInfo src) {
    }

    public boolean onPointerReleased(int x, int y) {
        return true;
    }

    public boolean onPointerDragged(int x, int y) {
        return true;
    }

    public boolean onKeyRepeat(int x, int y) {
        if (this.containsPoint(x, y)) {
            UiCanvas root;
            CanvasHandler focused;
            if ((root = this.getRoot()) != null) {
                // Takes focus when the canvas has none or only the canvas itself is focused.
                if ((focused = root.getFocused()) == null || focused == root) {
                    root.setFocused(this);
                    return true;
                }

                // Also takes focus from a handler that is not a descendant of this widget; a
                // focused descendant keeps focus.
                if (focused != this && !focused.attachTo(this)) {
                    root.setFocused(this);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public boolean onSoftKey(int x, int y) {
        if (this.containsPoint(x, y)) {
            return true;
        } else {
            return false;
        }
    }

    public final CanvasHandler findChildAt(int x, int y) {
        if (this.children != null) {
            // Scans from last to first to match paint order, so the topmost and deepest widget
            // wins, with this node as the fallback.
            for(int i = this.children.size() - 1; i >= 0; --i) {
                Widget child;
                CanvasHandler found;
                if ((found = (child = (Widget) this.children.elementAt(i)).findChildAt(x, y)) != null) {
                    return found;
                }
            }
        }

        return this.containsPoint(x, y) ? this:null;
    }

    public final boolean onGameKey(int x, int y) {
        return this.containsPoint(x, y);
    }

    public final CanvasHandler getParent() {
        // A top-level widget reports its canvas as parent.
        return this.parent == null?this.getRoot():this.parent;
    }

    public final boolean attachTo(CanvasHandler ancestor) {
        // True when the given handler is a strict ancestor; the widget itself does not count.
        for(CanvasHandler handler = this.getParent(); handler != null; handler = handler.getParent()) {
            if (handler == ancestor) {
                return true;
            }
        }

        return false;
    }

    public final CanvasHandler getFocusTarget() {
        UiCanvas canvas;
        // Asks the canvas to resolve focus for this widget; null when not attached.
        return (canvas = this.getRoot()) == null?null:canvas.findParentOf(this);
    }
}
