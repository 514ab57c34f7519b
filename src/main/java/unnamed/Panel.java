/*
 * Contract for a component owned by a MapController. It is positioned and hit-tested with
 * contains, painted with a selected flag, receives press and release coordinates and show, hide
 * and destroy notifications, and can be found by name.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Panel {
    public void setLocation(int x, int y);

    public void setState(int state);

    public void onPress(int x, int y);

    public void onRelease(int x, int y);

    public void onShow();

    public void onHide();

    public void onDestroy();

    public void paint(Graphics g, boolean selected);

    public boolean contains(int x, int y);

    public void setOwner(MapController owner);

    public String getName();

    public boolean matchesName(String phoneNumber);

    public Behavior getBehavior();

    public void addListener(TrackController listener);
}
