/*
 * On-screen cursor for the given canvas. Each move shifts the position by 10 pixels, and setKind
 * swaps between two bundled images. The canvas must be a Displayable at runtime, because its width
 * and height bound the wrap-around.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class PointerCursor {
   /**
    * When false, moves never clamp, so the position can run past any edge without limit.
    */
   public boolean wrapAround = false;
   public Image cursorImage;
   public PixelPoint position = new PixelPoint(0, 0);
   public int cursorKind = 0;
   public GameView canvas;

   public PointerCursor(GameView canvas) {
      this.canvas = canvas;

      try {
         // If loading fails, the trace is printed and cursorImage stays null.
         this.cursorImage = Image.createImage("/res/pointer.png");
      } catch (Exception e) {
         Exception err = e;
         e.printStackTrace();
      }

   }

   public final void moveLeft() {
      this.position.pixelX -= 10;
      if (this.position.pixelX < 0 && this.wrapAround) {
         // Wraps to the full width, not width minus one. With width 240, x at 5 moves to -5 and
         // then jumps to 240.
         this.position.pixelX = ((Displayable)this.canvas).getWidth();
      }

   }

   public final void moveRight() {
      this.position.pixelX += 10;
      // The test is strictly greater, so x may rest exactly at the width. With width 240, x at 235
      // becomes 245 and wraps to 0.
      if (this.position.pixelX > ((Displayable)this.canvas).getWidth() && this.wrapAround) {
         this.position.pixelX = 0;
      }

   }

   public final void moveUp() {
      this.position.pixelY -= 10;
      if (this.position.pixelY < 0 && this.wrapAround) {
         this.position.pixelY = ((Displayable)this.canvas).getHeight();
      }

   }

   public final void moveDown() {
      this.position.pixelY += 10;
      if (this.position.pixelY > ((Displayable)this.canvas).getHeight() && this.wrapAround) {
         this.position.pixelY = 0;
      }

   }

   public final void setKind(byte kind) {
      // Kind 0 selects the pointer image and any other value selects the hand image. An unchanged
      // kind skips the reload, and a failed load keeps the previous image.
      if (kind != this.cursorKind) {
         this.cursorKind = kind;
         if (this.cursorKind == 0) {
            try {
               this.cursorImage = Image.createImage("/res/pointer.png");
            } catch (Exception e) {
               Exception err = e;
               e.printStackTrace();
            }
         } else {
            try {
               this.cursorImage = Image.createImage("/res/hand.png");
            } catch (Exception e) {
               Exception err = e;
               e.printStackTrace();
            }
         }
      }

   }
}
