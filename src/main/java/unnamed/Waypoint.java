/*
 * Tag subclass, built with a null second argument, that carries node coordinates and a Playable.
 */
package unnamed;

public final class Waypoint extends Tag {
    public int nodeX;
    public int nodeY;
    public Playable nodeInfo = null;

    public Waypoint(int value, int x, int y, Playable info) {
        super(value, null);
        this.nodeX = x;
        this.nodeY = y;
        this.nodeInfo = info;
    }
}
