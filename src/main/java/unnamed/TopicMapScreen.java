/*
 * Shows the server's list of subject maps one page at a time. loadTopics clears the list and
 * queues a request tagged 0 for the current page, with this screen as listener. onResponse parses
 * the reply lines into list items. Menu commands 10 to 70 open the selected map, reload, step
 * pages or close the screen. Keys and taps go to the menu while it is active; otherwise they go to
 * the two buttons or to the list. pause also triggers a reload.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 专题地图列表页面
 */
public final class TopicMapScreen extends ItemListScreen implements
		NetworkListener, ActionListener {
	/**
	 * 菜单
	 */
	public Behavior menu = null;
	/**
	 * 菜单按钮
	 */
	public IconButton menuButton = null;
	/**
	 * 返回按钮
	 */
	public IconButton backButton = null;
	/**
	 * Page numbers are zero-based; the title shows page + 1. A successful reply overwrites this
	 * value with the page the server returns.
	 */
	public int page;

	public TopicMapScreen() {
		super("专题地图");
		new Vector();
		page = 0;
		setFullScreenMode(true);
		TreeNode root = new TreeNode(0, "Root", null);
		menu = new Behavior(this, root);
		root.createChild(10, "查看专题");
		root.createChild(40, "刷新本页");
		root.createChild(50, "下一页");
		root.createChild(60, "前一页");
		root.createChild(70, "关闭");
		// These default colors are replaced by the skin's colors when a skin is set.
		int btntxtcor = 0x00ffffff;
		int btnbgcor = 0x0000b400;
		int btnbdcor = 0x00000000;
		if (AppController.skin != null) {
			btnbgcor = AppController.skin.bgColor;
			btntxtcor = AppController.skin.textColor;
			btnbdcor = AppController.skin.borderColor;
		}
		menuButton = new IconButton(1);
		menuButton.setLabel(" 菜单 ", btntxtcor, btnbgcor, btnbdcor,
				2);
		backButton = new IconButton(2);
		backButton.setLabel(" 返回 ", btntxtcor, btnbgcor, btnbdcor,
				0);
		showIndex = true;
	}

	public final void pause() {
		super.pause();
		loadTopics();
	}

	public final void onSizeChanged(int w, int h) {
		// The list leaves room at the bottom for the button row, which is the font height plus 6
		// pixels.
		super.setBounds(0, 0, w, h - AppController.getFont().getHeight() - 3 * 2);
		menuButton.layout(0, h);
		backButton.layout(w, h);
		menu.setBounds(1, 21, w - 2, h - 1 - 1 - 20);
	}

	public final void onSelect() {
		addWidget(menu, true);
	}

	public final boolean isOverCenter(int x, int y) {
		if (menuButton.isOverCenter(x, y)) {
			onSelect();
			return true;
		} else if (backButton.isOverCenter(x, y)) {
			onBack();
			AppController.returnToCanvas();
			return true;
		} else {
			return super.isOverCenter(x, y);
		}
	}

	public final void setState(int keyCode) {
		try {
			// While the menu is open, every key goes to it. The soft keys reach the buttons only
			// when it is closed.
			if (menu.active) {
				menu.handleKey(keyCode);
				requestRepaint();
				return;
			} else {
				if (keyCode == KeyCodes.leftMenuKey) {
					onSelect();
				} else if (keyCode == KeyCodes.rightMenuKey) {
					onBack();
					AppController.returnToCanvas();
				} else {
					super.setState(keyCode);
				}
			}
		} catch (Exception e) {
			new StringBuffer("keyReleased:").append(e).toString();
			e.printStackTrace();
		}
	}

	public void onCommand(Marker command) {
		if (command == null) {
			return;
		}
		int cmd = command.id;
		if (cmd == 10) {
			openSelectedTopic();
		} else if (cmd == 40) {
			loadTopics();
		} else if (cmd == 50) {
			// Only the lower end is clamped here, at 0. No upper limit on the page is kept on this
			// side.
			page++;
			loadTopics();
		} else if (cmd == 60) {
			page--;
			if (page < 0) {
				page = 0;
			}
			loadTopics();
		} else if (cmd == 70) {
			onBack();
			AppController.returnToCanvas();
		}
	}

	private void openSelectedTopic() {
		MenuItem item = getSelectedItem();
		// The selected item's payload, taken from field 0 of its reply row, is passed on as a
		// String.
		AppController.pushScreen(new ThemeMapScreen((String) item.payload, this));
	}

	private void loadTopics() {
		setTitle("专题地图 装载中...");
		clearItems();
		AppController.enqueueRequest(
				0L,
				new StringBuffer(ServerUrls.getSubjectMapsUrl()).append( "rsargs[]=").append(page).toString(), this);

	}

	public void onResponse(HttpRequest request) {
		if (request.timestamp == 0L) {
			Vector seglines;
			if ((seglines = CommonUtils.parseStringList(request.data))
					.elementAt(0).equals("0")) {
				page = Integer.parseInt(seglines.elementAt(1).toString());

				setTitle(new StringBuffer("专题地图 第").append(page + 1).append("页")
						.toString());
				int resultNum = Integer.parseInt(seglines.elementAt(2)
						.toString());
				for (int i = 3; i < seglines.size(); i++) {
					if (i >= resultNum + 3) {
						break;
					}
					Vector fields = CommonUtils.splitEscaped('`',
							(String) seglines.elementAt(i));
					// Each row is split on '`'. It is listed only when field 2 is "0", and fields
					// 1 and 0 are passed to addItem.
					if ("0".equals(fields.elementAt(2))) {
						addItem(0, (String) fields.elementAt(1),
								(String) fields.elementAt(0));
					}

				}
			} else {
				setTitle("专题地图");
			}
		} else if (request.timestamp == 1L) {
			// A successful request tagged 1 moves back to the first page and reloads the list.
			if (request.success) {
				page = 0;
				loadTopics();
			}
		}
	}

	public final void paintContent(Graphics g) {
		try {
			// An open menu is painted in place of the list and buttons.
			if (menu.active) {
				menu.paint(g);
			} else {
				super.paintContent(g);
				menuButton.draw(g);
				backButton.draw(g);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
