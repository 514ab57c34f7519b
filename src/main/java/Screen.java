/*
 * Page contract pairing an LCDUI Displayable with show, hide, pause and destroy hooks.
 */
import javax.microedition.lcdui.Displayable;

public interface Screen extends ItemCounter{
	Displayable getDisplayable() ;
	void onShow();
	void onHide();
	void onPause();
	void onDestroy();
	int getCount();
}
