/*
 * Abstract base for map overlay entries. Subclasses paint, hit-test and expose their data, and
 * share a label, a marker size of one fifth of the font height, and the selection, focus and
 * visibility flags.
 */
import javax.microedition.lcdui.Graphics;

public abstract class MapOverlayItem
{
	String label;

	int markerSize = GameApp.font.getHeight() / 5;

	public abstract void paint(Graphics g, boolean selected, boolean focused);
	public abstract boolean contains(int x, int y);
	public abstract Object getData();
	
	public boolean selected = false;
	public boolean focused = false;
	public boolean visible = false;

}
