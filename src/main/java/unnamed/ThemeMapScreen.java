/*
 * Lists the places of one themed map and lets the user view a place on the shared map view, route
 * to it, or mark every place at once. The constructor builds a menu panel with commands 10, 20 and
 * 80 and the menu and back buttons, then queues a request. onResponse turns the reply into list
 * items whose payloads are GeoPoints. Keys and touches go either to the open menu or to the
 * buttons and list, and onCommand acts on the selected item. The markers vector collects every
 * marker this screen adds so that they can be removed together.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 显示专题地图的界面
 */
public final class ThemeMapScreen extends ListForm implements
        ActionListener, Handler {

    /** 标记是否显示着地图中的所有地点 */
    public boolean markersHidden = false;

    /** 前向菜单 */
    public MenuPanel mapView = null;

    /** 菜单按钮 */
    public Button menuButton = null;

    /** 返回按钮 */
    public Button backButton = null;

    /**
     * The screen shown again when the user leaves with the right soft key or the back button.
     */
    public TopicMapScreen parentScreen = null;
    
    /**
     * Holds every Tag this screen created, from both marking paths; it is emptied when all-places
     * mode is switched off.
     */
    public Vector markers = new Vector();
    
    public ThemeMapScreen(String mapId, TopicMapScreen parent) {
        super("\u4e13\u9898\u5730\u56fe");
        
        setTitle("\u4e13\u9898\u5730\u56fe \u88c5\u8f7d\u4e2d...");
        parentScreen = parent;
        
        setFullScreenMode(true);
        MenuItem root = new MenuItem(0, "Root",  null);
        mapView = new MenuPanel(this, root);
        root.createChild(10, "\u5728\u5730\u56fe\u4e0a\u67e5\u770b");
        root.createChild(20, "\u5bfc\u822a\u5230\u8be5\u5730");
        root.createChild(80, "\u663e\u793a\u6240\u6709\u6807\u8bb0");

        // Green fill, white text and black border are the defaults, replaced by the skin's colors
        // when a skin is loaded.
        int fill = 0x00B400, font = 0xFFFFFF, border = 0x000000;

        if (App.skin != null) {
            fill = App.skin.fillColor;
            font = App.skin.textColor;
            border = App.skin.shadowColor;
        }
        menuButton = new Button(1);
        menuButton.setLabel(" \u83dc\u5355 ", font, fill, border, 2);
        backButton = new Button(2);
        backButton.setLabel(" \u8fd4\u56de ", font, fill, border, 0);
        String url = QueryBuilder.getSubjectMapItemsUrl(Integer.parseInt(mapId));
        App.enqueueRequest(0L, url, this);
    }
    
    
    public final void onSizeChanged(int colorBar, int toolBar) {
        // colorBar and toolBar are used as width and height. The list is shortened by one font
        // line plus 6 pixels, and the menu panel is inset 1 pixel at the sides and 21 pixels at
        // the top.
        setBounds(0, 0, colorBar, toolBar - App.font.getHeight() - 6);
        menuButton.layout(0, toolBar);
        backButton.layout(colorBar, toolBar);
        mapView.setBounds(1, 21, colorBar - 2, toolBar - 1 - 1 - 20);
    }
    
    public final void onSelect() {
        addWidget(mapView, true);
    }
    
    /**
     * While the menu is open it receives every key. Otherwise the left soft key opens the menu,
     * the right soft key returns to parentScreen, and any other key goes to the list.
     */
    public final void setState(final int key) {
        try {
            if (mapView.active) {
                mapView.onKey(key);
                requestRepaint();
            } else if (key == KeyCodes.leftMenuKey) {
                onSelect();
            } else if (key == KeyCodes.rightMenuKey) {
                onBack();
                App.pushScreen((Page) parentScreen);
            } else {
                super.setState(key);
            }
        } catch (Exception ex) {
            String s = " keyReleased:" + ex;
            ex.printStackTrace();
        }
    }
    
    /**
     * A touch on either button acts like the matching soft key, other touches go to the list, and
     * every touch is reported as handled.
     */
    public final boolean isOverCenter(final int px, final int py) {
        if (menuButton.isOverCenter(px, py)) {
            onSelect();
            return true;
        }
        if (backButton.isOverCenter(px, py)) {
            onBack();
            App.pushScreen((Page) parentScreen);
            return true;
        }
        super.isOverCenter(px,py); 
        return true;
    }

    /**
     * 在指定地点添加一个Marker
     */
    private void addMarkerAtCursor() {
        // The payload is the GeoPoint set by showTopicList. A point whose lon or lat is 0 counts
        // as having no position and only shows a tip. A marker is added only while markersHidden
        // is false.
        Object item = getSelectedItem().payload;

        GeoPoint pt = (GeoPoint) item;
        if (pt.lon != 0 && pt.lat != 0) {
            App.getZoomBar().centerOn(pt);
            App.canvas.setReturnTo((Page) this);
            if (!markersHidden) {
                Tag marker = App.getZoomBar().createMarkWithIcon(-1,
                        getSelectedItem().label, pt, true, App.loadImage("red_circle.png"), 5);
                marker.setClearButtonVisible(true);
                markers.addElement(marker);
            }
            App.pushScreen((Page) App.canvas);
        } else {
            DialogUtil.showTipAndWait("\u5f88\u62b1\u6b49\uff0c\u8fd8\u6ca1\u6709\u6dfb\u52a0\u5750\u6807\u4f4d\u7f6e\uff01");
        }
    }
    
    public final void onCommand(final Action cmd) {
        if (super.selectedIndex < 0 || cmd == null) {
            return;
        }

        int cmdId = cmd.id;

        if (cmdId == 10) {
            addMarkerAtCursor();
        } else if (cmdId == 20) {
            Object item = getSelectedItem().payload;
            GeoPoint pt = (GeoPoint) item;
            // Uses the same position check as command 10; routing leaves this screen for the map.
            if (pt.lon != 0 && pt.lat != 0) {
                App.getZoomBar().routeTo(pt);
                this.onBack();
                App.pushScreen((Page) App.canvas);
            } else {
                DialogUtil.showTipAndWait("\u5f88\u62b1\u6b49\uff0c\u8fd8\u6ca1\u6709\u6dfb\u52a0\u5750\u6807\u4f4d\u7f6e\uff01");
            }
        }else if (cmdId == 80) {
            // The menu text switches to the opposite action, and only turning the mode on opens
            // the map.
            markersHidden = !markersHidden;
            if (markersHidden) {
                mapView.setItemText(80, "\u9690\u85cf\u6240\u6709\u6807\u8bb0");
            } else {
                mapView.setItemText(80, "\u663e\u793a\u6240\u6709\u6807\u8bb0");
            }
            // show or hide all the markers on the map
            setMarksVisible(markersHidden);
            if (markersHidden) {
                App.canvas.setReturnTo((Page) this);
                App.pushScreen((Page) App.canvas);
            }
        }
    }
    
    private void addPlaceMarker(String label, GeoPoint loc) {
        addItem(0, label, loc);
    }
    
    private void setMarksVisible(boolean enable) {
        // Turning on refreshes the map's marks, adds a bubble-labelled marker for each place whose
        // lon or lat is nonzero, and fits the view to those points. Turning off removes every
        // collected marker.
        markersHidden = enable;
        if (markersHidden) {
            App.getZoomBar().refreshMarks();
            GeoPoint[] points = new GeoPoint[super.items.size()];
            for (int i = 0; i < super.items.size(); i++) {
                ListEntry item = (ListEntry) super.items
                        .elementAt(i);
                GeoPoint pt = (GeoPoint) item.payload;
                if (pt.lon != 0 || pt.lat != 0) {
                    Tag marker = App.getZoomBar().createMarkWithIcon(-1, "", pt, false, App.loadImage("red_circle.png"), 5);
                    marker.bubbleText = item.label;
                    marker.setClearButtonVisible(true);
                    markers.addElement(marker);
                    points[i] = pt;
                }
            }
            App.getZoomBar().fitPoints(points);
        } else {
            MapView mapView = App.getZoomBar();
            for (int i = 0; i < markers.size(); i++) {
                mapView.removeMark((Tag) markers.elementAt(i));
            }
            markers.removeAllElements();
        }
        App.refreshCanvas();
    }
    
    public final void pause() {
        super.pause();
    }
    
    public final void onResponse(final HttpRequest request) {
        if (!request.success) {
            return;
        }
        setTitle("\u4e13\u9898\u5730\u56fe");
        Vector vs = DialogUtil.parseStringList(request.data);
        // In the reply list, element 0 is a status where "0" means success; otherwise element 1 is
        // a message shown to the user.
        if (((String) vs.elementAt(0)).equals("0")) {
            // 正确
            showTopicList(vs);
        } else {
            // 错误
            DialogUtil.showTipAndWait((String) vs.elementAt(1));
        }
    }

    /**
     * 显示专题中的地点列表
     */
    private void showTopicList(Vector vs) {
        // Element 1 is the result style, and only 0 is handled; element 2 is the place count, and
        // elements 3 onward hold one place each.
        int resultStyle = Integer.parseInt((String) vs.elementAt(1));
        if (resultStyle != 0) {
            DialogUtil.showTipAndWait("\u672a\u77e5\u7684\u4e13\u9898\u7c7b\u578b\uff01");
            return;
        }
        // 获取地点列表，每个地点为 name`lon`lat`...
        int mapsLen = Integer.parseInt((String) vs.elementAt(2));

        if (mapsLen <= 0) {
            DialogUtil.showTipAndWait("\u627e\u4e0d\u5230\u4f60\u67e5\u8be2\u7684\u4e13\u9898");
            return;
        }
        byte mapType = App.getZoomBar().getMapTypeCode();
        App.getZoomBar().refreshMarks();
        for (int i = 0; i < mapsLen; i++) {
            // Each place is name`lon`lat, so a count of 2 reads elements 3 and 4; the points take
            // the map's current type code.
            Vector m = DialogUtil.splitEscaped('`', (String) vs.elementAt(i + 3));
            GeoPoint p = new GeoPoint(Integer.parseInt((String) m.elementAt(1)),
                    Integer.parseInt((String) m.elementAt(2)), mapType);
            addPlaceMarker((String) m.elementAt(0), p);
        }
    }
    
    public final void paintContent(final Graphics g) {
        try {
            // An open menu is drawn alone, without the list or the buttons.
            if (mapView.active) {
                mapView.draw(g);
            } else {
                super.paintContent(g);
                menuButton.draw(g);
                backButton.draw(g);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
