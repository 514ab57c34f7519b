/*
 * An editable single-line text field widget. It draws an optional label, the text and an
 * underline, and draws a rectangle around itself while focused; the text is shown as asterisks
 * when flag 0x2 is set. The enter key, or any repeated key, either passes the box to its listener
 * or pushes a TextInputForm with this box as the callback, and onResult then stores the returned
 * text. With flag 0x20 those keys go straight to the superclass, no underline is drawn, and the
 * text takes the label colour.
 */
import javax.microedition.lcdui.Graphics;

public final class InputBox extends Widget implements ResultCallback
{
    /**
     * May hold null after setText or the four-argument constructor; getText returns "" in that
     * case.
     */
    public String text4;
    private String label;
    /**
     * Font height read once at construction; a quarter of it pads the label and a third of it
     * separates the label from the text.
     */
    private int lineHeight;
    /**
     * Label pixel width plus a quarter of lineHeight, recomputed only in setLabel; zero without a
     * label, so the text starts just after the fixed 14-pixel margin.
     */
    private int labelWidth;
    private int textColor;
    // bit 0x2 masks the text, bit 0x20 makes the box read-only
    private int flags;
    private Object popup;
    public WaypointListener listener = null;
    
    public final String getText()
    {
        return (this.text4 == null) ? "" : this.text4;
    }
    
    public final void paintSelf(final Graphics graphics) {
        // The caller's clip is saved here and restored at the end, because drawing is clipped to
        // the bounds plus one pixel so the rectangle's right and bottom edges stay visible.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(this.bounds.left, this.bounds.top, this.bounds.width + 1, this.bounds.height + 1);
        if (this.isFocused()) {
            graphics.setColor(4210943);
            // Starts 4 pixels in and is 4 narrower, so its right edge stays at left plus width.
            graphics.drawRect(this.bounds.left + 4, this.bounds.top, this.bounds.width - 4, this.bounds.height);
        }
        graphics.setFont(GameApp.getFont());
        final int height = GameApp.getFont().getHeight();
        if (this.label != null && !"".equals(this.label)) {
            graphics.setColor(6316128);
            // The y value centres the font line vertically in the bounds.
            graphics.drawString(this.label, this.bounds.left + 2 + 10 + 2, this.bounds.top + this.bounds.height / 2 - height / 2, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(this.textColor);
        if (this.text4 != null && !"".equals(this.text4)) {
            // Masked mode draws one asterisk per character, so "abc" shows as "***".
            if ((0x2 & this.flags) != 0x0) {
                final int length = this.text4.length();
                final StringBuffer sb = new StringBuffer(length);
                for (int i = 0; i < length; ++i) {
                    sb.append('*');
                }
                // Text x is left + 14 + labelWidth + lineHeight / 3; with left 0, labelWidth 40
                // and lineHeight 12 that is 54.
                graphics.drawString(sb.toString(), this.bounds.left + 2 + 10 + 2 + this.labelWidth + lineHeight / 3, this.bounds.top + this.bounds.height / 2 - height / 2, Graphics.TOP | Graphics.LEFT);
            }
            else {
                graphics.drawString(this.text4, this.bounds.left + 2 + 10 + 2 + this.labelWidth + lineHeight / 3, this.bounds.top + this.bounds.height / 2 - height / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        if ((this.flags & 0x20) == 0x0) {
            // The line sits at the bottom of the vertically centred font line and runs from the
            // label's end to the right edge.
            graphics.drawLine(this.bounds.left + 2 + 10 + 2 + this.labelWidth, this.bounds.top + this.bounds.height / 2 + height / 2, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height / 2 + height / 2);
        }
        super.paintSelf(graphics);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    public final boolean isKeyHeld(final int key) {
        if ((this.flags & 0x20) != 0x0) {
            return super.isKeyHeld(key);
        }
        // Only enter is consumed here, returning true; other keys fall through to the widget.
        if (key == KeyMap.enterKey) {
            if (this.listener == null) {
                this.openEditor();
            }
            else {
            	this.listener.handle(this);
            }
            return true;
        }
        return super.isKeyHeld(key);
    }
    
    public final void move(final int dx, final int dy) {
        super.move(dx, dy);
    }
    
    public final void setBounds(IntRect in_bounds) {
        super.setBounds(in_bounds);
    }
    
    public final void setBoundsRect(int left, int top, int width, int height) {
        super.setBoundsRect(left, top, width, height);
    }
    
    public final void setLabel(final String label) {
        if (label != null && !label.equals("")) {
            this.labelWidth = GameApp.getFont().stringWidth(label) + this.lineHeight / 4;
        }
        else {
            this.labelWidth = 0;
        }
        this.label = label;
    }
    
    public final void setText(final String text) {
        this.text4 = text;
    }
    
    private void openEditor() {
        if (GameApp.isAndroid()) {
            try {
                this.popup = null;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            // Passing this as the callback routes the edited value back to onResult.
            GameApp.showPageOnStack(
                new TextInputForm("请输入" + ((this.label == null) ? "" : this.label), 
                                  this.text4, null, this, 0, "确定"));
        }
    }
    
    /**
     * Any repeated key opens editing, not only enter; without a listener the superclass still sees
     * the key first.
     */
    public final boolean onKeyRepeat(final int keyCode, final int gameAction) {
        if ((this.flags & 0x20) != 0x0) {
            return super.onKeyRepeat(keyCode, gameAction);
        }
        if (this.listener == null) {
            super.onKeyRepeat(keyCode, gameAction);
            this.openEditor();
        }
        else {
        	this.listener.handle(this);
        }
        return true;
    }

    public final void onResult(final int reason, final String value, final Object data) {
        // A null value leaves the current text unchanged; reason and data are not used.
        if (value != null) {
            this.text4 = value;
        }
    }
    
    public final void onHideAll() {
        super.onHideAll();
    }
    
    public InputBox() {
    	this.text4 = "";
        this.label = "";
        this.lineHeight = GameApp.getFont().getHeight();
        this.labelWidth = 0;
        this.textColor = 0;
        this.flags = 0;
        this.popup = null;
    }
    
    public InputBox(final String label, final String text, final int maxLength, final int flags) {
    	this.text4 = "";
        this.label = "";
        this.lineHeight = GameApp.getFont().getHeight();
        this.labelWidth = 0;
        this.textColor = 0;
        this.flags = 0;
        this.popup = null;
        // lineHeight is set above before setLabel runs, so labelWidth includes its quarter-height
        // padding.
        this.text4 = text;
        this.setLabel(label);
        this.flags = flags;
        // Height is the font height plus a fifth of it, so 15 becomes 18.
        this.bounds.height = GameApp.font.getHeight();
        this.bounds.height += this.bounds.height / 5;
        // Read-only boxes are disabled and drawn in the label colour.
        if ((flags & 0x20) != 0x0) {
            this.enabled = false;
            this.textColor = 6316128;
        }
    }
}
