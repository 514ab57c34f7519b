/*
 * Shows one lazily created AdBanner inside the widget's bounds. The banner is built on the first
 * paint that finds none and a positive width, and its type comes from the shared adTypes list.
 * After that, every bounds or scroll change moves the banner to the widget's top-left, shifted up
 * by the scroll offset. Activation forwards a click to the banner, and release hands it to GameApp
 * for later updates.
 */
import javax.microedition.lcdui.Graphics;

public final class AdBannerView extends Widget
{
    /**
     * Shared by all instances, so successive views step through adTypes in round-robin order.
     */
    private static int frameCounter;
    /**
     * Must be set and non-empty before the first paint that finds no banner, because paintSelf
     * indexes it modulo its length.
     */
    public static int[] adTypes;
    private AdBanner currentAd;
    public boolean showBorder;
    private int offsetY;
    
    public AdBannerView() {
        this.currentAd = null;
        this.showBorder = true;
        this.offsetY = 0;
    }
    
    /**
     * The banner moves to top minus the new offset. For example, top 100 and offset 30 place it at
     * y 70, the same y that paintSelf uses for the border and label.
     */
    public final void setScrollOffset(final int offsetY) {
        this.updateAdPosition(this.bounds.left, this.bounds.top - offsetY);
        this.offsetY = offsetY;
    }
    
    public final void setBounds(final IntRect intRect) {
        super.setBoundsRect(intRect.left, intRect.top, intRect.width, intRect.height);
        this.updateAdPosition(intRect.left, intRect.top);
    }
    
    public final void setBoundsRect(final int left, final int top, final int width, final int height) {
        super.setBoundsRect(left, top, width, height);
        this.updateAdPosition(left, top);
    }
    
    private void updateAdPosition(final int x, final int y) {
        if (this.currentAd != null) {
            this.currentAd.setOffset(x, y);
        }
    }
    
    public final boolean activate() {
        if (this.currentAd != null) {
            this.currentAd.onClick();
        }
        return true;
    }
    
    @Override
    public final boolean isActive() {
        if (this.currentAd != null) {
            this.currentAd.onClick();
        }
        return true;
    }
    
    public final void release() {
        if (this.currentAd != null) {
            AdBanner ad;
            GameApp.registerUpdatableLater(ad = this.currentAd);
        }
    }
    
    public final void show() {
        if (this.currentAd != null) {
            this.currentAd.start();
        }
    }
    
    @Override
    public final void paintSelf(final Graphics graphics) {
        // Only type 0 builds a banner. Any other value leaves currentAd null, so the next paint
        // tries the next type. The banner is 48 pixels high, matching getAdHeight.
        if (this.currentAd == null && this.bounds.width > 0) {
            // Ad types are taken in turn from the configured list
            final int adType = adTypes[frameCounter % adTypes.length];
            frameCounter++;
            switch (adType) {
                case 0: {
                    final AdBannerListener listener = new AdBannerListener(this);
                    this.currentAd = new AdBanner(listener, 0, 0, this.bounds.width, 48, "", "");
                    this.updateAdPosition(this.bounds.left, this.bounds.top - this.offsetY);
                    this.currentAd.start();
                    break;
                }
                default:
                    break;
            }
        }
        // The clip is saved so that the caller's clip replaces whatever clip the banner's paint
        // leaves behind before the border and label are drawn.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        if (this.currentAd != null) {
            this.currentAd.paint(graphics);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (this.showBorder) {
            graphics.setColor(16711680);
            graphics.drawRect(this.bounds.left, this.bounds.top - this.offsetY, this.bounds.width, this.bounds.height);
        }
        graphics.drawString("AD Visible ", this.bounds.left, this.bounds.top - this.offsetY, Graphics.TOP | Graphics.LEFT);
    }
    
    public static int getAdHeight() {
        return 48;
    }
}
