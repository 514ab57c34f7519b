/*
 * Screen for recovering an account by SMS: the user types an 11-digit phone number plus the
 * numeric code shown in a captcha image, and the form asks the server to send an SMS to that
 * number. Construction fetches the captcha at once with request tag 0, and the recover command
 * sends a request with tag 1. Both replies come back through onResponse, because the form passes
 * itself as the NetworkListener of each HttpRequest. onResponse tells the replies apart by that
 * tag.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ContactRecoveryForm extends BaseForm implements
    CommandListener, NetworkListener
{

    /**
     * Single status line shared by commandAction and onResponse; it shows the phone-length error,
     * server error text, image-decoding errors and connection failure.
     */
    public StringItem statusItem = new StringItem("", "");
    /**
     * The field accepts up to 12 characters, but commandAction only sends when the entry is
     * exactly 11, so a 12-character entry is rejected before any request.
     */
    public TextField phoneField = new TextField("手机号", "", 12, TextField.PHONENUMBER);
    public TextField codeField = new TextField("验证码", "", 9, TextField.NUMERIC);
    /**
     * The alt text stays in place until the tag-0 reply supplies image bytes.
     */
    public ImageItem captchaImage = new ImageItem(null, null, ImageItem.LAYOUT_NEWLINE_AFTER, "正在获取");
    public Command cancelCommand = new Command("取消", Command.BACK, 2);
    public Command recoverCommand = new Command("找回", Command.OK, 1);
    /**
     * Target of the cancel command and the screen behind the success dialog.
     */
    public LoginForm parent;

    public ContactRecoveryForm(LoginForm parent)
    {
        super("短信找回帐号");
        this.parent = parent;
        append(phoneField);
        append(codeField);
        append(captchaImage);
        append(statusItem);
        addCommand(cancelCommand);
        addCommand(recoverCommand);

        // Tag 0 marks this request as the captcha fetch, so onResponse decodes its data as an
        // image rather than as a string list.
        String url = ServerUrls.getSafeCodeUrl();
        AppController.submitRequest(new HttpRequest(0, url, this));
    }

    /**
     * The constructor registers no listener, so cancel and recover only reach commandAction after
     * this has been called.
     */
    public void bindCommandListener()
    {
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable screen)
    {
        if (command == recoverCommand)
        {
            // Only the length is checked here; for example, a 10-digit entry sets the status
            // message and sends nothing.
            if (phoneField.getString().length() != 11)
            {
                statusItem.setText("手机号应该为11位");
                return;
            }
            if (AppController.hasNetwork())
            {
                String url = ServerUrls.getPasswordBySmsUrl(
                    phoneField.getString(), codeField.getString());
                AppController.submitRequest(
                    new HttpRequest(1, url, this));
                // Removing the command while the tag-1 request is pending prevents a second
                // submission; onResponse adds it back on every reply. In the no-network branch the
                // command is never removed.
                removeCommand(recoverCommand);
                CommonUtils.showTipAndWait("正在处理，请稍候！");
            } else
            {
                CommonUtils.showTipAndWait("网络不可用");
            }
        } else if (command == cancelCommand)
        {
            AppController.pushScreen(parent);
        }
    }

    public void onResponse(HttpRequest request)
    {
        if (request.success)
        {
            // timestamp serves as the request tag: 0 is the captcha fetch from the constructor, 1
            // is the recovery request from commandAction.
            if (request.timestamp == 0)
            {
                try
                {
                    Image image = Image.createImage(request.data, 0, request.data.length);
                    captchaImage.setImage(image);
                } catch (Exception e)
                {
                    // Bytes that cannot be decoded as an image end up here, and the exception
                    // message goes to the status line instead of the captcha.
                    showStatus(e.getMessage());
                }
            } else if (request.timestamp == 1)
            {
                Vector fields = CommonUtils.parseStringList(request.data);
                // The reply is read as a string list whose first element "0" means success; any
                // other value means element 1 holds the error text, shown both in a dialog and on
                // the status line.
                if (((String) (fields.elementAt(0))).equals("0"))
                {
                    String tip = "\n已向该手机号码发送短信，请注意查收！";
                    // The success dialog is opened over parent, not this form.
                    TextDialog.showTextDialog(parent, "找回账号", tip,
                        1, 5000);
                } else
                {
                    TextDialog.showTextDialog(this, "错误", (String) fields
                        .elementAt(1), 1, -1);
                    showStatus((String) fields.elementAt(1));
                }
            }
        } else
        {
            statusItem.setText("连接失败！");
            CommonUtils.showTipAndWait("连接失败,请重试！");
        }

        // Runs after every reply, including the captcha one and failures; per MIDP, adding a
        // command that is already present has no effect.
        addCommand(recoverCommand);
    }

    private void showStatus(String msg)
    {
        statusItem.setText(msg);
    }
}
