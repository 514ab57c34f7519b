/*
 * Central static hub that holds the application-wide services, cached images, stored options and
 * transient status messages. startApp must run first: it stores the MIDlet, probes memory and
 * loads stored options in initDisplay, restores the skin, and on its first call creates the task
 * thread, the request dispatcher and the loader thread, then schedules MessageReceiver on the
 * shared Timer. Later startApp calls repaint the canvas and resume the loader instead. Options are
 * read through getOption and getStringOption, while setOption applies the runtime effect and then
 * persists the value through StoreData. showMessage and showTimedMessage set a message that
 * getMessageText expires by elapsed seconds, and shutdown stops the components, releases
 * resources, saves StoreData and tells the MIDlet it is destroyed.
 */
package unnamed;

import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class AppController {
	/**
	 * Created lazily by getInstance and cleared at the end of shutdown; it carries the only
	 * per-instance flags, active and networkOk.
	 */
	private static AppController instance = null;

	public static ObjectCache imageCache = new ObjectCache(15); 

	public static boolean busy = false;
	
	/**
	 * Indexed by SKIN_TYPE minus one, because SKIN_TYPE 0 means no skin; with this single entry, 1
	 * is the only usable nonzero value.
	 */
	public static final String skinPaths[] = {
		"/res/skin/conf.ini",
	}; 

	public static UserRights settings = new UserRights();

	
	public static Font font = null;
	public static boolean running = false;
	public static int alphaLevels = 0;
	public static boolean alphaBlend = true;

	/**
	 * Set by requestGc and consumed by collectGarbage, so many GC requests collapse into one
	 * System.gc call.
	 */
	public static boolean gcPending = false;
	public static boolean zoomEnabled = false;
	
	public static PendingQueue stateCache = new PendingQueue();
	
	public static SkinConfig skin = null;
	
	public static BatteryMonitor overlay = null;
	

	public static Timer timer = new Timer();
	
	public static MIDlet midlet = null;

	public static MainThread loaderThread = null;
	public static TaskThread jobQueue = null;
	public static TaskDispatcher requestQueue = null;
	
	public static ScreenManager screenStack = null;

	public static SkinManager engine = null;

	public static TrackController menu = null;
	public static GpsManager notice = null;
	public static MapController zoomBar = null;

	public static MapForm canvas = null;
	
	public boolean active = false;
	public static boolean menuBlocked = false;
	
	public boolean networkOk = true;

	/**
	 * Shared reference time for collectGarbage, isTimedOut and elapsedMillis; resetStartTime moves
	 * it to now.
	 */
	public static long startMillis = System.currentTimeMillis();
	public static boolean exitRequested = false;

    /**
     * messageText, messageStart, messageDuration (seconds) and messageCountdown are written by
     * showMessage and showTimedMessage and read by getMessageText; null text means no message.
     */
    private static String messageText = null;
    private static long messageStart = 0;
    private static int messageDuration = 0;
    private static boolean messageCountdown = true;
	
    public static boolean lowMemory = false;
    
	/**
	 * Caches the class looked up by name in drawBanner so Class.forName runs only once.
	 */
	public static Class widgetClass;

	/**
	 * The first call also creates the SkinManager, so engine stays null until getInstance has run
	 * once.
	 */
	public static AppController getInstance()
	{
		if (instance == null) {
			instance = new AppController();
			engine = new SkinManager();
		}
		return instance;
	}

	/**
	 * Paints the exit screen, stops the engine and the other components, then the task thread,
	 * releases resources and saves stored data before notifyDestroyed; a throw at any step skips
	 * the remaining steps and lands in the catch.
	 */
	public static void shutdown() {
		try {
			canvas.paintExit();			
			engine.stop();
			if (AppController.getNotice() != null) {
				AppController.getNotice().execute();
			}
			if (AppController.getZoomBar() != null) {
				AppController.getZoomBar().execute();
			}
			if (menu != null) {
				menu.execute();
			}

			jobQueue.stop();
			
			AppController.getInstance();	
			
			AppController.releaseResources();
			
			StoreData.save();
			midlet.notifyDestroyed();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
        // Cleared even when a step threw, so a later getInstance builds a fresh instance and a new
        // SkinManager.
        instance = null;
	}

	
	/**
	 * The cache key is the path as passed, while the loaded resource gets a "/res/" prefix when
	 * missing: "icon.png" loads "/res/icon.png" but is cached under "icon.png". A failed load
	 * caches nothing and returns null, so the next call tries again.
	 */
	public static Image loadImage(String path){
		Image img = (Image)imageCache.get(path);
		if (img == null) {
			try{
				img = Image.createImage(path.startsWith("/res/") ? path : "/res/" + path);
				imageCache.put(path, img);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return img;
	}
	
	/**
	 * Must run after midlet is set, because it uses the Display of that MIDlet and loads the test
	 * image through its class.
	 */
	private static void initDisplay() {
		alphaLevels = AppController.getDisplay().numAlphaLevels();

		InputStream is =null;
		try{
			is = midlet.getClass().getResourceAsStream(
					"/res/test/test.jpg");
			Image.createImage(is);
			is.close();
			// Even when the test image decodes, lowMemory is set if 1,000,000 bytes or less stay
			// free afterwards; any failure while decoding sets it as well.
			if (Runtime.getRuntime().freeMemory() <= 1000000)
				lowMemory = true;
		}catch(Exception ex){
			try {
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			lowMemory = true;	
		}

		StoreData.load();

		// The default of 1 keeps alpha blending on unless a stored 0 turns it off.
		if (AppController.getOption("USE_ALPHA_BLEND",1) == 0)
			AppController.alphaBlend = false;
	}

	public static void collectGarbage() {
		// Runs only when a collection is pending and more than 1000 ms have passed since
		// startMillis; otherwise the request stays pending for a later call.
		if (gcPending && ((System.currentTimeMillis() - startMillis) > 1000)) {
			System.gc();
			gcPending = false;
		}
	}

	public static void requestGc() {
		gcPending = true;
	}

	/**
	 * Applies the runtime effect for the three known names, then stores the value; any other name
	 * is only stored.
	 */
	public static void setOption(String opName,int opAction)
	{
		if(opName.equals("USE_ALPHA_BLEND")){
			if(opAction == 0)
				alphaBlend = false;
			else
				alphaBlend = true;
		} else if(opName.equals("SKIN_TYPE")){
			if (opAction == 0) {
				skin = null;
			} else {
				// For example, opAction 1 loads skinPaths[0]; unlike startApp, this path does not
				// check skin.valid.
				skin = new SkinConfig(skinPaths[opAction - 1]);
			}
		}else if (opName.equals("SCREEN_SHOW_ZOOM")) {
			// Needs a MapController registered through setZoomBar first, because getZoomBar does
			// not create one.
			getZoomBar().setScaleBarVisible(opAction == 1);
		}
		StoreData.putInt(opName,opAction);
	}
	
	public static int getOption(String opName,int def)
	{
		int optValue;
		optValue = StoreData.getIntOrDefault(opName,def);
		return optValue;
	}

	public static String getStringOption(String opName, String def)
	{
		String optValue;
		if((optValue = StoreData.getString(opName)) == null)
			return def;
		return optValue;
	}

	public static void resetStartTime() {
		startMillis = System.currentTimeMillis();
	}
	
	public static boolean isTimedOut() {
		// True once more than 6000 ms have passed since startMillis.
		if  ((System.currentTimeMillis() - startMillis) > 6000) 
			return true;
		else
			return false;
	}

	public static int elapsedMillis(){
		// The long difference is truncated to int, so the value wraps after Integer.MAX_VALUE ms,
		// about 24.8 days.
		return (int)(System.currentTimeMillis() - startMillis);
	}
	
	public static ContactStore getDataStore() {
		return ContactStore.getInstance();
	}
	
	public static GpsManager getNotice() {
		if (notice == null)
			notice = new GpsManager();
		return notice;
	}
	
	public static MapController getZoomBar() {
		return zoomBar;
	}

	public static TaskDispatcher getRequestQueue() {
		return requestQueue;
	}

	public static void setZoomBar (MapController zb) {
		zoomBar = zb;
	}

	public static boolean isActive(){
		return getInstance().active;
	}
	
	public static void setActive(boolean active){
		getInstance().active = active;
	}
	
	public static boolean hasNetwork(){
		return getInstance().networkOk;
	}
	
	/**
	 * Shows a blocking tip and returns false when the network flag is off, so callers can return
	 * early.
	 */
	public static boolean checkNetwork() {
		if (!getInstance().networkOk) {
			CommonUtils.showTipAndWait("网络不可用");
			return false;
		}
		return true;
	}
	
	public static boolean setNetworkOk(boolean ok) {
		getInstance().networkOk = ok;
		return ok;
	}
	
	public static String getPlatform(){
		return System.getProperty("microedition.platform");
	}
	
	public static ScreenManager getScreenStack(){
		if(screenStack == null)
			screenStack = new ScreenManager();
		return screenStack;
	}

	public static void enableLoader() {
		loaderThread.firstRun = true;
	}
	
	public static void showScreen(ScreenHost page)
	{
		canvas.setPendingPage(page);
	}

	public static void refreshCanvas()
	{
		if (canvas != null)
			((GameView)canvas).requestRepaint();
	}
	
	/**
	 * Makes the main canvas the current screen again through the screen stack.
	 */
	public static void returnToCanvas() {
		getInstance();
		getScreenStack().setScreen(canvas);
	}

	public static void setCanvas(MapForm mc)
	{
		canvas = mc;
	}
	
	public static void pushScreen(ScreenHost ui)
	{
		getInstance();
		getScreenStack().setScreen(ui);

	}

    /**
     * Null or empty input clears the current message. Otherwise the message shows for 10 seconds
     * with a running seconds counter. The 20 ms sleep yields to other threads.
     */
    public static void showTimedMessage(String message)
    {
        if ("".equals(message) || message == null) {
            messageText = null;
            return;
        }
        messageText = message;
        messageDuration = 10;
        messageCountdown = true;
        messageStart = System.currentTimeMillis();
        try{
        	Thread.sleep(20);
        }catch (Exception ex) {
			ex.printStackTrace();
		}
    }
	
    
    // Draws a one-line banner at the top of the current screen when it is a GameView.
    public static void drawBanner(String message) {
    	if (message != null) {
			ScreenHost ui = screenStack.getScreen();
			// The class named "w" is looked up once and cached; if it cannot be found, the checked
			// exception is rethrown as NoClassDefFoundError.
			Class cls = widgetClass;
			if (cls == null)
				try {
					cls = (widgetClass = Class.forName("w"));
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			if (cls.isAssignableFrom(ui.getClass()))
			{
				GameView mc = (GameView) ui;
				// Draws straight into the canvas Graphics, outside the normal paint cycle, then
				// flushCanvas pushes the result to the screen.
				Graphics g = mc.getCanvasGraphics();
				Font font = Font.getFont(Font.FACE_SYSTEM,
						Font.STYLE_PLAIN, Font.SIZE_SMALL);
				int height = font.getHeight();
				g.setFont(font);
				g.setColor(220, 255, 220);
				// The band is as tall as one line of the small system font and spans the full
				// screen width, so the text covers the top strip only.
				g.fillRect(0, 0, ((Displayable) mc).getWidth(), height);
				g.setColor(0, 0, 0);
				g.drawString(message, 5, 0, Graphics.TOP | Graphics.LEFT);
				mc.flushCanvas();
			}
		}
    }

    
    /**
     * The timeout is in seconds, and -1 becomes Integer.MAX_VALUE, so the message never expires.
     * No counter is appended to this message.
     */
    public static void showMessage(String message, int timeout)
    {
        messageText = message;
        messageDuration = timeout;
        if (messageDuration == -1)
            messageDuration = Integer.MAX_VALUE;
        messageCountdown = false;
        messageStart = System.currentTimeMillis();
        try{
        	Thread.sleep(20);
        }catch (Exception ex) {
			ex.printStackTrace();
		}
    }

    public static String getMessageText()
    {
        if (messageText == null) return null;

        // Elapsed whole seconds: with messageDuration 10, the message stays while time is 0
        // through 10 and clears on the first call at 11 seconds.
        int time = (int)(System.currentTimeMillis() - messageStart) / 1000;

        if (messageDuration < time)
        {
            messageText = null;
            return null;
        }

        // In countdown mode, 3 seconds in gives "text...3".
        return messageCountdown ? messageText + "..." + time : messageText;
    }
	
	public static ScreenHost currentScreen()
	{
		getInstance();
		return getScreenStack().getScreen();
	}
	
	public static Display getDisplay() {
		return Display.getDisplay(midlet);
	}
	
	public static int getScreenHeight(){
		return currentScreen().getDisplayable().getHeight();
	}
	
	public static int getScreenWidth(){
		return currentScreen().getDisplayable().getWidth();
	}
	
	/**
	 * Sets midlet first, because initDisplay and getDisplay depend on it.
	 */
	public static void startApp(MIDlet application) {
		midlet = application;  
		
		initDisplay();
		
		int skinType = StoreData.getIntOrDefault("SKIN_TYPE",  0);
		// A stored skin that fails to load (valid false) is dropped, so the app runs without a
		// skin.
		if (skinType > 0) {
			skin = new SkinConfig(skinPaths[skinType -1]);
			if (!skin.valid)
				skin = null;
		}
		if (jobQueue == null)
			jobQueue = new TaskThread();
		// A null loaderThread marks the first start: the dispatcher, loader thread and message
		// timer are created only then.
		if (loaderThread == null) {
			requestQueue = new TaskDispatcher();
			loaderThread = new MainThread();
			loaderThread.start();
			// Interval by stored value: missing gives a first run after 60 s and then every 60 s;
			// "0" gives every 10 s; "1" gives every 60 s; any other number gives a first run after
			// 60 s and then every 600 s. A non-numeric value makes parseInt throw.
			String random = StoreData.getString("message_check_interval");
			if(random == null)
				timer.schedule(new MessageReceiver(), 60*1000, 60*1000);
			else
			{
				switch(Integer.parseInt(random))
				{
				case 0:
					timer.schedule(new MessageReceiver(), 10*1000, 10*1000); 
					break;
				case 1:
					timer.schedule(new MessageReceiver(), 60*1000, 60*1000); 
					break;
				default:
					timer.schedule(new MessageReceiver(), 60*1000, 600*1000); 
				}
			}
		} else {
			((GameView)canvas).requestRepaint();
			// On a restart the existing loader thread is resumed through start2 instead of being
			// started again.
			loaderThread.start2();
		}
	}
	
	public static void stopLoader() {
		loaderThread.pause();
	}
	
	public static void blockMenu() {
		menuBlocked = true;
	}
	
	public static void resetEngine() {
		engine.reset();
	}
	
	public static SkinManager getEngine() {
		return engine;
	}
	
	// Walks the menu tree along all but the last entry of itemPath, then creates the child there.
	public static TreeNode lookupCode(int locationId, 
				String title, 
				ActionListener command, 
				byte[] itemPath, 
				boolean enabled) 
	{
		MenuPanel rootScreen = canvas.mapView;
		TreeNode tree = rootScreen.root;
		// Walks every index except the last. For itemPath {2,5,1}, the walk reaches
		// root.getChild(2).getChild(5) and creates the child at index 1 there. An empty itemPath
		// throws at itemPath[-1].
		for(int i = 0; i < itemPath.length -1; i++){
			tree = tree.getChild(itemPath[i]);
		}
		return tree.createChildAt(locationId, title, command, itemPath[itemPath.length -1], enabled);
	}
	
	public static Timer getTimer() {
		return timer;
	}

	public static void enqueueRequest(long timestamp, String url, NetworkListener listener) {
		HttpRequest req = new HttpRequest(timestamp, url, listener);
		requestQueue.enqueue(req);
	}
	
	public static void submitRequest(HttpRequest req) {
		requestQueue.enqueue(req);
	}
	
	public static void submitRequestWithFlag(HttpRequest req, boolean priority) {
		requestQueue.submit(req, priority);
	}
	
	public static void submitRequests(Vector requests) {
		requestQueue.enqueueAll(requests);
	}

	public static String getDefaultUrl() {
		return null;
	}
	
	public static void setServerUrl(String url) {
		// Works only after startApp has created requestQueue; it sets the dispatcher's base URL
		// field directly.
		requestQueue.baseUrl = url;
	}
	
	public static void setQueueDelay(long time) {
		requestQueue.cancel(time);
	}
	
	public static void setQueueLimit(int limit) {
		requestQueue.clearQueue(limit);
	}
	
	public static void addJob(Refreshable refreshable) {
		jobQueue.addTask(refreshable);
	}
	
	public static void removeJob(Refreshable refreshable) {
		jobQueue.removeTask(refreshable);
	}
	
	public static TrackController getMenu() {
		// Created lazily unless blockMenu was called first; in that case it returns null.
		if ((menu == null) && !menuBlocked)
			menu = new TrackController();
		return menu;
	}
	
	public static CacheFile getFileStore() {
		return ImageCacheUtil.newCache();
	}
	
	public static Route createWidget() {
		return new Route();
	}
	
	public static Navigator createPainter() {
		return new NavigationScreen();
	}
	
	public static Font getFont() {
		return font;
	}
	
	public static void recordEvent(String ringName) {
		SoundPlayer.playSequence(ringName);
	}
	
	public static void recordError(String ringName) {
		SoundPlayer.playClip(ringName);
	}

	/**
	 * Each release step has its own try, so a failure in one still lets the later steps run; the
	 * canvas reference is dropped after onBack.
	 */
	private static void releaseResources() {
		try {
			// A cancelled java.util.Timer accepts no more tasks, so the shared timer cannot
			// schedule again after this.
			timer.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (requestQueue != null) {
				requestQueue.halt();
				requestQueue = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (canvas != null) {
				canvas.onBack();
				canvas = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

}
