package unnamed;

import java.util.Vector;

/**
 * 日记浏览器
 */
public final class DiaryScreen extends MenuScreen implements NetworkListener,
		ActionListener {
	/**
	 * 查看详情
	 */
	public TreeNode detailCommand = new TreeNode("详情");
	/**
	 * 新开帖子
	 */
	public TreeNode newPostCommand = new TreeNode("新贴");
	/**
	 * 回复
	 */
	public TreeNode replyCommand = new TreeNode("回复");

	/**
	 * 刷新
	 */
	public TreeNode refreshCommand = new TreeNode("刷新本页");
	/**
	 * 下页
	 */
	public TreeNode nextCommand = new TreeNode("下一页");
	/**
	 * 前一页
	 */
	public TreeNode prevCommand = new TreeNode("前一页");
	/**
	 * 第几页
	 */
	public int page;

	public DiaryScreen() {
		super("日记装载中...", null);
		new Vector();
		page = 0;
		setFullScreenMode(true);

		addCommand(detailCommand);
		addCommand(newPostCommand);
		addCommand(refreshCommand);
		addCommand(nextCommand);
		addCommand(prevCommand);
		showIndex = true;

		loadDiary();
	}

	public void onCommand(Marker command) {
		if (command == null) {
			return;
		}
		Marker cmd = command;
		if (cmd == detailCommand) {
			CommonUtils.showTip((String)getSelectedItem().payload,-2);
		} else if (cmd == replyCommand) {
			// 回复不做处理
		} else if (cmd == newPostCommand) {
			Screen sc = new ContentInputBox(this);
			AppController.pushScreen(sc);
		} else if (cmd == nextCommand) {
			if (getItemCount() > 0) {
				page++;
				loadDiary();
			} else {
				CommonUtils.showTipAndWait("没有数据");
			}
		} else if (cmd == prevCommand) {
			page--;
			if (page < 0) {
				page = 0;
			}
			loadDiary();
		} else if (cmd == refreshCommand) {
			loadDiary();

		}

	}

	public void sendReply(String content) {
		if (AppController.checkNetwork()) {
			AppController.enqueueRequest(
					1L,
					new StringBuffer(ServerUrls.newBlogThreadUrl()).append("rsargs[]=").append(CommonUtils.urlEncode(content)).toString(),this);

		}
	}

	private void loadDiary() {
		setTitle("日记 装载中...");
		clearItems();
		if (AppController.checkNetwork()) {
			AppController.enqueueRequest(
					0L,
					new StringBuffer(ServerUrls.getBlogThreadsUrl()).append( "rsargs[]=").append(page).toString(), this);

		}

	}

	public void onResponse(HttpRequest request) {
		if (request.timestamp == 0L) {
			Vector seglines;
			if ((seglines = CommonUtils.parseStringList(request.data))
					.elementAt(0).equals("0")) {
				page = Integer.parseInt(seglines.elementAt(1).toString());

				setTitle(new StringBuffer("日记 第").append(page + 1).append("页").toString());
				for (int i = 2; i < seglines.size(); i++) {
					addItem(0, (String) seglines.elementAt(i),
							 seglines.elementAt(i));
				}
			}
		} else if (request.timestamp == 1L) {
			if (request.success) {
				page = 0;
				loadDiary();
			}
		}
	}
}
