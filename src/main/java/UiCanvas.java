/*
 * Root canvas that keeps a bottom-to-top list of shown widgets and a stack of forms, paints them,
 * and routes key and pointer input to the focused handler or to the widget under the pointer. The
 * platform input callbacks turn input into typed messages, which are queued in events or
 * dispatched at once depending on queueEvents. tick drains the queue, detects resizes, fires long
 * presses and drives software key repeat. onDestroy calls tick, checks focus, updates widget trees
 * and picks up the status message. reset only sets the dirty flag; onShow draws and flushes when
 * that flag is set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// 游戏画布基类

public abstract class UiCanvas extends GameCanvas implements Ticker, 
		Screen, CanvasHandler, KeyEventListener {
	private ItemCounter rootForm = null;
	/**
	 * Pending input messages, filled by the input callbacks and emptied in order by tick.
	 */
	MessageQueue events = new MessageQueue();
	/**
	 * Handler that receives key and action messages; getFocused treats null as the canvas itself.
	 */
	CanvasHandler focused = this;
	private Vector views = new Vector();// 从下到上，只包括Widget
	/**
	 * Forms in display order, with the last element on top. When not empty, it is painted instead
	 * of views and is hit-tested first.
	 */
	private Vector formStack = new Vector();
	/**
	 * Created only when the platform sends no repeat events; tick then synthesizes arrow-key
	 * repeats from it.
	 */
	private PlaybackState repeatTimer = null;
	/**
	 * Set by reset and cleared by onShow once it has a Graphics to draw with.
	 */
	private boolean dirty = false;
	public IntRect bounds = new IntRect(0, 0, 0, 0);
	private String message = null;
	/**
	 * Returned by getCount while no form lies above the canvas.
	 */
	private int maxHeight = Integer.MAX_VALUE;
	/**
	 * Target hit-tested at press time; later pointer messages are compared with it or sent to it.
	 */
	private CanvasHandler pressedView = null;
	/**
	 * Nonzero only while a press may still turn into a long press or a click.
	 */
	private long pressTime = 0L;
	private int pressX = 0;
	private int pressY = 0;
	private long lastMoveTime = System.currentTimeMillis();
	/**
	 * Drag speed in pixels per second, sampled in pointerDragged and zeroed on press.
	 */
	public int dragSpeedX = 0, dragSpeedY = 0;
	private int lastDragX = 0, lastDragY = 0;
	private boolean dragging = false;
	private boolean longPressEnabled = true;
	
	public int gap = 5;
	public int messageY = 0;
	private int showFrames = 0;// 剩余的强制重绘帧数
	
	private boolean queueEvents = true;
	/**
	 * When true, position-based messages go straight to the focused handler instead of the widget
	 * under the point.
	 */
	private boolean directDispatch = false;
	/**
	 * Right-menu-key repeats since the last keyPressed; the first one stamps repeatStart.
	 */
	private int repeatCount = 0;
	private long repeatStart = 0L;
	/**
	 * Makes each long-hold action fire once until the next key press or release.
	 */
	private boolean repeatHandled = false;
	
	/**
	 * GameApp.updateCount at the last speed sample, allowing at most one sample per count.
	 */
	private int lastDragStamp = 0;

	public final int getState() {
		return 1;
	}

	public final void setQueueEvents(boolean queue) {
		queueEvents = queue;
	}

	public final void setDirectDispatch(boolean direct) {
		directDispatch = direct;
	}

	public final int getCount() {
		ItemCounter top;

		// getTopForm returns the canvas itself when the stack is empty, so only a real form is
		// asked.
		if ((top = getTopForm()) != null && top != this) {
			return top.getCount();
		}

		return maxHeight;
	}

	private CanvasHandler findViewAt(int x, int y) {
		Widget view;
		CanvasHandler hit = null;

		// Forms are searched from top to bottom before the plain view list. When no widget claims
		// the point, the canvas itself is the target, so the result is never null.
		if (formStack.size() > 0) {
			for (int idx = formStack.size() - 1; idx >= 0; --idx) {
				view = (Widget) formStack.elementAt(idx);

				if ((hit = view.findChildAt(x, y)) != null) {
					return hit;
				}
			}
		}

		for (int idx = views.size() - 1; idx >= 0; --idx) {
			view = (Widget) views.elementAt(idx);

			if ((hit = view.findChildAt(x, y)) != null) {
				return hit;
			}
		}

		return this;
	}

	public final CanvasHandler getFocused() {
		if (focused == null) {
			focused = this;
		}

		return focused;
	}

	public final ItemCounter getTopForm() {
		return formStack.size() == 0 ? this : (ItemCounter) formStack
				.lastElement();
	}

	public final ItemCounter formBelow(ItemCounter form) {
		if (formStack.size() == 0)
			return null;

		// Returns the topmost entry other than form. For a stack [A, B, C], formBelow(C) gives B,
		// but formBelow(B) gives C.
		for (int i = formStack.size() - 1; i >= 0; --i) {
			if (form != formStack.elementAt(i))
				return (ItemCounter) formStack.elementAt(i);
		}

		return null;
	}

	public void layoutForms(int width, int height) {
		ItemCounter form;

		// Every form is stretched to the full canvas size.
		for (int idx = 0; idx < formStack.size(); ++idx) {
			((Widget) (form = (ItemCounter) formStack.elementAt(idx)))
					.setBoundsRect(0, 0, width, height);
		}
	}

	public final void reset() {
		// Flags a redraw for the next onShow and sets GameApp.restarted.
		GameApp.restarted = true;
		dirty = true;
	}

	@Override
	public final boolean onPointerPressed(int x, int y) {
		return false;
	}

	public final void setFocused(CanvasHandler target) {
		CanvasHandler previous;
		int i;
		CanvasHandler current;
		CanvasHandler node;
		// A null target means the canvas. Asking for the current focus returns early, so no hide
		// or show callbacks fire.
		if (target == null) {
			target = this;
		}

		if (target == focused) {
			return;
		}

		previous = focused;

		// 创建新路径队列
		if (target != this && target != null) {
			Vector path = new Vector();

			// Collects target and its ancestors up to, but not including, the first one that is
			// also an ancestor of the previous focus.
			for (node = target; node != null; node = node.getParent()) {
				i = 0;

				for (current = previous; current != null; current = current
						.getParent()) {
					if (current == node) {
						i = 1;
						break;
					}
				}

				if (i != 0) {
					break;
				}

				path.addElement(node);
			}

			for (current = previous; node != current && current != null; current = current
					.getParent()) {
				;
			}

			for (i = path.size() - 1; i >= 0; --i) {
				path.elementAt(i);
			}
		} else if (previous != this) {
			for (node = previous; node != null && node != this; node = node
					.getParent()) {
				;
			}
		}

		focused = target;

		// The old focus gets onHideAll after focus has moved. When the target is the canvas and
		// forms exist, the canvas's own onShowAll refocuses the top form, so focus ends there.
		previous.onHideAll();
		target.onShowAll();
	}

	/**
	 * Moves view to the bottom of the stack; if it was on top, the entry below is shown first,
	 * which moves that entry to the top and focuses it.
	 */
	public final void bringToFront(Widget view) {
		if (formStack.size() > 1) {
			// For [A, B, C], bringToFront(C) first shows B, giving [A, C, B], then moves C to the
			// bottom, giving [C, A, B].
			if (formStack.lastElement() == view) {
				showView((Widget) formStack.elementAt(formStack.size() - 2));
			}

			if (formStack.firstElement() != view) {
				formStack.removeElement(view);
				formStack.insertElementAt(view, 0);
			}
		}
	}

	public final void showView(Widget view) {
		boolean showing = false;

		// A view already shown is only raised to the top of views; a new one is attached to this
		// canvas first.
		if (views.contains(view)) {// 已显示过
			views.removeElement(view);
			views.addElement(view);
		} else {
			showing = true;
			view.setRoot(this);
			views.addElement(view);
		}

		// The view then takes focus and moves to the top of the form stack. Only a newly attached
		// view gets its onHide call.
		setFocused(view);
		formStack.removeElement(view);
		formStack.addElement(view);

		if (showing)
		{
			view.onHide();
		}
	}

	public final void onSetVisible(Widget view, boolean show) {
		// Adds a widget to views without touching the form stack. A widget already present only
		// takes focus, and only when show is true.
		if (views.contains(view)) {
			if (show && focused != view) {
				setFocused(view);
			}

			return;
		}

		view.setRoot(this);
		views.addElement(view);

		if (show) {
			setFocused(view);
		}

		view.onHide();
	}

	public final boolean attachTo(CanvasHandler target) {
		return false;
	}

	public final void removeView(Widget view) {
		if (views.contains(view) || formStack.contains(view)) {
			views.removeElement(view);
			formStack.removeElement(view);

			// Focus leaves the removed view, or a handler for which attachTo(view) is true, and
			// goes to the new top form or to the canvas.
			if (focused == view || focused.attachTo(view)) {
				if (formStack.size() > 0) {
					setFocused((CanvasHandler) formStack.lastElement());
				} else {
					setFocused(this);
				}
			}

			view.setRoot((UiCanvas) null);
			reset();
			// Redraw is requested and Widget.resetAll is called. A view found on neither list ends
			// in GameApp.hookStop instead.
			Widget.resetAll();
			return;
		}

		new StringBuffer("Not exist View ").append(view).toString();
		GameApp.hookStop();
	}

	public final void onShow() {
		if (!isShown()) {
			return;
		}

		if (dirty) {
			Graphics graphics;
			// dirty is cleared only after a Graphics is obtained, so a failed attempt is retried
			// on the next call.
			if ((graphics = getGraphics()) == null) {
				return;
			}

			long now = GameApp.startMillis;
			Widget view;
			dirty = false;

			// When forms exist only the stack is painted, bottom form first; views are painted
			// only when the stack is empty.
			if (formStack.size() > 0) {
				for (int i = 0; i < formStack.size(); ++i) {
					(view = (Widget) formStack.elementAt(i)).paintSelf(graphics);
					view.paintChildren(graphics);
				}
			} else {
				for (int i = 0; i < views.size(); ++i) {
					(view = (Widget) views.elementAt(i)).paintSelf(graphics);
					view.paintChildren(graphics);
				}
			}

			if (message != null) {
				Font font = GameApp.getFont();
				graphics.setFont(font);
				graphics.setColor(0, 0, 0);

				// A message at least as wide as the canvas is wrapped, drawn left-aligned at gap,
				// and moved up to fit. With a 16 px font, three lines, messageY 300 and height
				// 320, 300 + 48 > 320, so drawing starts at 272. A narrower message is centred at
				// messageY.
				if (font.stringWidth(message) >= getWidth()) {
					Vector lines = Utils
							.wrapText(message, font, getWidth());
					int lineY = messageY;

					if (messageY + font.getHeight() * lines.size() > getHeight()) {
						lineY = getHeight() - font.getHeight() * lines.size();
					}

					for (int i = 0; i < lines.size(); ++i) {
						Utils.drawStringWithBorder(graphics,
								(String) lines.elementAt(i), gap, lineY
										+ font.getHeight() * i, Graphics.TOP | Graphics.LEFT,
								-1327693860, 0, 0xFFFFFFFF);
					}
				} else {
					Utils
							.drawStringWithBorder(graphics, message,
									getWidth() / 2, messageY, Graphics.TOP | Graphics.HCENTER, -2293796,
									0, 0xFFFFFFFF);
				}
			}

			int width = getWidth();
			int x;
			int level;
			// With sound settings present, the right 20 px hold a level gauge whose fill is level
			// * 15 / 100 px. A level of 100 fills all 15 px inside the 16 px box; 60 fills 9.
			if (GameApp.soundSettings != null) {
				width -= 20;

				if ((level = GameApp.soundSettings.getLevel()) > 0) {
					x = width;
					graphics.setColor(0);
					graphics.drawRect(x, 5, 16, 7);
					graphics.drawRect(x + 16, 7, 2, 3);
					graphics.setColor(0x505050);
					graphics.fillRect(x + 1, 6, (level * 15) / 100, 6);
				}
			}

			// The network indicator sits 18 px left of that. It shows red crossed strokes when the
			// network is unavailable; otherwise blue strokes are chosen by the media player's
			// priority for 0 and drawn only for values 1 to 3.
			x = width - 18;

			if (!GameApp.isNetworkAvailable()) {
				graphics.setColor(0xFF0000);
				graphics.drawLine(x, 7, x + 12, 7);
				graphics.drawLine(x, 6, x + 12, 6);
				graphics.drawLine(x, 9, x + 12, 9);
				graphics.drawLine(x, 10, x + 12, 10);
				graphics.drawLine(x + 3, 3, x + 8, 13);
				graphics.drawLine(x + 4, 3, x + 9, 13);
			} else {
				level = GameApp.getMediaPlayer().getPriorityOf(0);
				graphics.setColor(255);

				if (level == 1 || level == 2 || level == 3) {
					graphics.drawLine(x, 7, x + 12, 7);
					graphics.drawLine(x, 6, x + 12, 6);

					if (level == 2) {
						graphics.drawLine(x + 12 - 3, 4, x + 12, 7);
						graphics.drawLine(x + 12 - 3, 3, x + 12, 6);
					} else if (level == 3) {
						graphics.drawLine(x + 3, 4, x, 7);
						graphics.drawLine(x + 3, 3, x, 6);
					}
				}
			}

			// Pushes the off-screen buffer to the display; nothing is flushed when the canvas was
			// not dirty.
			flushGraphics();
		}
	}

	public final void onHide() {
		if (focused != null) {
			focused.onShowAll();
		} else {
			onShowAll();
		}
	}

	public final void onHideAll() {
	}

	private static Vector collectChain(CanvasHandler node) {
		// Lists node and its ancestors, nearest first.
		Vector vector = new Vector();

		while (node != null) {
			vector.addElement(node);
			node = node.getParent();
		}

		return vector;
	}

	@Override
	public final void onShowAll() {
		// Refocuses the top form, if any, and requests a redraw.
		if (formStack.size() > 0) {
			setFocused((CanvasHandler) formStack.lastElement());
		}

		reset();
	}

	public final void onPause() {
		if (focused != null) {
			focused.onHideAll();
		} else {
			onHideAll();
		}
	}

	public final void onDestroy() {
		// Queued input is handled first. Focus is then checked against the top form before each
		// view's tree is updated.
		tick();
		validateFocus();

		for (int idx = 0; idx < views.size(); ++idx) {
			((Widget) views.elementAt(idx)).updateTree();
		}

		String newMessage;

		// Any change of the status message, including to or from null, requests a redraw; an equal
		// message does not.
		if ((newMessage = GameApp.getMessage()) == null) {
			if (message != null) {
				message = newMessage;
				reset();
			}
		} else if (!newMessage.equals(message)) {
			message = newMessage;
			reset();
		}
	}

	public final void validateFocus() {
		if (formStack.size() > 0) {
			Widget top = (Widget) formStack.lastElement();

			// A canvas or null focus moves to the top form. A focus outside the top form that
			// attachTo does not accept is only logged.
			if (focused == this || focused == null) {
				setFocused(top);
			} else if (focused != top && !focused.attachTo(top)) {
				System.out.println(new StringBuffer("UIForm onUpdateUI ")
						.append(focused).append(" ").append(top).append(" ")
						.append(focused.getParent()).append(" ").append(
								((Widget) focused).getRoot()).toString());
			}
		}
	}

	public final boolean onUpdate() {
		return false;
	}

	public final CanvasHandler getParent() {
		return null;
	}

	public final CanvasHandler findParentOf(CanvasHandler node) {
		CanvasHandler current = focused;

		// Walks up from the focused handler and returns the first handler that is node or whose
		// parent is node. If node lies above the focus, that is its child on the chain. The result
		// is null when node is not on the chain.
		while (current != null) {
			if (current == node || current.getParent() == node) {
				return current;
			}

			current = current.getParent();
		}

		return null;
	}

	public final Displayable getDisplayable() {
		return this;
	}

	public final void drawNow() {
		onShow();
	}

	/**
	 * Drawing is done by onShow through getGraphics and flushGraphics; here the off-screen buffer
	 * is copied to the display, which is how flushGraphics reaches the screen.
	 */
	public final void paint(Graphics graphics) {
		super.paint(graphics);
	}

	public final void tick() {
		System.currentTimeMillis();

		// After showNotify, each of the next five ticks requests a redraw.
		if (showFrames > 0) {
			--showFrames;
			reset();
		}

		int width = getWidth();
		int height = getHeight();
		int w = width;
		int h = height;

		// A size change re-lays out every form. A 640 x 640 screen on a platform whose name starts
		// with Palm is laid out as 320 x 320.
		if (bounds.width != w || bounds.height != h) {
			if (w == 640 && h == 640 && GameApp.getPlatform().startsWith("Palm")) {
				w = 320;
				h = 320;
			}

			bounds.width = w;
			bounds.height = h;

			layoutForms(w, h);
			reset();
		}

		if (longPressEnabled) {
			// A press held over 1200 ms without release or drag start queues a type 9 message at
			// the press point and clears the press. The release then sends no type 8, and its type
			// 6 matches no target unless dispatch is direct.
			if (pressTime != 0L
					&& GameApp.startMillis - pressTime > 1200L) {
				events.push(new ItemMessage(9, pressX,
						pressY, pressedView));
				dragging = false;
				pressedView = null;
				pressTime = 0L;
			}
		}

		// Software repeat for a held key: the first 500 ms only arm it, then a type 4 message for
		// an arrow key code is pushed every 200 ms. The first message thus comes just over 700 ms
		// after the stored timestamp. Non-arrow codes push nothing but still restart the interval.
		if (repeatTimer != null && repeatTimer.paused) {
			PlaybackState repeat = repeatTimer;
			long current = GameApp.startMillis;

			if (!repeat.dirty) {
				if (current - repeat.timestamp > 500L) {
					repeat.dirty = true;
					repeat.timestamp = current;
				}
			} else if (current - repeat.timestamp > 200L) {
				if (repeat.retryCount == KeyMap.leftKey) {
					repeat.config.push(new ValueMessage(4,
							KeyMap.leftKey));
				} else if (repeat.retryCount == KeyMap.upKey) {
					repeat.config.push(new ValueMessage(4,
							KeyMap.upKey));
				} else if (repeat.retryCount == KeyMap.rightKey) {
					repeat.config.push(new ValueMessage(4,
							KeyMap.rightKey));
				} else if (repeat.retryCount == KeyMap.downKey) {
					repeat.config.push(new ValueMessage(4,
							KeyMap.downKey));
				}

				repeat.timestamp = current;
				GameApp.markStart();
			}
		}

		CanvasMessage[] list = events.poll();
		CanvasHandler focusedAtStart;
		Vector root = null;
		int i;

		// The focus chain is collected once. If a message changes the focus, the rest of the batch
		// is not dispatched and software repeat is stopped.
		if (list != null) {
			focusedAtStart = focused;
			root = collectChain(focused);

			for (i = 0; i < list.length; ++i) {
				if (focusedAtStart != focused) {
					if (repeatTimer != null) {
						repeatTimer.reset();
						return;
					}

					return;
				}

				dispatchEvent(root, list[i]);
			}

			return;
		}
	}

	private void dispatchEvent(Vector chain, CanvasMessage msg) {
		if (directDispatch) {
			if (chain == null) {
				chain = collectChain(focused);
			}

			for (int i = chain.size() - 1; i >= 0; --i) {
				chain.elementAt(i);
			}
		}

		// In direct mode, position messages go to this handler. Otherwise they reach the widget
		// under the point only if it is the one recorded at press time.
		CanvasHandler handler = focused == null ? this : focused;
		CanvasHandler target;

		switch (msg.type) {
		// Types 2 and 4, press and repeat, call isKeyHeld on the focus, and type 4 also calls
		// isActive. Type 3, release, calls only isActive.
		case 2: {
			focused.isKeyHeld(((ValueMessage) msg).value);
			break;
		}
		case 3: {
			focused.isActive();
			break;
		}
		case 4: {
			focused.isKeyHeld(((ValueMessage) msg).value);
			focused.isActive();
			break;
		}
		case 5: {
			ItemMessage item = (ItemMessage) msg;

			if (directDispatch) {
				handler.onKeyDown(item.itemId, item.amount);
			} else if ((target = findViewAt(item.itemId, item.amount)) == item.payload) {
				target.onKeyDown(item.itemId, item.amount);
			}

			break;
		}
		case 6: {
			ItemMessage item = (ItemMessage) msg;

			if (directDispatch) {
				handler.onKeyUp(item.itemId, item.amount);
			} else if ((target = findViewAt(item.itemId, item.amount)) == item.payload) {
				target.onKeyUp(item.itemId, item.amount);
			}

			break;
		}
		// Types 7, 11 and 12 go to the current pressedView: 7 for each move while dragging, 11
		// when a drag starts, 12 when a drag ends.
		case 7:
			if (pressedView != null) {
				pressedView.onPointerPressed(((ItemMessage) msg).itemId,
						((ItemMessage) msg).amount);
			}
			break;
		case 8: {
			ItemMessage item = (ItemMessage) msg;

			if (directDispatch) {
				handler.onKeyRepeat(item.itemId, item.amount);
			} else if ((target = findViewAt(item.itemId, item.amount)) == item.payload) {
				target.onKeyRepeat(item.itemId, item.amount);
			}

			break;
		}
		case 9: {
			ItemMessage item = (ItemMessage) msg;

			if (directDispatch) {
				handler.onSoftKey(item.itemId, item.amount);
			} else if ((target = findViewAt(item.itemId, item.amount)) == item.payload) {
				target.onSoftKey(item.itemId, item.amount);
			}

			break;
		}
		case 10: {
			ItemMessage item = (ItemMessage) msg;

			if (directDispatch) {
				handler.onGameKey(item.itemId, item.amount);
			} else if ((target = findViewAt(item.itemId, item.amount)) == item.payload) {
				target.onGameKey(item.itemId, item.amount);
			}

			break;
		}
		case 11:
			pressedView.onPointerReleased(((ItemMessage) msg).itemId,
					((ItemMessage) msg).amount);
			break;
		case 12:
			pressedView.onPointerDragged(((ItemMessage) msg).itemId,
					((ItemMessage) msg).amount);
			break;
		case 13:
			focused.onEvent(0, 0, 0);
			break;
		case 14:
			focused.onAction(((StatusMessage) msg).count,
					((StatusMessage) msg).index);
			break;
		// Type 100 from showNotify drops the press target.
		case 100:
			clearPressedView();
			break;
		default:
			break;
		}

		// Every message except type 14 requests a redraw.
		if (14 != msg.type) {
			reset();
		}
	}

	@Override
	public final void handle(MessageInfo src) {
	}

	public final void showNotify() {
		// The press target is cleared on the next tick, and five redraws are forced.
		events.push(new CanvasMessage(100, null));
		showFrames = 5;
	}

	public final void hideNotify() {
		// Type 101 is queued, and the software repeat is stopped.
		events.push(new CanvasMessage(101, null));

		if (repeatTimer != null) {
			repeatTimer.reset();
		}
	}

	@Override
	public final void keyPressed(int code) {
		// A new press re-arms the long-hold actions in keyRepeated and restarts their repeat
		// count. The first input callback records its thread as GameApp.workerThread.
		repeatHandled = false;
		repeatCount = 0;

		if (GameApp.workerThread == null) {
			GameApp.workerThread = Thread.currentThread();
		}

		GameApp.markStart();
		ValueMessage valueMessage = new ValueMessage(2, code);
		if (queueEvents) {
			events.push(valueMessage);
		} else {
			dispatchEvent(null, valueMessage);
		}

		if (repeatTimer != null) {
			// Software repeat, when present, starts tracking this key code.
			repeatTimer.start(code);
		}
	}

	@Override
	public final void keyReleased(int code) {
		repeatHandled = false;

		if (GameApp.workerThread == null) {
			GameApp.workerThread = Thread.currentThread();
		}

		GameApp.markStart();
		ValueMessage valueMessage = new ValueMessage(3, code);
		if (queueEvents) {
			events.push(valueMessage);
		} else {
			dispatchEvent(null, valueMessage);
		}

		if (repeatTimer != null) {
			repeatTimer.reset();
		}
	}

	public final void keyRepeated(int code) {
		// Holding the right menu key more than 3000 ms after its first repeat calls
		// GameApp.destroyApp once, unless the app is already exiting.
		if (code == KeyMap.rightMenuKey) {
			if (repeatCount == 0) {
				repeatStart = System.currentTimeMillis();
			}

			++repeatCount;

			if (System.currentTimeMillis() - repeatStart > 3000L) {
				if (!GameApp.exiting && !repeatHandled) {
					GameApp.destroyApp();
					repeatHandled = true;
				}
			}

			return;
		}

		// A held left menu key on Android, or enter key on BlackBerry, triggers main-screen menu
		// action 29 once per press.
		if (code == KeyMap.leftMenuKey && GameApp.isAndroid()) {
			if (!repeatHandled) {
				GameApp.mainScreen.onMenuAction(29, null);
				repeatHandled = true;
			}

			return;
		}

		if (code == KeyMap.enterKey && GameApp.isBlackBerry()) {
			if (!repeatHandled) {
				GameApp.mainScreen.onMenuAction(29, null);
				repeatHandled = true;
			}

			return;
		}

		GameApp.markStart();

		// Only the four arrow keys produce repeat messages.
		if (code == KeyMap.leftKey || code == KeyMap.upKey
				|| code == KeyMap.rightKey || code == KeyMap.downKey) {
			ValueMessage valueMessage = new ValueMessage(4, code);
			if (queueEvents) {
				events.push(valueMessage);
			} else {
				dispatchEvent(null, valueMessage);
			}
		}
	}

	@Override
	public final boolean onKeyUp(int x, int y) {
		return false;
	}

	@Override
	public final boolean onKeyDown(int x, int y) {
		return false;
	}

	@Override
	public final boolean onKeyRepeat(int x, int y) {
		// A type 8 message that falls through to the canvas moves focus to the canvas.
		if (getFocused() != this) {
			setFocused(this);
		}

		return true;
	}

	@Override
	public final boolean onSoftKey(int x, int y) {
		return true;
	}

	@Override
	public final boolean onGameKey(int x, int y) {
		return true;
	}

	@Override
	public final boolean onEvent(int type, int arg1, int arg2) {
		return false;
	}

	@Override
	public final boolean onAction(int x, int y) {
		return false;
	}

	@Override
	public final boolean isActive() {
		return true;
	}

	@Override
	public final boolean isKeyHeld(int code) {
		return true;
	}

	public final void pointerDragged(int dragX, int dragY) {
		if (GameApp.workerThread == null) {
			GameApp.workerThread = Thread.currentThread();
		}

		if (GameApp.isTimedOut()) {
			return;
		}

		GameApp.markStart();

		// A drag starts only after the pointer leaves a square of two thirds of the font height
		// around the press point, for example 10 px for a 15 px font. Moving that far also cancels
		// the long press.
		if (!dragging) {
			int threshold = GameApp.font.getHeight() * 2 / 3;

			if (pressedView != null) {
				if (Math.abs(dragX - pressX) > threshold || Math.abs(dragY - pressY) > threshold) {
					pressTime = 0;
					// Walks up from the press target to the first handler whose onUpdate accepts
					// the drag and sends it a type 11 with the press point. If none accepts,
					// pressedView ends null.
					while (pressedView != null) {
						if (pressedView.onUpdate()) {
							dragging = true;
							ItemMessage item = new ItemMessage(
									11, pressX, pressY,
									pressedView);
							if (queueEvents) {
								events.push(item);
							} else {
								dispatchEvent(null, item);
							}
							break;
						} else {
							pressedView = pressedView.getParent();
						}
					}
				}
			}
		} else {
			// During a drag every move becomes a type 7 message, always queued.
			events.push(new ItemMessage(7, dragX,
					dragY, pressedView));
		}

		long now = 0L;
		// 计算拖动速度
		if (GameApp.updateCount > lastDragStamp
				&& (now = System.currentTimeMillis()) > lastMoveTime) {
			lastDragStamp = GameApp.updateCount;
			dragSpeedX = (int) ((dragX - lastDragX) * 1000 / (now - lastMoveTime));
			dragSpeedY = (int) ((dragY - lastDragY) * 1000 / (now - lastMoveTime));
			lastMoveTime = now;
			lastDragX = dragX;
			lastDragY = dragY;
		}
	}

	public final void pointerPressed(int px, int py) {
		if (GameApp.workerThread == null) {
			GameApp.workerThread = Thread.currentThread();
		}

		if (GameApp.isTimedOut()) {
			return;
		}

		GameApp.markStart();
		// The widget hit at press time travels with the message and is remembered for the release
		// and drag checks.
		pressedView = findViewAt(px, py);
		ItemMessage item = new ItemMessage(5, px, py, pressedView);
		if (queueEvents) {
			events.push(item);
		} else {
			dispatchEvent(null, item);
		}
		dragging = false;
		pressTime = GameApp.startMillis;
		pressX = px;
		pressY = py;
		dragSpeedX = 0;
		dragSpeedY = 0;
		lastDragX = px;
		lastDragY = py;
		lastMoveTime = System.currentTimeMillis();
	}

	public final void pointerReleased(int px, int py) {
		if (GameApp.workerThread == null) {
			GameApp.workerThread = Thread.currentThread();
		}

		// While timed out, a release only requests a redraw.
		if (GameApp.isTimedOut()) {
			GameApp.markStart();
			reset();
		} else {
			ItemMessage released;
			GameApp.markStart();

			// A drag ends with type 12. Otherwise type 6 is sent, followed by type 8 while no long
			// press has fired.
			if (dragging) {
				released = new ItemMessage(12, px, py,
						pressedView);
				if (queueEvents) {
					events.push(released);
				} else {
					dispatchEvent(null, released);
				}
			} else {
				released = new ItemMessage(6, px, py,
						pressedView);
				if (queueEvents) {
					events.push(released);
				} else {
					dispatchEvent(null, released);
				}

				if (pressTime != 0L) {
					released = new ItemMessage(8, px, py,
							pressedView);
					if (queueEvents) {
						events.push(released);
					} else {
						dispatchEvent(null, released);
					}
				}
			}

			dragging = false;
			pressTime = 0L;

			// Speed survives only if the last sample is under 100 ms old, so a pause before
			// release leaves zero speed.
			if (System.currentTimeMillis() - lastMoveTime > 100L) {
				dragSpeedX = dragSpeedY = 0;
			}
		}
	}

	public void clearPressedView() {
		pressedView = null;
	}

	@Override
	public final boolean onPointerReleased(int x, int y) {
		return true;
	}

	@Override
	public final boolean onPointerDragged(int x, int y) {
		return true;
	}

	public final void onInit() {
	}

	public UiCanvas() {
		// Passing false keeps key events delivered to keyPressed and the other key callbacks.
		super(false);
		new StatusMessage(14, 0, 0);

		// Software key repeat is used only on platforms that report no repeat events.
		if (!hasRepeatEvents()) {
			repeatTimer = new PlaybackState(this);
		}
	}
}
