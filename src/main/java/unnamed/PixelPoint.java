/*
 * Mutable integer pixel pair; toRect builds a new Vec2 from the current values.
 */
package unnamed;

public class PixelPoint {
   public int pixelX;
   public int pixelY;

   public PixelPoint(int pixelX, int pixelY) {
      this.pixelX = pixelX;
      this.pixelY = pixelY;
   }

   public final Vec2 toRect() {
      return new Vec2(this.pixelX, this.pixelY);
   }
}
