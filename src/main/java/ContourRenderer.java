/*
 * Draws contour features into a 256 by 256 tile and labels some lines with their height. For each
 * feature it takes the points for the zoom level, projects each visible segment into tile pixels
 * with y flipped, and draws it. Lines whose height is a multiple of the level's interval are drawn
 * thicker and become label candidates. Labels are collected during the line pass and drawn
 * afterwards with a light halo, so the text sits above every line in the tile.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ContourRenderer implements LayerRenderer {

    /**
     * Used both to measure the labels for centring and to draw them.
     */
    private Font  font   = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);


    public final void render(Feature[] features,Rect visibleBounds,int level,Graphics g) {
        // Pixel rectangle of the tile; labels that would cross any of its edges are dropped.
        Rect vr = new Rect(0, 0, 256, 256);
        Vector labels = new Vector();
        int interval = 0;
        if (ThemeSettings.style == 0) {
            g.setColor(0x606060);
        } else {
            g.setColor(0xA0A0A0);
        }
        // Label interval by level: 12 gives 500, 13 gives 250, 14 gives 100, any other gives 50;
        // at level 13 a height of 750 is labelled (750 % 250 == 0) but 800 is not.
        switch (level) {
            case 12:
                interval = 500;
                break;
            case 13:
                interval = 250;
                break;
            case 14:
                interval = 100;
                break;
            default:
            	interval = 50;
                break;
        }
        for (int j = 0; j < features.length; j++) {
        	LevelledFeature feature;
            // At level 14, heights such as 1150 (remainder 50 against 100) are not drawn at all.
            if ((feature = (LevelledFeature) features[j]).height % 100 == 50
                    && level == 14)
                continue;
            int points[] = feature.pointsAtLevel(level);
            if (points == null)
                continue;

            // Points are flat x,y pairs, so fewer than four entries cannot form a segment.
            if (points.length < 4)
                continue;

            boolean drawText = false;
            int tx = 0, ty = 0;
            // f and f2 hold the smallest |dy/dx| and |dx/dy| seen so far, with tx and ty the index
            // of that segment's end point; they pick the flattest or the steepest segment as the
            // label anchor.
            double f = Double.MAX_VALUE, f2 = Double.MAX_VALUE;
            int tx1 = 0, ty1 = 0, tx2 = 0, ty2 = 0;
            int length = 0;
            if (interval > 0 && feature.height % interval == 0) {
                drawText = true;
            }
            tx1 = 0;
            ty1 = 0;
            // Records whether the previous segment was visible; after a hidden segment the start
            // point is projected again from points[i-2] instead of reusing the last end point.
            boolean by = false;
            for (int i = 2; i < points.length; i += 2) {
                if (visibleBounds.segmentTouchesRect(points[i + 0], points[i + 1],
                        points[i - 2], points[i - 1])) {
                    if (!by) {
                        // Maps a map coordinate to 0..256 pixels: (value - origin) * 256 / extent,
                        // so a point halfway across the bounds gives 128.
                        tx1 = (((points[i - 2] - visibleBounds.x) << 8) / visibleBounds.width);
                        ty1 = (((points[i - 1] - visibleBounds.y) << 8) / visibleBounds.height);
                    }
                    by = true;
                    tx2 = (((points[i + 0] - visibleBounds.x) << 8) / visibleBounds.width);
                    ty2 = (((points[i + 1] - visibleBounds.y) << 8) / visibleBounds.height);
                    // Drawing at 256 - y puts larger map y values higher in the tile.
                    g.drawLine(tx1, (256 - ty1), tx2, (256 - ty2));
                    if (drawText) {

                        // Once f is 0 a horizontal segment has been found and nothing can beat it,
                        // so both searches stop updating.
                        if (f == 0) {

                        } else {
                            // Projection keeps equal raw x equal in pixels, so differing pixel x
                            // guarantees a non-zero divisor below; the same holds for y in the
                            // second test.
                            if (tx2 != tx1) {
                                double fd = Math
                                        .abs(((double) (points[i + 1] - points[i - 1]))
                                                / ((double) (points[i] - points[i - 2])));
                                if (f > fd) {
                                    tx = i;
                                    f = fd;
                                }
                            }

                            if (ty2 != ty1) {
                                double fd2 = Math
                                        .abs(((double) (points[i + 0] - points[i - 2]))
                                                / ((double) (points[i + 1] - points[i - 1])));
                                if (f2 > fd2) {
                                    ty = i;
                                    f2 = fd2;
                                }
                            }
                        }

                        // Four copies offset by one pixel thicken a labelled contour to about
                        // three pixels.
                        g.drawLine((tx1 + 1), (256 - ty1), (tx2 + 1), (256 - ty2));
                        g.drawLine((tx1 - 1), (256 - ty1), (tx2 - 1), (256 - ty2));

                        g.drawLine((tx1), (256 - ty1 + 1), (tx2), (256 - ty2 + 1));
                        g.drawLine((tx1), (256 - ty1 - 1), (tx2), (256 - ty2 - 1));
                        // Adds each segment's pixel length, truncated to int by the compound
                        // assignment, and stops growing once past 50 since only the threshold
                        // matters.
                        if (length < 50)
                            length += Math
                                    .sqrt(((tx2 - tx1) * (tx2 - tx1))
                                            + ((ty2 - ty1) * (ty2 - ty1)));
                    }
                    tx1 = tx2;
                    ty1 = ty2;
                } else
                    by = false;
            }

            // When even the flattest segment is steeper than 45 degrees (f > 1), the steepest one,
            // with the smallest |dx/dy|, is used; one of the two indices is always set once length
            // exceeds 50.
            if (drawText && length > 50) {
                int p = tx;
                if (f > 1)
                    p = ty;

                // Passes the tile centre 128,128 and both projected ends of the chosen segment to
                // Utils.closestPointInt to get the label anchor.
                IntPoint labp = Utils.closestPointInt(128, 128, (((points[p
                        - 2]
                        - visibleBounds.x) << 8) / visibleBounds.width),
                        (((points[p - 1] - visibleBounds.y) << 8) / visibleBounds.height),
                        (((points[p] - visibleBounds.x) << 8) / visibleBounds.width),
                        (((points[p + 1] - visibleBounds.y) << 8) / visibleBounds.height));

                // The anchor's y is flipped the same way as the drawn lines before it is stored.
                labels.addElement(new TextLabel(this, labp.x,
                        (256 - labp.y), String.valueOf(feature.height)));

            }
        }
        g.setFont(font);
        for (int i = 0; i < labels.size(); i++) {
            TextLabel label = (TextLabel) labels.elementAt(i);
            String text = label.text;
            int w = font.stringWidth(text);
            int h = font.getHeight();

            // Shifts the anchor to the text's top-left so the label is centred on it.
            label.x -= (w / 2);
            label.y -= (h / 2);
            // Non-short-circuit | evaluates all four edge tests; any overflow skips the label.
            if ((label.x + w > vr.x + vr.width)
                    | (label.x < vr.x) | (label.y + h > vr.y + vr.height)
                    | (label.y < vr.y)) {
                continue;
            }
            // Eight light copies at one-pixel offsets form a halo that keeps the dark text
            // readable over lines.
            g.setColor(0xdfdfdf);
            g.drawString(text, (label.x - 1), (label.y), 0
                    | Graphics.TOP | Graphics.LEFT);
            g.drawString(text, (label.x + 1), (label.y), 0
                    | Graphics.TOP | Graphics.LEFT);
            g.drawString(text, (label.x), (label.y - 1), 0
                    | Graphics.TOP | Graphics.LEFT);
            g.drawString(text, (label.x), (label.y + 1), 0
                    | Graphics.TOP | Graphics.LEFT);

            g.drawString(text, (label.x - 1), (label.y - 1), 0
                    | Graphics.TOP | Graphics.LEFT);
            g.drawString(text, (label.x - 1), (label.y + 1), 0
                    | Graphics.TOP | Graphics.LEFT);

            g.drawString(text, (label.x + 1), (label.y - 1), 0
                    | Graphics.TOP | Graphics.LEFT);
            g.drawString(text, (label.x + 1), (label.y + 1), 0
                    | Graphics.TOP | Graphics.LEFT);

            g.setColor(0x101010);
            g.drawString(text, label.x, label.y, 0 | Graphics.TOP
                    | Graphics.LEFT);

        }
    }
}
