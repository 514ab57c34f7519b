/*
 * Mutable pair of doubles, first and second, set by the constructor.
 */
package unnamed;

public final class Vec2 {
   public double first;
   public double second;

   public Vec2(double first, double second) {
      this.first = first;
      this.second = second;
   }
}
