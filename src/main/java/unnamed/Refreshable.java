/*
 * Declares one contract: a no-argument, no-result refresh method that implementing classes supply.
 */
package unnamed;

public abstract interface Refreshable
{
  public abstract void refresh();
}
