/*
 * Splash screen that loads the target screen in the background, checks the version with the
 * server, then moves on. The first clearPointerTarget starts a ScreenLoader, and paintContent
 * draws the logo and a bar that fills over 60 seconds. Repeated reset calls send version requests
 * on one or two channels and fall back to the second channel after 20 s; a status of "unknow" is
 * set after 60 s. onResponse keeps the channel of the first successful reply, stores it as
 * wapproxy_enable, and records status, message and an optional host. Once status and the loaded
 * screen exist, reset goes to login, the loaded screen, or a blocked menu.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StartupScreen extends GameView implements NetworkListener {
	public long startTime = 0;
	public Page screen = null;
	public ScreenLoader loader = null;
	public String status = null;
	public String statusMessage="";
	public int errorCount = 0;
	public int requestCount = 0;
	public Image logo = null;
	public boolean loaded = false;
	public boolean firstShow = true;
	public boolean navigated = false;
	/**
	 * -1 until the first successful reply, then that reply's timestamp; 1 selects the WAP proxy.
	 */
	public long proxyMode = -1;

	public StartupScreen(Class screenClass) {
		try {
			// Touch devices with no stored skin type get skin type 1.
			if(hasPointerEvents() && 
					StoreData.getIntOrDefault("SKIN_TYPE", -1)== -1){
				AppController.setOption("SKIN_TYPE", 1);
			}
			if(AppController.skin!=null){
				logo = AppController.loadImage(AppController.skin.logoPath);
			}else{
				logo = Image.createImage("/res/logo.png");
			}
			// The loader is created here but started only in clearPointerTarget.
			loader = new ScreenLoader(screenClass, this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		setFullScreenMode(true);
	}

	public final void clearPointerTarget() {
		AppController.zoomEnabled = hasPointerEvents();
		// firstShow makes the thread start once; a second Thread.start would throw
		// IllegalThreadStateException.
		if (firstShow) {
			loader.start();
			firstShow = false;
		}
	}
	public final void paintContent(Graphics g) {

		long now = System.currentTimeMillis();

		// Without a skin: white fill, black outline and text, green bar. With a skin,
		// backgroundColor fills the screen and foregroundColor draws the bar and text.
		int fg = 0xffffff;
		int bg = 0x000000;
		int buf = 0x008000;

		if (AppController.skin != null) {
			fg = AppController.skin.backgroundColor;
			bg = AppController.skin.foregroundColor;
			buf = bg;
		}
		//绘制背景
		g.setColor(fg);
		g.fillRect(0,0,getWidth(),getHeight());
		// The logo is centred horizontally with its bottom edge at half the screen height.
		g.drawImage(logo,(getWidth()-logo.getWidth())/2,getHeight()/2-logo.getHeight(),
				Graphics.TOP|Graphics.LEFT);

		
		//绘制进度条
		int val = startTime == 0 ? 0 : (int) ((now - startTime) / 1000);
		int w = getWidth();
		int h = Font.getDefaultFont().getHeight() / 2;
		int y = getHeight() * 3 / 4;
		int x = w / 6;
		g.setColor(bg);
		g.drawRect(x, y, w - 2 * x, h + 1);
		g.setColor(buf);
		// The bar fills over 60 seconds, e.g. width 240 gives x=40 and an inner width of 160, so
		// at 30 s barLen is 30*160/60 = 80; past 60 s it is capped at 160.
		int barLen = val * (w - 2 * x) / 60;
		g.fillRect(x + 1, y + 1, barLen > w - 2 * x ? w - 2 * x : barLen, h);
		g.setFont(Font.getDefaultFont());
		g.setColor(bg);
		
		g.drawString("V2.1 Alpha (" + ImageCacheUtil.getProtocol() + ")" +" " + val ,
												w / 2,
										y + h * 3 / 2,
										Graphics.HCENTER | Graphics.TOP);

	}
	public final void reset() {
		// 重画一下
		requestRepaint();
		long now = System.currentTimeMillis();
		// 一直到后台任务完成, 开始取数据
		if (!loaded) {
			startTime = now;
			return;
		}
		if (startTime == 0) {
			startTime = now;
		}
		//提交取版本信息
		if (requestCount == 0 && status == null) {
			//有网络
			if (AppController.hasNetwork()) {
				HttpRequest request = new HttpRequest(
						AppController.getRequestQueue().useWapProxy ? 1 : 0,
				ServerUrls.checkVersionUrl()
				+"rsargs[]="+ CommonUtils.urlEncode("2.1 Alpha|" + ImageCacheUtil.getProtocol() + "|" + AppController.getPlatform()),
						this);
				// responseCode repeats the channel chosen in the constructor's first argument.
				request.responseCode = (AppController.getRequestQueue().useWapProxy ) ? 1 : 0;
				request.mode = 1;
				request.retries = 1;
				AppController.submitRequest(request);
				requestCount++;
				// When a wapproxy_enable value is already stored, only the first channel is tried.
				if(StoreData.getString("wapproxy_enable")!=null){
					return;
				}
				//第二个数据通道
				request = new HttpRequest(
						AppController.getRequestQueue().useWapProxy ? 0 : 1,
						ServerUrls.checkVersionUrl()
						+"rsargs[]="+ CommonUtils.urlEncode("2.1 Alpha|" + ImageCacheUtil.getProtocol() + "|" + AppController.getPlatform())+"&sec",
								this);
				request.responseCode = (AppController.getRequestQueue().useWapProxy) ? 0 : 1;
				request.mode = 0;
				AppController.submitRequest(request);
				requestCount++;
			} else {
				// 没有网络
				status = "unknow";
			}
			return;
		}else if(proxyMode == -1 && requestCount == 1 &&
				now - startTime > 20000 ){
			//20秒还没有回应, 用另一个数据通道
			HttpRequest request = new HttpRequest(
					AppController.getRequestQueue().useWapProxy ? 0:1,
					ServerUrls.checkVersionUrl()
					+"rsargs[]="+ CommonUtils.urlEncode("2.1 Alpha|" + ImageCacheUtil.getProtocol() + "|" + AppController.getPlatform())+"&sec",
							this);
			request.responseCode = (AppController.getRequestQueue().useWapProxy) ? 0 : 1;
			request.mode = 0;
			request.retries = 1;
			AppController.submitRequest(request);
			requestCount++;
			return;
		}
		// Any status still missing after 60 s becomes "unknow".
		if (now - startTime > 60000) {
			// 1分钟没有反应就按未知处理
			status = "unknow";
		}
		if (status == null) {
			return;
		}
		// screen is still null until ScreenLoader finishes, so reset waits for later calls.
		if (screen != null) {
			try {
				this.onBack();
				if (status.equals("ok")) {
					// 完成了
					if(!navigated){
						// With a saved login, the login is submitted directly and navigated is
						// set, so a later call pushes the loaded screen.
						if(LoginForm.hasSavedLogin()){
							LoginForm form = new LoginForm(null);
							form.submitLogin();
							navigated = true;
						}else{
							AppController.pushScreen(new LoginForm(null));
						}
					}else if (screen != null) {
						AppController.pushScreen(screen);
					}
				} else if (status.equals("warn")) {
					// 提示警告, 5秒后转向目标界面
					CommonUtils.showTip(this.statusMessage, 5000);
					// Blocks the calling thread for the 5 seconds the tip is shown.
					Thread.sleep(5000);
					if(!navigated){
						if(LoginForm.hasSavedLogin()){
							LoginForm form = new LoginForm(null);
							form.submitLogin();
							navigated = true;
						}else{
							AppController.pushScreen(new LoginForm(null));
						}
					}else if (screen != null) {
						AppController.pushScreen(screen);
					}
				} else if (status.equals("error")) {
					// 提示错误并等待5秒
					CommonUtils.showTip(this.statusMessage, 5000);
					Thread.sleep(5000);
					AppController.blockMenu();
				} else if (status.equals("unknow")) {
					// 未知错误, 继续执行程序
					if (screen != null) {
						AppController.pushScreen(screen);
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}
	public void onResponse(HttpRequest request) {
		if (request.success) {
			// The first successful reply fixes the channel: timestamp 1 turns the WAP proxy on,
			// anything else turns it off.
			if(proxyMode == -1){
				proxyMode = request.timestamp;
				if(request.timestamp == 1){
					AppController.getRequestQueue().useWapProxy = true;
					StoreData.putBoolean("wapproxy_enable", true);
				}else{
					AppController.getRequestQueue().useWapProxy = false;
					StoreData.putBoolean("wapproxy_enable", false);
				}
			}
			// Replies from the channel that was not chosen are ignored.
			if(proxyMode != request.timestamp){
						return;
			}
			Vector slist = CommonUtils.parseStringList(request.data);
			// Code "0" carries status in element 1, message in element 2 and a new host in element
			// 3; an empty host keeps the current one.
			if(slist.elementAt(0).equals("0")) {
				status = (String) slist.elementAt(1);
				statusMessage = (String) slist.elementAt(2);
				if(!slist.elementAt(3).equals("")) {
					ServerUrls.setHost((String) slist.elementAt(3));
				}
			}else if(((String) slist.elementAt(0)).equals("-1000")) {
				errorCount++;
				//小于两次, 重发
				if(errorCount <= 1) {
					request.reset();
					AppController.submitRequest(request);
				}else{
					status = "unknow";
				}
			}
		}
	}

}
