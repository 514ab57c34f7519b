/*
 * Base panel whose event hooks do nothing until a subclass overrides them, plus a name and a list
 * of TrackController listeners. refresh asks each listener to discard the track carrying this
 * widget's name, so the name set through showMessage ties the widget to its track.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Widget implements Panel {
   public MapController owner = null;
   public String name = null;
   public Vector listeners = new Vector();

   public final void setOwner(MapController owner) {
      this.owner = owner;
   }

   /**
    * Sets the name that getName2, matchesName and refresh read; nothing is displayed here.
    */
   public final void showMessage(String name) {
      this.name = name;
   }

   public final void addListener(TrackController listener) {
      this.listeners.addElement(listener);
   }

   public void paint(Graphics g, boolean active) {
   }

   public boolean onTap(int x, int y) {
      return false;
   }

   public void onPress(int x, int y) {
   }

   public void onDrag(int x, int y) {
   }

   public void onRelease(int x, int y) {
   }

   public void onKey(int key) {
   }

   public void onShow() {
   }

   public void onHide() {
   }

   public void onDestroy() {
   }

   public final String getName2() {
      return this.name;
   }

   /**
    * A null name never matches, not even a null argument.
    */
   public final boolean matchesName(String other) {
      return this.name != null?this.name.equals(other):false;
   }

   public Behavior createView() {
      return null;
   }

   /**
    * Listeners are called in the order they were added.
    */
   public void refresh() {
      for(int i = 0; i < this.listeners.size(); ++i) {
         ((TrackController)this.listeners.elementAt(i)).discardTrack(this.name);
      }

   }
}
