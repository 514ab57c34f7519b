/*
 * A text editor screen, prefilled with the default URL, from which the user can upload the
 * contents line by line as error reports. The report command splits the text on newlines and sends
 * the first line. onResponse sends each following line only after the previous request succeeds,
 * so lines go out in order and the chain stops at the first failure. lines and index carry the
 * progress between the two methods.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class DebugScreen extends InputBase implements CommandListener, NetworkListener {
    public Command backCommand = new Command("返回", Command.BACK, 1), clearCommand = new Command("清除信息", Command.OK, 2), reportCommand = new Command("报告", Command.OK, 3);
    public String[] lines = null;
    public int index = 0;

    public DebugScreen() {
        // The capacity allows 100 characters beyond the initial text.
        super("Debug", AppController.getDefaultUrl(), AppController.getDefaultUrl().length() + 100);
        this.addCommand(backCommand);
        this.addCommand(clearCommand);
        this.addCommand(reportCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        // Clear and back both only return to the main canvas; clear does not empty the text here.
        if (c == clearCommand) {
            AppController.pushScreen(AppController.canvas);
            return;
        } else if (c == backCommand) {
            AppController.pushScreen(AppController.canvas);
            return;
        } else if (c == reportCommand) {
            lines = CommonUtils.splitByChar(getString(), '\n');
            CommonUtils.showTipAndWait("正在上传，请稍后");
            // Resets progress so every report starts from the first line, even after an earlier
            // run.
            index = 0;
            String url = ServerUrls.sendErrorUrl(lines[index]);
            AppController.enqueueRequest(0, url, this);
        }
    }

    // uploads the lines one request at a time
    public final void onResponse(HttpRequest req) {
        if (req.success) {
            index++;
            // When index reaches lines.length every line has been acknowledged; for example, three
            // lines need three successful responses before the success tip.
            if (lines.length <= index) {
                CommonUtils.showTipAndWait("成功");
                return;
            } else {
                String url = ServerUrls.sendErrorUrl(lines[index]);
                AppController.enqueueRequest(0, url, this);
            }
        } else {
            // The chain stops here; a new report command starts over from the first line.
            CommonUtils.showTipAndWait("失败");
        }
    }
}
