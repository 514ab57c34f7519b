import java.util.Vector;

/**
 * 日记浏览器
 */
public final class MessageTarget extends MenuForm implements ResponseListener {
	/**
	 * 查看详情
	 */
	public MenuNode detailCommand = new MenuNode("详情");
	/**
	 * 新开帖子
	 */
	public MenuNode newPostCommand = new MenuNode("新贴");
	/**
	 * 回复
	 */
	public MenuNode replyCommand = new MenuNode("回复");

	/**
	 * 刷新
	 */
	public MenuNode refreshCommand = new MenuNode("刷新本页");
	/**
	 * 下页
	 */
	public MenuNode nextCommand = new MenuNode("下一页");
	/**
	 * 前一页
	 */
	public MenuNode prevCommand = new MenuNode("前一页");
	/**
	 * 第几页
	 */
	public int page;

	public MessageTarget() {
		super("日记装载中...", null);
		new Vector();
		page = 0;

		addItem(detailCommand);
		addItem(newPostCommand);
		addItem(refreshCommand);
		addItem(nextCommand);
		addItem(prevCommand);
		setShowNumbers(true);

		loadDiary();
	}

	public void handle(MessageInfo command) {
		if (command == null) {
			return;
		}
		MessageInfo cmd = command;
		if (cmd == detailCommand) {
			Utils.showMessageTimed((String)getSelectedItem().data,-2);
		} else if (cmd == replyCommand) {
			// 回复不做处理
		} else if (cmd == newPostCommand) {
			Screen sc = new ContentInputBox(this);
			GameApp.showPageOnStack(sc);
		} else if (cmd == nextCommand) {
			if (getItemCount() > 0) {
				page++;
				loadDiary();
			} else {
				Utils.showMessage("没有数据");
			}
		} else if (cmd == prevCommand) {
			page--;
			if (page < 0) {
				page = 0;
			}
			loadDiary();
		} else if (cmd == refreshCommand) {
			loadDiary();

		} else {
			super.handle(command);
		}

	}

	public void send(String content) {
		if (GameApp.checkNetwork()) {
			ServerApi.newThread(
					1L,
					content, this);

		}
	}

	private void loadDiary() {
		setTitle("日记 装载中...");
		clearItems();
		if (GameApp.checkNetwork()) {
			ServerApi.getThreads(
					0L,
					page, this);

		}

	}

	public void onResult(Request request) {
		if (request.id == 0L) {
			JsonItem seglines;
			if (request.sent && (seglines = request.getParsedResponse()) != null
					&& seglines.getIntAt(0) == 0) {
				page = Integer.parseInt(seglines.getStringAt(1));

				setTitle(new StringBuffer("日记 第").append(page + 1).append("页").toString());
				for (int i = 2; i < seglines.size(); i++) {
					appendItem(0, seglines.getStringAt(i),
							 seglines.getStringAt(i));
				}
			} else {
				setTitle("日记");
			}
		} else if (request.id == 1L) {
			if (request.sent) {
				page = 0;
				loadDiary();
			}
		}
	}
}
