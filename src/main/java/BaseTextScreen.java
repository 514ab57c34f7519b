/*
 * Adapts a full-screen LCDUI TextBox that accepts any text to the Screen interface, with empty
 * lifecycle hooks, state 0 and an item count of Integer.MAX_VALUE.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class BaseTextScreen extends TextBox implements Screen{

	public ItemCounter parentScreen = null;
	
	/**
	 * ty is passed to TextBox as the maximum text length.
	 */
	public BaseTextScreen(String title, String text, int ty) {
		super(title, text, ty, TextField.ANY);
	}
	public final Displayable getDisplayable() {return this;}
	public final int getState() { return 0; }
	public final void reset() {}
	public void onHide() {}
	public final void onPause() {}
	public final void onDestroy() {}
	public final void onShow() {}
	public final int getCount() { return Integer.MAX_VALUE; }
	
	/**
	 * Returns through the page stack to parentScreen when one is set, otherwise redisplays the
	 * current page.
	 */
	public final void goBack(){
		if(parentScreen!=null) GameApp.showPageOnStack(parentScreen);
		if(parentScreen!=null){
			GameApp.showPageOnStack(parentScreen);
		}else{
			GameApp.showCurrentPage();
		}
	}
}
