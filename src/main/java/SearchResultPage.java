/*
 * Lists the point-of-interest results that a search page adds through addPoiItem and offers menu
 * actions on the selected row. The constructor picks a mode. Without a SearchResultListener it
 * offers view position, navigation (unless GameApp.maxRetries is 2), comment, detail and show-all.
 * With a listener it offers view position and select, which hands the chosen record to the
 * listener. View position and show-all create CircleMarker pins on the map model and remember them
 * in markers; tick removes every remembered pin. onSelected shows or hides the call item by the
 * row's phone and the mode.
 */
import java.util.Vector;

// This screen is used for displaying search result
public final class SearchResultPage extends MenuForm implements ResponseListener {

    private MenuNode detailItem = new MenuNode("详情");

    private MenuNode callItem = new MenuNode("呼叫");

    private MenuNode viewPositionItem = new MenuNode("查看位置");

    private MenuNode navigateItem = new MenuNode("导航到该地");

    private MenuNode showAllItem = new MenuNode("全部显示");

    private MenuNode commentItem = new MenuNode("评价");

    private MenuNode selectItem = new MenuNode("选定");

    /**
     * Holds only the pins this page created, so tick never removes pins that were already on the
     * map.
     */
    private Vector markers = new Vector();

    private SearchResultListener resultListener = null;

    /**
     * The page that updateLayout returns to.
     */
    private ItemCounter parent3 = null;

    public SearchResultPage(final ItemCounter parent, final SearchResultListener l) {
        super("搜索结果");

        parent3 = parent;
        addToRoot(viewPositionItem);
        resultListener = l;
        if (resultListener == null) {
            if (GameApp.maxRetries != 2)
                addToRoot(navigateItem);
            addToRoot(commentItem);
            addToRoot(detailItem);
            addItem(showAllItem);
        } else {
            addToRoot(selectItem);
            addItem(selectItem);
        }
    }

    /**
     * This page's own pins are removed before the default show-all runs.
     */
    public final void onShowAll() {
        tick();
        super.onShowAll();
    }

    /**
     * Shows the page given to the constructor and returns true.
     */
    public final boolean updateLayout() {
        GameApp.showPageOnStack(parent3);
        return true;
    }

    public final void handle(final MessageInfo lp) {
        if (lp == detailItem) {// detail
            if (selectedIndex < 0)
                return;
            if (GameApp.checkNetwork()) {
                final AnchorRecord md = (AnchorRecord) getSelectedItem().data;
                // The detail reply arrives in onResult, which shows its string at index 1.
                ServerApi.getAnchorDetail(0L, md.serverId, this);
            }
        } else if (lp == commentItem) {// comment
            if (selectedIndex < 0)
                return;
            if (GameApp.checkNetwork()) {
                final AnchorRecord md = (AnchorRecord) getSelectedItem().data;
                // The review page gets no refresh callback, so this list is not reloaded after a
                // review.
                GameApp.showPageOnStack(new ReviewPage(this, md.serverId, null));
            }
        } else if (lp == viewPositionItem) {// view position
            if (selectedIndex < 0)
                return;
            final AnchorRecord mark = (AnchorRecord) getSelectedItem().data;
            // view position of the marker on local skin (GMap mode)
            if (GameApp.getSkinModel().isFollowing())
                GameApp.getSkinModel().setNavigating(false);
            final LayoutSkin gmap = (LayoutSkin) GameApp.getSkinManager()
                    .findSkin(LayoutSkin.class);
            if( gmap.isLayoutReady() )
                gmap.setLayout(null);
            GameApp.getSkinModel().centerOn(mark.position);
            GameApp.showPage(this);
            // create a marker for this record if there is none yet and store it
            // for later 'tick' use
            CircleMarker marker = (CircleMarker) GameApp.getSkinModel()
                    .getMarkAt(mark.serverId, 3);
            // An existing pin with the same server id and type 3 is reused. A new pin is labelled
            // with the name plus "\r" and the intro, if the intro is non-empty.
            if (marker == null) {
                marker = new CircleMarker(mark.serverId,
                        mark.name, mark.position,
                        GameApp.getImage("red_circle.png"), mark);
                marker.setHidden(true);
                marker.setLabel(mark.name
                        + ("".equals(mark.intro) ? "" : "\r" + mark.intro));
                GameApp.getSkinModel().addMark(marker);
                markers.addElement(marker);
            }
            // Wether show the mark
            if (resultListener == null) {
                marker.setHidden(true);
            } else {
                marker.setHidden(false);
                marker.sender = this;
            }

            GameApp.showBlankPage();
        } else if (lp == navigateItem) {// navigate to
            if (selectedIndex < 0)
                return;
            final AnchorRecord mark = (AnchorRecord) getSelectedItem().data;
            // Sets the record as the route end point, centers on it and clears any current route
            // before closing.
            GameApp.getSkinModel().setEndPoint(mark.position);
            GameApp.getSkinModel().centerOn(mark.position);
            GameApp.getSkinModel().clearRoute();
            requestClose();
        } else if (lp == showAllItem) {// show all
            if (getItemCount() > 0) {
                // view position of the marker on local skin (GMap mode)
                markSelected(true);
                GameApp.showPage(this);

                GameApp.showBlankPage();
            }
        } else if (lp == selectItem) {
            if (getItemCount() > 0) {
                System.out.println("seadfasff  --");
                final AnchorRecord result = (AnchorRecord) getSelectedItem().data;
                // The page closes whatever the listener returns; true also removes this page's
                // pins.
                if (resultListener
                        .onResult(result.serverId, result.name,
                                result.position))
                    tick();
                requestClose();
            }
        } else if (lp == callItem) {
            // The form shows the raw phone text at first, but the value is then replaced with its
            // digits only. Example: "+86 10-1234" becomes "86101234"; the dial callback would
            // still accept a '+' typed back in.
            final AnchorRecord mark = (AnchorRecord) getSelectedItem().data;
            final TextInputForm f = new TextInputForm("请确认电话号码",
                    mark.phone, this,
                    new PhoneDialCallback(this), 0);
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < mark.phone.length(); i++) {
                char ch = mark.phone.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    buffer.append(ch);
                }
            }
            f.value = buffer.toString();
            GameApp.showPageOnStack(f);
        } else {
            super.handle(lp);
        }
    }

    /**
     * A row always has the name entry, and phone and address entries only when they are non-empty.
     * The last entry added is marked unselected, and the record is attached as the row's data.
     */
    public final void addPoiItem(final AnchorRecord record) {
        final ListRow item = new ListRow();
        item.addEntry(null, 0, record.name,
                0, -1, -1, true);
        
        if (record.phone != null && !"".equals(record.phone))
            item.addEntry(null, 1, "电话：" + record.phone,
                0, 0x808090, -1, true);
        
        if (record.address != null && !"".equals(record.address))
            item.addEntry(null, 1, "地址：" + record.address,
                0, 0x808090, -1, true);

        ((ItemEntry) item.entries.lastElement()).selected = false;
        item.data = record;
        appendItemObject(item);
    }

    /**
     * Rows with a renderer are skipped and leave a null slot in wps. Every other row gets a hidden
     * pin and its position, and the map zooms to fit all collected positions.
     */
    private void markSelected(final boolean refresh) {
        final Waypoint[] wps = new Waypoint[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (((ListRow) items.elementAt(i)).hasRenderer())
                continue;
            final AnchorRecord mark = (AnchorRecord) ((ListRow) items
                    .elementAt(i)).data;
            // published is set to the record's server id before its pin is looked up.
            mark.published = mark.serverId;
            CircleMarker extMarker = (CircleMarker) GameApp.getSkinModel()
                    .getMarkAt(mark.serverId, 3);
            if (extMarker == null) {
                extMarker = new CircleMarker(mark.serverId, mark.name,
                        mark.position,
                        GameApp.getImage("red_circle.png"), mark);
                extMarker.setLabel(mark.name
                        + ("".equals(mark.intro) ? "" : "\r" + mark.intro));
                extMarker.setHidden(true);
                markers.addElement(extMarker);
                GameApp.getSkinModel().addMark(extMarker);
            }
            extMarker.setHidden(true);
            wps[i] = mark.position;
        }

        GameApp.getSkinModel().zoomToFit(wps);

        GameApp.restartDisplay();
    }

    /**
     * Removes from the map model only the pins listed in markers, then empties that list.
     */
    private void tick() {
        final MapModel model = GameApp.getSkinModel();
        int n = markers.size();
        for (int i = 0; i < n; i++)
            model.removeMark((MapPin) markers
                    .elementAt(i));
        markers.removeAllElements();
    }

    /**
     * Any message on screen is cleared first. A sent request shows the detail text with
     * showMessageTimed and -1; a failed one shows an error.
     */
    public final void onResult(final Request lfl) {
        GameApp.showMessage(null);
        if (lfl.sent) {
            final String desc = lfl.getParsedResponse().getStringAt(1); // detail description
            Utils.showMessageTimed(desc, -1);
        } else
            Utils.showMessage("获取标注介绍失败"); // "Get description failed"
    }

    /**
     * The call item is inserted at position 0 only for a row with a phone number and when no
     * result listener is set; otherwise it is removed.
     */
    public final void onSelected() {
        final AnchorRecord md = (AnchorRecord) getItem(selectedIndex).data;
        if (md.phone != null && !"".equals(md.phone)) {
            if (resultListener == null)
                insertNode(0, callItem);
            else
                removeNode(callItem);
        } else
            removeNode(callItem);
    }
}
