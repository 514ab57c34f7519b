/*
 * Modal text dialog: showTextDialog pushes it, then runLoop blocks the caller, polling every 200
 * ms until onCommand sets closed, and returns result (1 for the confirm button, 0 otherwise). The
 * text is wrapped into lines lazily, either on the first paint or on a size change. topLine
 * selects the first visible line, and scrollOffset shifts lines by pixels while a pointer drag is
 * in progress. Key presses and pointer release scroll in whole lines, clamped to the text length.
 * As a NetworkListener, it can also replace its text and title from a server reply.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextDialog extends TitleBarScreen implements NetworkListener{
	public String text;
	public Font textFont;
	public int lineHeight;

	public Vector lines = null;
	public int result = 0;
	
	public int topLine = 0;
	public int scrollOffset = 0;
	public boolean closed = false;
	/**
	 * Long.MAX_VALUE means no countdown; paintContent draws the seconds only when this has been
	 * set by a timed runLoop.
	 */
	public long remainingMillis = Long.MAX_VALUE;
	public boolean allowBack = false;
	
	/**
	 * Pointer position from the last press, or from the last horizontal drag step; -1 until a
	 * press happens.
	 */
	public int pointerX = -1, pointerY = -1;

	public static int showTextDialog(ScreenHost parent, String title,
			String message, int mode, int waitTime) {
		TextDialog dialog = new TextDialog(parent, title,
				message, mode);
		AppController.pushScreen(dialog);
		dialog.runLoop(waitTime);
		return dialog.result;
	}
	
	public TextDialog(ScreenHost parent, String title, String text, int mode) {
		// A null or empty title is replaced by a default caption; AppController.font must be set
		// beforehand, because its height is read here.
		super((title == null || "".equals(title)) ? "信息" : title, parent);

		this.textFont = AppController.font;
		this.lineHeight = textFont.getHeight();
		this.setText(text);
		
		super.menuButton.setText(" 确定 ");
		super.backButton.setText(" 取消 ");
		
		setFullScreenMode(true);
		
		(this).setScrollBarVisible(true);
	}
	
	// Blocks until the dialog is closed; with a positive waitTime it cancels itself when the time runs out.
	private void runLoop(int waitTime) {
		long begin = System.currentTimeMillis();
		while (!closed) {
			if (waitTime > 0) {
				// Milliseconds left of waitTime: with waitTime 5000 and 1200 ms elapsed this is
				// 3800, painted as "3". Once it reaches 0 the back command closes the dialog; with
				// waitTime 0 or less the dialog waits for a key without limit.
				remainingMillis = waitTime - System.currentTimeMillis() + begin;
				((GameView)this).requestRepaint();
				if (remainingMillis <= 0)
					onCommand(super.backButton);
			}
			((GameView)this).refresh();
			reset();
			((GameView)this).repaint();
			try {
				Thread.sleep(200);
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public final void onSizeChanged(int w, int h) {
		super.onSizeChanged(w, h);
		if (text != null) {
			// Rewraps to the content area width minus 15 and updates the scroll bar, while keeping
			// the current topLine.
			this.lines = CommonUtils.wrapTextToWidth(this.text, this.textFont,
					super.area.width - 15);
			int items = super.area.height / this.textFont.getHeight();
			super.scrollBar.setScrollRange(this.topLine, items, this.lines.size());
		}
	}
	
	private void setText(String text){
		this.text = text;
		this.lines = null;
	}
	
	public final void paintContent(Graphics g) {
		try{
			super.paintContent(g);
			// While dragging, clipping to the content area stops shifted lines from drawing over
			// the title bar.
			if (this.scrollOffset == 0)
				g.setClip(0, 0, ((Displayable) this).getWidth(), ((Displayable) this).getHeight());
			else
				g.setClip(super.area.left, super.area.top, super.area.width,
						super.area.height);
			g.setColor(0, 0, 0);
	
			Vector lines = this.lines;
			int items = super.area.height / this.textFont.getHeight();
			// The lazy wrap after setText uses the full screen width minus 15 and restarts at the
			// top line.
			if (this.text != null && this.lines == null) {
				this.lines = CommonUtils.wrapTextToWidth(this.text, this.textFont,
						((Displayable) this).getWidth() - 15);
				lines = this.lines;
				this.topLine = 0;
				super.scrollBar.setScrollRange(this.topLine, items, this.lines.size());
			}
	
			if (lines != null) {
				// Draws at most one screenful of lines from topLine, stopping early at the end of
				// the text.
				for(int i =0; i< items && (lines.size() > (this.topLine +i)); i++)
					g.drawString((String)lines.elementAt(this.topLine +
					i), 0, super.area.top +	this.scrollOffset + i *
					this.textFont.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
	
			if (this.remainingMillis != Long.MAX_VALUE)
				g.drawString(String.valueOf(this.remainingMillis / 1000), ((Displayable) this)
						.getWidth() / 2, ((Displayable) this).getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
		}catch(Exception ex){ex.printStackTrace();}
	}
	
	public final boolean isPlaying() {
		return true;
	}

	public final boolean isOverRight(int x, int y) {
		pointerX = x;
		pointerY = y;
		return true;
	}

	public final boolean isOverLeft(int x, int y) {
		// Drag handling: a mostly horizontal move only updates pointerX, while a mostly vertical
		// move sets the pixel shift relative to the press point.
		if (Math.abs(x - pointerX) > Math.abs(y -pointerY))
			pointerX = x;
		else
			this.scrollOffset = y - pointerY;
		((GameView)this).requestRepaint();
		return true;
	}

	public final boolean isOverTop(int x, int y) {
		if (Math.abs(x - pointerX) <= Math.abs(y -pointerY))
		{
			int topOffset = pointerY - y;
			// Rounds the drag to the nearest whole line, with division truncating toward zero:
			// with lineHeight 20, a 30 px upward drag gives (30+10)/20 = 2 lines and a 30 px
			// downward drag gives (-30-10)/20 = -2.
			int lineDelta = (topOffset > 0) ? (topOffset + this.lineHeight / 2)
					/ lineHeight : (topOffset - this.lineHeight / 2)
					/ lineHeight;
			this.topLine = this.topLine + lineDelta;
			Vector lines = this.lines;
			int items = super.area.height / this.textFont.getHeight();
			// Clamped to [0, lines.size() - items]; when the text is shorter than the view, the
			// second check leaves topLine at 0.
			if (this.topLine + items > lines.size())
				this.topLine = lines.size() - items;
			if (this.topLine < 0)
				this.topLine = 0;
			super.scrollBar.offset = this.topLine;
		}
		this.scrollOffset = 0;
		((GameView)this).requestRepaint();
		return true;
	}

	public final void reset() {
	}

	public final void onCommand(Action cmd) {
		// Only the confirm button sets result to 1. The parent screen is restored before the
		// superclass handler runs, and closed ends runLoop.
		if (cmd == super.menuButton)
			result = 1;
		if (super.parent != null)
			AppController.pushScreen(super.parent);
		super.onCommand(cmd);
		closed = true;
	}

	public final void setState(int keyCode) {
		if ((keyCode == KeyCodes.leftMenuKey) || (keyCode == KeyCodes.enterKey)) {
			this.onCommand(super.menuButton);
		}else if (keyCode == KeyCodes.rightMenuKey) {
			this.onCommand(super.backButton);
		}else if(keyCode == KeyCodes.upKey){
			scrollBy(-(this.lineHeight));
		}else if(keyCode == KeyCodes.downKey){
			scrollBy(this.lineHeight);
		}else {
			// Any other key cancels the dialog only when allowBack is set; otherwise it is
			// ignored.
			if(this.allowBack)
				this.onCommand(super.backButton);
		}
	}

	private void scrollBy(int offset) {
		if (this.lines == null)
			return;
		// Up and down keys pass exactly one lineHeight, which the rounding turns into one line.
		int lineDelta = (offset > 0) ? (offset + this.lineHeight / 2)
				/ lineHeight : (offset - this.lineHeight / 2)
				/ lineHeight;
		this.topLine = this.topLine + lineDelta;
		Vector lines = this.lines;
		int items = super.area.height / this.textFont.getHeight();
		if (this.topLine + items > lines.size())
			this.topLine = lines.size() - items;
		if (this.topLine < 0)
			this.topLine = 0;
		super.scrollBar.offset = this.topLine;
		((GameView)this).requestRepaint();
	}
	
	public final void onResponse(HttpRequest req) {
		if(req.success){
			// A reply whose first field is "0" appends the second field to the title and shows the
			// third field. Any other reply shows its second field. setText clears lines so the
			// next paint rewraps the text.
			Vector args = CommonUtils.parseStringList(req.data);
			if("0".equals((String)args.elementAt(0))){
				super.title = super.title +"-" + (String)args.elementAt(1) ;
				this.setText((String)args.elementAt(2));
			}else
				this.setText((String)args.elementAt(1));
		}
		else{
			this.setText("网络连接失败！");
		}
		((GameView)this).requestRepaint();
	}

}
