/*
 * A scrolling rich-text dialog with two soft-key buttons along its bottom edge. updateButtons
 * collects menu items into a MenuScreen. With one item, the left button takes that item's title
 * and runs it directly; with several, it opens the menu. The left and right menu keys go through
 * handle just as button presses do. The right button closes the dialog through dismiss, which
 * disposes it before showing the listener page.
 */
import javax.microedition.lcdui.Graphics;

public class OptionDialog extends RichText implements ItemCounter
{
	private Button okButton;
	private Button cancelButton;
	private MenuScreen menu;
	
	
	public OptionDialog( String u,String s ){
		super(u, s);
		okButton = new Button( " 确定 ");
		cancelButton = new Button(" 取消 ");
		onSetVisible( okButton, false );
		onSetVisible( cancelButton, false );
		
		menu = new MenuScreen();
		menu.sender = this;
		// The ok button stays hidden until updateButtons adds a menu item.
		okButton.setVisible(false);
	}
	
	public OptionDialog(String u, JsonItem item) {
		super(u, item);
		okButton = new Button( " 确定 ");
		cancelButton = new Button(" 取消 ");
		onSetVisible( okButton, false );
		onSetVisible( cancelButton, false );
		
		menu = new MenuScreen();
		menu.sender = this;
		okButton.setVisible(false);
	}

	public final int getCount() {
		return Integer.MAX_VALUE;
	}
	
	public final void setBoundsRect(int x,int y,int w,int h) {
		super.setBoundsRect(x, y, w, h);
		// Both buttons are one font line plus 4 pixels tall and sit on the dialog's bottom edge,
		// each as wide as its text plus 4 pixels.
		int tw = font.stringWidth(okButton.text)+4;
		okButton.setBoundsRect(x, y+h-font.getHeight()-4, tw, font.getHeight()+4);
		
		tw = font.stringWidth(cancelButton.text)+4;
		// Cancel is right-aligned: its left edge is the dialog's right edge minus its text width
		// and 4 pixels of padding.
		cancelButton.setBoundsRect(x+w-font.stringWidth(cancelButton.text)-4,
				y+h-font.getHeight()-4, tw, 
				font.getHeight()+4);
		// The text viewport and scroll bar are shortened by the button height plus 2, so the
		// content stops above the buttons.
		this.viewport.height -=okButton.bounds.height+2;
		scrollBarRect.height -=okButton.bounds.height+2;		
		menu.setBoundsRect(x, y, w, h);
	}
	
	public final void updateButtons(MenuNode item) {
		menu.getRootNode().addChild(item);
		// The count is taken after the add. With 1 child the button shows that item's title; with
		// more than 1 it shows a generic menu label. The final else is reached only when the root
		// has no children.
		if( menu.getRootNode().getChildCount() == 1 ) {
			okButton.setVisible(true);
			okButton.setText( menu.getRootNode().getChild(0).getTitle() );
		}
		else if ( menu.getRootNode().getChildCount() > 1) {
			okButton.setText(" 菜单 ");
			okButton.setVisible(true);
		} else {
			okButton.setVisible(false);
		}
	}
	public void touchUpdate() {
		super.touchUpdate();
	}
	
	public void handle(MessageInfo lp) {
		if( lp == okButton) {
			
			// With several items the menu is shown so the user can choose. With exactly one, that
			// item is handled at once.
			if( menu.getRootNode().getChildCount() > 1) {
				onSetVisible(menu, true);
			}
			if( menu.getRootNode().getChildCount() == 1) {
				// As the menu does: the item's own sender first, this dialog otherwise.
				MessageInfo item = (MessageInfo)menu.getRootNode().getChild(0);
				( item.sender != null ? item.sender : (WaypointListener)this ).handle( item );
			}
			return;
		}
		if( lp == cancelButton) {
			dismiss();
			return;
		}
	}
	
	public final void dispose() {
		if(getRoot() != null ) {
			requestClose();
		}
		super.dispose();
	}
	
	public final void requestClose() {
		if( canShow() ) {
			super.requestClose();
		}
	}
	
	
	public boolean canShow() {
		return true;
	}
	
	public ItemCounter listener = null;
	/**
	 * Disposes first, then shows the listener page.
	 */
	public final void dismiss() {
		if(canDismiss()) {
			this.dispose();
			if( listener != null ) {
				GameApp.showPageOnStack(listener);
			}
		}
	}

	public boolean canDismiss() {
		return true;
	}
	
	public final boolean isKeyHeld(int keyCode) {
		if(keyCode == KeyMap.leftMenuKey ) {
			handle( (MessageInfo)okButton);
		} else if( keyCode == KeyMap.rightMenuKey ) {
			handle( (MessageInfo) cancelButton);
		} else {
			return super.isKeyHeld(keyCode);
		}
		// After either soft key, the scroll is reset and the key is reported as consumed.
		reset();
		return true;
	}

	public void paintSelf(Graphics g) {
		super.paintSelf(g);
		g.setClip(bounds.left, bounds.top, bounds.width, bounds.height);
	} 
	
}
