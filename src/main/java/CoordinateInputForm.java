/**
 * Lets the user type a longitude and latitude, prefilled from the last values saved under goto_lon
 * and goto_lat. On the locate command it checks that both parse as numbers, stores them, centers
 * the map on the point and closes the form.
 */
public final class CoordinateInputForm
  extends ListPanel
{
  private InputBox longitudeField = new InputBox("经度", "", 9, 16);
  
  private InputBox latitudeField = new InputBox("纬度", "", 8, 16);
  
  /**
   * Holds the expected XX.XXXXX format as its text to guide input.
   */
  private InputBox hintField = new InputBox("", "经纬度坐标格式为XX.XXXXX!", 
    0, 32);
  
  private Button locateCommand = new Button(" 定位 ");
  
  public CoordinateInputForm(ItemCounter counter)
  {
    super("请输入坐标", counter);
    addChild(this.longitudeField);
    addChild(this.latitudeField);
    addChild(this.hintField);
    String savedLon = null;
    if ((savedLon = PrefsCache.get("goto_lon")) != null) {
      this.longitudeField.text4 = savedLon;
    }
    String savedLat = null;
    if ((savedLat = PrefsCache.get("goto_lat")) != null) {
      this.latitudeField.text4 = savedLat;
    }
    addChild(this.locateCommand); this.sender = this;
  }
  
  public final void onHide()
  {
    unfocusChild(this.longitudeField);
  }
  
  public final void handle(MessageInfo message)
  {
    if (message == this.locateCommand)
    {
      String strLon = null;
      String strLat = null;
      strLon = this.longitudeField.getText().trim();
      strLat = this.latitudeField.getText().trim();
      // Parsing here only validates; bad input shows an error and leaves the form open with the
      // stored values unchanged.
      try
      {
        Double.parseDouble(strLon);
        Double.parseDouble(strLat);
      }
      catch (Exception e)
      {
        Utils.showMessage("经纬度数据格式不正确!");
        return;
      }
      // Values are stored as typed text and converted afterwards; the int cast truncates, so
      // 116.391234 becomes 11639123.
      PrefsCache.putIfChanged("goto_lon", strLon);
      PrefsCache.putIfChanged("goto_lat", strLat);
      // Coordinates are stored as degrees * 100000
      Waypoint waypoint = new Waypoint((int)(Double.parseDouble(strLon) * 100000.0D), 
        (int)(Double.parseDouble(strLat) * 100000.0D), 
        (byte)1);
      
      GameApp.getSkinModel().centerOn(waypoint);
      requestClose();
      GameApp.showBlankPage();
    }
    else
    {
      super.handle(message);
    }
  }
}
