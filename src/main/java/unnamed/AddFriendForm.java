/*
 * Turns contact details into an add-friend request, with a way to fill them from the phone book.
 * OK passes the phone, authorization code and nickname to the ContactPicker given to the
 * constructor, then shows a tip. Pick reads the device's PIM contact list, shows the entries in a
 * ChoiceScreen and waits for it. It then returns to this form and copies the chosen entry's name
 * and number into the fields. Cancel pushes the listener as a Page, so the listener object must
 * also be a Page.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;

public final class AddFriendForm extends BaseForm implements CommandListener{
		/**
		 * Phone and authorization fields accept only digits, at most 16 characters each.
		 */
		public TextField phoneField = new TextField("电话号码", "", 16, TextField.NUMERIC);
		public TextField authField = new TextField("授权码", "", 16, TextField.NUMERIC);
		public TextField nicknameField = new TextField("昵称", "", 16, TextField.ANY);
		public StringItem hintItem=new StringItem("", "请输入联系人信息!");
		public Command pickCommand = new Command("从电话薄中选取", Command.OK, 2);
		public Command okCommand = new Command("确定", Command.OK, 2);
		public Command cancelCommand = new Command("取消", Command.BACK, 2);
		public ContactPicker listener;
	public AddFriendForm(ContactPicker listener, String phone, String nickname) {
		super("添加好友");
		this.listener = listener;
		append( phoneField);
		append( authField);
		append( nicknameField);
		// The phone argument must contain only digits, because a NUMERIC TextField rejects any
		// other text with IllegalArgumentException.
		phoneField.setString(phone);
		nicknameField.setString(nickname);
		append( hintItem);
		addCommand(okCommand);
		addCommand(pickCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command command,Displayable displayable) {
		if(command == okCommand) {
			listener.addFriend(phoneField.getString(),
					authField.getString(),nicknameField.getString());
			CommonUtils.showTipAndWait("正在添加，请稍候！");
		}else if(command == pickCommand) {
			// The handler below blocks in wait(), so it is handed to CommandThread.dispatch
			// instead of running inside commandAction.
			CommandThread.dispatch(new CommandHandler() {
				public AddFriendForm owner = AddFriendForm.this;
				public final void handleCommand(Command command) {
					Vector friendList = new Vector();
					PIMList contactList = null;
					try {
						// 取得手机内所有联系方式
						contactList =
								PIM.getInstance().openPIMList(PIM.CONTACT_LIST,
								PIM.READ_WRITE);
						Enumeration items = contactList.items();
						while (items.hasMoreElements()) {
							Contact item = (Contact) items.nextElement();
							// Contacts without a formatted name are skipped; a contact with two
							// numbers gives two entries, e.g. "A:123" and "A:456".
							if (item.countValues(Contact.FORMATTED_NAME) == 0)
								continue;
							int phoneNum = item.countValues(Contact.TEL);
							String name = (String) item.
									getString(Contact.FORMATTED_NAME, 0);
							for (int i = 0; i < phoneNum; i++) {
								String phone = item.getString(Contact.TEL, i);
								friendList.addElement(name + ":" + phone);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						// Errors while closing the list are swallowed so that the picker screen is
						// still shown.
						try {
							if (contactList != null)
								contactList.close();
						} catch (Exception ex) {
						}
					}
					ItemListScreen form = null;
					AppController.pushScreen(form =new ChoiceScreen(
													"请选择好友",friendList, null));
					try {
						// The thread stays here until some code notifies the screen object;
						// selectedIndex is read only after that.
						synchronized (form) {
							form.wait();
						}
					} catch (Exception ex1) {
						ex1.printStackTrace();
					}
					AppController.pushScreen(owner);
					// An index outside the list, such as -1, returns without touching the fields.
					if (form.selectedIndex < 0
							|| form.selectedIndex >= friendList.size()) {
						return;
					}
					String s =
							(String) friendList.elementAt(form.selectedIndex);
					// Splitting "A:123" at ":" gives element 0 as the nickname and element 1 as
					// the phone.
					Vector vec = CommonUtils.splitByString(s, ":");
					owner.phoneField.setString((String) vec.elementAt(1));
					owner.nicknameField.setString((String) vec.elementAt(0));
				}
			}, pickCommand);
		}else if(command == cancelCommand) {
			AppController.pushScreen((Page) listener);
		}
	}

}
