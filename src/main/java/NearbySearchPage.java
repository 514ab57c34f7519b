/*
 * Takes a place name and searches near the area the map currently shows. It saves the term and the
 * shared search history in PrefsCache, sends the search together with the map's view bounds, and
 * opens a SearchResultPage that onResult fills from the reply. The history menu item lets the user
 * copy a previous term into the place field through onChoice.
 */
import java.util.Vector;

// This screen is used for inputting a place name to search
public final class NearbySearchPage extends ListPanel implements ChoiceListener, ResponseListener {
    private InputBox placeField = new InputBox("地名", "", 20, 8);

    /**
     * Never shown or set, yet its text is still appended to every query after a '`' separator.
     */
    private InputBox excludeField = new InputBox("排除", "", 20, 8);

    private Button searchButton = new Button(" 搜索 "); // "Search"

    private MenuNode historyItem = new MenuNode("历史"); // "History"

    private SearchResultPage resultScreen = null;

    /**
     * The counter argument is not passed on; the panel is built with null.
     */
    public NearbySearchPage(ItemCounter counter) {
        super("周边搜索", null); // "Nearby Search"
        StringCache.getInstance();

        addChild(placeField);
        addChild(searchButton);
        addMenuItem(historyItem);

        // excludeField is not added to the children

        listener = this;
        String placeName = PrefsCache.get("current_word");

        if (placeName != null)
            placeField.text4 = placeName;
    }

    public final boolean onChoice(int choiceId, int row, Object tag) {
        GameApp.showPageOnStack(this);
        placeField.text4 = (String) tag;
        return true;
    }

    public final void onCancel() {
        GameApp.showPageOnStack(this);
    }

    public final void onHide() {
        unfocusChild((CanvasHandler) placeField);
    }

    public final void handle(MessageInfo lp) {
        if (lp == searchButton) {
            // Before we attempt search place, check some conditions

            if (placeField.getText().equals("")) { // no place name is entered
                // An empty place name stops the search here, before any history or preference is
                // written.
                Utils.showMessage("请输入需要搜索的地名！"); // "Please enter the name of the place to search!"
                return;
            }

            // Prepare search place
            PrefsCache.putIfChanged("current_word", placeField.getText());

            String place = placeField.getText();
            String historyDesc = PrefsCache.get("SEARCH_WORDS_HISTROY");
            Vector addrHistory;
            if (historyDesc == null || historyDesc.equals(""))
                addrHistory = new Vector();
            else
                addrHistory = Utils.parseEscapedList('|', historyDesc);

            // if the search term is already in history, remove it
            int index = -1;
            for (int i = 0; i < addrHistory.size(); i++) {
                if (addrHistory.elementAt(i).equals(place)) {
                    index = i;
                    break;
                }
            }
            if (index >= 0)
                addrHistory.removeElementAt(index);

            // add search term into front of the search history
            addrHistory.insertElementAt(place, 0);
            // Same history update as the city search: the term moves to the front, and only the
            // first 20 entries are kept.
            PrefsCache.putIfChanged("SEARCH_WORDS_HISTROY", Utils.joinEscapedRange('|',
                    addrHistory, 0, addrHistory.size() > 20 ? 20
                            : addrHistory.size()));

            // The bounds of the currently visible map area become the search area sent with the
            // request.
            final IntRect view = GameApp.getSkinModel()
                    .getViewBounds();
            GameApp.getSkinModel().removeExpiredMarks();

            if (GameApp.isNetworkAvailable()) {
                // The query joins the place and the exclusion text with a backtick; for example,
                // "cafe" with an empty exclusion becomes "cafe`".
                ServerApi.searchNearPlace(1L, placeField.getText()
                        + "`" + excludeField.getText(), view.left,
                        view.top, view.width, view.height, this);

                // A null result listener puts the result page into its navigate, comment and
                // detail mode.
                resultScreen = new SearchResultPage(this, null);
                resultScreen.setTitle("在周边搜索" + place);
                resultScreen.addAdItem();
                GameApp.showPageOnStack(resultScreen);

                // Closes only this input page; the result page stays and is filled later by
                // onResult.
                requestClose();
            } else {
                // error message
                Utils.showMessage("该功能需要网络支持！");
            } // "This function needs networking support!"
        } else if (historyItem == lp) {
            String addrHistory = PrefsCache.get("SEARCH_WORDS_HISTROY");
            if (addrHistory == null || addrHistory.equals(""))
                return; // "History"
            GameApp.showPageOnStack(new OptionList("请选择", addrHistory, 0,
                    this)); // "Please select"
        } else {
            super.handle(lp);
        }
    }

    /**
     * The reply layout matches the city search: a status at index 0, a count at index 1 and
     * records from index 2.
     */
    public final void onResult(final Request lfl) {
        if (lfl.sent) {
            // A request whose id is 0 is not handled as a search reply: its status is read, and
            // nothing else changes.
            if (lfl.id == 0) {
                lfl.getParsedResponse().getIntAt(0);
                return;
            }

            try {
                if (lfl.sent) {
                    final JsonItem resp = lfl.getParsedResponse();
                    if (resp.getIntAt(0) < 0) {
                        Utils.showMessage(resp.getStringAt(1));
                        return;
                    }

                    final Vector lv = resp.getItemsRange(0, resp.size(), false);
                    final int size = ((Integer) lv.elementAt(1)).intValue();
                    if (size > 0) {
                        GameApp.getSkinModel().removeExpiredMarks();
                        for (int i = 0; i < size; i++)
                            resultScreen.addPoiItem(AnchorRecord
                                    .fromRecord(0, (String) lv.elementAt(i + 2)));
                        GameApp.showMessage(null);
                    } else
                        resultScreen.setEmptyMessage("找不到你查询的地点"); // "Cannot find the place you seek"
                }
            } catch (final Exception e) {
                // Any exception while reading or casting the reply goes to GameApp.hookResume, and
                // no message is shown.
                GameApp.hookResume();
            }
        } else
            // search of nearby place happen error
            Utils.showMessage("操作失败!"); // "Failed!"
    }
}
