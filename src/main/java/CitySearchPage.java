/*
 * Collects a city and a place name, saves them and a most-recent-first search history in
 * PrefsCache, sends a place search to the server and opens a SearchResultPage that this page fills
 * when the reply arrives. handle routes each activation. The search button checks the input,
 * updates the history, calls ServerApi.searchPlace with this page as the response listener, then
 * shows the result page and closes itself. The city field and the history menu item open chooser
 * pages, which report back through onCitySelected or onChoice. onResult writes into the
 * resultScreen created by the latest search.
 */
import java.util.Vector;

// This screen is used for inputting a place name to search
public final class CitySearchPage extends ListPanel implements ChoiceListener, ResponseListener, CitySelectListener {
    /**
     * Its listener is set to this page in the constructor, so activating the field reaches handle
     * and opens the city chooser.
     */
    private InputBox cityField = new InputBox("城市", "", 0, 8);

    private InputBox placeField = new InputBox("地名", "", 20, 8);

    private Button searchButton = new Button(" 查询 "); // "Search"

    private MenuNode historyItem = new MenuNode("历史"); // "History"

    /**
     * Passed on to every result page; when it is non-null, SearchResultPage offers a select action
     * instead of navigate, comment and detail.
     */
    public SearchResultListener resultListener = null;

    /**
     * Replaced on each search that finds the network available; onResult adds rows to it or sets
     * its empty message.
     */
    private SearchResultPage resultScreen = null;

    public CitySearchPage(ItemCounter counter) {
        super("请输入地名", counter); // search screen title
        StringCache.getInstance();

        addChild(cityField);
        cityField.listener = this;
        addChild(placeField);
        addChild(searchButton);
        addMenuItem(historyItem);

        listener = this;
        // The city is prefilled from the map's current region; when that yields an empty string,
        // the last saved "current_city" is used instead.
        String cityName = Utils.pickPart(GameApp.getSkinModel().getRegion());
        if (cityName.equals("")) {
            cityName = PrefsCache.get("current_city");
        }

        String placeName = PrefsCache.get("current_word");

        // Either preference may be absent, and then the field keeps its initial empty text.
        if (cityName != null)
            cityField.text4 = cityName;

        if (placeName != null)
            placeField.text4 = placeName;
    }

    public final void onHide() {
        unfocusChild((CanvasHandler) placeField);
    }

    /**
     * Called by the city chooser opened with this page as listener; it only fills the city field,
     * and the user must press search again.
     */
    public final void onCitySelected(String name) {
        cityField.text4 = name;
    }

    public final void handle(MessageInfo lp) {
        if (lp == searchButton) {
            // Before we attempt search place, check some conditions

            if (placeField.getText().equals("")) // no place name is entered
                Utils.showMessage("请输入需要搜索的地名！"); // "Please enter the name of the place to search!"
            else {
                // With a place but no city, the user is sent to pick a city rather than searching.
                if (cityField.getText().equals("")) // no city name is
                                                        // entered
                    GameApp.showPageOnStack(new CityListScreen(this)); // Prompts
                                                                        // the
                                                                        // screen
                                                                        // to
                                                                        // select
                                                                        // the
                                                                        // city
                else {
                    // Prepare search place
                    PrefsCache.putIfChanged("current_city", cityField
                            .getText());
                    PrefsCache.putIfChanged("current_word", placeField
                            .getText());

                    String place = placeField.getText();
                    // The history is stored as one '|'-separated, escaped string under this key,
                    // which NearbySearchPage reads and writes in the same format.
                    String historyDesc = PrefsCache
                            .get("SEARCH_WORDS_HISTROY");
                    Vector addrHistory;
                    if (historyDesc == null || historyDesc.equals(""))
                        addrHistory = new Vector();
                    else
                        addrHistory = Utils.parseEscapedList('|', historyDesc);

                    // if the search term is already in history, remove it
                    int index = -1;
                    // Only the first equal entry is removed, so the term ends up appearing once,
                    // at the front.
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
                    // At most 20 entries are written back. Example: with 20 stored terms and a new
                    // one, the list grows to 21 and the oldest falls off; a term found at index 5
                    // just moves to index 0.
                    PrefsCache.putIfChanged("SEARCH_WORDS_HISTROY",
                            Utils.joinEscapedRange('|',
                                    addrHistory, 0,
                                    addrHistory.size() > 20 ? 20
                                            : addrHistory.size()));

                    // The history has already been saved at this point, even when the search
                    // cannot run.
                    if (GameApp.isNetworkAvailable()) {
                        ServerApi.searchPlace(1L, cityField
                                .getText(), placeField.getText(), this);

                        // The result page is built after the request is issued; the reply is
                        // delivered to this page's onResult, which fills it.
                        resultScreen = new SearchResultPage(this, resultListener);
                        resultScreen.setTitle("在" + cityField.getText() + "搜索"
                                + place);
                        resultScreen.addAdItem();
                        GameApp.showPageOnStack(resultScreen);

                        // Only this input page closes; the result page stays on screen.
                        requestClose();

                    } else {
                        // error message
                        Utils.showMessage("该功能需要网络支持！");
                    }// "This function needs networking support!"
                }
            }
        } else if (lp == cityField) {
            GameApp.showPageOnStack(new CityListScreen(this));
        } else if (historyItem == lp) {
            // The raw stored string is handed to OptionList; nothing opens when there is no
            // history.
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
     * A picked history entry only fills the place field after returning to this page; it does not
     * start a search.
     */
    public final boolean onChoice(int choiceId, int row, Object tag) {
        GameApp.showPageOnStack(this);
        placeField.text4 = tag.toString();
        return true;
    }

    public final void onCancel() {
        GameApp.showPageOnStack(this);
    }

    /**
     * The reply holds a status at index 0, where a negative value carries a message at index 1.
     * Otherwise the item at index 1 is a count and the records follow from index 2. Example: a
     * count of 3 reads records at indices 2, 3 and 4.
     */
    public final void onResult(final Request lfl) {
        if (lfl.sent) {
            try {
                if (lfl.sent) {
                    final JsonItem resp = lfl.getParsedResponse();
                    if (resp.getIntAt(0) < 0) {
                        Utils
                                .showMessage(resp
                                        .getStringAt(1));
                        return;
                    }

                    final Vector lv = resp.getItemsRange(0,
                            resp.size(), false);
                    final int size = ((Integer) lv.elementAt(1)).intValue();
                    if (size > 0) {
                        // Expired map marks are cleared before the new results are listed.
                        GameApp.getSkinModel().removeExpiredMarks();
                        for (int i = 0; i < size; i++)
                            resultScreen.addPoiItem(AnchorRecord
                                    .fromRecord(0, (String) lv
                                            .elementAt(i + 2)));
                    } else
                        resultScreen.setEmptyMessage("找不到你查询的地点"); // "Cannot
                                                                    // find the
                                                                    // place you
                                                                    // seek"
                }
            } catch (final Exception e) {
                // Any exception while reading or casting the reply is handed to
                // GameApp.hookResume, and no message is shown.
                GameApp.hookResume();
            }
        } else
            // search of city name and place happen error
            resultScreen.setEmptyMessage("操作失败");
    } // "Operation failed"
}
