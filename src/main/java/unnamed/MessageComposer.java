/*
 * Shows a text editor for writing a message to a contact and acts on its commands. The constructor
 * builds the title from the contact store and adds commands according to whether prefix and number
 * are empty. Every command goes through handleCommand. The recipient command opens a contact
 * picker, which reports the choice through onItemSelected. Send submits an HTTP request that
 * carries the recipient and the URL-encoded body. The position command writes a
 * "$POSITION$lon,lat,state" body, and goto parses that body back to move the map.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class MessageComposer extends TextEditorBase implements
		CommandListener, UserSelectListener, CommandHandler {
	public Command backCommand = new Command("返回", Command.BACK, 1);
	public Command recipientCommand = new Command("收件人", Command.OK, 2);
	public Command sendCommand = new Command("发送", Command.OK, 2);
	public Command positionCommand = new Command("当前位置信息", Command.OK, 2);
	public Command gotoCommand = new Command("转到位置", Command.OK, 2);
	public Page returnTo = null;
	public String recipient = null;

	public MessageComposer(String prefix, String number, String body,
			Page parent) {
		super(new StringBuffer(String.valueOf(prefix))
				.append(number).toString(), body, 100);
		String title = new StringBuffer(String.valueOf(prefix))
				.append(number).toString();
		// The prefix followed by the number must parse as an int here, otherwise Integer.parseInt
		// throws NumberFormatException out of the constructor.
		if (!"".equals(title)) {
			ContactStore store = AppContext.getDataStore();
			UserEntry u = store.findContact(Integer.parseInt(title));
			if (u != null)
				title = u.name;

			setTitle(title);
		}

		this.returnTo = parent;
		addCommand(this.backCommand);
		// Send and position are offered only when the prefix is empty, and the recipient picker
		// only when the number is empty too.
		if (prefix.equals("")) {
			if (number.equals(""))
				addCommand(this.recipientCommand);

			addCommand(this.sendCommand);
			addCommand(this.positionCommand);
		}
		this.recipient = number;
		if ((body != null) && (body.startsWith("$POSITION$"))) {
			addCommand(this.gotoCommand);
		}

		setCommandListener(this);
	}

	public final void onItemSelected(UserEntry u) {
		// The recipient holds the contact id as text, not the phone number, and send passes this
		// id as the first rsargs value.
		this.recipient = new StringBuffer(String.valueOf(u.id))
				.toString();
		setTitle(new StringBuffer(String.valueOf(u.name)).append("[")
				.append(u.number).append("]").toString());
	}

	public final void commandAction(Command command, Displayable placeHolder) {
		handleCommand(command);
	}

	public final void handleCommand(Command command) {
		if (command == this.recipientCommand) {
			AppContext.pushScreen(new ContactPicker(this));
		} else if (command == this.backCommand) {
			AppContext.pushScreen(this.returnTo);
		} else if (command == this.sendCommand) {
			if ((this.recipient == null) || (this.recipient.equals(""))) {
				CommonUtils.showTipAndWait("请选择收件人！");
				return;
			}
			if (AppContext.settings.isLoggedIn()) {
				if (AppContext.hasNetwork()) {
					String url = QueryBuilder.sendMsgUrl();
					// For recipient 42 this appends "rsargs[]=42&rsargs[]=" followed by the
					// encoded body.
					url = new StringBuffer(String.valueOf(url))
							.append("rsargs[]=").append(this.recipient)
							.toString();
					url = new StringBuffer(String.valueOf(url))
							.append("&rsargs[]=")
							.append(
									CommonUtils.urlEncode(this
											.getString())).toString();

					HttpRequest request = new HttpRequest(0L, url,
							null);
					AppContext.submitRequest(request);

					// Returns to the parent right after submitting, without waiting for the
					// response.
					AppContext.pushScreen(this.returnTo);
				} else {
					CommonUtils.showTipAndWait("该功能需要网络支持！");
				}
			} else
				CommonUtils.showTipAndWait("登录系统后才能发送消息！");
		} else if (command == this.positionCommand) {
			GeoPoint pos = AppContext.getZoomBar().getPosition();
			// For lon 1163, lat 399 and state 2 the body becomes "$POSITION$1163,399,2", which the
			// goto branch parses back.
			setString(new StringBuffer("$POSITION$").append(pos.lon)
					.append(",").append(pos.lat).append(',')
					.append(pos.state).toString());
		} else if (command == this.gotoCommand)
			try {
				String body = getString();
				if (body.startsWith("$POSITION$")) {
					String info = body.substring(
							"$POSITION$".length(),
							body.length());
					// Tokens 0, 1 and 2 are lon, lat and state. A missing or non-numeric token
					// throws, and the catch below shows a format tip for 5000.
					Vector tokens = CommonUtils.splitByString(
							info, ",");
					GeoPoint pos = new GeoPoint(
							Integer.parseInt((String) tokens
									.elementAt(0)),
							Integer.parseInt((String) tokens
									.elementAt(1)),
							(byte) Integer
									.parseInt((String) tokens
											.elementAt(2)));
					AppContext.getZoomBar().setPosition(pos);
					// Setting the map canvas to return here lets it come back to this editor.
					AppContext.canvas.setReturnScreen(this);
					AppContext.pushScreen((Page) AppContext.canvas);
				}
			} catch (Exception ex) {
				CommonUtils.showTip("位置短信格式错误！", 5000);
			}
	}
}
