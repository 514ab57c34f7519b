/*
 * Shows the stored messages as one shared menu page. At construction it loads every readable
 * record of the "message" record store, and it puts new rows at the top as the store listener
 * reports added records. Each row carries its MessageRecord, and the root menu acts on the
 * selected row: read, reply, forward, delete, or show its position on the map. show can arm a
 * deadline; tick moves the selection down once when GameApp.startMillis passes it, and a key press
 * or menu action disarms it.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;

public final class InboxForm extends MenuForm implements Ticker, ResponseListener, RecordListener
{
  private MenuNode newItem = new MenuNode("新消息");
  private MenuNode readItem = new MenuNode("阅读消息");
  private MenuNode replyItem = new MenuNode("回复消息");
  private MenuNode forwardItem = new MenuNode("转发消息");
  private MenuNode deleteItem = new MenuNode("删除消息");
  private MenuNode showOnMapItem = new MenuNode("在地图上查看");
  
  
  private Image newIcon = null;
  private Image readIcon = null;
  
  private RecordStore recordStore = null;
  
  /**
   * Time in milliseconds, on the GameApp.startMillis scale, at which tick advances the selection;
   * 0 means disarmed.
   */
  private long deadline = 0;
  
  /**
   * Zero disarms the auto-advance; any other value arms it that many seconds after
   * GameApp.startMillis, so 5 gives GameApp.startMillis + 5000 ms.
   */
  private void setDeadline(int seconds)
  {
    if (seconds == 0)
    {
      deadline = 0;
    }
    else
    {
      deadline = GameApp.startMillis + seconds * 1000;
    }
  }
  
  /**
   * Created lazily by show and reused afterwards, so the record listener is registered only once.
   */
  private static InboxForm instance = null;
  
  
  private InboxForm()
  {
    super("收件箱");
    
    addToRoot(readItem);
    addToRoot(replyItem);
    addToRoot(forwardItem);
    addToRoot(deleteItem);
    
    // Only the compose entry goes through addItem; the other four are added to the root menu and
    // act on the selected row.
    addItem(newItem);
    
    try
    {
      newIcon = Image.createImage("/res/m0.gif");
      readIcon = Image.createImage("/res/m1.gif");
    }
    catch (Exception ex)
    {
      GameApp.hookResume();
    }
    
    try
    {
      GameApp.registerUpdatable(this);
      recordStore = RecordStore.openRecordStore("message", true);
      recordStore.addRecordListener(this);
      // Record IDs run from 1 up to getNextRecordID() - 1, and IDs of deleted records make
      // getRecord throw and are skipped: with next ID 6 and record 3 deleted, rows come from
      // records 1, 2, 4 and 5.
      int count = recordStore.getNextRecordID();
      for (int i = 1; i < count; ++i)
      {
        String data = null;
        try
        {
          data = new String(recordStore.getRecord(i), "UTF-8");
        }
        catch (Exception ex)
        {
          continue;
        }
        MessageRecord record = new MessageRecord(data, i);
        // Records with a negative contact id are left out of the list, as in recordAdded.
        if (record.contactId < 0)
        {
          continue;
        }
        String contactName = String.valueOf(record.contactId);
        EntrySource central = GameApp.getCurrentFrame();
        Friend contact = central.getEntry(record.contactId);
        if (contact != null)
        {
          contactName = contact.nickname;
        }
        // The id is scaled by 1000 in long arithmetic, so the product cannot overflow int.
        String timeInfo = Utils.formatTimeRelative(record.messageId * 1000L);
        // Rows for records with the outgoing flag get newIcon and go through
        // addItemAtLevelWithIcons; the others get readIcon and are inserted at position 0.
        if (record.outgoing)
        {
          addItemAtLevelWithIcons(0, 0, contactName + "(" + timeInfo + "):" + record.content, record, newIcon, newIcon);
        }
        else
        {
          insertItemWithIcons(0, contactName + "(" + timeInfo + "):" + record.content, record, readIcon, readIcon);
        }
      }
    }
    catch (Exception ex)
    {
      GameApp.hookResume();
    }
    
    setShowNumbers(false);
    setEmptyMessage("无数据");
  }
  
  public boolean updateLayout()
  {
    requestClose();
    return false;
  }
  
  public void tick()
  {
    if (deadline != 0)
    {
      long now = GameApp.startMillis;
      long delay = now - deadline;
      // Fires once: the selection moves down a single row and the deadline is cleared, so later
      // ticks do nothing until show arms it again.
      if (delay > 0)
      {
        // 时间到了
        moveSelectionDown();
        deadline = 0;
      }
    }
  }
  
  public boolean isKeyHeld(int gameAction)
  {
    // Holding or pressing a key cancels the pending auto-advance before normal key handling.
    deadline = 0;
    return super.isKeyHeld(gameAction);
  }
  
  public boolean onKeyDown(int keyCode, int gameAction)
  {
    deadline = 0;
    return super.onKeyDown(keyCode, gameAction);
  }
  
  
  public static void show(int timeout)
  {
    if (instance == null)
    {
      instance = new InboxForm();
    }
    
    // Re-showing the page that is already current disarms the timer; otherwise the timeout arms
    // it. For example, show(5) from MessageReceiver moves the selection about five seconds later.
    if (GameApp.getCurrentPage() == instance)
    {
      instance.setDeadline(0);
    }
    else
    {
      instance.setDeadline(timeout);
    }
    GameApp.showPageOnStack(instance);
  }
  
  public void handle(MessageInfo item)
  {
    deadline = 0;
    
    InboxForm su = this;
    // The row index is read before any page change, so the icon update, deletion or map lookup
    // acts on the row that was chosen.
    int index = selectedIndex;
    if (item == su.newItem)
    {
      GameApp.showPageOnStack(new MessageComposer("", "", "", su));
    }
    else if (item == su.readItem)
    {
      try
      {
        MessageRecord record = (MessageRecord) getSelectedItem().data;
        GameApp.showPageOnStack(new MessageComposer(String.valueOf(record.contactId), "", record.content, su));
        // Opening a record clears its outgoing flag and writes it back under the same record ID,
        // so the next load gives it readIcon.
        record.outgoing = false;
        String data = record.toString();
        byte[] bytes = data.getBytes("UTF-8");
        recordStore.setRecord(record.index, bytes, 0, bytes.length);
        setItemIcons(index, readIcon, readIcon);
      }
      catch (Exception ex)
      {
        GameApp.hookResume();
      }
    }
    else if (item == su.replyItem)
    {
      MessageRecord record = (MessageRecord) getSelectedItem().data;
      GameApp.showPageOnStack(new MessageComposer("", String.valueOf(record.contactId), "", su));
    }
    else if (item == su.forwardItem)
    {
      MessageRecord record = (MessageRecord) getSelectedItem().data;
      GameApp.showPageOnStack(new MessageComposer("", "", record.content, su));
    }
    else if (item == su.deleteItem)
    {
      MessageRecord record = (MessageRecord) getSelectedItem().data;
      try
      {
        // The store record is deleted first; if that throws, the row stays in the list.
        recordStore.deleteRecord(record.index);
        removeItem(index);
      }
      catch (Exception ex)
      {
        GameApp.hookResume();
      }
    }
    else if (item == showOnMapItem)
    {
      MessageRecord record = (MessageRecord) getItem(index).data;
      Waypoint pos = record.getPosition();
      MapPin pin = GameApp.getSkinModel().addMarkAt(-1, record.getTextWithoutPosition(), pos, true, true);
      pin.setHidden(true);
      GameApp.showPage(su);
      GameApp.showBlankPage();
      GameApp.getSkinModel().centerOn(pos);
    }
    else
    {
      super.handle(item);
    }
  }
  
  public void activateSelected()
  {
    ListRow itemHolder = getSelectedItem();
    MessageRecord record = (MessageRecord) itemHolder.data;
    Waypoint pos = record.getPosition();
    // The map entry is added to or removed from the root menu before each activation, so it
    // appears only while the selected record has a position.
    if (pos != null)
    {
      addToRoot(showOnMapItem);
    }
    else
    {
      removeNode(showOnMapItem);
    }
    super.activateSelected();
  }
  
  public void onResult(Request request)
  {
  
  }
  
  public void recordAdded(RecordStore store, int recordId)
  {
    try
    {
      String data = new String(store.getRecord(recordId), "UTF-8");
      MessageRecord record = new MessageRecord(data, recordId);
      // Mirrors the constructor, except that both kinds of record are inserted at position 0, so
      // new messages appear at the top.
      if (record.contactId >= 0)
      {
        String timeInfo = Utils.formatTimeRelative(record.messageId * 1000L);
        
        EntrySource central = GameApp.getCurrentFrame();
        String contactName = String.valueOf(record.contactId);
        Friend contact = central.getEntry(record.contactId);
        if (contact != null)
        {
          contactName = contact.nickname;
        }
        
        if (record.outgoing)
        {
          insertItemWithIcons(0, contactName + "(" + timeInfo + "):" + record.content, record, newIcon, newIcon);
        }
        else
        {
          insertItemWithIcons(0, contactName + "(" + timeInfo + "):" + record.content, record, readIcon, readIcon);
        }
      }
    }
    catch (Exception ex)
    {
      new StringBuffer("MessageForm recordAdded:").append(ex).toString();
      GameApp.hookStop();
    }
  }
  
  public void recordChanged(RecordStore recordStore, int i)
  {
  
  }
  
  public void recordDeleted(RecordStore recordStore, int i)
  {
  
  }
  
}
