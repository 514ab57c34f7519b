/*
 * A horizontal strip of TabItem children. setBoundsRect lays the tabs out left to right; each is
 * as wide as its text plus 15 pixels and as tall as the bar. Left and right keys move focus to the
 * neighbouring tab, stopping at either end. Every other key is passed to the parent.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TabBar extends Widget {

	int selectedIndex = -1;
	
	final void addTab( String u, boolean sel ) {
		onSetVisible(new TabItem(u), false);
		// The first tab added sets selectedIndex to 0. Later tabs leave the selection unchanged.
		if( selectedIndex == -1) {
			selectedIndex = 0;
 		}
	}
	
	public final void paintSelf(Graphics g) {
		if( isFocused() ) {
			g.setColor(0xff0000);
			g.drawRect(bounds.left, bounds.top, bounds.width, bounds.height);
		}
		super.paintSelf(g);
	}

	public final TabItem getTab(int idx) {
		return(TabItem) children.elementAt( idx);
	}

	public final void selectTab( TabItem tab )
	{
		if( children != null && children.size() > 0) {
			for( int i=0; i<children.size(); ++i )
				if( ((TabItem)children.elementAt(i) ) == tab ) {
					selectedIndex = i;
				}
		}
	}
	
	public final void setSelectedIndex(int idx) {
		if( children != null && children.size() > 0) {
			// Out-of-range indices are clamped. With 3 tabs, 5 becomes 2 and -1 becomes 0. With no
			// tabs, nothing changes.
			if( idx < 0 ) idx=0;
			else if( idx >= children.size()) idx = children.size()-1;
			selectedIndex = idx;
		}
	}

	public final boolean isKeyHeld( int key ) {
		super.reset();

		int t = selectedIndex;

		if( key == KeyMap.leftKey ) {
			if (t > 0) {
				--t;
			}
			// Only focus moves here. TabItem.onShowAll updates selectedIndex through selectTab.
			unfocusChild(getTab(t));
		} else if( key == KeyMap.rightKey ) {
			int l = children.size();
			if (t < l - 1) {
				++t;
			}
			unfocusChild(getTab(t));
		} else {
    		return parent.isKeyHeld(key);
		}
		return true;
	}
	
	final IntRect getSelectedContent ( ) {
		return getTab( selectedIndex).bounds;
	}

	public final void setBoundsRect(int l, int t, int w, int h) {
		int vx =l;
		this.bounds.setBounds(l, t, w, h);
		Object itr;
		for( int i = 0; i< children.size(); ++i ) {
			itr = children.elementAt(i);
			Font font = GameApp.getFont();
			int tw = font.stringWidth(((Widget)itr).text)+15;
			((Widget)itr).setBoundsRect(vx, t, tw, h);
			vx += tw;
		}
	}
}
