/*
 * Form where the user types a longitude and latitude in decimal degrees to recentre the map. The
 * last entries are restored from StoreData, saved again on locate, scaled to integer units, and
 * passed to the zoom bar before the map canvas is shown again.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// 输入坐标的Form
public final class CoordinateInputForm extends BaseForm implements CommandListener
{
    public TextField longitudeField;
    public TextField latitudeField;
    public StringItem hintItem;
    /**
     * Command types 4 and 2 are Command.OK and Command.BACK.
     */
    public Command locateCommand = new Command("定位", Command.OK, 1);
    public Command backCommand = new Command("返回", Command.BACK, 2);
    public CoordinateInputForm()
    {
        super("请输入坐标");
        // Constraint 5 is TextField.DECIMAL; the fields accept at most 9 and 8 characters.
        longitudeField = new TextField("东经", "", 9, 5);
        latitudeField = new TextField("北纬", "", 8, 5);
        hintItem = new StringItem("经纬度坐标格式为XX.XXXXX!", "");
        append(longitudeField);
        append(latitudeField);
        append(hintItem);
        String s = null;
        if ((s = StoreData.getString("goto_lon")) != null)
            longitudeField.setString(s);
        if ((s = StoreData.getString("goto_lat")) != null)
            latitudeField.setString(s);
        addCommand(locateCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command cmd, Displayable dis)
    {
        if (cmd == locateCommand)
        {
            String s = longitudeField.getString();
            String s1 = latitudeField.getString();
            // Degrees are multiplied by 100000 and truncated, so 116.39742 becomes 11639742. An
            // empty or non-numeric field leaves the form open and stores nothing.
            TransformPoint pt;
            try
            {
                pt = new TransformPoint((int)(Double.parseDouble(s) * 100000D),
                    (int)(Double.parseDouble(s1) * 100000D), (byte)1);
            }
            catch (NumberFormatException e)
            {
                return;
            }
            StoreData.putString("goto_lon", s);
            StoreData.putString("goto_lat", s1);
            AppController.getZoomBar().setCenter(pt);
            AppController.pushScreen(AppController.canvas);
        } else
        if (cmd == backCommand)
            AppController.pushScreen(AppController.canvas);
    }
}
