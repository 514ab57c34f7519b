/*
 * Draws a waypoint's name as a map label with a one-pixel halo, plus a small square at the point
 * when the label is offset. Each paint places the bounds again from the point's current screen
 * position, using the anchor bits. contains tests against the bounds from the last paint or from
 * construction.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MapMarkerItem extends MapOverlayItem
{
	public MapMarkerItem(Vector overlay, GpsWaypoint poi)
	{
		this.poi = poi;

		updateBounds();
	}

	private void updateBounds()
	{
		// This is a reference test. The bounds are rebuilt only when the name object has changed,
		// and a null name shows a fixed fallback label.
		if(this.label == this.poi.name)
			return;

		this.label = this.poi.name;

		if(this.label == null)
		{
			this.label = "无名地点";
		}

		// mapStore is set by its field initializer before the constructor body runs, so it is
		// ready here.
		IntPoint markerXY = this.mapStore.toScreenPoint(this.poi);

		this.bounds = new IntRect(markerXY.x,markerXY.y,GameApp.font.stringWidth(this.label),
				GameApp.font.getHeight());
		// Centres the box on the point.
		this.bounds.left -= this.bounds.width / 2;
		this.bounds.top -= this.bounds.height / 2;
	}

	public final Object getData()
	{
	    return this.poi;
	}

	public final void paint(Graphics g, boolean selected, boolean focused)
	{
		this.updateBounds();

		Font font = GameApp.smallFont;
		g.setFont(font);

		if(this.label == null)
		{
	  		this.label = "无名地点";
		}

		IntPoint markerXY = this.mapStore.toScreenPoint(this.poi);

		if(this.bounds == null)
			this.bounds = new IntRect(markerXY.x,markerXY.y,font.stringWidth(this.label),font.getHeight());
		else
			this.bounds.setBounds(markerXY.x,markerXY.y,font.stringWidth(this.label),font.getHeight());

		// set when the label is offset from the point, so the point marker is drawn
		boolean isTopAnchored = false;

		// The low two bits set the horizontal place: 0 left of the point, 1 centred, 2 right. With
		// anchor 6 and height 15 at x=100, left becomes 107.
		switch(this.anchor & 3)
		{
			case 0:
			  isTopAnchored = true;
			  this.bounds.left -= this.bounds.width - this.bounds.height / 2;
			  break;

			case 1:
			  this.bounds.left -= this.bounds.width / 2;
			  break;

			case 2:
			  isTopAnchored = true;
			  this.bounds.left += this.bounds.height / 2;
			  break;
		}

		// Bits 4 and 8 set the vertical place: 0 above, 4 centred, 8 below. Height 15 at y=50 with
		// value 4 gives top 43.
		switch(this.anchor & 12)
		{
			case 0:
			  isTopAnchored = true;
			  this.bounds.top -= this.bounds.height + this.bounds.height / 2;
			  break;

			case 4:
			  this.bounds.top -= this.bounds.height / 2;
			  break;

			case 8:
			  isTopAnchored = true;
			  this.bounds.top += this.bounds.height / 2;
			  break;
		}

		int outlineColor;
		int textColor;

		// Focus overrides the theme. Otherwise style 0 picks one colour pair and any other style
		// picks the other.
		if(focused)
		{
			outlineColor = 16711680;
			textColor = 13684944;

		}else if(ThemeSettings.style == 0)
		{
			outlineColor = 0;
			textColor = 13684944;

		}else
		{
			outlineColor = 16777215;
			textColor = 4210752;
		}


		// The first colour draws the square's border and four offset copies of the text. The
		// second colour then fills the square and draws the text on top, which gives the outline.
		g.setColor(textColor);

		if(isTopAnchored)
		{
			// The square is height/5 on a side, centred on the point: height 15 gives a 3-pixel
			// fill at x-1 with a 4-pixel frame around it.
			g.drawRect(markerXY.x - this.bounds.height / 10 - 1,markerXY.y - this.bounds.height / 10 - 1,this.bounds.height / 5 + 1 ,this.bounds.height / 5 + 1);
		}

		// text outline
		g.drawString(this.label,this.bounds.left - 1,this.bounds.top,Graphics.TOP | Graphics.LEFT);
		g.drawString(this.label,this.bounds.left + 1,this.bounds.top,Graphics.TOP | Graphics.LEFT);
		g.drawString(this.label,this.bounds.left,this.bounds.top - 1,Graphics.TOP | Graphics.LEFT);
		g.drawString(this.label,this.bounds.left,this.bounds.top + 1,Graphics.TOP | Graphics.LEFT);

		g.setColor(outlineColor);

		if(isTopAnchored)
		{
			g.fillRect(markerXY.x - this.bounds.height / 10,markerXY.y - this.bounds.height / 10,this.bounds.height / 5 ,this.bounds.height / 5);
		}

		// text
		g.drawString(this.label,this.bounds.left,this.bounds.top,Graphics.TOP | Graphics.LEFT);

	}

	public final boolean contains(int screenX, int screenY)
	{
		return this.bounds.contains(screenX,screenY);
	}

	private int anchor = 6;
	public GpsWaypoint poi;
	
	private IntRect bounds = null;
    private MapModel mapStore = GameApp.getSkinModel();
}
