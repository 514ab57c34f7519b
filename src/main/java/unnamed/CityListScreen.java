/*
 * Two-level picker of places for the map: a top-level entry is either one place or a group that
 * opens into its own places. loadCities fills the cities vector from the record store, the bundled
 * resource or three built-in entries, and showLevel turns it into list items while depth and
 * provinceIndex record which level is shown. onCommand handles confirm, update and cancel.
 * Choosing a place either centers the shared map view or passes the name to the NoticeListener
 * given to the constructor. Update requests a fresh list, which onResponse stores and reloads.
 */
package unnamed;

import java.util.Vector;

public final class CityListScreen extends ContainerForm implements
        ActionListener
{
    public MenuItem confirmButton = new MenuItem(" \u786e\u5b9a ");

    public MenuItem updateButton = new MenuItem("\u66f4\u65b0\u57ce\u5e02\u5217\u8868");

    public MenuItem cancelButton = new MenuItem("\u8fd4\u56de");

    /**
     * When null, a chosen place moves the shared map view; otherwise only its name goes to this
     * listener through showNotice.
     */
    public NoticeListener callback=null;

    /**
     * Each element is one '|'-separated entry: name, lon and lat for a single place, or more than
     * three fields, read in threes of name, lon and lat, for a group.
     */
    public Vector cities = new Vector();
 
    /**
     * Index of the group opened last; it is kept when going back up so the top level reselects
     * that group.
     */
    public int provinceIndex = 0;
    /**
     * 显示省列表时为0，显示某个省的城市列表时大于0。
     */
    public int depth = 0;

    public CityListScreen(NoticeListener callback) {
        super("\u57ce\u5e02\u5217\u8868", null);
        this.callback=callback;
        addCommand(confirmButton);
        addCommand(updateButton);
        addCommand(cancelButton);

        setMenu(confirmButton);
        setBackMenu(cancelButton);
        loadCities();
    }

    /**
     * Record store text takes precedence over the bundled resource, so a list saved by onResponse
     * replaces the shipped one; the top level is shown afterwards in every case.
     */
    private void loadCities()  {
        cities.removeAllElements();
        // load cities from the record store or the resource file
        String s = DialogUtil.readRecordString("city_coord_list");
        if(s == null)
            s = DialogUtil.readResourceText("/res/" + "city_coord_list");
        if(s != null)
            cities = DialogUtil.splitEscaped('|', s);
        else
        {
            cities = new Vector();
            cities.addElement("\u5317\u4eac|11640969|3989945|");
            cities.addElement("\u5929\u6d25|11720010|3914307|");
            cities.addElement("\u4e0a\u6d77|12147550|3123385|");
        }
        // show cities
        showLevel(-1);
    }

    /**
     * A pos of -1 lists the first field of every entry; any other pos lists fields 0, 3, 6 and so
     * on of that entry, so a nine-field group shows three names.
     */
    private void showLevel(int pos){
        clearItems();
        if (pos == -1)
        {
            depth = 0;
            // load the cities from memory
            for (int i = 0; i < cities.size(); i++)
            {
                Vector v = DialogUtil.splitByString((String) cities
                        .elementAt(i), "|");
                appendItem((String) v.elementAt(0),null);
            }
            setSelectedIndex(provinceIndex);
        }
        else
        {
            // Reached only from the top level, so depth goes from 0 to 1.
            depth++;
            provinceIndex = pos;
            // 列出省内城市
            Vector v = DialogUtil.splitByString((String) cities
                    .elementAt(provinceIndex), "|");
            for (int i = 0; i < (v.size() / 3); i++)
            {
                appendItem((String) v.elementAt((i * 3)),null);
            }
        }
    }

    public final void onCommand(final Action cmd) {
        if (cmd == cancelButton)
        {
            // At the top level cancel leaves for the map or the listener; inside a group it only
            // returns to the top level.
            if (depth == 0)
            {
                onBack();
                if (callback==null)
                    App.pushScreen((Page) App.canvas);
                else
                    App.pushScreen(callback);
            }
            else
            {
                showLevel(-1);
            }
        }
        else if (cmd == confirmButton)
        {
            // With no selected row (-1), confirm does nothing.
            if(selectedIndex < 0)
                return;
            if (depth == 0)
            // 显示省份列表
            {
                Vector ci = DialogUtil.splitByString((String) cities
                        .elementAt(selectedIndex), "|");
                if(ci.size() > 3) // 大于3说明含有城市列表
                {
                    showLevel(selectedIndex);
                }
                else
                {
                    // 城市
                    if (callback==null)
                    {
                        // 默认为7级地图
                        App.getZoomBar().setZoomLevel(7);

                        // Fields 1 and 2 of the entry are parsed as the point's integer lon and
                        // lat.
                        GeoPoint p = new GeoPoint(Integer.parseInt((String) ci.elementAt(1)), Integer.parseInt((String) ci.elementAt(2)));

                        App.getZoomBar().centerOn(p);
                        App.getZoomBar().setRegion((String) ci.elementAt(0));
                        App.returnToCanvas();
                    }
                    else
                    {
                        callback.showNotice((String)ci.elementAt(0));
                        App.pushScreen(callback);
                    }
                }
            }
            else
            {
                Vector city = DialogUtil.splitByString((String) cities
                        .elementAt(provinceIndex), "|");
                if (callback==null)
                {
                    // 默认为8级地图
                    App.getZoomBar().setZoomLevel(8);
    
                    // Place k of the group is at fields 3k, 3k+1 and 3k+2, so selectedIndex 2
                    // reads fields 6, 7 and 8.
                    GeoPoint p = new GeoPoint(Integer
                            .parseInt((String) city.elementAt((selectedIndex * 3) + 1)),
                            Integer
                                    .parseInt((String) city
                                            .elementAt((selectedIndex * 3) + 2)));
    
                    App.getZoomBar().centerOn(p);
    
                    App.getZoomBar().setRegion(
                            (String) city.elementAt((selectedIndex * 3)));
    
                    // Backing out of the map then returns to this city list.
                    App.canvas.setReturnTo((Page) this);
    
                    App.pushScreen((Page) App.canvas);
                }
                else
                {
                    callback.showNotice((String) city.elementAt((selectedIndex * 3)));
                    App.pushScreen(callback);
                }
            }
        }
        else if (cmd == updateButton)
        {
            if (App.hasNetwork())
            {
                // This screen is the request's listener, so the reply arrives in onResponse.
                App.submitRequest(
                        new HttpRequest(0L, QueryBuilder.getCityCoordListUrl(), this));
                DialogUtil.showTip("\u5904\u7406\u4e2d\uff0c\u8bf7\u7a0d\u5019", 60001);
            }
            else
            {
                DialogUtil.showTipAndWait("\u8be5\u529f\u80fd\u9700\u8981\u7f51\u7edc\u652f\u6301\uff01");
            }
        }
    }

    /**
     * 保存更新后的城市列表并重新加载
     */
    public final void onResponse(final HttpRequest request) {
        try
        {
            if (request.success)
            {
                Vector data = DialogUtil.parseStringList(request.data);
               
                // The list is saved under the same record name that loadCities reads first, so the
                // reload that follows uses it.
                DialogUtil.writeRecordString("city_coord_list", DialogUtil.
                        joinVector('|', data));
               
                loadCities();
                DialogUtil.showTipAndWait("\u5904\u7406\u5b8c\u6bd5");
            }
            else
            {
                DialogUtil.showTipAndWait("\u66f4\u65b0\u57ce\u5e02\u5217\u8868\u5931\u8d25!");
            }
        }
        catch (Exception ex)
        {
            // Parse or storage errors are reported in the same way as a failed request.
            ex.printStackTrace();
            DialogUtil.showTipAndWait("\u66f4\u65b0\u57ce\u5e02\u5217\u8868\u5931\u8d25!");
        }
    }

}
