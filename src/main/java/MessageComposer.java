/*
 * Text entry screen for writing a message, driven by LCDUI commands. The constructor builds the
 * title from the concatenated ids, using the contact's nickname when the current frame knows that
 * id. The send, recipient and location commands are added only when senderId is empty. Choosing a
 * recipient opens FriendListScreen, which reports back through onContactSelected. Sending checks
 * the recipient, login and network, then calls ServerApi, appends a backtick-separated record to
 * MessageStore, and returns to the parent screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class MessageComposer extends BaseTextScreen implements ContactCallback,
		CommandListener {
	private Command sendCommand = new Command("\u53d1\u9001",
			Command.OK, 1);
	private Command recipientCommand = new Command("\u6536\u4ef6\u4eba",
			Command.OK, 2);
	private Command locationCommand = new Command("\u5f53\u524d\u4f4d\u7f6e\u4fe1\u606f",
			Command.OK, 3);
	private Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 6);
	private String recipient = null;

	public MessageComposer(String senderId, String recipientId, String text,
                           ItemCounter parentScreen) {
		super(senderId + recipientId, text, 100);

		// The concatenated ids must parse as an int when non-empty, or parseInt throws from the
		// constructor.
		String recipientDisplay = senderId + recipientId;
		if (!"".equals(recipientDisplay)) {
			EntrySource contactStore = GameApp.getCurrentFrame();
			Friend contact = contactStore.getEntry(Integer.parseInt(recipientDisplay));
			if (contact != null) {
				recipientDisplay = contact.nickname;
			}
			super.setTitle(recipientDisplay);
		} else {
			super.setTitle("\u672a\u5b9a\u4e49\u6536\u4ef6\u4eba");
		}
		super.parentScreen = parentScreen;
		// Only an empty senderId gives the screen its composing commands; otherwise it has just
		// the back command.
		if (senderId.equals("")) {
			super.addCommand(sendCommand);
			if (recipientId.equals("")) {
				super.addCommand(recipientCommand);
			}
			super.addCommand(locationCommand);
		}
		this.recipient = recipientId;
		super.addCommand(backCommand);
		super.setCommandListener(this);

	}

	public final void commandAction(Command c, Displayable d) {
		if (c == recipientCommand) {
			GameApp
					.showPageOnStack(new FriendListScreen(this));
			return;
		}
		if (c == backCommand) {
			GameApp.showPageOnStack(parentScreen);
			return;
		}
		if (c == sendCommand) {
			// A missing or empty recipient opens the friend picker instead of sending.
			if (recipient != null && !recipient.equals("")) {
				if (GameApp.userInfo.isLoggedIn()) {
					if (GameApp.isNetworkAvailable()) {
						ServerApi.sendMessage(0L, Integer
								.parseInt(recipient), super.getString(), "text",
								null);
						new MessageStore();

						String msgType = "text";

						// stored with the negated recipient id as an outgoing message
						MessageStore.writeRecord(
								(int) (GameApp.startMillis / 1000L) + "`" +
								-Integer.parseInt(recipient) + "`" +
								super.getString() + "`1" + "`" + msgType);
						GameApp.showPageOnStack(parentScreen);
					} else {
						Utils.showMessage("该功能需要网络支持！");
					}
				} else {
					Utils.showMessage("登录系统后才能发送消息！");
				}
			} else {
				GameApp
						.showPageOnStack(new FriendListScreen(this));
			}
			return;
		}
		if (c == locationCommand) {
			Waypoint waypoint = GameApp.getSkinModel().getCenterPoint();
			IntPoint point = waypoint;
			waypoint.changeState((byte) 3);
			// Packs x into the low 32 bits and y into the high 32 bits; x 5 and y 2 give
			// 8589934597, inserted as the token $POSITION$8589934597$.
			super.setString("\u5730\u56fe\u5750\u6807 $POSITION$"
					+ (point.x + ((long) point.y << 32)) + '$');

		}
	}

	public final void onContactSelected(Friend contact) {
		// The recipient id is kept as a string so that the send branch can parse it again later.
		recipient = contact.contactId + "";
		super.setTitle(contact.nickname + "[" + contact.phone + "]");
	}

}
