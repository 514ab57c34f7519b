/*
 * Lays out and paints a widget made of an optional image and an optional text label. layout turns
 * an anchor point into the image position using anchorFlags, then places the label beside, above,
 * below or over the image using labelAnchorFlags. updateBounds merges both rectangles into bounds,
 * which hit tests and paint fills use. Painting draws optional fill and outline, an optional
 * padded border with a small pointer below it, the image, then the label box. A key press or touch
 * release sends the label to its sender, opens a popup menu built by setListener, or passes it to
 * the parent.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageLabel extends Widget {
    public MenuScreen menu = null;
    public boolean paintable = true;
    public boolean shown = true;
    public boolean textVisible = true;

    public boolean selected = false;
    public boolean suppressed = false;
    public int kind = 0;

    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;
    private int labelX = 0;
    private int labelY = 0;
    private int labelWidth = 0;

    // bits 0-1: horizontal anchor, bits 2-3: vertical anchor
    private int anchorFlags = 0;
    /**
     * Uses the same bit layout as anchorFlags but places the label relative to the image
     * rectangle. Horizontal 0, 1 and 2 put the label left of, centred on, or right of the image;
     * vertical 0, 4 and 8 put it above, centred on, or below.
     */
    private int labelAnchorFlags = 0;
    public int labelHeight = 0;
    public int anchorX = 0;
    public int anchorY = 0;

    /**
     * Shared by every instance: the text is inset by these amounts on each side, so the label box
     * is the text size plus twice each pad.
     */
    public static int labelPadY = 1;
    public static int labelPadX = 1;

    private Image image = null;
    private Image[] images = null;

    private boolean flag = false;
    private int counter = 0;

    public String labelText = null;

    /**
     * Colour fields use -1 to mean "don't draw", and paintSelf checks for -1 before using each
     * one.
     */
    private int labelFill = -1;
    private int textColor = -1;
    private int labelBorder = -1;
    private int fillColor = -1;
    private int outlineColor = -1;

    /**
     * The padded border is drawn only when borderPad is above 0 and borderColor is non-negative;
     * otherwise the image is drawn bare.
     */
    public int borderPad = 0;
    public int borderColor = -1;
    public Font font;


    public ImageLabel(int id) {
        super(id);
        this.font = GameApp.font;
    }

    public final void setFont(Font font) {
        this.font = font;
    }

    /**
     * Forces the label to the right of the image and vertically centred (6 = 2 | 4), then
     * recomputes positions from the stored anchor.
     */
    public final void resetLabelLayout(int flags) {
        this.labelAnchorFlags = 6;
        layout(this.anchorX, this.anchorY);
    }

    public final void setAnchorFlags(int flags) {
        this.anchorFlags = flags;
        layout(this.anchorX, this.anchorY);
    }

    /**
     * Hides or shows the whole widget: when hidden, containsPoint reports no hit and paintSelf
     * draws nothing.
     */
    public final void setEnabled(boolean state) {
        this.shown = state;
        layout(this.anchorX, this.anchorY);
    }

    public final void setTextVisible(boolean state) {
        this.textVisible = state;
    }

    public final int getCenterX() {
        return this.x + this.width / 2;
    }

    public final int getY() {
        return this.y;
    }

    /**
     * The anchor is stored so that later changes to image, flags or visibility can re-run the
     * layout. Example: width 20, anchorX 100 and horizontal flag 1 give x = 90. Flag 3 or vertical
     * 12 leave x or y unchanged.
     */
    public final void layout(int anchorX, int anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        switch (this.anchorFlags & 3) {
            case 0:
                this.x = anchorX;
                break;
            case 1:
                this.x = anchorX - this.width / 2;
                break;
            case 2:
                this.x = anchorX - this.width;
                break;
            default:
                break;
        }
        switch (this.anchorFlags & 12) {
            case 0:
                this.y = anchorY;
                break;
            case 4:
                this.y = anchorY - this.height / 2;
                break;
            case 8:
                this.y = anchorY - this.height;
                break;
            default:
                break;
        }

        // The label is placed from the image position just computed, so it follows the image.
        // Vertically centred labels sit one pixel higher than the exact middle.
        if (this.labelText != null) {
            switch (this.labelAnchorFlags & 3) {
                case 0:
                    this.labelX = this.x - this.labelWidth;
                    break;
                case 1:
                    this.labelX = this.x + this.width / 2 - this.labelWidth / 2;
                    break;
                case 2:
                    this.labelX = this.x + this.width;
                    break;
                default:
                    break;
            }
            switch (this.labelAnchorFlags & 12) {
                case 0:
                    this.labelY = this.y - this.labelHeight;
                    return;
                case 4:
                    this.labelY = this.y + this.height / 2 - this.labelHeight / 2 - 1;
                    return;
                case 8:
                    this.labelY = this.y + this.height;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets bounds to the smallest rectangle covering both image and label. Example: image
     * (10,10,20,20) and label (30,15,32,14) give left 10, top 10, width 62 - 10 = 52, height 30 -
     * 10 = 20.
     */
    public final void updateBounds() {
        this.bounds.left = this.x < this.labelX ? this.x : this.labelX;
        this.bounds.top = this.y < this.labelY ? this.y : this.labelY;
        this.bounds.width = ((this.x + this.width > this.labelX + this.labelWidth ?
                this.x + this.width : this.labelX + this.labelWidth) - this.bounds.left);
        this.bounds.height = ((this.y + this.height > this.labelY + this.labelHeight ?
                this.y + this.height : this.labelY + this.labelHeight) - this.bounds.top);
    }

    /**
     * Creates the popup menu the first time and adds each given node under its root, so repeated
     * calls add more entries to the same menu. Once a menu exists, onKeyUp opens it instead of
     * notifying the parent.
     */
    public final void setListener(MenuNode listener) {
        if (this.menu == null) {
            this.menu = new MenuScreen(this);
            this.menu.setScreenStyle(1);
        }
        this.menu.getRootNode().addChild(listener);
    }

    /**
     * The image rectangle is widened by 2 pixels on every side, with strict comparisons. The label
     * counts only while its text is visible. Points outside both still hit if bounds contains
     * them.
     */
    public boolean containsPoint(int x, int y) {
        if (!this.shown) {
            return false;
        }
        if ((x < this.x + this.width + 2) && (x > -2 + this.x) && (y < this.y + this.height + 2) && (y > -2 + this.y)) {
            return true;
        }
        if ((!this.textVisible) || (x >= this.labelX + this.labelWidth) || (x <= this.labelX) || (y >= this.labelY + this.labelHeight) || (y <= this.labelY)) {
            return this.bounds.contains(x, y);
        }
        return true;
    }

    public final IntRect getBounds() {
        return this.bounds;
    }

    public final void setBoundsRect(int x, int y, int width, int height) {
        this.bounds.setBounds(x, y, width, height);
    }

    /**
     * The enter key sends this label as the message, to the sender if one is set and otherwise to
     * the root, and is always consumed. Other keys go to Widget.
     */
    public final boolean isKeyHeld(int key) {
        if (key == KeyMap.enterKey) {
            if (this.sender != null) {
                this.sender.handle(this);
            } else if (this.root != null) {
                this.root.handle((MessageInfo) this);
            }
            return true;
        }
        return super.isKeyHeld(key);
    }

    public final boolean onKeyDown(int x, int y) {
        return containsPoint(x, y);
    }

    /**
     * Empty hook for subclasses; onKeyUp calls it only right after the popup menu is shown.
     */
    public void onClick() {}

    /**
     * Always reports the event as handled, whatever the coordinates.
     */
    public final boolean onKeyRepeat(int x, int y) {
        return true;
    }

    /**
     * Acts only when the release point hits the widget. A sender takes priority, then the popup
     * menu, anchored at the release point, then the parent. The method returns true for any hit,
     * even when no target exists.
     */
    public final boolean onKeyUp(int x, int y) {
        boolean flag = false;
        if (containsPoint(x, y)) {
            GameApp.restartDisplay();
            if (this.sender != null) {
                this.sender.handle(this);
            } else {
                Widget parent;
                if (this.menu != null) {
                    this.menu.setAnchor(new IntPoint(x, y));
                    GameApp.mainScreen.onSetVisible(this.menu, true);
                    onClick();
                } else if ((parent = (Widget) this.getParent()) != null) {
                    parent.handle((MessageInfo) this);
                }
            }
            flag = true;
        }
        return flag;
    }

    /**
     * Size comes from the image, or 0 by 0 when it is null, and the layout is redone around the
     * stored anchor so the image keeps its alignment.
     */
    public final void setImage(Image image) {
        this.image = image;
        if (this.image != null) {
            this.width = this.image.getWidth();
            this.height = this.image.getHeight();
        } else {
            this.width = 0;
            this.height = 0;
        }
        layout(this.anchorX, this.anchorY);
    }

    /**
     * The label box is measured with the current font and pads; calling setFont afterwards doesn't
     * resize it. The position is not recomputed here, so it changes only at the next layout call.
     * With null text the old colours and sizes stay stored.
     */
    public final void setLabel(String text, int textColor, int labelFill, int labelBorder, int labelAnchorFlags) {
        this.labelText = text;
        if (this.labelText != null) {
            this.labelFill = labelFill;
            this.labelAnchorFlags = labelAnchorFlags;
            this.labelBorder = labelBorder;
            this.textColor = textColor;
            this.labelWidth = this.font.stringWidth(text) + (labelPadX << 1);
            this.labelHeight = this.font.getHeight() + (labelPadY << 1);
        }

        // Copies the label into the inherited text field so Widget code sees the same string.
        this.text = this.labelText;
    }

    public final void setFillColors(int fill, int outline) {
        this.fillColor = fill;
        this.outlineColor = outline;
    }

    public final void setLabelColors(int textColor, int labelFill, int labelBorder) {
        this.textColor = textColor;
        this.labelFill = labelFill;
        this.labelBorder = labelBorder;
    }

    /**
     * Unlike setLabel, this also repositions the label around the current image position with the
     * same rules as layout, but leaves colours and anchor flags as they are.
     */
    public final void setLabelText(String text) {
        this.labelText = text;
        if (this.labelText != null) {
            this.labelWidth = this.font.stringWidth(text) + (labelPadX << 1);
            this.labelHeight = this.font.getHeight() + (labelPadY << 1);

            switch (this.labelAnchorFlags & 3) {
                case 0:
                    this.labelX = this.x - this.labelWidth;
                    break;
                case 1:{
                    this.labelX = this.x + this.width / 2 - this.labelWidth / 2;
                }
                break;
                case 2:
                    this.labelX = this.x + this.width;
                    break;
                default:
                    break;
            }
            switch (this.labelAnchorFlags & 12) {
                case 0:
                    this.labelY = this.y - this.labelHeight;
                    break;
                case 4:
                    this.labelY = this.y + this.height / 2 - this.labelHeight / 2 - 1;
                    break;
                case 8:
                    this.labelY = this.y + this.height;
                    break;
                default:
                    break;
            }
        }
        this.text = this.labelText;
    }

    /**
     * Nothing is drawn when the widget is hidden or not paintable, or when it is suppressed and
     * GameApp.isTimedOut returns true.
     */
    public void paintSelf(Graphics g) {
        if ((this.shown) && (this.paintable)) {
            if ((this.suppressed) && (GameApp.isTimedOut())) {
                return;
            }
            if (this.fillColor != -1) {
                g.setColor(this.fillColor);
                g.fillRect(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height);
            }
            if (this.outlineColor != -1) {
                g.setColor(this.outlineColor);
                g.drawRect(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height);
            }
            int labelFillTmp = this.labelFill;
            g.setColor(0xFF0000);
            // With neither image nor label, the widget is only its bounds rectangle, filled with
            // labelFill unless that is -1.
            if ((this.image == null) && (this.labelText == null) && (this.bounds != null)) {
                g.setColor(labelFillTmp);
                if (labelFillTmp != -1) {
                    g.fillRect(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height);
                }
            } else {
                // Skips drawing only when the image rectangle and the label rectangle are both
                // completely off screen; if either is partly visible, both are drawn.
                if (((this.y > GameApp.getScreenHeight()) || (this.x > GameApp.getScreenWidth()) ||
                        (this.y < -this.height) || (this.x < -this.width))
                        && (((this.labelY > GameApp.getScreenHeight()) || (this.labelX > GameApp.getScreenWidth()) ||
                        (this.labelY < -this.labelHeight) || (this.labelX < -this.labelWidth)))) {
                    return;
                }
                if (this.image != null) {
                    // The outline rectangle lies one pixel outside the padded fill. Example: image
                    // 16 wide, pad 2: fill spans x-2 to x+17, outline spans x-3 to x+18. The
                    // outline is red when selected, otherwise dark grey.
                    if ((this.borderPad > 0) && (this.borderColor >= 0)) {
                        int rx = this.x - this.borderPad - 1;
                        int ry = this.y - this.borderPad - 1;
                        int rw = this.image.getWidth() + (this.borderPad << 1) + 1;
                        int rh = this.image.getHeight() + (this.borderPad << 1) + 1;


                        if (this.selected) {
                            g.setColor(0xFF0000);
                        } else {
                            g.setColor(0x404040);
                        }
                        g.drawRect(rx, ry, rw, rh);

                        // Draws a downward pointer centred under the box: white rows 9, 7, 5, 3
                        // and 1 pixels wide. Narrower rows in the outline colour then overlay it,
                        // leaving a white edge.
                        g.setColor(0xFFFFFF);
                        g.drawLine(rx + rw / 2 - 4, ry + rh + 1, rx + rw / 2 + 4, ry + rh + 1);
                        g.drawLine(rx + rw / 2 - 3, ry + rh + 2, rx + rw / 2 + 3, ry + rh + 2);
                        g.drawLine(rx + rw / 2 - 2, ry + rh + 3, rx + rw / 2 + 2, ry + rh + 3);
                        g.drawLine(rx + rw / 2 - 1, ry + rh + 4, rx + rw / 2 + 1, ry + rh + 4);
                        g.drawLine(rx + rw / 2, ry + rh + 5, rx + rw / 2, ry + rh + 5);

                        if (this.selected) {
                            g.setColor(0xFF0000);
                        } else {
                            g.setColor(0x202020);
                        }
                        g.drawLine(rx + rw / 2 - 3, ry + rh + 1, rx + rw / 2 + 3, ry + rh + 1);
                        g.drawLine(rx + rw / 2 - 2, ry + rh + 2, rx + rw / 2 + 2, ry + rh + 2);
                        g.drawLine(rx + rw / 2 - 1, ry + rh + 3, rx + rw / 2 + 1, ry + rh + 3);
                        g.drawLine(rx + rw / 2, ry + rh + 4, rx + rw / 2, ry + rh + 4);

                        // The padded fill is drawn after the outline and pointer and before the
                        // image, so the image sits on top of borderColor.
                        g.setColor(this.borderColor);
                        g.fillRect(this.x - this.borderPad, this.y - this.borderPad, this.image.getWidth() + (this.borderPad << 1), this.image.getHeight() + (this.borderPad << 1));
                    }
                    g.drawImage(this.image, this.x, this.y, Graphics.TOP | Graphics.LEFT);
                }
                // The label box is filled and outlined only for colours other than -1; the text is
                // inset by the static pads.
                if ((this.textVisible) && (this.labelText != null)) {
                    g.setFont(this.font);
                    if (labelFillTmp != -1) {
                        g.setColor(labelFillTmp);
                        g.fillRect(this.labelX, this.labelY, this.labelWidth, this.labelHeight);
                    }
                    if (this.labelBorder != -1) {
                        g.setColor(this.labelBorder);
                        g.drawRect(this.labelX, this.labelY, this.labelWidth, this.labelHeight);
                    }
                    g.setColor(this.textColor);
                    g.drawString(this.labelText, this.labelX + labelPadX, this.labelY + labelPadY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
