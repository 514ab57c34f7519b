/**
 * Pairs an index and a label with an optional UserPin target.
 */
public final class ItemHolder
{
  public UserPin target = null;
  
  public int index = -1;
  
  public String label = null;
  
  public ItemHolder(int index, String label)
  {
    this.index = index;
    this.label = label;
  }
}
