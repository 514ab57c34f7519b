/**
 * Builds a settings list whose choice rows use index 0 for off or no and 1 for on or yes, fills it
 * from PrefsCache and GameApp settings, and writes it back on save. The track-recording row exists
 * only when GameApp.maxRetries is 2. The map type adds either the offline-map row (OUTDOOR) or the
 * road-update row, and loadSettings and handle repeat these tests so they touch only rows that
 * were added. Leaving without pressing save still saves, through canExit.
 */
public abstract class BasicSettingsForm
  extends ListPanel
{
  /**
   * True after a save, so canExit saves only if the user has not already done so.
   */
  private boolean saved = false;
  
  private SelectionField autoLoginItem = new SelectionField("自动登录", 2);
  
  private SelectionField autoDownloadMapItem = new SelectionField("自动下载地图", 
    2);
  
  private SelectionField offlineMapItem = new SelectionField("检测离线地图包", 
    2);
  
  private SelectionField uploadGpsItem = new SelectionField("上传GPS位置", 
    2);
  
  private InputBox emergencyPhoneField = new InputBox("紧急呼叫电话", "", 0, 8);
  
  private InputBox callerNameField = new InputBox("呼叫人", "", 0, 8);
  
  private SelectionField trackRecordItem = new SelectionField("自动记录轨迹", 
    2);
  
  private SelectionField autoCloseGpsItem = new SelectionField("自动关闭GPS", 
    2);
  
  private SelectionField roadUpdateItem = new SelectionField("路况更新间隔", 
    2);
  
  private SelectionField startGpsItem = new SelectionField("启动时打开GPS", 
    2);
  
  public MenuNode saveButton = new MenuNode("保存");
  
  /**
   * Set on save when upload-GPS or auto-download-map has changed, which triggers the restart
   * notice.
   */
  public boolean changed = false;
  
  public BasicSettingsForm(ItemCounter counter)
  {
    super("基本设置", null);
    addMenuItem(this.saveButton);
    this.sender = this;
    
    this.autoLoginItem.addOption("否", null);
    this.autoLoginItem.addOption("是", null);
    addChild(this.autoLoginItem);
    
    this.autoDownloadMapItem.addOption("关闭", null);
    this.autoDownloadMapItem.addOption("开启", null);
    addChild(this.autoDownloadMapItem);
    
    this.uploadGpsItem.addOption("关闭", null);
    this.uploadGpsItem.addOption("开启", null);
    addChild(this.uploadGpsItem);
    if (GameApp.maxRetries == 2)
    {
      this.trackRecordItem.addOption("关闭", null);
      this.trackRecordItem.addOption("开启", null);
      addChild(this.trackRecordItem);
      PlatformControl t = GameApp.soundSettings;
    }
    this.startGpsItem.addOption("关闭", null);
    this.startGpsItem.addOption("开启", null);
    addChild(this.startGpsItem);
    if (GameApp.getSkinModel().getMapType().equals("OUTDOOR"))
    {
      this.offlineMapItem.addOption("关闭", null);
      this.offlineMapItem.addOption("开启", null);
      addChild(this.offlineMapItem);
    }
    else
    {
      // Indices 0 to 5 stand for 600, 300, 120, 60, 30 and 10 seconds, matching the switches in
      // loadSettings and handle.
      this.roadUpdateItem.addOption("10分钟", null);
      this.roadUpdateItem.addOption("5分钟", null);
      this.roadUpdateItem.addOption("2分钟", null);
      this.roadUpdateItem.addOption("1分钟", null);
      this.roadUpdateItem.addOption("30秒", null);
      this.roadUpdateItem.addOption("10秒", null);
      addChild(this.roadUpdateItem);
    }
    addChild(this.emergencyPhoneField);
    addChild(this.callerNameField);
  }
  
  /**
   * The defaults used here must equal those in handle, which reads each stored value with the same
   * default to decide whether it changed; with GUE absent, both sides read 1.
   */
  public void loadSettings()
  {
    this.autoLoginItem.selectedIndex = PrefsCache.getIntOrDefault(
      "autoLogin", 0);
    
    this.autoDownloadMapItem.selectedIndex = PrefsCache.getIntOrDefault(
      "AUTO_DOWNLOAD_MAP", 1);
    this.startGpsItem.selectedIndex = PrefsCache.getIntOrDefault(
      "CONNECT_WITH_LAUNCH", 0);
    this.uploadGpsItem.selectedIndex = PrefsCache.getIntOrDefault("GUE", 1);
    if (GameApp.maxRetries == 2)
    {
      this.trackRecordItem.selectedIndex = PrefsCache.getIntOrDefault("TAR", 
        1);
      PlatformControl t = GameApp.soundSettings;
    }
    this.emergencyPhoneField.text4 = PrefsCache.get("EMC");
    this.callerNameField.text4 = PrefsCache.get("EMN");
    if (GameApp.getSkinModel().getMapType().equals("OUTDOOR")) {
      this.offlineMapItem.selectedIndex = PrefsCache.getIntOrDefault("MPAD", 
        1);
    } else {
      // Interval in seconds mapped to option index
      switch (GameApp.getIntSetting("TRUPTI", 600))
      {
      // A stored 120 selects index 2; a value outside these six leaves the current selection as it
      // was.
      case 600: 
        this.roadUpdateItem.selectedIndex = 0;
        break;
      case 300: 
        this.roadUpdateItem.selectedIndex = 1;
        break;
      case 120: 
        this.roadUpdateItem.selectedIndex = 2;
        break;
      case 60: 
        this.roadUpdateItem.selectedIndex = 3;
        break;
      case 30: 
        this.roadUpdateItem.selectedIndex = 4;
        break;
      case 10: 
        this.roadUpdateItem.selectedIndex = 5;
      }
    }
  }
  
  /**
   * Upload-GPS and auto-download-map are compared with the stored value first, so only a real
   * change sets changed; auto-login and track recording are written every time.
   */
  public void handle(MessageInfo message)
  {
    if (this.saveButton == message)
    {
      if (this.uploadGpsItem.selectedIndex != PrefsCache.getIntOrDefault("GUE", 
        1))
      {
        this.changed = true;
        PrefsCache.putInt("GUE", this.uploadGpsItem.selectedIndex);
      }
      PrefsCache.putInt("autoLogin", this.autoLoginItem.selectedIndex);
      if (GameApp.maxRetries == 2)
      {
        PrefsCache.putInt("TAR", this.trackRecordItem.selectedIndex);
        PlatformControl t = GameApp.soundSettings;
      }
      if (PrefsCache.getIntOrDefault("AUTO_DOWNLOAD_MAP", 1) != this.autoDownloadMapItem.selectedIndex)
      {
        PrefsCache.putIfChanged("AUTO_DOWNLOAD_MAP", this.autoDownloadMapItem.selectedIndex + "");
        this.changed = true;
      }
      if (PrefsCache.getIntOrDefault("CONNECT_WITH_LAUNCH", 0) != this.startGpsItem.selectedIndex) {
        PrefsCache.putIfChanged("CONNECT_WITH_LAUNCH", this.startGpsItem.selectedIndex + "");
      }
      // The emergency number is stored whenever getText is non-null, even when empty, while the
      // caller name is stored only when non-empty, so an empty field leaves the stored name
      // untouched.
      if (this.emergencyPhoneField.getText() != null) {
        PrefsCache.putIfChanged("EMC", this.emergencyPhoneField.getText());
      }
      if ((this.callerNameField.getText() != null) && (!this.callerNameField.getText().equals(""))) {
        PrefsCache.putIfChanged("EMN", this.callerNameField.getText());
      }
      if (GameApp.getSkinModel().getMapType().equals("OUTDOOR"))
      {
        if (PrefsCache.getIntOrDefault("MPAD", 1) != this.offlineMapItem.selectedIndex) {
          PrefsCache.putIfChanged("MPAD", this.offlineMapItem.selectedIndex + "");
        }
      }
      else {
        // Reverses the loadSettings mapping: for example, index 4 stores 30 through
        // GameApp.applySetting, and an index outside 0 to 5 stores nothing.
        switch (this.roadUpdateItem.selectedIndex)
        {
        default: 
          break;
        case 0: 
          GameApp.applySetting("TRUPTI", 600);
          break;
        case 1: 
          GameApp.applySetting("TRUPTI", 300);
          this.roadUpdateItem.selectedIndex = 1;
          break;
        case 5: 
          GameApp.applySetting("TRUPTI", 10);
          break;
        case 4: 
          GameApp.applySetting("TRUPTI", 30);
          this.roadUpdateItem.selectedIndex = 4;
          break;
        case 3: 
          GameApp.applySetting("TRUPTI", 60);
          this.roadUpdateItem.selectedIndex = 3;
          break;
        case 2: 
          GameApp.applySetting("TRUPTI", 120);
          this.roadUpdateItem.selectedIndex = 2;
        }
      }
      PrefsCache.save();
      // Set before closing so that a later canExit does not run this save again.
      this.saved = true;
      requestClose();
      if (this.changed) {
        GameApp.showMessage("设置在重新启动后生效！");
      }
    }
    else
    {
      super.handle(message);
    }
  }
  
  /**
   * Runs the save path when the user leaves without saving, then lets the base class decide
   * whether to exit.
   */
  public final boolean canExit()
  {
    if (!this.saved) {
      handle(this.saveButton);
    }
    return super.canExit();
  }
}
