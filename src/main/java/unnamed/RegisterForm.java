/*
 * Collects a phone number, a numeric password typed twice and a safety email, checks them locally,
 * and sends them as a registration request through AppController. The form is its own
 * NetworkListener, so onResponse gets the reply. Success fills the LoginForm with the returned
 * account and the typed password and shows it. Failure shows the server's message or a connection
 * error in the tip label. bindListeners must be called before the commands react, since the
 * constructor does not set the listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class RegisterForm extends BaseForm implements CommandListener, NetworkListener {
    public StringItem tipLabel;
    public TextField phoneField;
    public TextField passwordField;
    public TextField confirmField;
    public TextField authCodeField;
    public TextField emailField;
    public Command registerCommand, cancelCommand;

    public LoginForm parentForm = null;

    public RegisterForm(final LoginForm parent) {
        super("免费注册");
        tipLabel = new StringItem("", "手机号仅作登录和密码找回用途!");
        phoneField = new TextField("手机号", "", 12,
                TextField.PHONENUMBER);
        passwordField = new TextField("密码", "", 9,
                TextField.NUMERIC);
        confirmField = new TextField("重输密码", "", 9,
                TextField.NUMERIC);
        // Not appended to the form, so the request sends whatever text this field holds, initially
        // "0".
        authCodeField = new TextField("授权码", "0", 6,
                TextField.NUMERIC);
        emailField = new TextField("安全邮件", "", 40,
                TextField.EMAILADDR);
        cancelCommand = new Command("取消", Command.BACK, 2);
        registerCommand = new Command("注册", Command.OK, 1);
        this.parentForm = parent;
        append(phoneField);
        append(passwordField);
        append(confirmField);
        append(emailField);
        append(tipLabel);
        addCommand(cancelCommand);
        addCommand(registerCommand);
    }

    /**
     * 设置命令监听
     */
    public void bindListeners() {
        setCommandListener(this);
    }

    public void commandAction(final Command c,
            final Displayable s) {
        if (c == registerCommand) {
            // Exactly 11 characters are required. A failed check in either test keeps the form
            // open and only updates the tip.
            if (phoneField.getString().length() != 11) {
                tipLabel.setText("手机号应该为11位");
                return;
            }
            if (!passwordField.getString().equals(confirmField.getString())) {
                tipLabel.setText("两次输入的密码不一致");
                return;
            }

            // 检查网络状态
            if (AppController.hasNetwork()) {
                String url = ServerUrls.getRegisterUrl();
                // Phone and email go through urlEncode, while the password and code come from
                // NUMERIC fields and are appended as typed. The last argument is always 0.
                String params = "rsargs[]="
                        + CommonUtils.urlEncode(phoneField.getString())
                        + "&rsargs[]=" + passwordField.getString()
                        + "&rsargs[]=" + authCodeField.getString()
                        + "&rsargs[]="
                        + CommonUtils.urlEncode(emailField.getString())
                        + "&rsargs[]=" + "0";

                // The parameter string is appended directly to the URL returned by getRegisterUrl.
                params = url + params;
                HttpRequest d = new HttpRequest(0L, params, this);

                AppController.submitRequest(d);
                CommonUtils.showTip("正在申请，请稍候！", 20);
            } else {
                CommonUtils.showTipAndWait("网络不可用");
            }
        } else if (c == cancelCommand) {
            AppController.pushScreen(parentForm);
        }
    }

    public void onResponse(final HttpRequest d) {
        // 获取相应的参数
        if (d.success) {
            Vector args = CommonUtils.parseStringList(d.data);
            // The reply is parsed into a string list. Element 0 is a status where "0" means
            // success, and element 1 holds either the account or the error text.
            String result = (String) args.elementAt(0);

            if (result.equals("0")) {
                parentForm.setLoginType(0);
                parentForm.setAccount((String) args.elementAt(1));
                // The password comes from this form's field, not from the reply.
                parentForm.setPassword(passwordField.getString());
                AppController.pushScreen(parentForm);
            } else {
                // 显示错误
                tipLabel.setText((String) args.elementAt(1));
                CommonUtils.showTip((String) args.elementAt(1), 3);
            }
        } else {
            tipLabel.setText("连接失败！");
            CommonUtils.showTipAndWait("连接失败,请重试！");
        }
    }
}
