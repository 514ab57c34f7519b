import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text dialog with " 确定 " and back. show waits until it closes and return 1 for OK and 0
 * for back or time-out; showAsync and showProgress return at once. As a ResponseListener it shows
 * the reply text of the request it was handed.
 */
public final class MessageBox extends ButtonForm implements ResponseListener {
	public Request pendingRequest = null;
	private String message = null;
	private Vector lines = null;
	private MenuNode okItem = new MenuNode(" 确定 ");
	private int result = 0;
	private int timeout = -1;
	private long deadline = Long.MAX_VALUE;

	public MessageBox(ItemCounter owner, String title, String text, int mode) {
		super((title == null || "".equals(title)) ? "信息" : title, owner);
		// ButtonForm's removeItem is the one that puts the item on the menu.
		removeItem(this.okItem);
		setText(text);
	}

	public static int show(ItemCounter owner, String title, String text, int mode, int timeout) {
		MessageBox box = new MessageBox(owner, title, text, mode);
		box.timeout = timeout;
		GameApp.showPageOnStack(box);
		box.waitClose();
		return box.result;
	}

	/**
	 * OK also launches the action, when one is given.
	 */
	public static int show(ItemCounter owner, String title, String text, int mode, int timeout, LinkAction action) {
		int result = show(owner, title, text, mode, timeout);
		if (result == 1 && action != null) {
			action.launch();
		}
		return result;
	}

	public static int show(String text) {
		return show(null, null, text, 1, -1);
	}

	public static MessageBox showProgress(ItemCounter owner, String title, int mode, int timeout) {
		MessageBox box = new MessageBox(owner, title, "数据处理中，请稍后！", mode);
		box.timeout = timeout;
		GameApp.showPageOnStack(box);
		return box;
	}

	public static void showAsync(ItemCounter owner, String title, String text, int mode, int time) {
		MessageBox box = new MessageBox(owner, title, text, mode);
		box.timeout = time;
		GameApp.showPageOnStack(box);
	}

	/**
	 * Waits while the box is on the canvas. Called from inside the main loop (whose frame count
	 * then stands still), it runs the screen's frames itself, as the loop would.
	 */
	private void waitClose() {
		int frame = GameApp.updateCount;
		while (getRoot() != null && !GameApp.exiting) {
			try {
				Thread.sleep(40);
			} catch (Exception e) {
				GameApp.hookResume();
			}
			if (frame == GameApp.updateCount) {
				GameApp.startMillis = System.currentTimeMillis();
				GameApp.getCanvasManager().resumeCurrent();
				GameApp.getCanvasManager().pauseCurrent();
			}
			frame = GameApp.updateCount;
		}
	}

	private void setText(String text) {
		this.message = (text == null) ? "" : text;
		this.lines = null;
		reset();
	}

	/**
	 * The time-out runs from the first show.
	 */
	public final void onHide() {
		if (this.timeout > 0 && this.deadline == Long.MAX_VALUE) {
			this.deadline = System.currentTimeMillis() + this.timeout;
		}
	}

	public final void touchUpdate() {
		super.touchUpdate();
		if (this.deadline != Long.MAX_VALUE) {
			if (System.currentTimeMillis() >= this.deadline) {
				this.deadline = Long.MAX_VALUE;
				handle(this.backButton);
			} else {
				reset();
			}
		}
	}

	public final void handle(MessageInfo item) {
		if (item == this.okItem) {
			this.result = 1;
			close();
		} else {
			super.handle(item);
		}
	}

	public final boolean isKeyHeld(int code) {
		if (code == KeyMap.enterKey) {
			handle(this.okItem);
			return true;
		}
		return super.isKeyHeld(code);
	}

	/**
	 * Status 0 puts item 1 after the title and shows item 2; another status shows item 1.
	 */
	public final void onResult(Request request) {
		JsonItem reply;
		if (request.sent && (reply = request.getParsedResponse()) != null) {
			if (reply.getIntAt(0) == 0) {
				this.title = this.title + "-" + reply.getStringAt(1);
				setText(reply.getStringAt(2));
			} else {
				setText(reply.getStringAt(1));
			}
		} else {
			setText("网络连接失败！");
		}
		this.pendingRequest = null;
	}

	public final void paintSelf(Graphics g) {
		super.paintSelf(g);
		int lineHeight = this.font.getHeight();
		if (this.lines == null) {
			this.lines = Utils.wrapText(this.message, this.font, this.viewport.width - this.scrollBarWidth - 4);
			this.contentHeight = this.lines.size() * lineHeight;
		}
		g.setClip(this.viewport.left, this.viewport.top, this.viewport.width, this.viewport.height);
		g.setColor(0);
		g.setFont(this.font);
		for (int i = 0; i < this.lines.size(); i++) {
			g.drawString((String) this.lines.elementAt(i), this.viewport.left + 2, this.viewport.top + i * lineHeight - this.scrollOffset, Graphics.TOP | Graphics.LEFT);
		}
		// An upload in progress shows the bytes sent so far.
		if (this.pendingRequest != null && this.pendingRequest.bytesWritten > 0) {
			g.drawString(this.pendingRequest.bytesWritten / 1024 + "K", this.viewport.left + 2, this.viewport.top + this.lines.size() * lineHeight - this.scrollOffset, Graphics.TOP | Graphics.LEFT);
		}
		if (this.deadline != Long.MAX_VALUE) {
			g.drawString(String.valueOf((this.deadline - System.currentTimeMillis()) / 1000 + 1), this.viewport.left + this.viewport.width / 2, this.viewport.top + this.viewport.height, Graphics.BOTTOM | Graphics.HCENTER);
		}
		g.setClip(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height);
	}
}
