/*
 * Static hub for a MIDlet application, holding global settings, fonts, skin choice, cached images,
 * an on-screen message and lazily created managers that other code reaches through static getters.
 * startApp must run first with the MIDlet. On a new MIDlet it loads PrefsCache, applies stored
 * options, the time zone and the install id, and picks a snapshot encoding. On first run it
 * creates the NetworkManager and MainLoop; on later runs it resets the canvas and wakes the loop.
 * applySetting changes a live option and stores it. shutdown tears down step by step, nearly every
 * step in its own try.
 */
import java.io.InputStream;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Collection of global variables and options to be used in the apps jar

public final class GameApp {

  /**
   * Every elapsed-time check here (garbage collection, screen timeout, elapsedMillis, message
   * expiry) subtracts a stored start mark from this value, so those results move only as this
   * field is updated.
   */
  public static long startMillis = System.currentTimeMillis();
  /**
   * Set by startApp when no Install_Id preference is stored; installId then stays 0.
   */
  public static boolean installIdMissing = false;
  public static int maxRetries = 3;

  /**
   * Guards the threads vector: callers throttle through it, then releaseLock clears its busy field
   * directly.
   */
  private static FrameLimiter lock = new FrameLimiter();

  private static Vector threads = new Vector();

  public static Thread workerThread = null;
  private static GameApp instance = null;
  public static long installId = 0L;
  public static int updateCount = 0;

  /**
   * Images loaded by getImage, keyed by the caller's path string rather than the /res/-prefixed
   * one.
   */
  private static LruCache imageCache = new LruCache(15);
  public static MessageQueue eventBus = new MessageQueue();
  public static String skinName = null;

  public static boolean debugMode = false;

  /**
   * SKIN_TYPE value n loads entry n-1 and value 0 means no skin, so only 1 refers to this single
   * entry.
   */
  private static String[] configPaths = {"/res/skin/conf.ini"};

  public static UserInfo userInfo = new UserInfo();

  public static javax.microedition.lcdui.Font font = null;
  private static int fontHeight = 0;
  public static javax.microedition.lcdui.Font smallFont = null;
  public static boolean lowMemory;
  /**
   * Set in startApp from numAlphaLevels of the MIDlet's Display.
   */
  public static int alphaLevels = 0;
  public static boolean useAlphaBlend = true;
  /**
   * Set by requestGc and cleared only once collectGarbageIfIdle actually runs System.gc.
   */
  private static boolean gcPending = false;
  public static int pendingCount = 0;
  public static int backgroundColor = 0xf0f0f0;
  public static int highlightColor = 0xffffda;
  public static int textColor = 0x00ffffff;
  public static boolean busy = false;
  /**
   * Starts as the device default, but initTimeZone replaces it and leaves null unless the device
   * reports GMT or UTC.
   */
  public static TimeZone timeZone = TimeZone.getDefault();
  public static ThemeConfig skin = null;
  public static boolean autoDownloadMap = true;
  private static Timer timer = new Timer();
  /**
   * Assigned by startApp; dialPhone, getDisplay and shutdown all use it.
   */
  public volatile static MIDlet midlet = null;
  public volatile static MainLoop mainPage = null;
  public volatile static Section updatables = null;
  /**
   * Created as a NetworkManager in startApp; applySetting casts it back to that type for the
   * wapproxy option.
   */
  private static RequestQueue player = null;
  private static Navigator canvasManager = null;
  private static SkinManager skinManager = null;
  private static SettingsStore settingsStore = null;
  private static Surface statusHandler = null;
  private static MapModel skinModel = null;
  public static MainCanvas canvas = null;
  public static volatile boolean exiting = false;
  public static MapScreen mainScreen = null;
  /**
   * Instance fields, so they are true again whenever shutdown drops the instance and getInstance
   * builds a new one.
   */
  private boolean networkAvailable = true;
  private boolean skinValid = true;
  private static long idleSinceMillis = startMillis;
  public static boolean restarted = false;
  /**
   * messageStart is the startMillis reading when a message was posted, messageDuration its
   * lifetime in whole seconds, and showCountdown adds the elapsed-seconds suffix.
   */
  private static String message = null;
  private static long messageStart = 0;
  private static int messageDuration = 0;
  private static boolean showCountdown = true;
  public static boolean imageLoadFailed = false;
  public static PlatformControl soundSettings = null;

  private static String platform = null;
  private static boolean fontsInitialized = false;

  /**
   * Creates the instance and a new SkinManager together, so after shutdown clears instance the
   * next call also replaces the SkinManager and its listed skins.
   */
  public static GameApp getInstance() {
    if (instance == null) {
      instance = new GameApp();
      skinManager = new SkinManager();
    }
    return instance;
  }

  public static void shutdown() {
    if (GameApp.getNetwork().isEmpty() == true)
      GameApp.getNetwork().clear();
    // Each following step sits in its own try so one failure cannot skip the later ones, above all
    // saving preferences and notifying the platform.
    try {
      canvas.drawExiting();
    } catch (Exception _ex) {
    }
    try {
      skinManager.clearSkins();
    } catch (Exception _ex) {
    }
    try {
      if (GameApp.getNetwork() != null)
        GameApp.getNetwork().refresh();
    } catch (Exception _ex) {
    }
    try {
      if (skinModel != null)
        skinModel.refresh();
    } catch (Exception _ex) {
    }
    try {
      if (settingsStore != null)
        settingsStore.refresh();
    } catch (Exception _ex) {
    }
    try {
      getInstance();
      try {
        // A cancelled java.util.Timer accepts no further tasks, yet getTimer keeps returning this
        // same object.
        timer.cancel();
        MessageReceiver.getInstance().stop();
      } catch (Exception _ex) {
      }
      try {
        if (player != null) {
          player.shutdown();
          player = null;
        }
      } catch (Exception _ex) {
      }
      try {
        if (canvas != null) {
          ((UiCanvas) canvas).onInit();
          canvas = null;
        }
      } catch (Exception _ex) {
      }
      System.gc();
    } catch (Exception _ex) {
    }
    try {
      // Preferences are saved before notifyDestroyed, which tells the platform the MIDlet has
      // ended.
      PrefsCache.save();
    } catch (Exception _ex) {
    }
    try {
      midlet.notifyDestroyed();
    } catch (Exception _ex) {
    }

    instance = null;
  }

  /**
   * Throttles through the shared FrameLimiter; pair it with releaseLock, as addThread and
   * removeThread do around their vector update.
   */
  public static void acquireLock() {
    lock.throttle();
  }

  public static void releaseLock() {
    lock.busy = false;
  }

  /**
   * Reads the public busy field, which is separate from the limiter's busy field that releaseLock
   * clears.
   */
  public static boolean isBusy() {
    return busy;
  }

  public static void addThread() {
    lock.throttle();
    threads.addElement(Thread.currentThread());
    releaseLock();
  }

  public static void removeThread() {
    lock.throttle();
    threads.removeElement(Thread.currentThread());
    releaseLock();
  }

  /**
   * Looks in the cache by the given path and loads on a miss. A path not starting with /res/ gets
   * it prepended, so a.png loads /res/a.png while /res/a.png is used as given; the key stays the
   * original string, so those two spellings are cached separately. Any load exception stores null
   * under the path and returns null.
   */
  public static Image getImage(String path) {
    Image image = null;
    image = (Image) imageCache.get(path);
    if (image == null) {
      try {
        String newPath = null;
        if (path.startsWith("/res/")) {
          newPath = path;
        } else {
          newPath = new StringBuffer().append("/res/").append(path).toString();
        }
        image = Image.createImage(newPath);
        imageCache.put(path, image);
      } catch (Exception exception) {
        imageCache.put(path, null);
        image = null;
      }
    }
    return image;
  }

  /**
   * Returns the stored ImageCacheDir preference, or null when none is stored; the variant below
   * takes a caller-supplied fallback instead.
   */
  public static String getImageCacheDir() {
    return getStringSetting("ImageCacheDir", null);
  }

  public static String getImageCacheDirOrDefault(String defaultDir) {
    return getStringSetting("ImageCacheDir", defaultDir);
  }

  public static void setImageCacheDir(String dir) {
    PrefsCache.putIfChanged("ImageCacheDir", dir);
  }

  /**
   * Only a device whose default zone is GMT or UTC gets an explicit zone, chosen by the stored
   * TIME_ZONE index (default 4); any other device leaves timeZone null.
   */
  private static void initTimeZone() {
    // Twenty-five ids from GMT+12:00 down to GMT-12:00 in one-hour steps, so index i means an
    // offset of 12 - i hours: 4 gives GMT+8:00 and 12 gives GMT.
    String[] timeZoneIds = {"GMT+12:00", "GMT+11:00", "GMT+10:00", "GMT+9:00",
        "GMT+8:00", "GMT+7:00", "GMT+6:00", "GMT+5:00", "GMT+4:00",
        "GMT+3:00", "GMT+2:00", "GMT+1:00", "GMT", "GMT-1:00", "GMT-2:00",
        "GMT-3:00", "GMT-4:00", "GMT-5:00", "GMT-6:00", "GMT-7:00",
        "GMT-8:00", "GMT-9:00", "GMT-10:00", "GMT-11:00", "GMT-12:00"};
    String id = TimeZone.getDefault().getID();
    if (id.equalsIgnoreCase("GMT") || id.equalsIgnoreCase("UTC")) {
      int index = PrefsCache.getIntOrDefault("TIME_ZONE", 4);
      timeZone = TimeZone.getTimeZone(timeZoneIds[index]);
    } else {
      timeZone = null;
    }
  }

  /**
   * Builds a tel: URL from the number and hands it to MIDlet.platformRequest; any failure,
   * including a missing MIDlet, is printed and swallowed.
   */
  public static void dialPhone(String number) {
    try {
      String url = "tel:" + number;
      midlet.platformRequest(url);
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  public static void setSetting(String v0, String v1) {
    soundSettings.writeValue(v0, v1);
  }

  /**
   * Runs System.gc only when requested and when more than 3000 ms separate startMillis from the
   * idle baseline: at 3500 ms it collects and clears the request, at 2000 ms the request waits for
   * a later call.
   */
  public static void collectGarbageIfIdle() {
    if (gcPending == true && (startMillis - idleSinceMillis) > 3000L) {
      System.gc();
      gcPending = false;
    }
  }

  public static void requestGc() {
    gcPending = true;
  }

  public static void saveString(String key, String value) {
    PrefsCache.putIfChanged(key, value);
  }

  /**
   * Applies the live effect of a known key; afterwards the final putInt stores every key, known or
   * not, as an int.
   */
  public static void applySetting(String key, int value) {
    if (key.equals("USE_ALPHA_BLEND")) {
      if (value == 0)
        useAlphaBlend = false;
      else
        useAlphaBlend = true;
    } else if (key.equals("AUTO_DOWNLOAD_MAP")) {
      if (value == 1)
        autoDownloadMap = true;
      else
        autoDownloadMap = false;
    } else if (key.equals("SKIN_TYPE")) {
      // 0 removes the skin; n loads configPaths[n-1] and keeps it only if the ThemeConfig reports
      // valid.
      if (value == 0)
        skin = null;
      else {
        skin = new ThemeConfig(configPaths[value - 1]);
        if (!skin.valid) {
          skin = null;
        }
      }
    } else if (key.equals("SSZ")) {
      // Needs skinModel to have been set through setSkinModel.
      skinModel.setZoomControlVisible(value == 1);
    } else if (key.equals("BACK_LIGHT_BRIGHT")) {
      // The comparison reads the stored value before the final putInt overwrites it: with 0
      // stored, value 2 stores and sets mainPage.running, while value 0 changes nothing else.
      if (value != PrefsCache.getIntOrDefault("BACK_LIGHT_BRIGHT", 0)) {
        PrefsCache.putInt("BACK_LIGHT_BRIGHT", value);
        mainPage.running = true;
      }
    } else if (key.equals("sound_enable")) {
      if (value == 1) {
        PrefsCache.putIfChanged("sound_enable", "1");
        SoundManager.setEnabled(false);
      } else {
        PrefsCache.putIfChanged("sound_enable", "0");
        SoundManager.setEnabled(true);
      }
    } else if (key.equals("TIME_ZONE")) {
      // Stored before initTimeZone because that method reads TIME_ZONE back from PrefsCache.
      PrefsCache.putInt(key, value);
      initTimeZone();
    } else if (key.equals("SSZB")) {
      // Needs mainScreen set; the flag drives its zoom bars.
      PrefsCache.putInt(key, value);
      mainScreen.setZoomBarsVisible(value == 1);
    } else if (key.equals("wapproxy_enable")) {
      ((NetworkManager) player).wapProxyEnabled = (value == 1);
    } else if (key.equals("SAE")) {
      // only stored below
    }
    PrefsCache.putInt(key, value);
  }

  public static int getIntSetting(String key, int defaultValue) {
    return PrefsCache.getIntOrDefault(key, defaultValue);
  }

  /**
   * Falls back only when PrefsCache has no value for the key; a stored value is returned
   * unchanged.
   */
  public static String getStringSetting(String key, String defaultValue) {
    String value = PrefsCache.get(key);
    if (value == null) {
      value = defaultValue;
    }
    return value;
  }

  /**
   * Marks a restart and moves the idle baseline to startMillis, so isTimedOut, elapsedMillis and
   * collectGarbageIfIdle measure from here.
   */
  public static void markStart() {
    restarted = true;
    idleSinceMillis = startMillis;
  }

  /**
   * False while no Navigator exists or it has no current screen; the field is read directly, so
   * this never creates one. Otherwise the milliseconds since the idle baseline are compared with
   * that screen's getCount, e.g. 5000 against 3000 gives true.
   */
  public static boolean isTimedOut() {
    boolean pageValid = (canvasManager != null && canvasManager.getCurrentScreen() != null);
    return pageValid ? (startMillis - idleSinceMillis) > canvasManager.getCurrentScreen().getCount() : false;
  }

  /**
   * The long difference is cast to int, so spans beyond Integer.MAX_VALUE ms (about 24.8 days)
   * wrap around.
   */
  public static int elapsedMillis() {
    return (int) (startMillis - idleSinceMillis);
  }

  public static EntrySource getCurrentFrame() {
    return RecordContactStore.getInstance();
  }

  /**
   * Creates a GpsManager on first use, so this never returns null.
   */
  public static Surface getNetwork() {
    if (statusHandler == null) {
      statusHandler = new GpsManager();
    }
    return statusHandler;
  }

  public static MapModel getSkinModel() {
    return skinModel;
  }

  /**
   * Casts the current map model: a model that is not a LayerManager throws ClassCastException, and
   * null passes through.
   */
  public static LayerManager getMapView() {
    return (LayerManager) skinModel;
  }

  public static RequestQueue getMediaPlayer() {
    return player;
  }

  public static void setSkinModel(MapModel v) {
    skinModel = v;
  }

  /**
   * Reading through getInstance creates the instance if needed, so these flags start out true.
   */
  public static boolean isNetworkAvailable() {
    return getInstance().networkAvailable;
  }

  public static boolean isSkinValid() {
    return getInstance().skinValid;
  }

  /**
   * Shows a fixed warning and clears skinValid, which stays false until shutdown drops this
   * instance.
   */
  public static void disableLocalMap(boolean v) {
    showMessage("不能读取本地地图，请修改授权！");
    getInstance().skinValid = false;
  }

  public static boolean checkNetwork() {
    if (!getInstance().networkAvailable) {
      Utils.showMessage("网络不可用");
      return false;
    }
    return true;
  }

  /**
   * Without a request queue nothing is recorded and true is returned, even for false. With one,
   * true first calls init on it, then the flag is stored and echoed back; startApp creates the
   * queue before its own call here, so that call takes effect.
   */
  public static boolean setNetworkAvailable(boolean availability) {
    if (GameApp.getMediaPlayer() == null) {
      return true;
    } else if (availability) {
      GameApp.getMediaPlayer().init();
    }
    getInstance().networkAvailable = availability;
    return availability;
  }

  /**
   * Takes the first non-null of microedition.platform and java.vm.name, else an empty string, and
   * caches it, so the device checks below never see null.
   */
  public static String getPlatform() {
    if (platform == null) {
      platform = System.getProperty("microedition.platform");
      if (platform == null)
        platform = System.getProperty("java.vm.name");
      if (platform == null)
        platform = "";
    }
    return platform;
  }

  public static Navigator getCanvasManager() {
    if (canvasManager == null) {
      canvasManager = new Navigator();
    }
    return canvasManager;
  }

  /**
   * Only sets the main screen's return target; nothing is shown here.
   */
  public static void showPage(ItemCounter screen) {
    mainScreen.setReturnTarget(screen);
  }

  public static void restartDisplay() {
    restarted = true;
    if (canvas != null)
      ((UiCanvas) canvas).reset();
  }

  public static void showCurrentPage() {
    getInstance();
    ItemCounter screen = canvas;
    Navigator nav = getCanvasManager();
    nav.show(screen);
  }

  public static void showBlankPage() {
    getInstance();
    ItemCounter screen = (ItemCounter) mainScreen;
    Navigator nav = getCanvasManager();
    nav.show(screen);
  }

  public static void setCanvas(MainCanvas v) {
    canvas = v;
  }

  public static void setMainScreen(MapScreen v) {
    mainScreen = v;
  }

  /**
   * Shows the given page through the Navigator; initFonts uses this for the new MainCanvas.
   */
  public static void showPageOnStack(ItemCounter v) {
    getInstance();
    ItemCounter screen = v;
    Navigator nav = getCanvasManager();
    nav.show(screen);
  }

  /**
   * Null or empty text clears the message; other text shows for 5 seconds with a countdown suffix,
   * timed from the current startMillis.
   */
  public static void showMessage(String text) {
    if ("".equals(text) || (text == null)) {
      message = null;
      return;
    }
    message = text;
    messageDuration = 5;
    showCountdown = true;
    messageStart = startMillis;
  }

  /**
   * Shows text for the given seconds with no countdown suffix; -1 maps to Integer.MAX_VALUE so the
   * message never expires, and null text clears it.
   */
  public static void showMessageTimed(String text, int duration) {
    message = text;
    messageDuration = duration;
    if (duration == -1)
      messageDuration = Integer.MAX_VALUE;
    showCountdown = false;
    messageStart = startMillis;
  }

  /**
   * Returns the message even on the call that expires it. Seconds are whole, and expiry needs them
   * to exceed the duration: 6500 ms after showMessage, seconds is 6, 5 < 6 clears the message, yet
   * this call still returns the text with ...6.
   */
  public static String getMessage() {
    String v = message;
    if (v != null) {
      int seconds = (int) (startMillis - messageStart) / 1000;

      if (messageDuration < seconds) {
        message = null;
      }
      if (showCountdown) {
        v = new StringBuffer().append(v).append(
            "...").append(seconds).toString();
      }
    }
    return v;
  }

  public static ItemCounter getCurrentPage() {
    GameApp.getInstance();
    return getCanvasManager().getCurrent();
  }

  public static Display getDisplay() {
    return Display.getDisplay(midlet);
  }

  /**
   * Both dimensions come from the Navigator's current Displayable; isWideLayout is true only when
   * width strictly exceeds height.
   */
  public static int getScreenHeight() {
    GameApp.getInstance();
    return getCanvasManager().getDisplayable().getHeight();
  }

  public static int getScreenWidth() {
    GameApp.getInstance();
    return getCanvasManager().getDisplayable().getWidth();
  }

  public static boolean isWideLayout() {
    return getScreenWidth() > getScreenHeight();
  }

  /**
   * Runs once: the flag is set before any work, so a later call does nothing even if this one
   * threw. It loads the stored skin (SKIN_TYPE, default 1), then picks the font size.
   */
  public static void initFonts() {
    if (!fontsInitialized) {
      fontsInitialized = true;

      int skinIndex = PrefsCache.getIntOrDefault("SKIN_TYPE", 1);
      if (skinIndex > 0) {
        skin = new ThemeConfig(configPaths[skinIndex - 1]);
        if (!skin.valid) {
          skin = null;
        }
      }

      // Retrieve stored font size
      int fontSize = 1; // Assume medium to begin
      String size = PrefsCache.get("font_size");
      if (size != null) {
        fontSize = Integer.parseInt(size);
        // Any stored size outside 0..2, negatives included, becomes 2; a non-numeric value makes
        // parseInt throw NumberFormatException.
        if ((fontSize > 2) || (fontSize < 0)) {
          fontSize = 2;
        }
      }
      smallFont = Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
          javax.microedition.lcdui.Font.STYLE_PLAIN,
          javax.microedition.lcdui.Font.SIZE_SMALL);
      // 0 small, 1 medium, 2 large, all plain system faces; smallFont is set to the small face
      // whatever the choice.
      switch (fontSize) {
        case 0:
          font = smallFont;
          break;
        case 1:
          font = Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
              javax.microedition.lcdui.Font.STYLE_PLAIN,
              javax.microedition.lcdui.Font.SIZE_MEDIUM);
          break;
        case 2:
          font = Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
              javax.microedition.lcdui.Font.STYLE_PLAIN,
              javax.microedition.lcdui.Font.SIZE_LARGE);
          break;
      }
      // The height is taken from the chosen font before the MainCanvas is created and shown.
      fontHeight = font.getHeight();
      MainCanvas canvas = new MainCanvas();
      GameApp.showPageOnStack(canvas);
    }
  }

  /**
   * On BlackBerry the BlackBerryDevice class is loaded by name and shown first; failures are only
   * printed.
   */
  public final void startApp(MIDlet midlet) {
    if (isBlackBerry()) {
      try {
        Class clazz = Class.forName("BlackBerryDevice");
        ScreenControl screenControl = (ScreenControl) clazz.newInstance();
        screenControl.show();
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }

    // The setup below runs only for a MIDlet different from the stored one, so resuming with the
    // same MIDlet skips it.
    if (this.midlet != midlet) {
      this.midlet = midlet;
      alphaLevels = Display.getDisplay(midlet).numAlphaLevels();
      InputStream in = null;
      // Loading a bundled test image sets imageLoadFailed when it throws, or when free memory is
      // at most 1000000 bytes afterwards.
      try {
        in = midlet.getClass().getResourceAsStream("/res/test/test.jpg");
        Image test = Image.createImage(in);
        in.close();
        if (Runtime.getRuntime().freeMemory() <= 1000000) {
          imageLoadFailed = true;
        }
      } catch (Exception exception) {
        try {
          in.close();
        } catch (Exception _ex) {
        }
        imageLoadFailed = true;
      }
      // Preferences must be loaded before any of the reads below.
      PrefsCache.load();
      int alphaBlendSetting = PrefsCache.getIntOrDefault("USE_ALPHA_BLEND", 1);
      if (alphaBlendSetting == 0) {
        useAlphaBlend = false;
      }
      int autoDownMapSetting = PrefsCache.getIntOrDefault("AUTO_DOWNLOAD_MAP", 1);
      if (autoDownMapSetting == 1) {
        autoDownloadMap = true;
      } else {
        autoDownloadMap = false;
      }
      initTimeZone();
      // With no stored Install_Id the id is flagged missing; a non-numeric one makes
      // Long.parseLong throw out of startApp.
      if (!"".equals(getStringSetting("Install_Id", ""))) {
        installId = Long.parseLong(getStringSetting("Install_Id", ""));
      } else {
        installIdMissing = true;
      }
      KeyMap.loadKeyMap();
      // The property lists encodings separated by spaces (char 32), each made of settings
      // separated by & (char 38). Only entries containing encoding=jpeg become candidates, with
      // width= and height= parsed from them, e.g. encoding=jpeg&width=640&height=480 gives 640 and
      // 480.
      String skinDefinition = System.getProperty("video.snapshot.encodings");
      if ((skinDefinition != null) && !"".equals(skinDefinition)) {
        Vector skins = new Vector();
        String[] encodings = Utils.splitByChar(skinDefinition.toLowerCase(), (char) 32);
        for (int i = 0; i < encodings.length; i++) {
          String[] settings = Utils.splitByChar(encodings[i], (char) 38);
          int width = -1;
          int height = -1;
          boolean valid = false;
          for (int j = 0; j < settings.length; j++) {
            if (settings[j].equals("encoding=jpeg")) {
              valid = true;
            } else if (settings[j].startsWith("width=")) {
              width = Integer.parseInt(settings[j].substring(6));
            } else if (settings[j].startsWith("height=")) {
              height = Integer.parseInt(settings[j].substring(7));
            }
          }
          if (valid) {
            skins.addElement(new GeoUtil(this, i, width, height));
          }
        }
        // Picks the candidate whose tileY is nearest 1024, keeping the earlier one on ties, and
        // uses its tileX to index encodings: tileY values 480 and 960 are 544 and 64 away, so the
        // second wins.
        if (skins.size() > 0) {
          int idx = 0;
          int closest = Integer.MAX_VALUE;
          for (int i = 0; i < skins.size(); i++) {
            GeoUtil entry = (GeoUtil) skins.elementAt(i);
            if (Math.abs(entry.tileY - 1024) < closest) {
              idx = entry.tileX;
              closest = Math.abs(entry.tileY - 1024);
            }
          }
          skinName = encodings[idx];
        }
      }
      // Android gets its fonts and main canvas at once here.
      if (isAndroid()) {
        initFonts();
      }
    }
    if (updatables == null) {
      updatables = new Section();
    }
    // First run only: the queue is created before MainLoop and before setNetworkAvailable, which
    // records nothing while no queue exists. Later runs reset the canvas and wake the existing
    // loop.
    if (mainPage == null) {
      player = new NetworkManager();
      mainPage = new MainLoop();
      mainPage.start();
      if (PrefsCache.getInt("IS_USE_NETWORK") == 1)
        GameApp.setNetworkAvailable(false);
      registerUpdatable(MessageReceiver.getInstance());
    } else {
      if (canvas != null) {
        ((UiCanvas) canvas).reset();
      }
      mainPage.wake();
    }
  }

  /**
   * Pauses the loop, then hides the BlackBerry screen on that platform.
   */
  public static void pauseApp() {
    if (mainPage != null) {
      mainPage.pause();
    }
    if (isBlackBerry()) {
      try {
        Class clazz = Class.forName("BlackBerryDevice");
        ScreenControl screenControl = (ScreenControl) clazz.newInstance();
        screenControl.hide();
        return;
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }
  }

  /**
   * The exiting flag makes this run once and also stops getSettingsStore from creating a store
   * from then on.
   */
  public static void destroyApp() {
    if (exiting) {
      return;
    }
    exiting = true;
    if (isBlackBerry()) {
      try {
        Class clazz = Class.forName("BlackBerryDevice");
        ScreenControl screenControl = (ScreenControl) clazz.newInstance();
        screenControl.hide();
        return;
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }
  }

  public static void updateSkins() {
    skinManager.loadSkins();
  }

  public static SkinManager getSkinManager() {
    return skinManager;
  }

  /**
   * Needs mainScreen set; returns the item of the entry its menu registry creates.
   */
  public static MenuNode createWidget(int id, String title, String imgUrl,
                                        WaypointListener menuListener,
                                        int[] subitemId) {
    return mainScreen.menuRegistry.createEntry(id, title, imgUrl, menuListener, subitemId).item;
  }

  public static Timer getTimer() {
    return timer;
  }

  /**
   * These three forward to the request queue, so they need startApp to have created it.
   */
  public static void setStatus(String status) {
    player.setName(status);
  }

  public static void setRefresh(long period) {
    player.removeById(period);
  }

  public static void setProgress(int progress) {
    player.clearPriority(0);
  }

  /**
   * Skips an updatable already in items and otherwise adds it without locking, unlike
   * registerUpdatableLater; updatables must already exist, as startApp creates it.
   */
  public static void registerUpdatable(Ticker updatable) {
    Section section = updatables;
    if (section.items.contains(updatable)) {
      new StringBuffer().append("regesterUpdatable exist ").append(
          updatable.getClass().getName()).toString();
      return;
    }
    section.items.addElement(updatable);

  }

  /**
   * Queues into subItems under the Section's monitor, creating the vector on first use.
   */
  public static void registerUpdatableLater(Ticker updatable) {
    Section section = updatables;
    synchronized (section) {
      if (section.subItems == null) {
        section.subItems = new Vector();
      }
      section.subItems.addElement(updatable);
    }

  }

  /**
   * These hooks are empty; SkinManager.loadSkins calls hookStop then hookResume when a skin fails,
   * and hookResume when the whole load fails.
   */
  public static void hookStart() {
  }

  public static void hookResume() {
  }

  public static void hookPause() {
  }

  public static void hookStop() {
  }

  /**
   * Creates a TrackManager on first use unless exiting is set, so during exit this can return
   * null, which shutdown checks for.
   */
  public static SettingsStore getSettingsStore() {
    if ((settingsStore == null) && (exiting == false)) {
      settingsStore = new TrackManager();
    }
    return settingsStore;
  }

  /**
   * Each call makes a new object; nothing is cached.
   */
  public static FileStorage createBuffer() {
    return new FileStorage();
  }

  public static MapLayer createBridge() {
    return new Route();
  }

  public static ItemList getItemList() {
    return skinModel.getNavLayer();
  }

  public static javax.microedition.lcdui.Font getFont() {
    return font;
  }

  public static int getFontHeight() {
    return fontHeight;
  }

  /**
   * Hands the text to SoundManager.playSequence, and logError likewise plays the named file;
   * nothing is written to a log here.
   */
  public static void logInfo(String message) {
    SoundManager.playSequence(message);
  }

  public static void logError(String file) {
    SoundManager.playFile(file);
  }


  /**
   * Reads the property directly, so the java.vm.name fallback used by getPlatform does not count
   * here.
   */
  public static boolean isDeviceSupported() {
    String platform = System.getProperty("microedition.platform");
    if (platform == null || platform.equals("")) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Case-sensitive prefix checks, unlike the lower-cased Nokia, Sony Ericsson and Samsung checks.
   */
  public static boolean isBlackBerry() {
    if (getPlatform().startsWith("RIM")
        || getPlatform().startsWith("BlackBerry")) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean isNokia() {
    String platform = getPlatform().toLowerCase();
    if (platform.startsWith("nokia") || platform.startsWith("series60")
        || platform.startsWith("symbian")) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean isSonyEricsson() {
    String platform = getPlatform().toLowerCase();
    return platform.startsWith("sonyericsson");
  }

  /**
   * Besides the samsung prefix, a few model-number prefixes also count.
   */
  public static boolean isSamsung() {
    String platform = getPlatform().toLowerCase();
    if (platform.startsWith("samsung") || platform.startsWith("s8003")
        || platform.startsWith("m8800") || platform.startsWith("m608")
        || platform.startsWith("m610") || platform.startsWith("m7603")) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Case-sensitive, like isBlackBerry and isAndroid.
   */
  public static boolean isMotorola() {
    return getPlatform().startsWith("Moto");
  }

  public static boolean isAndroid() {
    return getPlatform().startsWith("Dalvik");
  }
}
