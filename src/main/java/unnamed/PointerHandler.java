/*
 * Pointer contract: a state setter plus hit tests of x, y against edges, center, dragging or an
 * item.
 */
package unnamed;

public interface PointerHandler {
   void setState(int state);

   boolean isOverLeft(int x, int y);

   boolean isOverRight(int x, int y);

   boolean isOverTop(int x, int y);

   boolean isOverBottom(int x, int y);

   boolean isOverCenter(int x, int y);

   boolean isDragging(int x, int y);

   boolean isOnItem(int x, int y);
}
