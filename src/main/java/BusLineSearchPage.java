/*
 * Collects a city and a keyword, then either searches bus lines or hands off to a stop search,
 * depending on the mode given to the constructor. Modes 1 and 2 relabel the page for stops and
 * push a StopSearchResultPage. Any other mode sends a line search and pushes a BusLineListForm,
 * which onResult later fills from the server reply. The last city and keyword are stored in
 * PrefsCache on each query and read back when the page is built, with a separate keyword key for
 * each mode.
 */
import java.util.Vector;

/**
 * Bus line search screen.
 */
public final class BusLineSearchPage extends ListPanel implements ResponseListener, CitySelectListener {

    private InputBox cityField = new InputBox("当前城市", "", 0, 8);
    private InputBox lineNameField = new InputBox("线路名", "", 20, 8);
    public SearchResultListener stopSelector = null;
    private Button queryButton = new Button(" 查询 ");
    private BusLineListForm searchPage = null;
    private ObjectPair lineResult = null;
    /**
     * Stays 0 unless the constructor gets 1 or 2; it picks the branch in handle and the suffix of
     * the saved keyword key.
     */
    private int searchType = 0;

    public BusLineSearchPage(int type, ItemCounter counter) {
        super("\u516C\u4EA4\u7EBF\u8DEF\u641C\u7D22", counter);
        if (type == 1 || type == 2) {
            setTitle("\u516C\u4EA4\u8F66\u7AD9\u641C\u7D22");
            lineNameField.setLabel("\u7AD9\u540D");
            searchType = type;
        }

        addChild(cityField);
        cityField.listener = this;
        addChild(lineNameField);
        addChild(queryButton);
        listener = this;

        // The map's region name wins; the saved city is only used when that region part is empty.
        String city = Utils.pickPart(GameApp.getSkinModel().getRegion());
        if (city.equals("")) {
            city = PrefsCache.get("current_city");
        }
        // Example: mode 2 reads key search_bus_line_2, so line and stop keywords are remembered
        // apart.
        String lineName = PrefsCache.get("search_bus_line_" + searchType);
        if (city != null) {
            cityField.text4 = city;
        }
        if (lineName != null) {
            lineNameField.text4 = lineName;
        }
    }

    public final void onHide() {
        unfocusChild(lineNameField);
    }

    public final void onCitySelected(String cityName) {
        cityField.text4 = cityName;
    }

    public final void handle(MessageInfo lp) {
        if (lp == queryButton) {
            if (!GameApp.isNetworkAvailable()) {
                Utils.showMessage("\u8BE5\u529F\u80FD\u9700\u8981\u7F51\u7EDC\u652F\u6301\uFF01");
                return;
            }
            if (lineNameField.getText().equals("")) {
                Utils.showMessage("\u8BF7\u8F93\u5165\u9700\u8981\u641C\u7D22\u7684\u5173\u952E\u5B57\uFF01");
                return;
            }
            // Both values are saved only after the network and empty-keyword checks pass, so a
            // rejected query leaves the stored ones unchanged.
            PrefsCache.putIfChanged("current_city", cityField.getText());
            PrefsCache.putIfChanged("search_bus_line_" + searchType, lineNameField.getText());
            if (searchType == 2 || searchType == 1) {
                StopSearchResultPage ssrp = new StopSearchResultPage(this, stopSelector);
                GameApp.showPageOnStack(ssrp);
                // A null area makes the result page search the whole city by keyword.
                ssrp.searchAround(null, cityField.getText(), lineNameField.getText());
            }
            else {
                ServerApi.searchBusLine(1, cityField.getText(), lineNameField.getText(), this);
                // onResult reports into this form, so every message from the reply lands in the
                // pushed list rather than on this page.
                searchPage = new BusLineListForm(this);
                GameApp.showPageOnStack(searchPage);
            }
        } else if (lp == cityField) {
            GameApp.showPageOnStack(new CityListScreen(this));
        } else {
            super.handle(lp);
        }
    }

    public final void onResult(Request req) {
        GameApp.showMessage(null);
        try {
            if (req.sent) {
                JsonItem r = req.getParsedResponse();
                // A non-zero status means element 1 holds a text, which is shown as the empty
                // message.
                int i = r.getIntAt(0);
                if (i != 0) {
                    searchPage.setEmptyMessage(r.getStringAt(1));
                    return;
                }
                // Example: elements [0, 2, 11, "A", 12, "B"] give status 0, count 2 and the lines
                // (11, A) and (12, B).
                Vector s = r.getItemsRange(0, r.size(), false);
                i = ((Integer) s.elementAt(1)).intValue();
                if (i > 0) {
                    lineResult = new ObjectPair();
                    // The keyword is kept with the parsed lines as the pair's first part.
                    lineResult.first = lineNameField.getText();
                    Vector v = new Vector();
                    lineResult.second = v;
                    // each line is an (id, name) pair after the count
                    int e = 2;
                    for (int a = 0; a < i; a++) {
                        BusLineInfo bli = new BusLineInfo();
                        v.addElement(bli);
                        bli.lineId = ((Integer) s.elementAt(e++)).intValue();
                        bli.lineName = (String) s.elementAt(e++);
                    }
                    searchPage.populate(v);
                } else {
                    searchPage.setEmptyMessage("\u627E\u4E0D\u5230\u4F60\u67E5\u8BE2\u7684\u7EBF\u8DEF");
                    lineResult = null;
                }
            } else {
                searchPage.setEmptyMessage("\u7F51\u7EDC\u64CD\u4F5C\u5931\u8D25!");
            }
        } catch (Exception x) {
            // Parsing and cast failures end here, and the exception text becomes the list's empty
            // message.
            GameApp.hookResume();
            searchPage.setEmptyMessage(x.getMessage());
        }
    }

}
