import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Horizontal bar showing the value as a number over the filled part.
 */
public final class ProgressBar extends Widget
{
  private int value = 50;

  private int maxValue = 100;

  public static Font font = Font.getFont(0, 0, 8);

  public final void setMaxValue(int paramInt)
  {
    this.maxValue = paramInt;
  }

  /**
   * Repaints only when the value changes.
   */
  public final void setValue(int paramInt) {
    if (this.value != paramInt) {
      this.value = paramInt;
      reset();
    }
  }

  public final void paintSelf(Graphics paramGraphics) {
    // Draws nothing once the value reaches the maximum.
    if (this.value >= this.maxValue)
      return;
    super.paintSelf(paramGraphics);
    // The caller's clip is saved here and restored at the end.
    int i = paramGraphics.getClipX();
    int j = paramGraphics.getClipY();
    int k = paramGraphics.getClipWidth();
    int m = paramGraphics.getClipHeight();
    paramGraphics.setClip(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height);
    int n = 16777215;
    int i1 = 0;
    int i2 = 0;
    if (GameApp.skin != null) {
      n = GameApp.skin.bgColor;
      i2 = GameApp.skin.fontColor;
      i1 = i2;
    }
    paramGraphics.setColor(n);
    paramGraphics.fillRect(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height);
    int i3 = this.bounds.left;
    int i4 = this.bounds.top;
    int i5 = this.bounds.width - 2;
    int i6 = this.bounds.height - 1;
    paramGraphics.setColor(i1);
    paramGraphics.drawRect(i3, i4, i5, i6);
    paramGraphics.setColor(i2);
    // Multiplied as long so value times width cannot overflow. With value 50, max 100 and width
    // 198, the fill is 99.
    int i7 = (int)((long)this.value * i5 / this.maxValue);
    paramGraphics.fillRect(i3 + 1, i4 + 1, i7, i6);
    String str = String.valueOf(this.value);
    int i8 = (i5 - font.stringWidth(str)) / 2;
    paramGraphics.setFont(font);
    // The number is drawn twice under different clips. It appears in the background colour over
    // the fill and in the frame colour over the empty part.
    if (i8 < i7) {
      paramGraphics.setClip(i3 + 1, i4 + 1, i7, i6);
      paramGraphics.setColor(n);
      paramGraphics.drawString(str, i3 + i8, i4, 20);
    }
    if (i7 < i5 - i8) {
      paramGraphics.setClip(i3 + 1 + i7, i4 + 1, i5 - 1 - i7, i6);
      paramGraphics.setColor(i1);
      paramGraphics.drawString(str, i3 + i8, i4, 20);
    }
    paramGraphics.setClip(i, j, k, m);
  }
}
