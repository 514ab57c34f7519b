/*
 * Collects a city, a start stop and an end stop, looks up candidate stations for both ends and
 * hands them to StationMatchForm. The constructor restores the city and the last two stop names.
 * searchRoute saves those values and builds the query URL, including the zoom bar's coordinate
 * type. It answers from StringCache or sends an HttpRequest whose reply comes back through
 * onResponse. showRoute turns the flat '|' list into two vectors of BusStop held in a Pair, first
 * for the start and second for the end. City changes from CityListScreen arrive through
 * showNotice.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// 根据用户输入到的条件进行搜索 ( 通过http get从服务器获得数据 ) 并显示结果
public final class BusRouteSearchForm extends BaseForm implements CommandListener, ActionListener, NoticeListener
{
	public StringItem cityItem;
	public TextField startField;
	public TextField endField;
	public Command searchCommand;
	public Command pickCityCommand;
	public Command backCommand;
	public StringCache cache;

	// 构造器
	public BusRouteSearchForm()
	{
		super("请输入起止站名");
		cityItem = new StringItem("当前城市", "");
		startField = new TextField("起始站", "", 20, TextField.ANY);
		endField = new TextField("终点站", "", 20, TextField.ANY);
		searchCommand = new Command("搜索", Command.OK, 1);
		pickCityCommand = new Command("选城市", Command.OK, 2);
		backCommand = new Command("返回", Command.BACK, 3);
		cache = StringCache.getInstance();

		// 添加显示控件
		append(cityItem);
		append(startField);
		append(endField);
		startField.setInitialInputMode("IS_SIMPLIFIED_HANZI");
		endField.setInitialInputMode("IS_SIMPLIFIED_HANZI");

		// 添加监听器
		addCommand(searchCommand);
		addCommand(pickCityCommand);
		addCommand(backCommand);
		setCommandListener(this);

		// 读取上次保存的城市和起止站
		String s;
		if ( (s = CommonUtils.extractCityName(AppController.getZoomBar().getCityName())).equals("") )
		{
			s = StoreData.getString("current_city");
		}
		String s1 = StoreData.getString("search_bus_line_from");
		String s2 = StoreData.getString("search_bus_line_to");
		if ( s != null )
		{
			cityItem.setText(s);
		}

		if ( s1 != null )
		{
			startField.setString(s1);
		}

		if ( s2 != null )
		{
			endField.setString(s2);
		}
	}

	// 处理请求
	private void searchRoute()
	{
		// Both stop names are required; the city is not checked.
		if ( startField.getString().equals("") || endField.getString().equals("") )
		{
			// 提示输入换乘起终点
			CommonUtils.showTipAndWait("请输入换乘起点和终点！");
			return;
		}

		// 保存字符串到存储中待用
		StoreData.putString("current_city", cityItem.getText());
		StoreData.putString("search_bus_line_from", startField.getString());
		StoreData.putString("search_bus_line_to", endField.getString());
		String s = ServerUrls.searchBusStationsUrl() + "rsargs[]=" + CommonUtils.urlEncode(cityItem.getText())
				+ "&rsargs[]=" + CommonUtils.urlEncode(startField.getString()) + "&rsargs[]="
				+ CommonUtils.urlEncode(endField.getString()) + "&coord_type=" + AppController.getZoomBar().getCoordType();
		String s1;
		if ( (s1 = cache.get(s)) != null )
		{
			showRoute(CommonUtils.splitEscaped('|', s1));
		}
		else if ( AppController.hasNetwork() )
		{
			AppController.submitRequest(new HttpRequest(1L, s, this));
			AppController.showTimedMessage("搜索中");
			AppController.pushScreen(AppController.canvas);
		}
		else
		{
			// 提示需要网络支持
			CommonUtils.showTipAndWait("该功能需要网络支持！");
		}
	}

	// 更新城市信息显示
	public final void showNotice(String text)
	{
		cityItem.setText(text);
	}

	// 响应按键事件
	public final void commandAction(Command command, Displayable displayable)
	{
		if ( command == searchCommand)
		{
			// 搜索路线
			searchRoute();
		}
		else if ( command == pickCityCommand )
		{
			// 选择城市界面
			AppController.pushScreen(new CityListScreen(this));
		}
		else if ( command == backCommand )
		{
			// 返回主画面
			AppController.pushScreen(AppController.canvas);
		}
	}

	// 解析起点和终点的候选车站并显示匹配界面
	private void showRoute(Vector list)
	{
		// Element 0 is passed to every GeoPoint as a byte and element 1 is the start count. Each
		// stop then takes three elements: a name and two integers. E.g. with a start count of 2,
		// the stops fill indices 2 to 7, the end count sits at 8 and the end stops begin at 9.
		byte b = -1;
		int i = 1;
		int j = -1;

		b = (byte)Integer.parseInt(list.elementAt(0).toString());
		// Moves past the two header elements, so reading starts at index 2.
		i++;
		if ( (j = Integer.parseInt(list.elementAt(1).toString())) <= 0 )
		{
			// 提示错误信息
			CommonUtils.showTipAndWait("找不到你查询的起始车站！");
			return;
		}

		Pair pair;
		(pair = new Pair()).first = new Vector();
		Vector vector = (Vector) pair.first;
		for (int k = 0; k < j; k++)
		{
			BusStop busstop;
			vector.addElement(busstop = new BusStop());
			busstop.stopName = (String) list.elementAt(i++);
			busstop.location = new GeoPoint(Integer.parseInt(list.elementAt(i++).toString()),
					Integer.parseInt(list.elementAt(i++).toString()), b);
		}

		if ( (j = Integer.parseInt(list.elementAt(i++).toString())) <= 0 )
		{
			// 显示错误信息
			CommonUtils.showTipAndWait("找不到你查询的终止车站！");
			// Clearing the start list leaves no partial result when the end has no match.
			vector.removeAllElements();
			return;
		}

		pair.second = new Vector();
		Vector vector1 = (Vector) pair.second;
		for (int l = 0; l < j; l++)
		{
			BusStop busstop1;
			vector1.addElement(busstop1 = new BusStop());
			busstop1.stopName = (String) list.elementAt(i++);
			busstop1.location = new GeoPoint(Integer.parseInt(list.elementAt(i++).toString()),
					Integer.parseInt(list.elementAt(i++).toString()), b);
		}

		// The pair is handed over together with the current city text.
		AppController.pushScreen(new StationMatchForm(this, pair, cityItem.getText()));
	}

	// 响应http get相应
	public final void onResponse(final HttpRequest request)
	{
		AppController.pushScreen(this);

		try
		{
			Thread.sleep(1000L);
		}
		catch ( Exception exception )
		{
		}
			
		Vector vector;
		if ( request.success )
		{
			try
			{
				if ( request.success )
				{
					// A non-negative first element counts as success and also reaches showRoute as
					// the coordinate byte; for a negative one, element 1 carries the error text.
					if ( Integer.parseInt( (String) (vector = CommonUtils.parseStringList(request.data)).elementAt(0)) >= 0 )
					{
						showRoute(vector);
						String s = CommonUtils.joinVector( (char) 124, vector);
						// The reply is cached even when showRoute found no stations, so repeating
						// that query shows the same tip without a network call.
						cache.put(request.url, s);
					}
					else
					{
						// 提示错误消息
						CommonUtils.showTipAndWait((String) vector.elementAt(1));
					}
				}
				return;
			}
			catch ( Exception exception2 )
			{
				exception2.printStackTrace();
			}
		}
		else
		{
			// 提示 操作失败
			CommonUtils.showTipAndWait("操作失败!");
		}
	}
}
