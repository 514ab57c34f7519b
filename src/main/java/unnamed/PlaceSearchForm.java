/*
 * Takes a city and keywords, records them and a search history, and sends a place search when a
 * network is present. The city comes from the current map's name, else the stored current_city.
 * CityListScreen and the history ChoiceScreen call back into showNotice and handleText to fill the
 * city and the keyword. onResponse parses the reply list, and showResults builds PoiInfo items on
 * a SearchResultForm.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class PlaceSearchForm extends BaseForm implements CommandListener,
		NetworkListener, TextListener, NoticeListener {
	public StringItem cityItem = new StringItem("当前城市", "");
	public TextField keywordField = new TextField("关键字（空格分隔）", "", 20,
			TextField.ANY);
	public TextField excludeField = new TextField("排除", "", 20,
			TextField.ANY);
	public Command searchCommand = new Command("查询", Command.OK, 1);
	public Command historyCommand = new Command("历史", Command.OK, 2);
	public Command cityCommand = new Command("选城市", Command.OK, 3);
	public Command backCommand = new Command("返回", Command.BACK, 6);

	public PlaceSearchForm() {
		super("请输入地名");
		StringCache.getInstance();
		this.append(cityItem);
		this.append(keywordField);
		addCommand(searchCommand);
		addCommand(cityCommand);
		addCommand(historyCommand);
		addCommand(backCommand);
		setCommandListener(this);
		//默认内容
		String mapCity = CommonUtils.extractCityName(AppController.getZoomBar().getCurrentMap());
		// An empty name from the current map falls back to the stored city.
		if (mapCity.equals("")) {
			mapCity = StoreData.getString("current_city");
		}
		String word = StoreData.getString("current_word");
		// A null stored value leaves the city text or keyword empty.
		if (mapCity != null) {
			cityItem.setText(mapCity);
		}
		if (word != null) {
			keywordField.setString(word);
		}
	}

	public final void showNotice(String city) {
		cityItem.setText(city);
	}

	private void doSearch() {
		if (keywordField.getString().equals("")) {
			CommonUtils.showTipAndWait("请输入需要搜索的地名！");
			return;
		}else if (cityItem.getText().equals("")) {
			AppController.pushScreen(new CityListScreen(this));
			return;
		}
		StoreData.putString("current_city", cityItem.getText());
		StoreData.putString("current_word", keywordField.getString());
		String addWord = keywordField.getString();
		Vector records = null;
		String s = StoreData.getString("SEARCH_WORDS_HISTROY");
		if (s != null && !s.equals("")) {
			records = CommonUtils.splitEscaped('|', s);
		} else {
			records = new Vector();
		}
		// The keyword moves to the front of the history, e.g. "a|b|c" plus "b" becomes "b|a|c";
		// only the first 20 entries are stored.
		int old = -1;
		for (int i = 0; i < records.size(); i++) {
			if (records.elementAt(i).equals(addWord)) {
				old = i;
				break;
			}
		}
		if (old >= 0) {
			records.removeElementAt(old);
		}
		records.insertElementAt(addWord, 0);
		StoreData.putString("SEARCH_WORDS_HISTROY", CommonUtils.joinVectorRange('|',
				records, 0, (records.size() > 20) ? 20 : records.size()));
		// Keywords and exclusions are sent as one string joined by a backquote.
		String
				query = ServerUrls.searchPlaceUrl(cityItem.getText(),
												  keywordField.getString() +
												  "`" + excludeField.getString());

		//发送请求
		if (AppController.hasNetwork()) {
			//有网络采用网络搜索
			HttpRequest request = new HttpRequest(1, query, this);
			AppController.submitRequest(request);
			AppController.showTimedMessage("地点搜索中");
			AppController.pushScreen(AppController.canvas);
		} else {
			CommonUtils.showTipAndWait("该功能需要网络支持！");
		}
	}

	public final void commandAction(Command command,Displayable displayable) {
		if(command == searchCommand) {
			doSearch();
		}else if(command == cityCommand) {
			AppController.pushScreen(new CityListScreen(this));
		}else if(command == backCommand) {
			AppController.pushScreen(AppController.canvas);
		} else if(command == historyCommand) {
			String s = StoreData.getString("SEARCH_WORDS_HISTROY");
			if (s != null && !s.equals("")) {
				AppController.pushScreen(new ChoiceScreen("请选择", s, this));
			}
		}
	}

	private void showResults(Vector slist) {
		// Reply layout: element 1 is the result count and elements 2 onward hold one entry each,
		// so a count of 3 reads elements 2 to 4.
		int cnt = Integer.parseInt((String)slist.elementAt(1));
		if(cnt <= 0) {
		CommonUtils.showTipAndWait("找不到你查询的地点");
		return;
		}
		SearchResultForm resultForm = new SearchResultForm(this);
		AppController.getZoomBar().clearResults();
		for(int i = 0; i < cnt; i++) {
			PoiInfo
				item = PoiInfo.create(0, (String)slist.elementAt(i + 2));
			resultForm.addResultItem(item);
		}
		AppController.pushScreen(resultForm);
		AppController.showTimedMessage(null);
	}

	public final void onResponse(HttpRequest request) {
		// Returns to this form and pauses 500 ms before showing the outcome.
		AppController.pushScreen(this);
		try {
			Thread.sleep(500);
		} catch(Exception exception) {
		}
		if(request.success) {
			try {
				if(request.success) {
					Vector slist = null;
				int cnt;
				slist = CommonUtils.parseStringList(request.data);
				cnt = Integer.parseInt((String)slist.elementAt(0));
				// A negative code means element 1 holds a message for the user instead of results.
				if(cnt >= 0) {
					showResults(slist);
				} else {
					CommonUtils.showTipAndWait((String)slist.elementAt(1));
				}
				return;
				}
			} catch(Exception e) {
				e.printStackTrace();
				AppController.showTimedMessage(null);
				CommonUtils.showTipAndWait("操作失败!");
			}
		} else {
			CommonUtils.showTipAndWait("操作失败!");
		}
	}

	/**
	 * Called with the chosen history entry, which replaces the keyword.
	 */
	public final void handleText(String text) {
		AppController.pushScreen(this);
		keywordField.setString(text);
	}

}
