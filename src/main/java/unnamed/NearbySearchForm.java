/*
 * Nearby-place search form with a place field and an exclude field, a last-used term restored from
 * Prefs, and search, history and back commands. A search saves the term, moves it to the front of
 * a capped history string, and builds a query URL from both fields and the zoom bar's view bounds.
 * It then submits an HttpRequest with this form as the callback. onResponse parses the reply into
 * a string list and either stores a city list or hands results to showResults, which fills a
 * ResultList screen. The history command shows the stored history in a ChoiceScreen, and
 * handleText puts a chosen word back into the place field.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * 周边搜索页面。<p>
 */

public final class NearbySearchForm extends BaseForm implements CommandListener, ActionListener, ScreenHandler {

	/**
	 * Holds the search term, at most 20 characters; the constructor refills it from the
	 * "current_word" preference that doSearch writes.
	 */
	public TextField placeField = new TextField("地名", "", 20, TextField.ANY);
	/**
	 * Its text is sent after a backquote in the query term and is never checked for emptiness.
	 */
	public TextField excludeField = new TextField("排除", "", 20, TextField.ANY); 
  
  /**
   * 查询
   */
  public Command searchCommand = new Command("搜索", Command.OK, 1);
  
  /**
   * Opens the saved search history; it does nothing while that history is absent or empty.
   */
  public Command historyCommand = new Command("历史搜索", Command.OK, 2);
  
  /**
   * 返回
   */
  public Command backCommand = new Command("返回", Command.BACK, 4);
  
  /** 城市搜索结果列表 */
  public Vector results = null;
  
  /**
   * Only read in the zero-timestamp branch of onResponse, which stores the parsed city list in it.
   */
  public ResultHolder holder = null; 
  
  /**
   * Platform.init runs before any widgets are added; the last searched word, if any, is put back
   * into the place field.
   */
  public NearbySearchForm() {
    super("周边搜索");
    Platform.init();
    
    results = null;
    holder = null;
    
    append(placeField);
    append(excludeField);
    
    addCommand(searchCommand);
    addCommand(historyCommand);
    
    addCommand(backCommand);
    setCommandListener(this);
    
    String oldWord = Prefs.getString("current_word");
    Prefs.getString("search_radius");
    
    if (oldWord != null) {
      placeField.setString(oldWord);
    }
  }
  
  private void doSearch() {
    // An empty place aborts before anything is saved or sent.
    if (placeField.getString().equals("")) {
      AppUtil.showTipAndWait("\u8bf7\u8f93\u5165\u9700\u8981\u641c\u7d22\u7684\u5730\u540d\uff01");
      return;
    }
    // The word is saved before the network check, so it persists even when no request is sent.
    Prefs.putString("current_word", placeField.getString());
    String newSearchWord = placeField.getString();

    Vector histroyList = null;
    
    // 初始化最新数据
    {
      // History is one '|'-separated string of at most 20 words, newest first, read back with the
      // escape-aware splitter.
      String oldHistroies = Prefs.getString("SEARCH_WORDS_HISTROY");
      // 分解成为数据
      if (oldHistroies == null || oldHistroies.equals("")) {
        histroyList = new Vector();
      } else {
        histroyList = AppUtil.splitEscaped('|', oldHistroies);
      }
      
      // 查看并且插入或者重排最新数据
      int foundIndex = -1;
      // Drops an exact duplicate so a repeated word moves to the front, e.g. "a|b|c" searched with
      // "b" becomes "b|a|c".
      for (int i = 0; i < histroyList.size(); ++i) {
        if (histroyList.elementAt(i).equals(newSearchWord)) {
          foundIndex = i;
          break;
        }
      }
      
      if (foundIndex >= 0) {
        histroyList.removeElementAt(foundIndex);
      }
      
      histroyList.insertElementAt(newSearchWord, 0);
      
      // Only the first 20 entries are written back, so the oldest word falls off once a 21st is
      // added.
      Prefs.putString("SEARCH_WORDS_HISTROY", AppUtil.joinVectorRange('|', histroyList, 0, (histroyList.size() > 20) ? 20 : histroyList.size()));
    }
    
    // 服务地址
    Rect _mapField = AppContext.getZoomBar().getViewBounds();
    // The query term is place, a backquote, then exclude, followed by the view rectangle as x, y,
    // width and height.
    String serviceUrl = QueryBuilder.searchNearPlaceUrl(placeField.getString() + "`" + excludeField.getString(),
                                                        _mapField.x, _mapField.y, _mapField.width, _mapField.height);
    
    // Without a network the tip is shown and no request is made, though the history is already
    // updated.
    if (AppContext.hasNetwork()) {
      AppContext.submitRequest(new HttpRequest(1L, serviceUrl, this));
      AppContext.showTimedMessage("搜索中");
      AppContext.pushScreen(AppContext.canvas);
    } else {
      AppUtil.showTipAndWait("该功能需要网络支持！");
    }
  }
  
  /**
   * Callback that brings the form to the front and fills in the chosen word; it does not start a
   * search.
   */
  public final void handleText(String word) {
    AppContext.pushScreen(this);
    placeField.setString(word);
  }
  
  public final void commandAction(Command c, Displayable d) {
    if (c == searchCommand) {
      doSearch();
    } else if (c == backCommand) {
      AppContext.pushScreen(AppContext.canvas);
    } else if (historyCommand == c) {
      // 弹出列表
      String listString = Prefs.getString("SEARCH_WORDS_HISTROY");
      if (listString != null && !listString.equals("")) {
        AppContext.pushScreen(new ChoiceScreen("\u8bf7\u9009\u62e9", listString, this));
      }
    }
  } 
  
  /**
   * Expects the status at index 0, the count at index 1 and one item string per result from index
   * 2; a count of zero or less only shows a tip.
   */
  private void showResults(Vector response) {
    int resultCount = Integer.parseInt(((String) response.elementAt(1)));
    if (resultCount <= 0) {
      AppUtil.showTipAndWait("找不到你查询的地点");
    } else {
      ResultList poiResult = new ResultList(this);
      // The zoom bar is cleared before the new results are added.
      AppContext.getZoomBar().clear();
      
      int indexBase = 0 + 2;
      // Show results
      for (int i = 0; i < resultCount; ++i) {
        String _item = (String) response.elementAt(i + indexBase);
        PoiData hotspot = PoiData.create(0, _item);
        poiResult.add(hotspot);
      }
      
      AppContext.pushScreen(poiResult);
      AppContext.showTimedMessage(null);
    }
  }
  
  /**
   * The form is pushed before the result is read, so tips appear over it; the half-second sleep
   * runs on the callback's thread.
   */
  public final void onResponse(HttpRequest r) {
    AppContext.pushScreen(this);
    try {
      Thread.sleep(500);
    } catch (Exception ee) {
    }
    if (r.success) {
      // Zero-timestamp replies carry a city list: status "0" means index 1 holds a '|'-separated
      // string, which is saved to the "city_search_list" record and split into results.
      if (r.timestamp == 0) {
        Vector response = AppUtil.parseStringList(r.data);
        if (((String) response.elementAt(0)).equals("0")) {
          AppUtil.writeRecordString("city_search_list", (String) response.elementAt(1));
          results = AppUtil.splitByString((String) response.elementAt(1), "|");
          holder.cityData = results;
          AppUtil.showTipAndWait("处理完毕");
        }
      } else {
        try {
          if (r.success) {
            Vector response = AppUtil.parseStringList(r.data);
            // print result
            if (Integer.parseInt(((String) response.elementAt(0))) >= 0) {
              showResults(response);
            } else {
              AppUtil.showTipAndWait(((String) response.elementAt(1)));
            }
          }
        } catch (Exception exception) {
          exception.printStackTrace();
          AppContext.showTimedMessage(null);
          AppUtil.showTipAndWait("\u64cd\u4f5c\u5931\u8d25!");
        }
      }
    } else {
      // show sb. abt op. failed
      AppUtil.showTipAndWait("\u64cd\u4f5c\u5931\u8d25!");
    }
  }
}
