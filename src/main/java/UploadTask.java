/**
 * Lists the tracks the user has published on the server, and downloads or deletes the selected
 * one. Replies to request id 0 (the list) and 1 (a delete) arrive in onResult.
 */
public final class UploadTask extends MenuForm implements ResponseListener {
	private MenuNode downloadCommand = new MenuNode("下载轨迹");
	private MenuNode deleteCommand = new MenuNode("删除轨迹");
	private TrackListScreen owner = null;

	public UploadTask(TrackListScreen owner) {
		super("发布的轨迹", owner);
		this.owner = owner;
		addItem(downloadCommand);
		addItem(deleteCommand);
		ServerApi.searchTrack(0, GameApp.userInfo.userId, 0, 100, this);
	}

	/**
	 * Each row holds an ObjectPair of the server id (Integer) and the track name.
	 */
	public final void handle(MessageInfo cmd) {
		int index = selectedIndex;
		if (cmd == downloadCommand || cmd == deleteCommand) {
			if (index < 0) {
				Utils.showMessage("请先选择轨迹");
				return;
			}
			ObjectPair track = (ObjectPair) getItem(index).data;
			int id = ((Integer) track.first).intValue();
			if (cmd == downloadCommand) {
				// The download goes into a new file of the same name, so an existing name is
				// refused. The list page is shown again once the download has started.
				if (owner.trackManager.putBytes((String) track.second, null)) {
					owner.trackManager.setIndexedName(id, (String) track.second);
					moveSelectionDown();
				}
			} else {
				ServerApi.deleteTrack(0, id, this);
			}
		} else {
			super.handle(cmd);
		}
	}

	/**
	 * The list reply is [0] count, then count x (id, name, flags); a negative count is followed
	 * by the message. The delete reply is [0] 0 and [1] the deleted id, or [0] non-zero and [1]
	 * the message.
	 */
	public final void onResult(Request request) {
		if (!request.sent) {
			Utils.showMessage("获取轨迹列表失败!");
			return;
		}
		JsonItem r = request.getParsedResponse();
		if (request.id == 0) {
			int count = r.getIntAt(0);
			if (count < 0) {
				Utils.showMessage(r.getStringAt(1));
				return;
			}
			for (int i = 0; i < count; i++) {
				int id = r.getIntAt(1 + 3 * i);
				String name = r.getStringAt(2 + 3 * i);
				int flags = r.getIntAt(3 + 3 * i);
				insertItem(0, name + "(" + flags + ")", new ObjectPair(new Integer(id), name));
			}
			setEmptyMessage("无数据");
		} else {
			if (r.getIntAt(0) != 0) {
				Utils.showMessage("删除失败!" + r.getStringAt(1));
				return;
			}
			int id = r.getIntAt(1);
			for (int i = 0; i < getItemCount(); i++) {
				if (((Integer) ((ObjectPair) getItem(i).data).first).intValue() == id) {
					removeItem(i);
					break;
				}
			}
		}
	}
}
