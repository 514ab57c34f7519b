/*
 * Paints a row that can't be selected, showing a label followed by either an image or the text ":"
 * plus a value. The row starts one font line high and takes the image's height when an image is
 * given. When focused, a blue outline is drawn around the bounds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InfoRow extends Widget {
    private int kind = 0;
    private Image valueImage = null;
    private String label = null;
    private String value = null;

    public InfoRow(String label, Image defaultValue, int flags, String value) {
        this.label = label;
        this.valueImage = null;
        this.value = value;
        this.bounds.height = GameApp.getFont().getHeight();
        setValueImage(defaultValue);
        enabled = false;
    }

    /**
     * A null image keeps the current height, so clearing the image does not shrink the row back to
     * the font height.
     */
    public final void setValueImage(Image image) {
        valueImage = image;
        if (valueImage != null) {
            bounds.height = valueImage.getHeight();
        }
    }

    public final void paintSelf(Graphics g) {
        if (isFocused()) {
            g.setColor(0x4040FF);
            g.drawRect(bounds.left, bounds.top, bounds.width, bounds.height);
        }
        g.setColor(0x000000);
        g.setFont(GameApp.getFont());
        int rowX = bounds.left + 5;
        // Each part that is drawn moves the next one right by its width plus 5 pixels. An image,
        // when set, replaces the text value.
        if (label != null && !"".equals(label)) {
            g.drawString(label, rowX, bounds.top, Graphics.LEFT | Graphics.TOP);
            rowX += GameApp.getFont().stringWidth(label) + 5;
        }
        if (valueImage != null) {
            g.drawImage(valueImage, rowX, bounds.top, Graphics.LEFT | Graphics.TOP);
        } else if (value != null && !"".equals(value)) {
            g.drawString(new StringBuffer(":").append(value).toString(), rowX, bounds.top, Graphics.LEFT | Graphics.TOP);
        }
    }
}
