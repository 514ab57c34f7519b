/*
 * Edits a Route's origin as two decimal fields scaled by 100000. When the back command is chosen,
 * it scales the entered values back down, moves the route with moveTo and returns to the main
 * canvas.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * 数据偏移设置
 */
public final class CoordinateOffsetForm extends BaseForm implements CommandListener {
    public TextField longitudeField, latitudeField;
    public Command backCommand;
    public Route offset = null;

    /**
     * 构造方法
     */
    public CoordinateOffsetForm(final Route b) {
        super("经纬度偏移");
        longitudeField = new TextField("经度", "", 24,
                TextField.DECIMAL);
        latitudeField = new TextField("纬度", "", 24,
                TextField.DECIMAL);
        backCommand = new Command("返回", Command.BACK, 1);
        append(longitudeField);
        append(latitudeField);

        offset = b;
        // Fields show the origin times 100000, so an originX of 0.00012 appears as about 12.
        longitudeField.setString(offset.originX * 100000.0 + "");
        latitudeField.setString(offset.originY * 100000.0 + "");

        addCommand(backCommand);
        setCommandListener(this);
    }

    public void commandAction(final Command c,
            final Displayable s) {
        // 返回
        if (c == backCommand) {
            // An entry of 15 becomes 15 / 100000 = 0.00015. Text that does not parse passes the
            // current origin times 100000 as the fallback, so that axis stays where it was.
            offset.moveTo(parseOr(longitudeField.getString(), offset.originX * 100000.0) / 100000.0,
                    parseOr(latitudeField.getString(), offset.originY * 100000.0) / 100000.0);
            AppController.pushScreen(AppController.canvas);
        }
    }

    private static double parseOr(final String text, final double fallback) {
        // Empty text yields 0.0 rather than the fallback, so clearing a field moves that axis to
        // zero. Only unparseable text returns the fallback.
        String t = text.trim();
        if (t.length() == 0) {
            return 0.0;
        }
        try {
            return Double.parseDouble(t);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
