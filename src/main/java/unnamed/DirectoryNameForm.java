/*
 * Text form that asks for a directory name and hands it to the DirectoryBrowser. Create returns to
 * the browser only when createDirectory reports success, so a rejected name keeps the form open;
 * cancel always returns.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class DirectoryNameForm extends InputBase implements CommandListener
{
    public DirectoryBrowser browser ;

    public Command cancelCommand = new Command("取消", Command.BACK, 1);
    public Command createCommand = new Command("创建", Command.OK, 1);

    public DirectoryNameForm(DirectoryBrowser par)
    {
        super("请输入目录名", "", 100 );
        this.browser =par ;
        this.setCommandListener(this);
        this.addCommand(cancelCommand);
        this.addCommand(createCommand);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if(c== this.createCommand){

            if(this.browser.createDirectory(this.getString()) ){
                AppController.pushScreen(browser);
            }
        }else if(c== this.cancelCommand){
            AppController.pushScreen(browser);
        }
    }

}
