/*
 * Renders a horizontal progress bar with its numeric value centred on it, and hides itself once
 * the value reaches the maximum. setValue repaints only when the value changes. paintSelf saves
 * the caller's clip, draws inside the widget bounds, and restores the clip before returning.
 * Colours come from GameApp.skin when one is set, and otherwise fall back to white and black.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Widget
{
  private int value = 50;

  private int maxValue = 100;

  public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  public final void setMaxValue(int maxValue)
  {
    this.maxValue = maxValue;
  }

  public final void setValue(int value) {
    // Assigning the current value again does nothing, so no reset is triggered.
    if (this.value != value) {
      this.value = value;
      reset();
    }
  }

  public final void paintSelf(Graphics g) {
    // Once value reaches maxValue the bar draws nothing at all, not even the inherited widget
    // painting.
    if (this.value >= this.maxValue)
      return;
    super.paintSelf(g);
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    g.setClip(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height);
    int bgColor = 16777215;
    int frameColor = 0;
    int fillColor = 0;
    if (GameApp.skin != null) {
      bgColor = GameApp.skin.bgColor;
      fillColor = GameApp.skin.fontColor;
      frameColor = fillColor;
    }
    g.setColor(bgColor);
    g.fillRect(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height);
    int x = this.bounds.left;
    int y = this.bounds.top;
    int width = this.bounds.width - 2;
    int height = this.bounds.height - 1;
    g.setColor(frameColor);
    g.drawRect(x, y, width, height);
    g.setColor(fillColor);
    // The product is widened to long so that value times width cannot overflow int. For example,
    // value 30, max 100 and width 98 give a fill 29 px wide.
    int fillWidth = (int)((long)this.value * width / this.maxValue);
    g.fillRect(x + 1, y + 1, fillWidth, height);
    String label = String.valueOf(this.value);
    int textX = (width - font.stringWidth(label)) / 2;
    g.setFont(font);
    // The label is drawn twice under two clips: over the filled part in the background colour, and
    // over the empty part in the frame colour. A label that straddles the fill edge therefore
    // shows in both colours.
    if (textX < fillWidth) {
      g.setClip(x + 1, y + 1, fillWidth, height);
      g.setColor(bgColor);
      g.drawString(label, x + textX, y, Graphics.TOP | Graphics.LEFT);
    }
    if (fillWidth < width - textX) {
      g.setClip(x + 1 + fillWidth, y + 1, width - 1 - fillWidth, height);
      g.setColor(frameColor);
      g.drawString(label, x + textX, y, Graphics.TOP | Graphics.LEFT);
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
}
