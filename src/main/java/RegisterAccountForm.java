/**
 * Registration form with account, password, phone and email fields. The button sends them through
 * ServerApi with this form as listener, if the network is up. onResult reads the JSON reply: a
 * first int of 0 saves the returned account id and the typed password, closes the form and
 * notifies the listener. Any other value shows the server's message. Every status appears in the
 * hint field through setStatusText.
 */
public final class RegisterAccountForm extends ListPanel
	implements ResponseListener
{
	public RegisterAccountForm(ItemCounter listener)
	{
		super("注册新帐号",listener);
		
		addChild(accountField);
		addChild(passwordField);
		addChild(phoneField);
		addChild(emailField);
		addChild(registerButton);
		addChild(hintField);
	}
	
	public final void onHide()
	{
		focusedChild = this;
		unfocusChild(accountField);
	}

	public final void handle(MessageInfo command)
	{
		if(command == registerButton)
		{
			if(GameApp.isNetworkAvailable())
			{
				ServerApi.registerUser(0,accountField.getText(),passwordField.getText(),phoneField.getText(),emailField.getText(),this);
				setStatusText("正在申请，请稍候...");
			}else
			{
				setStatusText("网络不可用!");
			}
			
		}else
		{
			super.handle(command);
		}
		
	}

	public final void onResult(Request result)
	{
		// An unsent request is reported as a connection failure, and the JSON is not read.
		if(result.sent)
		{
			JsonItem jsonObject = result.getParsedResponse();

			if(jsonObject.getIntAt(0) == 0)
			{
				// success
				LoginResponseHandler loginMessageHandler = new LoginResponseHandler();

				PrefsCache.putIfChanged("account_id",jsonObject.getStringAt(1));
				// The password saved is the field text at reply time, so an edit made while
				// waiting would be the one stored.
				PrefsCache.putIfChanged("account_pass",passwordField.getText());

				// The form exits before the listener hears of the success.
				exit();
				((ItemEventListener) listener).onItemEvent(0,1,null,null);

			}else
			{
				String message = jsonObject.getStringAt(1);
				// Shown through setStatusText so the form redraws.
				setStatusText(message);
			}

		}else
		{
			setStatusText("连接失败！");
		}
	}
	
	private void setStatusText(String text)
	{
		hintField.text4 = text;

		// reset() redraws the form so the new hint shows.
		reset();
	}
	
	/**
	 * The hint starts as a note on phone and email and is replaced by each status message.
	 */
	private InputBox hintField = new InputBox("","手机号和邮件用于找回密码!",0,32);
	
	private InputBox accountField = new InputBox("帐  号","",20,1);
	private InputBox passwordField = new InputBox("密  码","",20,8);
	private InputBox phoneField = new InputBox("手机号码","",16,8);
	private InputBox emailField = new InputBox("电子邮件","",40,8);
	
	
	private Button registerButton = new Button(" 注 册 ");

}
