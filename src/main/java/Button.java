/*
 * A clickable text button widget. Its constructor sizes it from the shared application font.
 * paintSelf draws an outline, a focus fill or a solid box depending on focus and enabled state,
 * then centres the label. The enter key and any key repeat both pass the button itself to its
 * parent's handle method, which is how an owning dialog learns which button fired.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Button extends Widget {
	public String text;
	public Font font;
	/**
	 * When true, painting is skipped entirely while GameApp reports a timeout.
	 */
	public boolean hideOnTimeout = false;

	public Button(String s) {
		super(s);
		text = "";
		text = s;
		
		font = GameApp.getFont();
		
		// Buttons start disabled. paintSelf then draws them as a filled box with the text in
		// colour -1, instead of an outlined box with black text.
		enabled = false;
		
		// Height is one and a half font lines. Width is the label plus four padding characters,
		// measured with GameApp.font rather than the font field.
		bounds.height= GameApp.font.getHeight()*3/2;
		bounds.width = GameApp.font.stringWidth(text+"&&&&");
	}

	public final void paintSelf(Graphics g) {
		if( !isVisible() ) return;
		if(  hideOnTimeout && GameApp.isTimedOut() ) return;

    	if( isFocused() ) {
    		g.setColor(0x4040ff);
			g.drawRect(bounds.left, bounds.top, bounds.width, bounds.height);
			g.setColor(11513855);
			g.fillRect(bounds.left+1, bounds.top+1, bounds.width-1, bounds.height-1);
		} else {
			if( enabled ) {
				g.setColor(0x808080);
				g.drawRect(bounds.left, bounds.top, bounds.width, bounds.height);
			} else {
				g.setColor(0x00000);
				g.fillRect(bounds.left, bounds.top, bounds.width, bounds.height);
			}
		}
    	g.setFont(font);
    	int h = font.getHeight();
    	if( enabled ) g.setColor(0);
    	else g.setColor(-1);
    	// With a TOP|HCENTER anchor at the horizontal middle and top at half height minus half the
    	// font height, the text is centred both ways. For example, a box height of 24 and a font
    	// height of 16 put the text top at top+4.
    	g.drawString(text, bounds.left+bounds.width/2,
				bounds.top+bounds.height/2-h/2,
				Graphics.TOP | Graphics.HCENTER);
		super.paintSelf(g);
	}
	
	/**
	 * Every key repeat counts as a press, whatever the keyCode.
	 */
	public final boolean onKeyRepeat(int keyCode, int repeatCount) {
		if( enabled ) unfocusChild(this);
		getParent().handle(this);
		return true;
	}

	public final boolean isKeyHeld( int keyCode ) {
		if( KeyMap.enterKey == keyCode) {
			if( enabled ) unfocusChild(this);
			getParent().handle(this);
			return true;
		} 
		return super.isKeyHeld(keyCode);
	}

	 public final void setText(final String text) {
		 this.text = text;
		 // The padding here is two spaces rather than the constructor's four characters, so the
		 // width changes after a text change.
		 bounds.width = GameApp.font.stringWidth(text+"  ");
	 }
}
