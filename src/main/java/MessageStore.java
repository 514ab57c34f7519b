/*
 * Appends one received message to the "message" record store as a single backtick-separated UTF-8
 * string of sendDate, sender id, body, the flag 0, and type.
 */
import javax.microedition.rms.RecordStore;

public final class MessageStore
{
  public final boolean saveMessage(String type, String sendDate, int sender, JsonItem body)
  {
    try
    {
      EntrySource central = GameApp.getCurrentFrame();
      String bodyString = body.getString();
      // Backticks in the body become apostrophes so the number of separators stays fixed.
      String cleanedBody = bodyString.replace('`', '\'');
      String ownerName = String.valueOf(sender);
      Friend owner = central.getEntry(sender);
      if (owner != null)
      {
        ownerName = owner.nickname;
      }
      
      writeRecord(sendDate + "`" + sender + "`" + cleanedBody + "`0`" + type);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return true;
  }
  
  static void writeRecord(String data)
  {
    try
    {
      byte[] bytes = data.getBytes("UTF-8");
      // Opened and closed for each write; the inbox form, once created, keeps its own listener on
      // this store and receives recordAdded.
      RecordStore recordStore = RecordStore.openRecordStore("message", true);
      try
      {
        recordStore.addRecord(bytes, 0, bytes.length);
      }
      finally
      {
        recordStore.closeRecordStore();
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
}
