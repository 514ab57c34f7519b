/*
 * Login screen that takes an account or phone number plus a password, stores them and sends them
 * to the server. On a success reply it records the server address and the optional ports, turns
 * auto-login on and moves to the parent screen or the main canvas. On failure it shows the
 * server's message. Register and recover open their own forms with this form as the caller. Skip
 * goes straight to the next screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

//登录画面
public final class LoginForm extends BaseForm implements CommandListener,NetworkListener{
	public TextField accountField = new TextField("乐图号", "", 15, 3);
	public TextField passwordField = new TextField("密码", "", 9, 0x10002);
	
	public StringItem hintItem = new StringItem("", "乐图号可以免费注册!");
	public Command loginCommand = new Command("登录",Command.OK,1);
	public Command registerCommand = new Command("注册新帐号",Command.OK,2);
	public Command recoverCommand = new Command("找回帐号",Command.OK,3);
	// 也可以使用手机号码登录
	public Command changeTypeCommand = new Command("更改登录类型",Command.OK,4);
	// 跳过
	public Command skipCommand = new Command("跳过",Command.OK,4);
	
	public ScreenHost parentScreen = null;
	public boolean canAutoLogin = true;
	
	// 登录类型 0-帐号, 1-手机号
	public int loginType = 0;
	
	public LoginForm(ScreenHost screen){
		super("请登录");
		// When opened from another LoginForm, it takes over that form's parent, so a chain of
		// login forms still returns to the first caller.
		if (screen != null && screen.getClass().getName().equals(this.getClass().getName()) ) {
			parentScreen = ((LoginForm) screen).parentScreen;
		} else {
			parentScreen = screen;
		}
		// 加载之前保存的登录类型
		int lastLoginType = StoreData.getIntOrDefault("account_type", 0);
		if(lastLoginType == 1){// 手机
			this.accountField.setLabel("手机号");
			this.loginType = lastLoginType;
		}
		
		append(this.accountField);
		append(this.passwordField);
		append(this.hintItem);
		
		// 添加命令
		addCommand(this.loginCommand);
		addCommand(this.recoverCommand);
		addCommand(this.registerCommand);
		addCommand(this.changeTypeCommand);
		addCommand(this.skipCommand);
		// 加载保存的帐号信息
		String saveAccountId = StoreData.getString("account_id");
		String saveAccountPass = StoreData.getString("account_pass");
		if(saveAccountId!=null){
			this.accountField.setString(saveAccountId);
		}
		if(saveAccountPass!=null){
			this.passwordField.setString(saveAccountPass);
		}
		
		setCommandListener(this);
	}
	
	// 已开启自动登录时直接提交登录
	public final void autoLogin() {
		int autoLogin = StoreData.getIntOrDefault("autoLogin", 0);
		if ((autoLogin == 1) && canAutoLogin) {
			// Goes through the normal command handler, so auto-login gets the same empty-field
			// check and credential save as a manual login.
			commandAction(loginCommand, null);
		}
	}
	
	public final void submitLogin(){
		String submitUrl = ServerUrls.loginExUrl(this.accountField.getString(),this.passwordField.getString(),this.loginType);
		AppController.submitRequest(new HttpRequest(0,submitUrl,this));
		this.hintItem.setText("正在登录，请稍候...");
	}
	
	/**
	 * True only when auto-login is on and both the stored account and the stored password are
	 * non-empty.
	 */
	public static boolean hasSavedLogin(){
		int autoLogin = StoreData.getIntOrDefault("autoLogin", 0);
		if (autoLogin == 1) {
			String str = StoreData.getString("account_id");
			String str2 =  StoreData.getString("account_pass");
			return !(str == null || "".equals(str) || str2 == null || "".equals(str2));
		}
		return false;
	}
	
	/**
	 * 事件回调
	 */
    public final void commandAction(Command cmd, Displayable disply) {
		if (cmd == loginCommand){
			if(this.accountField.getString().equals("") || this.passwordField.getString().equals("")){
				CommonUtils.showTipAndWait("请输入用户号码和密码！");
				return ;
			}else{
				{
					// 保存帐号和密码
					StoreData.putString("account_id", this.accountField.getString());
					StoreData.putString("account_pass", this.passwordField.getString());
					StoreData.putString("account_type", new StringBuffer(String.valueOf(loginType)).toString());
				}
				this.submitLogin();
			}
		}else if(cmd == this.changeTypeCommand){// 切换登录类型
			if(loginType == 1) loginType = 0;
			else loginType = 1;
			this.setLoginType(loginType);
		}else if(cmd == this.registerCommand){
			RegisterForm regForm = new RegisterForm(this);
			AppController.pushScreen(regForm);
		}else if(cmd == this.recoverCommand){
			ContactRecoveryForm conRecoverForm = new ContactRecoveryForm(this);
			AppController.pushScreen(conRecoverForm);
		}else if(cmd == this.skipCommand){
			// 尝试进入主画面
			try{
				int i =  0;
				// Polls up to 60 times, one second apart, for the main canvas to exist. If it
				// never appears, no screen change happens.
				for(; i < 60; i++){
					if(AppController.canvas != null){
						if(this.parentScreen != null){
							AppController.pushScreen(this.parentScreen);
						}else{
							AppController.pushScreen((ScreenHost) AppController.canvas);
						}
						return ;
					}else{
						Thread.sleep(1000);
					}
				}
			}catch (Exception ex){
				CommonUtils.showTipAndWait("主窗口初始化失败！");
			}
		}
	}
    
    // 请求回调函数
    public final void onResponse(HttpRequest resp){
    	try{
    		int i = 0;
			
			if(resp.success){// 登录请求成功?
				Vector vectData = CommonUtils.parseStringList(resp.data);
				// 数据第一项为 0 表示登录成功，否则第二项为提示信息
				if(!((String)vectData.elementAt(0)).equals("0")){
					this.hintItem.setText((String)vectData.elementAt(1));
					String tip = (String)vectData.elementAt(1);
					CommonUtils.showTip(tip, 1000);
					return;
				}else{
					{
						// Turning auto-login on here lets hasSavedLogin and autoLogin reuse the
						// stored credentials later.
						StoreData.putInt("autoLogin", 1);
					}
					AppController.running = true;
					// 第二项为服务器地址，其后可带两个可选的整数
					String serverIP = (String)vectData.elementAt(1);
					AppController.setServerUrl(serverIP);
					// The chat and red-pack ports are optional third and fourth elements. A reply
					// "0, host, 8000" sets only chatPort.
					if(vectData.size() > 2){
						AppController.settings.chatPort = Integer.parseInt((String)vectData.elementAt(2));
					}
					if(vectData.size() > 3){
						AppController.settings.redPackPort = Integer.parseInt((String)vectData.elementAt(3));
					}
					// 尝试进入主画面
					while(i < 60){
						if(AppController.canvas != null){
							if(this.parentScreen != null){
								AppController.pushScreen(this.parentScreen);
							}else{
								AppController.pushScreen((ScreenHost) AppController.canvas);
							}
							return ;
						}else{
							Thread.sleep(1000);
						}
						i++;
					}
				}
			}else{
				this.hintItem.setText("连接失败,请重试！" + (resp.data==null ? "" : new String(resp.data)));
				String tip = "连接失败！";
				CommonUtils.showTip(tip, 1000);
			}
		}catch (Exception ex){
			new StringBuffer("GpsLoginForm onHttprequestCommplete:").append(ex.toString()).toString();
			this.hintItem.setText("登录失败,请重试！");
			CommonUtils.showTip("登录失败！", 1000);
		}
    }
    
    public final void setAccount(String account){
    	this.accountField.setString(account);
    }
    
    // 设置登录类型
    public final void setLoginType(int type){
		this.loginType = type;
		if(this.loginType == 0){
			this.accountField.setLabel("乐图号");
		}else{
			this.accountField.setLabel("手机号");
		}
	}
    
    public final void setPassword(String password){
    	this.passwordField.setString(password);
    }
}
