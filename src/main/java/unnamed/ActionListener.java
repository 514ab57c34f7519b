/*
 * Callback contract: implementers receive the command item that a screen's user picked, through
 * onCommand.
 */
package unnamed;

public abstract interface ActionListener
{
  public abstract void onCommand(Marker command);
}
