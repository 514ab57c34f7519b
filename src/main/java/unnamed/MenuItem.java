/*
 * Holds one menu entry: label, type, payload, a state starting at 0 and normal and selected icons,
 * both null until assigned.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MenuItem {
   public String label;
   public int type;
   public Object payload;
   public int state;
   public Image icon;
   public Image selectedIcon;

   /**
    * Fields are first reset to defaults, then the three arguments are stored.
    */
   public MenuItem(int type, String label, Object payload) {
      this.label = null;
      this.type = 0;
      this.payload = null;
      this.state = 0;
      this.icon = null;
      this.selectedIcon = null;
      this.type = type;
      this.label = label;
      this.payload = payload;
   }
}
