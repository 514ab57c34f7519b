/*
 * Shows GPS readings in one of two views picked by viewMode: a text list of time, position,
 * altitude, speed, course, satellite count and error taken from fix (mode 0), or a star chart with
 * a bar strip drawn from the twelve satellites slots (mode 1). The two tab nodes switch the view
 * through handle. On each touchUpdate, once track is due and the network surface is empty, the
 * surface is asked to fill whichever data the current view paints. Building the screen activates
 * the surface if it is empty, and canClose deactivates it under the same test.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GpsInfoScreen extends ButtonForm {

    /**
     * 0 draws the text readout and 1 the star chart; touchUpdate also reads it to choose what to
     * request.
     */
    private int viewMode = 0;

    /**
     * Filled by the network surface while in text view; paintSelf reads timeOfDay packed as
     * hour<<16 | minute<<8 | second.
     */
    private GpsFix fix = new GpsFix();

    private BackoffTimer track = new BackoffTimer(1000, 1000);

    private MenuNode starTab = new MenuNode("星图");
    private MenuNode dataTab = new MenuNode("数据");

    /**
     * Fill colour for each satellite slot by index, used only when that slot's labelsVisible is
     * set; slot 11 is black.
     */
    private int[] satelliteColors = new int[12];
    /**
     * Twelve slots, one per bar in the strip and one dot on the chart; setItems fills them while
     * in star view.
     */
    private MapOptions[] satellites = new MapOptions[12];

    public GpsInfoScreen() {
        super("GPS信息", null);
        // The screen opens in text view with the star tab taken out of the item list.
        removeItem(starTab);
        for (int i = 0; i < 12; i++) satellites[i] = new MapOptions();
        if (GameApp.getNetwork().isEmpty()) GameApp.getNetwork().setActive(true);
        satelliteColors[0] = getRGBColor(200, 72, 72);
        satelliteColors[1] = getRGBColor(200, 136, 72);
        satelliteColors[2] = getRGBColor(200, 200, 72);
        satelliteColors[3] = getRGBColor(136, 200, 72);
        satelliteColors[4] = getRGBColor(72, 200, 72);
        satelliteColors[5] = getRGBColor(72, 200, 136);
        satelliteColors[6] = getRGBColor(72, 200, 200);
        satelliteColors[7] = getRGBColor(72, 136, 200);
        satelliteColors[8] = getRGBColor(136, 72, 200);
        satelliteColors[9] = getRGBColor(200, 72, 200);
        satelliteColors[10] = getRGBColor(200, 72, 136);
        satelliteColors[11] = getRGBColor(0, 0, 0);
    }

    /**
     * Packs channels as 0xRRGGBB, e.g. (200,72,72) gives 0xC84848; each channel must stay within
     * 0..255 or the sum spills into the next one.
     */
    private static int getRGBColor(int r, int g, int b) {
        return (r << 16) + (g << 8) + b;
    }

    public final boolean canClose() {
        // Leaves the screen in text view for its next opening.
        viewMode = 0;
        if (GameApp.getNetwork().isEmpty()) GameApp.getNetwork().setActive(false);
        return true;
    }

    public final void handle(MessageInfo pageState) {
        if (pageState == null) return;
        // Choosing a tab puts it back in the list, removes the other tab and switches the view;
        // these two never reach ButtonForm's handling.
        if (starTab == pageState) {
            addItem(starTab);
            removeItem(dataTab);
            viewMode = 1;
            return;
        }
        if (dataTab == pageState) {
            addItem(dataTab);
            removeItem(starTab);
            viewMode = 0;
            return;
        }
        super.handle(pageState);
    }

    public final void paintSelf(Graphics g) {
        super.paintSelf(g);
        if (viewMode == 0) {
            g.setColor(0x000000);
            Font font = Font.getDefaultFont();
            g.setFont(font);
            int sepy = font.getHeight();
            int sepx = 5;
            int y = viewport.top + 1;
            // Unpacks timeOfDay, e.g. 0x0D0509 gives 13, 5 and 9, drawn as 13:05:09 because values
            // below 10 get a leading zero.
            int hour = fix.timeOfDay >> 16;
            int minute = (fix.timeOfDay >> 8) & 0xff;
            int second = fix.timeOfDay & 0xff;
            g.drawString("时间：" + (hour > 9 ? String.valueOf(hour) : "0" + hour)
                    + ":" + (minute > 9 ? String.valueOf(minute) : "0" + minute)
                    + ":" + (second > 9 ? String.valueOf(second) : "0" + second) + " ", sepx, y, Graphics.LEFT | Graphics.TOP);
            y += sepy;
            // Until fix.valid is set both coordinates show 定位中 instead of a number; once valid
            // they keep five decimals.
            g.drawString("经度：" + (fix.valid ? String.valueOf(Utils.formatDecimal(fix.longitude, 5)) + " 度" : "定位中"), sepx, y, Graphics.LEFT | Graphics.TOP);
            y += sepy;
            g.drawString("纬度：" + (fix.valid ? String.valueOf(Utils.formatDecimal(fix.latitude, 5)) + " 度" : "定位中"), sepx, y, Graphics.LEFT | Graphics.TOP);
            y += sepy;
            g.drawString("高度：" + fix.altitude + " m", sepx, y, Graphics.LEFT | Graphics.TOP);
            y += sepy;
            g.drawString("时速：" + Utils.formatDecimal(fix.speed, 1) + " km", sepx, y, Graphics.LEFT | Graphics.TOP);
            y += sepy;
            g.drawString("方向：" + Utils.formatDecimal(fix.course, 1) + " 度", sepx, y, Graphics.LEFT | Graphics.TOP);
            // The satellite row is left out when the count is zero, so the error line moves up one
            // row.
            if (fix.satelliteCount > 0) {
                y += sepy;
                g.drawString("星数：" + fix.satelliteCount + " 个", sepx, y, Graphics.LEFT | Graphics.TOP);
            }
            y += sepy;
            g.drawString("误差：" + Utils.formatDecimal(fix.hdop, 1), sepx, y, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setColor(0x000000);
            // Chart diameter is the smaller of height minus 30 and width; e.g. 240x320 bounds give
            // d 240, r 110 after the 10 px margin, and centre (120,145).
            int rectWidth = bounds.height - 30;
            int rectHeight = bounds.width;
            int d = rectWidth > rectHeight ? rectHeight : rectWidth;
            int r = d / 2;
            int px = bounds.width / 2;
            int py = rectWidth / 2;
            r -= 10;
            g.setColor(0x000000);
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(f);
            int sepy = f.getHeight();
            g.drawArc(px - r, py - r, 2 * r, 2 * r, 0, 360);
            g.drawArc(px - (r / 2), py - (r / 2), r, r, 0, 360);
            int textSize = 4;
            int width = f.charWidth('N') + textSize;
            // Each compass letter sits on a white box as wide as 'N' plus 4, blanking the ring
            // beneath it.
            g.setColor(0xffffff);
            g.fillRect(px - (width / 2), py - r - (sepy / 2), width, sepy);
            g.setColor(0x000000);
            g.drawChar('N', px, py - r - (sepy / 2), Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xffffff);
            g.fillRect(px + r - (width / 2), py - (sepy / 2), width, sepy);
            g.setColor(0x000000);
            g.drawChar('E', px + r, py - (sepy / 2), Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xffffff);
            g.fillRect(px - (width / 2), py + r - (sepy / 2), width, sepy);
            g.setColor(0x000000);
            g.drawChar('S', px, py + r - (sepy / 2), Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xffffff);
            g.fillRect(px - r - (width / 2), py - (sepy / 2), width, sepy);
            g.setColor(0x000000);
            g.drawChar('W', px - r, py - (sepy / 2), Graphics.HCENTER | Graphics.TOP);
            // The bar strip spans the chart's width 35 px below it: with r 110 its box runs from y
            // 260 to 290 and each of the 12 bars is 2r/12 = 18 px wide.
            int rx = px - r;
            int ry = py + r + 35;
            int rw = 2 * r / 12;
            int rh = 30;
            g.drawRect(rx, ry - rh, 2 * r, rh);
            // The midline matches a pageIndex of 25, half of the 50 scale used for bar heights.
            g.drawLine(rx, ry - (rh / 2), rx + 2 * r, ry - (rh / 2));
            for (int i = 0; i < 12; i++) {
                if (satellites[i].trafficVisible) {
                    // zoomLevel sets the distance from the centre, 0 at the centre and 90 on the
                    // outer ring; mapType is read as degrees clockwise from north, so 90 puts the
                    // dot due east (dx = satx, dy = 0).
                    int satx = (r * satellites[i].zoomLevel / 90);
                    double sats = Math.PI * (double) satellites[i].mapType / 180;
                    int dx = (int) ((double) satx * Math.sin(sats));
                    int dy = -(int) ((double) satx * Math.cos(sats));
                    // Bar height is pageIndex out of 50 of rh, e.g. 25 gives 15 px; dots have
                    // radius r/10.
                    int h = rh * satellites[i].pageIndex / 50;
                    int d2 = r / 10;
                    // Slots with labelsVisible are filled in their colour; the rest are black
                    // outlines with white interiors.
                    if (satellites[i].labelsVisible) {
                        g.setColor(satelliteColors[i]);
                        g.fillRect(rx + (rw * i), ry - h, rw - 1, h);
                        g.fillArc(px + dx - d2, py + dy - d2, 2 * d2, 2 * d2, 0, 360);
                    } else {
                        g.setColor(0x000000);
                        g.drawRect(rx + (rw * i), ry - h, rw - 1, h);
                        g.drawArc(px + dx - d2, py + dy - d2, 2 * d2, 2 * d2, 0, 360);
                        g.setColor(0xffffff);
                        g.fillRect(rx + (rw * i) + 1, ry - h + 1, rw - 1 - 2, h - 2);
                        g.fillArc(px + dx - d2 + 1, py + dy - d2 + 1, (2 * d2) - 2, (2 * d2) - 2, 0, 360);
                    }
                }
            }
        }
    }

    public final void touchUpdate() {
        // Only asks while track is due and the surface is empty; the current view picks whether
        // fix or the satellite slots get filled.
        if (track.checkDue() && GameApp.getNetwork().isEmpty()) {
            if (viewMode == 0) GameApp.getNetwork().wrapItem(fix);
            else GameApp.getNetwork().setItems(satellites);
            reset();
        }
        super.touchUpdate();
    }

}
