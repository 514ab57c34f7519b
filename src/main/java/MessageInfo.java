/**
 * Ids that are not given explicitly, or are negative, come from a shared counter starting at
 * 10000. The no-argument constructor leaves id at 0.
 */
public class MessageInfo
{
  private static int nextId = 10000;
  
  public int id;
  public String text;
  public WaypointListener sender = null;
  public Object data = null;
  
  public MessageInfo()
  {
  }
  
  public MessageInfo(String text)
  {
    this.id = nextId++;
    this.text = text;
  }
  
  public MessageInfo(int id)
  {
    this.id = id;
    if (this.id < 0)
    {
      this.id = nextId++;
    }
  }
  
  public MessageInfo(int id, String text)
  {
    this.id = id;
    if (this.id < 0)
    {
      this.id = nextId++;
    }
    this.text = text;
  }
  
  public MessageInfo(int id, String text, WaypointListener sender)
  {
    this.id = id;
    if (this.id < 0)
    {
      this.id = nextId++;
    }
    this.text = text;
    this.sender = sender;
  }
  
  public final int getId()
  {
    return id;
  }
  
  public final void setSender(WaypointListener sender)
  {
    this.sender = sender;
  }
  
}
