/*
 * Lets the user search bus lines by city and keyword, or by station name when built in mode 1, and
 * opens a RouteListForm with the matches. The constructor pre-fills the city from the zoom bar or
 * from stored data. It also restores the last keyword saved for the current mode. A query is
 * answered from StringCache when the same URL was seen before. Otherwise it goes out as an
 * HttpRequest whose reply arrives in onResponse, which shows the lines and caches the list joined
 * with '|'. Picking a city opens CityListScreen, which reports back through showNotice.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// 实现了根据城市名和输入字符查询线路列表的功能
public final class BusLineQueryForm extends BaseForm implements CommandListener, ActionListener, NoticeListener
{
	public StringItem cityItem;
	public TextField lineField;
	public Command queryCommand;
	public Command cityCommand;
	public Command backCommand;
	public StringCache cache;
	private Pair result;
	/**
	 * 0 for line search and 1 for station search; it picks the server URL and the storage key of
	 * the last keyword.
	 */
	public int mode;

	public BusLineQueryForm(int i)
	{
		super("线路搜索");
		cityItem = new StringItem("当前城市", "");
		lineField = new TextField("线路名", "", 20, TextField.ANY);
		queryCommand = new Command("查询", Command.OK, 1);
		cityCommand = new Command("选城市", Command.OK, 2);
		backCommand = new Command("返回", Command.BACK, 3);
		cache = StringCache.getInstance();
		result = null;
		mode = 0;

		// Only the value 1 switches to station search; any other argument leaves mode at 0.
		if ( i == 1 )
		{
			setTitle("过站搜索");
			lineField.setLabel("站名");
			mode = i;
		}

		append(cityItem);
		append(lineField);
		lineField.setInitialInputMode("IS_SIMPLIFIED_HANZI");
		addCommand(queryCommand);
		addCommand(cityCommand);
		addCommand(backCommand);
		setCommandListener(this);
		String s;
		// An empty city name from the zoom bar falls back to the stored city; if that is also
		// null, the item keeps its empty text.
		if ( (s = CommonUtils.extractCityName(AppController.getZoomBar().getCityName())).equals("") )
		{
			s = StoreData.getString("current_city");
		}

		// Keys are per mode, e.g. search_bus_line_0 and search_bus_line_1, so each mode restores
		// its own last keyword.
		String s1 = StoreData.getString(new StringBuffer("search_bus_line_").append(mode).toString());
		if ( s != null )
		{
			cityItem.setText(s);
		}

		if ( s1 != null )
		{
			lineField.setString(s1);
		}
	}

	private void searchLine()
	{
		if ( lineField.getString().equals("") )
		{
			// 提示输入关键字
			CommonUtils.showTipAndWait("请输入需要搜索的关键字！");
			return;
		}

		// 保存
		StoreData.putString("search_city", cityItem.getText());
		StoreData.putString(new StringBuffer("search_bus_line_").append(mode).toString(), lineField.getString());
		
		// The cache key is this full URL, so a different city, keyword or mode never reuses
		// another query's result.
		String s = (mode == 0 ? ServerUrls.searchBusLineUrl() : ServerUrls.searchBusLineByStationUrl()) + "rsargs[]="
					+ CommonUtils.urlEncode(cityItem.getText()) + "&rsargs[]=" + CommonUtils.urlEncode(lineField.getString());
		String s1;
		
		if ((s1 = cache.get(s)) != null)
		{
			showLines(CommonUtils.splitEscaped('|', s1));
		}
		else if (AppController.hasNetwork())
		{
			AppController.submitRequest(new HttpRequest(1L, s, this));
			AppController.showTimedMessage("搜索中");
			AppController.pushScreen(AppController.canvas);
		}
		else
		{
			CommonUtils.showTipAndWait("该功能需要网络支持！");
		}
	}

	public final void showNotice(String s)
	{
		cityItem.setText(s);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if ( command == queryCommand )
		{
			searchLine();
		}
		else if ( command == cityCommand )
		{
			AppController.pushScreen(new CityListScreen(this));
		}
		else if ( command == backCommand )
		{
			AppController.pushScreen(AppController.canvas);
		}
	}

	private void showLines(Vector vector)
	{
		// Element 1 holds the match count, and each match then takes two elements, id and title;
		// e.g. [0, 2, 5, A, 9, B] yields (5, A) and (9, B).
		int i = Integer.parseInt(vector.elementAt(1).toString());
		if ( i <= 0 )
		{
			CommonUtils.showTipAndWait("找不到你查询的线路");
			result = null;
			return;
		}

		result = new Pair();
    result.first = lineField.getString();
		int j = 2;
		result.second = new Vector();
		Vector vector1 = (Vector) result.second;

		for (int k = 0; k < i; k++)
		{
			// 每条结果依次为序号和线路名
			CategoryInfo categoryinfo;
			vector1.addElement(categoryinfo = new CategoryInfo());
			categoryinfo.id = Integer.parseInt(vector.elementAt(j++).toString());
			categoryinfo.title = (String) vector.elementAt(j++);
		}

		AppController.pushScreen(new RouteListForm(this, result));
	}

	public final void onResponse(final HttpRequest request)
	{
		// The form is shown again and the thread waits a second before the reply is parsed.
		AppController.pushScreen(this);
		try
		{
			Thread.sleep(1000L);
		}
		catch (Exception exception)
		{
		}

		Vector vector;
		if ( request.success )
		{
			try
			{
				if ( request.success )
				{
					if ( (vector = CommonUtils.parseStringList(request.data)).elementAt(0).toString().equals("0") )
					{
						showLines(vector);
						String s = CommonUtils.joinVector('|', vector);
						// Caching happens only after showLines returns; an exception while parsing
						// skips it.
						cache.put(request.url, s);
					}
					else
					{
						// 结果不为0 提示错误信息
						CommonUtils.showTipAndWait((String) vector.elementAt(1));
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		else
		{
			CommonUtils.showTipAndWait("操作失败!");
		}
		
	}
}
