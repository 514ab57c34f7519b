/**
 * Login form that stores the entered account and password in PrefsCache and sends them through
 * ServerApi.loginUser. A LoginResponseHandler reports back through onItemEvent. The fields start
 * disabled and are enabled by the first event. onHide performs a one-time automatic login when the
 * autoLogin pref is 1 and credentials are stored. On success the page hands over to its listener
 * page, or to a blank page.
 */
public final class LoginPage extends ListPanel {

	/**
	 * When set, this request is reset and resubmitted to the media player after a successful
	 * login.
	 */
	public Request lastResponse = null;
	/**
	 * Cleared by doLogin, so the automatic login in onHide happens at most once per page instance.
	 */
	public boolean autoLoginPending = true;

	public final void
	handle(MessageInfo clickedItem) {
		if (clickedItem == this.loginButton) {
			// Both fields must be non-empty; otherwise only the status text changes.
			if (this.accountField.getText().equals("") || this.passwordField.getText().equals("")) {
				this.statusField.text4 = "请输入用户号码和密码！";
				return;
			}
			this.doLogin();
		} else if (clickedItem == this.registerButton) {
			this.statusField.text4 = "";
			GameApp.showPageOnStack(new RegisterAccountForm(this));
		} else
			super.handle(clickedItem);
	}

	public final void onHide() {
		if (PrefsCache.getIntOrDefault("autoLogin", 0) == 1) {
			String account = PrefsCache.get("account_id");
			String password = PrefsCache.get("account_pass");
			if (account != null && !"".equals(account) && password != null
					&& !"".equals(password)) {
				if (this.autoLoginPending) {
					this.autoLoginPending = false;
					this.doLogin();
				}
			}
		}
		this.unfocusChild(this.accountField);
	}

	private void doLogin() {
		this.autoLoginPending = false;
		String accountId = this.accountField.getText();
		String password = this.passwordField.getText();
		byte userType = 0;
		PrefsCache.putIfChanged("account_id", accountId);
		PrefsCache.putIfChanged("account_pass", password);
		// The account type stored and sent is always 0.
		PrefsCache.putInt("account_type", userType);
		ServerApi.loginUser(0L, accountId, password, userType, this.prefs);
		this.prefs.callback = this;
		this.statusField.text4 = "正在登录，请稍候...";
	}

	public LoginPage(ItemCounter listener) {
		super("请登录", listener);
		// When the listener is itself a LoginPage, its listener is inherited, so a chain of login
		// pages returns to the first page that is not a login page.
		if (listener == null || !listener.getClass().getName().equals(this.getClass().getName()))
			this.listener = listener;
		else
			this.listener = ((LoginPage) listener).listener;
		this.addChild(this.accountField);
		this.addChild(this.passwordField);
		this.addChild(this.statusField);
		this.addChild(this.loginButton);
		this.addMenuItem(this.registerButton);
		String account = PrefsCache.get("account_id");
		String password = PrefsCache.get("account_pass");
		// Without a stored account, the stored password is not shown either.
		if (account != null)
			this.accountField.text4 = account;
		else
			password = "";
		if (password != null)
			this.passwordField.text4 = password;
		this.focusedChild = this;
		this.accountField.enabled = this.passwordField.enabled = false;
	}

	private InputBox accountField = new InputBox("帐号", "", 15, 1);
	private InputBox passwordField = new InputBox("密码", "", 9, 6);
	private InputBox statusField = new InputBox("", "没有帐号请先注册", 0, 32);
	private Button loginButton = new Button(" 登录 ");
	private MenuNode registerButton = new MenuNode("注册新帐号");
	private LoginResponseHandler prefs = new LoginResponseHandler();

	/**
	 * Type 1 reloads the stored credentials and focuses the login button if an account is filled
	 * in. Type -1 shows msg. Type -2 shows msg and displays this page again. Type 0 is success.
	 */
	public final void onItemEvent(int parent, int type, String msg, Object payload) {
		this.accountField.enabled = this.passwordField.enabled = true;
		if (type == 1) {
			String account = PrefsCache.get("account_id");
			String password = PrefsCache.get("account_pass");
			if (account != null) this.accountField.text4 = account;
			else password = "";
			if (password != null) this.passwordField.text4 = password;
			if (this.accountField != null && !this.accountField.getText().equals(""))
				unfocusChild(this.loginButton);
			else
				unfocusChild(this.accountField);
		} else if (type == -1)
			this.statusField.text4 = msg;
		else if (type == -2) {
			this.statusField.text4 = msg;
			GameApp.showPageOnStack(this);
		} else if (type == 0) {
			if (this.lastResponse != null) {
				this.lastResponse.reset();
				GameApp.getMediaPlayer().submit(this.lastResponse);
			}
			if (this.listener != null) GameApp.showPageOnStack(this.listener);
			else GameApp.showBlankPage();
			this.requestClose();
			if (GameApp.maxRetries == 2) {
				License.reloadLicenses();
			}
			GameApp.mainScreen.setOverlayVisible(GameApp.userInfo.dirty);
		}
	}
}
