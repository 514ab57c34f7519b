/*
 * Shows two exclusive choice lists of candidate stops for the start and end of a trip. They come
 * from a Pair whose first and second elements are vectors of BusStop. Search passes the chosen
 * stops' locations to a new TransferPlanScreen. The two view commands center the map on the chosen
 * stop, mark it, and set this form as the canvas's return screen. Back shows the ScreenHost passed
 * in.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * 站到站之间的匹配窗口
 */
public final class StationMatchForm extends BaseForm implements CommandListener {
    public ChoiceGroup startStations, endStations;
    public Command viewStartCommand, viewEndCommand, backCommand, searchCommand;
    /**
     * first holds start candidates and second end candidates. Each list's index matches its
     * vector's index, since the lists are filled in vector order.
     */
    public Pair matchResult;
    public ScreenHost parent;

    /**
     * 构造方法
     */
    public StationMatchForm(final ScreenHost parent, final Pair match,
            final String infoStr) {
        super("选择匹配站");
        StringCache.getInstance();
        this.matchResult = null;
        this.parent = null;
        startStations = new ChoiceGroup("起始站", Choice.EXCLUSIVE);
        endStations = new ChoiceGroup("终止站", Choice.EXCLUSIVE);

        searchCommand = new Command("搜索", Command.OK, 1);
        viewStartCommand = new Command("查看起始站位置", Command.OK, 2);
        viewEndCommand = new Command("查看终止站位置", Command.OK, 3);
        backCommand = new Command("返回", Command.BACK, 4);
        addCommand(searchCommand);
        addCommand(viewStartCommand);
        addCommand(viewEndCommand);
        addCommand(backCommand);
        setCommandListener(this);
        this.parent = parent;
        this.matchResult = match;
        // Both vectors must be non-empty, because selecting index 0 of an empty ChoiceGroup throws
        // IndexOutOfBoundsException.
        append(startStations);
        append(endStations);

        // 填充起始站
        for (int i = 0; i < ((Vector) matchResult.first).size(); i++) {
            String stopName = ((BusStop) ((Vector) matchResult.first).elementAt(i)).stopName;

            startStations.append(stopName, null);
        }

        // 选中第一个站
        startStations.setSelectedIndex(0, true);

        // 填充终止站
        for (int i = 0; i < ((Vector) matchResult.second).size(); i++) {
            String stopName = ((BusStop) ((Vector) matchResult.second).elementAt(i)).stopName;

            endStations.append(stopName, null);
        }

        // 选中第一个站
        endStations.setSelectedIndex(0, true);
    }

    public void commandAction(final Command c,
            final Displayable s) {
        // Fetched for every command, though only the two view commands use it.
        MapController zb = AppController.getZoomBar();

        // 搜索
        if (searchCommand == c) {
            // Each ChoiceGroup's selected index is used directly as the index into its vector.
            BusStop start = (BusStop) ((Vector) matchResult.first).elementAt(startStations.getSelectedIndex());
            BusStop end = (BusStop) ((Vector) matchResult.second).elementAt(endStations.getSelectedIndex());

            // The planner gets this form as its constructor argument and starts its search before
            // it is pushed.
            TransferPlanScreen busTransferListScreen = new TransferPlanScreen(this);

            busTransferListScreen.search(start.location, end.location);
            AppController.pushScreen(busTransferListScreen);
        }

        // 返回
        else if (backCommand == c) {
            AppController.pushScreen(parent);
        }

        // 查看起始站位置
        else if (viewStartCommand == c) {
            // 显示选中的站
            BusStop stop = (BusStop) ((Vector) matchResult.first).elementAt(this.startStations.getSelectedIndex());

            // 把本地图像中心移动到要显示的位置
            zb.centerOn(stop.location);
            // The canvas is given this form as its return screen before it is pushed. The mark is
            // created only after the canvas is shown.
            AppController.canvas.setReturnScreen(this);
            AppController.pushScreen(AppController.canvas);

            // 创建一个标记
            zb.createMark(
                    0,
                    stop.stopName,
                    stop.location,
                    true,
                    true);
        }

        // 查看终止站位置
        else if (viewEndCommand == c) {
            // 显示选中的站
            BusStop stop = (BusStop) ((Vector) matchResult.second).elementAt(this.endStations.getSelectedIndex());

            // 把本地图像中心移动到要显示的位置
            zb.centerOn(stop.location);
            AppController.canvas.setReturnScreen(this);
            AppController.pushScreen(AppController.canvas);

            // 创建一个标记
            zb.createMark(
                    0,
                    stop.stopName,
                    stop.location,
                    true,
                    true);
        }
    }
}
