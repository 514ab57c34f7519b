/*
 * Plain holder for a size, a title and flags, with no behaviour.
 */
package unnamed;

public final class Info {
   public int size;
   public String title;
   public int flags;
}
