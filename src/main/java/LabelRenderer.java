/*
 * Draws the text labels of labelled point features onto a 256 by 256 tile. The first pass maps
 * each point into tile pixels with fix1 and flips y so that larger map y appears higher on screen.
 * It then centres a label box on the point and keeps only labels whose box overlaps the tile. The
 * second pass draws each kept label as a light halo with dark text on top. Both passes stop early
 * once GameApp.exiting is set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final public class LabelRenderer implements LayerRenderer {

    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                     Font.SIZE_SMALL);

    /**
     * Every feature entry must be a LabelledPointFeature, since each is cast without a check.
     */
    public void render(Feature[] fa, Rect view, int zoom, Graphics g) {

        if (fa == null || fa.length == 0) {
            return;
        }

        System.currentTimeMillis();

        Vector labels = new Vector();
        Rect dstRect = new Rect(0,0,256,256);
        Rect labelRect = new Rect();
        int fontHeight = font.getHeight();

        for (int i = 0; !GameApp.exiting && i < fa.length; i++) {
            LabelledPointFeature lf = (LabelledPointFeature) fa[i];

            if (zoom == 12 && lf.style == 4) {
                continue;	// labels of style 4 are not shown at zoom 12
            }

            // Example: point x 150 in a view starting at 100 with width 200 gives (50 << 8) / 200
            // = 64 pixels.
            int x = fix1(lf.x, view.x, view.width);
            int y = 256 - fix1(lf.y, view.y, view.height);

            int tw = font.stringWidth(lf.text);
            LabelItem lbl = new LabelItem(x, y, lf.text);
            LabelItem lblc = lbl;

            // center the label on its point
            lblc.x -= tw / 2;
            lblc.y -= font.getHeight()/2;
            labelRect.set(lblc.x, lblc.y, tw, fontHeight);
            // Overlap uses Rect.intersects, so a label box that only touches the tile edge is
            // dropped.
            if(dstRect.intersects(labelRect))
                labels.addElement(lblc);
        }

        g.setFont(font);
        for (int i = 0; !GameApp.exiting && i < labels.size(); i++) {
            LabelItem lf = (LabelItem) labels.elementAt(i);
            String txt = lf.text;

            // light outline around the text
            g.setColor(0xDFDFDF);

            // The eight one-pixel offsets form the halo; the dark copy must be drawn last or the
            // halo would cover it.
            g.drawString(txt, lf.x - 1, lf.y, Graphics.TOP | Graphics.LEFT);
            g.drawString(txt, lf.x + 1, lf.y, Graphics.TOP | Graphics.LEFT);
            g.drawString(txt, lf.x, lf.y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(txt, lf.x, lf.y + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(txt, lf.x - 1, lf.y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(txt, lf.x - 1, lf.y + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(txt, lf.x + 1, lf.y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(txt, lf.x + 1, lf.y + 1, Graphics.TOP | Graphics.LEFT);

            g.setColor(0x101010);
            g.drawString(txt, lf.x, lf.y, Graphics.TOP | Graphics.LEFT);
        }
    }

    final private int fix1(int lon, int sx, int s) {
        // Scales an offset within the view span to 0..256 pixels; differences above 8388607 in
        // magnitude overflow the shift, and s must not be zero.
        return ((lon - sx) << 8) / s;
    }
}
