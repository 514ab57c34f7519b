/*
 * Shows a two-level city picker read from city_coord_list.dat in the record store, or from the
 * bundled resource when the store has none. Each record, split on "|", is a run of name, x, y
 * triples, and the first triple is the city itself; a record with more than three tokens opens a
 * second level that lists every triple. Choosing an entry either centers the map on its
 * coordinates and sets the region, or passes the entry name to the listener when one was given.
 */
import java.util.Vector;

public final class CityListScreen
  extends MenuForm
{
  private MenuNode confirmButton = new MenuNode(" 确定 ");
  
  private CitySelectListener listener = null;
  
  private Vector cityRecords = new Vector();
  
  /**
   * Record whose sub-entries are shown; it is kept after going back so that city stays selected in
   * the top list.
   */
  private int currentIndex = 0;
  
  private int level = 0;
  
  public CityListScreen(CitySelectListener listener)
  {
    super("城市列表");
    this.listener = listener;
    addItem(this.confirmButton);
    addToRoot(this.confirmButton);
    this.cityRecords.removeAllElements();
    String dataStr = null;
    if ((dataStr = Utils.readStoreString("city_coord_list.dat")) == null) {
      dataStr = Utils.readTextResource("/res/city_coord_list.dat");
    }
    if (dataStr != null) {
      this.cityRecords = Utils.parseEscapedList('|', dataStr);
    } else {
      this.cityRecords = new Vector();
    }
    loadLevel(-1);
  }
  
  /**
   * Index -1 rebuilds the top level, and any other index opens that record, so
   * "A|100|200|B|110|210" lists A and B.
   */
  private void loadLevel(int index)
  {
    clearItems();
    if (index == -1)
    {
      this.level = 0;
      for (int i = 0; i < this.cityRecords.size(); i++)
      {
        Vector cityInfo = Utils.splitString((String)this.cityRecords.elementAt(i), "|");
        addItem((String)cityInfo.elementAt(0), null);
      }
      setSelectedIndex(this.currentIndex);
      return;
    }
    this.level += 1;
    this.currentIndex = index;
    // Sub-entries come in triples: name, x, y
    Vector cityInfo = Utils.splitString((String)this.cityRecords.elementAt(this.currentIndex), "|");
    for (int i = 0; i < cityInfo.size() / 3; i++) {
      addItem((String)cityInfo.elementAt(i * 3), null);
    }
  }
  
  /**
   * Acts as back: at the top level it disposes the screen and returns true, and inside a city it
   * shows the top list and returns false.
   */
  public final boolean updateLayout()
  {
    if (this.level == 0)
    {
      dispose();
      return true;
    }
    loadLevel(-1);
    return false;
  }
  
  public final void handle(MessageInfo message)
  {
    if (message == this.confirmButton)
    {
      int index = this.selectedIndex;
      if (index >= 0)
      {
        Waypoint location;
        if (this.level == 0)
        {
          Vector cityPoints = Utils.splitString((String)this.cityRecords.elementAt(index), "|");
          // A record with a single triple has no sub-entries and is picked at once.
          if (cityPoints.size() > 3)
          {
            loadLevel(index);
            return;
          }
          else
          {
            if (this.listener == null)
            {
              GameApp.getSkinModel().setZoomLevel(7);
              location = new Waypoint(Integer.parseInt((String)cityPoints.elementAt(1)), Integer.parseInt((String)cityPoints.elementAt(2)), (byte)3);
              GameApp.getSkinModel().centerOn(location);
              
              GameApp.getSkinModel().setRegion((String)cityPoints.elementAt(0));
            }
            else
            {
              this.listener.onCitySelected((String)cityPoints.elementAt(0));
            }
            requestClose();
            return;
          }
        }
        else
        {
          Vector cityDetails = Utils.splitString((String)this.cityRecords.elementAt(this.currentIndex), "|");
          if (this.listener == null)
          {
            GameApp.getSkinModel().setZoomLevel(8);
            // Entry i reads tokens 3i+1 and 3i+2, so picking B in the example above gives 110 and
            // 210; sub-entries zoom to 8, cities to 7.
            location = new Waypoint(Integer.parseInt((String)cityDetails.elementAt(index * 3 + 1)), Integer.parseInt((String)cityDetails.elementAt(index * 3 + 2)), (byte)3);
            
            GameApp.getSkinModel().centerOn(location);
            GameApp.getSkinModel().setRegion((String)cityDetails.elementAt(index * 3));
          }
          else
          {
            this.listener.onCitySelected((String)cityDetails.elementAt(index * 3));
          }
          requestClose();
          return;
        }
      }
    }
    else
    {
      super.handle(message);
    }
  }
}
