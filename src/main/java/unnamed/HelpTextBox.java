/*
 * A help screen that shows a placeholder, requests the given URL through AppController when a
 * network is available, and replaces the text with the UTF-8 decoded response or a failure
 * message. Its back command returns to AppController.canvas.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class HelpTextBox extends InputBase implements CommandListener ,NetworkListener {

    public Command backCmd = new Command("返回", Command.BACK, 1);
  
    public HelpTextBox(String url) {
        super("帮助", "正在打开中......", 1024);
        this.addCommand(backCmd);
        this.setCommandListener(this);
        if (AppController.hasNetwork()) {
            HttpRequest r = new HttpRequest(0, url, this);
            AppController.submitRequest(r);
        } else {
            this.setString("网络不可用");
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCmd) {
         AppController.pushScreen(AppController.canvas);
        }
    }

    public final void onResponse(HttpRequest request) {
        if(request.success){
            try {
                String content=new String(request.data,"UTF-8");
                // Sets the size limit to the decoded length before the text is set, replacing the
                // 1024 given in the constructor.
                this.setMaxSize(content.length());
                this.setString(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            this.setString("打开失败");
        }
    }
}
