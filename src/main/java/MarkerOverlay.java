/*
 * Keeps a list of map pins, lays them out at their screen positions and draws them, with a balloon
 * for the labelled pin whose area covers the viewport centre. refreshSelection does the layout and
 * chooses that pin, and key, show, drag, press and release events all end in it. Pins of kind 1
 * are removed once their point leaves the viewport, while addOrUpdateMarker creates or updates
 * kind 0 pins by id.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MarkerOverlay extends AbstractMapItem
{
  /**
   * List order is drawing order, and onTap checks from the end, so the pin added last wins a
   * shared spot.
   */
  Vector markers = new Vector();
  MapPin selectedMarker = null;
  
  public final void paint(Graphics g, boolean draw)
  {
    if (draw) {
        IntRect screen = this.parent.getViewport().copy();
        for (int i = 0; i < markers.size(); i++)
        {
            MapPin marker = (MapPin) markers.elementAt(i);
            if (marker.shown) {
                marker.paintSelf(g);
            }
        }
        
        if (selectedMarker != null) {
			Utils.drawBalloon(g, screen, selectedMarker.anchorX, selectedMarker.anchorY, selectedMarker.labelText);
		}
    }
  }
  
  public final void onKey(int key) {
    refreshSelection();
  }

  
  
  public final void refreshSelection()
  {
    // The selection is cleared and rebuilt in one pass; when several labelled pins cover the
    // centre, the last one in the list is selected.
    selectedMarker = null;
    for (int i = 0; i < markers.size(); i++)
    {
      MapPin pin = (MapPin)markers.elementAt(i);
      Waypoint p = pin.getPhoto();
      IntPoint pt = this.parent.toScreenPoint(p);
      IntRect screen = this.parent.getViewport();
      // markers of kind 1 are dropped once they leave the viewport
      if ((pin.kind == 1) && (!screen.contains(pt.x, pt.y)))
      {
        this.markers.removeElementAt(i);
        // Stepping back keeps the element that moved into this slot from being skipped.
        i--;
      }
      else
      {

        pin.layout(pt.x, pt.y);
        
        // The centre is left plus half the width, e.g. 0 + 240/2 = 120.
        if ((pin.labelText != null) && pin.containsPoint(screen.left + screen.width / 2, screen.top + screen.height / 2))
        {

          this.selectedMarker = pin;
        }
      }
    }
  }
  
  
  public final void onShow()
  {
    refreshSelection();
  }
  
  public final void onPress(int x, int y)
  {
    for (int i = 0; i < markers.size(); i++)
    {
      MapPin pin = (MapPin)markers.elementAt(i);
      if (pin.selected)
      {
        // Pins flagged as selected follow the map centre on each press or release.
        pin.setPosition(this.parent.getCenterPoint());
      }
    }
    refreshSelection();
  }
  
  public final void onRelease(int x, int y)
  {
    onPress(x,y);
  }
  
  public final void onDrag(int x, int y)
  {
    refreshSelection();
  }
  
  
  public final void addMarker(MapPin m)
  {
    // A pin already in the list is ignored.
    if (markers.contains(m))
      return;
    markers.addElement(m);
    IntRect screen = this.parent.getViewport();

    if ((m.labelText != null) && m.containsPoint(screen.left + screen.width / 2, screen.top + screen.height / 2))
    {

      this.selectedMarker = m;
    }
  }
	
  public final MapPin addOrUpdateMarker(int id, String name, Waypoint pos, boolean visible, Image icon, int iconPos)
  {
    // Only kind 0 pins are matched, so an id held by a pin of another kind still yields a new pin.
    MapPin m = findMarker(id, 0);
    if (m != null)
    {
        m.reset();
        m.setLabel(name);
        m.setPosition(pos);
        m.setImage(icon);
        m.setVisible(visible);
        m.setAnchorFlags(9);
    } else {
        m = new MapPin(id);
        m.kind = 0;
        m.setImage(icon);
        m.setFont(Font.getFont(0, 0, 8));
        m.setAnchorFlags(9);
        int pos2 = 1;
        // Label position 5 is used when there is no icon, and 1 otherwise.
        if (icon == null) {
            pos2 = 5;
        }
        int color = 0xff0000;
        // On the satellite map, labels use 0xfff0f0 instead of 0xff0000.
        if ("SATELLITE".equals(parent.getMapType())) {
            color = 0xfff0f0;
        }
        m.setLabel(name, color, -1, -1, pos2);
        m.setVisible(visible);
        m.setPosition(pos);
        markers.addElement(m);
    }
    
    IntRect screen = this.parent.getViewport();
    if ((m.labelText != null) && m.containsPoint(screen.left + screen.width / 2, screen.top + screen.height / 2))
    {
      selectedMarker = m;
    }
    return m;
  }
  
  final MapPin findMarker(int id, int type)
  {
    for (int i = 0; i < markers.size(); i++)
    {
      MapPin m = (MapPin)markers.elementAt(i);
      if ((m.getId() == id) && (m.kind == type))
      {
        return m;
      }
    }
    return null;
  }
  
  public final boolean onTap(int x, int y)
  {
    boolean handled = false;
    for (int i = markers.size() - 1; i >= 0; i--)
    {
      MapPin m = (MapPin)markers.elementAt(i);
      if (m.onKeyUp(x, y)) {
          handled = true;
          break;
      }
    }
    return handled;
  }
}
