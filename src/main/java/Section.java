/*
 * Pairs a Vector of items with a subItems Vector that stays null until assigned.
 */
import java.util.Vector;

public final class Section
{

  public Vector items = new Vector();
  public Vector subItems = null;
}
