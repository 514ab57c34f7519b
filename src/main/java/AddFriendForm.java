/*
 * Form for adding a friend by account and nickname, either typed in or filled from the device
 * phonebook. The confirm command checks the two fields and sends an add-contact request through
 * ServerApi, with an AddFriendResponse that gets the owning FriendListScreen and this form. The
 * phonebook menu command pushes an OptionList of "name:number" rows read through the PIM API. When
 * a row is picked, onChoice copies its name and a digits-only number back into the fields and
 * shows this form again.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;

public final class AddFriendForm extends ListPanel implements ChoiceListener {

    private InputBox friendIdField = new InputBox("好友账号", "", 16, 8);
    private InputBox nicknameField = new InputBox("昵称", "", 16, 8);
    private InputBox phoneField = new InputBox("", "请输入联系人信息!", 0, 32);
    private MenuNode pickCommand = new MenuNode("电话薄");
    private Button confirmCommand = new Button(" 确定 ");
    private FriendListScreen owner;
    private OptionList pickerForm;

    public AddFriendForm(FriendListScreen owner, String friendId,
            String nickname) {
        super("添加好友", owner);

        this.owner = owner;
        this.addChild(friendIdField);
        this.addChild(nicknameField);
        this.friendIdField.text4 = friendId;
        this.nicknameField.text4 = nickname;

        this.addChild(phoneField);
        this.addChild(confirmCommand);
        this.addMenuItem(this.pickCommand);

        this.sender = this;
    }

    public final void onHide() {
        this.unfocusChild(friendIdField);
    }

    public final void handle(final MessageInfo lp) {
        // Confirm path: the account must be non-blank after trimming, while the nickname is not
        // trimmed, so a single space passes; failing input shows a message and stops.
        if (lp == confirmCommand) {
            if (friendIdField.getText().trim().equals("")
                    || nicknameField.getText().equals("")) {
                Utils.showMessage("电话号码和昵称不能为空！");
                return;
            } else {
                String friendId = friendIdField.getText();
                String nickname = nicknameField.getText();
                // The request is only sent when GameApp reports network access; offline, a message
                // is shown and the method returns before the progress message below.
                if (GameApp.isNetworkAvailable()) {
                    // The fixed 2L and empty string are passed as given; the response object
                    // receives both the owner screen and this form.
                    ServerApi.addContact(2L, friendId, "", nickname,
                            new AddFriendResponse(owner, this));
                } else {
                    Utils.showMessage("网络不可用");
                    return;
                }
            }

            // Shown once a request was sent.
            Utils.showMessage("正在添加，请稍候！");

        } else if (lp == pickCommand) {
            // show menu of contacts
            // read from phonebook, when first user pick it
            Vector options = new Vector();

            // The picker starts empty with this form as its listener; if the phonebook yields no
            // usable entries, or reading fails and returns null, it stays empty and shows its
            // empty-state message.
            pickerForm = new OptionList("请选择好友", options, 0, this);
            pickerForm.setEmptyMessage("没有联系人数据！");

            GameApp.showPageOnStack(pickerForm);

            Vector phoneOptions = readPhoneContacts();
            if (phoneOptions != null) {
                for (int i = 0; i < phoneOptions.size(); i++) {
                    ObjectPair pair = (ObjectPair) phoneOptions.elementAt(i);
                    // Row text is name and number joined by ':'; onChoice splits on that same
                    // character, so the two must stay in step.
                    pickerForm.addItem(pair.first + ":" + pair.second, null);
                }
            }
        } else {
            super.handle(lp);
        }
    }

    /**
     * Returns one ObjectPair(name, number) per non-empty phone number, so a contact with three
     * numbers gives three pairs; returns null if any PIM call throws.
     */
    private static Vector readPhoneContacts() {
        PIMList pl = null;
        try {
            Vector isms = new Vector();
            pl = PIM.getInstance().openPIMList(PIM.CONTACT_LIST,
                    PIM.READ_WRITE);
            Enumeration itn = pl.items();

            while (itn.hasMoreElements()) {
                Contact contact = (Contact) itn.nextElement();
                String name = null;
                // The name comes from the formatted name when the list supports it; otherwise the
                // family and given parts (indexes 0 and 1) of the structured name are joined with
                // no separator, e.g. parts "A" and "B" give "AB".
                if (pl.isSupportedField(Contact.FORMATTED_NAME)) {
                    name = contact.countValues(Contact.FORMATTED_NAME) > 0
                            ? contact.getString(Contact.FORMATTED_NAME, 0) : null;
                } else if (pl.isSupportedField(Contact.NAME)
                        && contact.countValues(Contact.NAME) > 0) {
                    String[] nameArray = contact.getStringArray(
                            Contact.NAME, 0);
                    name = "";
                    if (nameArray.length > 0 && nameArray[0] != null) {
                        name += nameArray[0];
                    }
                    if (nameArray.length > 1 && nameArray[1] != null) {
                        name += nameArray[1];
                    }
                }
                // Contacts with no name are skipped, and so is every contact when the list has no
                // phone field.
                if (name == null) {
                    continue;
                }

                if (!pl.isSupportedField(Contact.TEL)) {
                    continue;
                }
                int count = contact.countValues(Contact.TEL);

                for (int i = 0; i < count; i++) {
                    String value;
                    if ((value = contact.getString(Contact.TEL, i)) == null
                            || "".equals(value)) {
                        continue;
                    }
                    isms.addElement(new ObjectPair(name, value));
                }
            }
            return isms;
        } catch (Exception ex) {
            // On failure this calls hookResume and returns null; the finally block closes the list
            // on this path and on the normal return.
            GameApp.hookResume();
        } finally {
            if (pl != null) {
                try {
                    pl.close();
                } catch (Exception e) {
                }
            }
        }

        return null;
    }

    /**
     * The tag is the row text built in handle. Any part count other than two, e.g. a name
     * containing ':', shows a format message and leaves the fields unchanged; true is returned in
     * every case.
     */
    public final boolean onChoice(int code, int state, Object tag) {
        String sms = (String) tag;

        try {
            Vector line = Utils.splitString(sms, ":");
            if (line.size() != 2) {
                Utils.showMessage("格式错误");
                return true;
            }
            nicknameField.text4 = (String) line.elementAt(0);
            String phoneNumber = (String) line.elementAt(1);
            // Keeps only the digits 0 to 9, then at most the last 11: "+86 123-4567-8901" becomes
            // "8612345678901" and then "12345678901", which goes into the account field.
            StringBuffer sb = new StringBuffer(phoneNumber.length());
            for (int j = 0; j < phoneNumber.length(); j++) {
                if (phoneNumber.charAt(j) <= '9' && phoneNumber.charAt(j) >= '0') {
                    sb.append(phoneNumber.charAt(j));
                }
            }
            phoneNumber = sb.toString();
            if (phoneNumber.length() > 11) {
                phoneNumber = phoneNumber.substring(phoneNumber.length() - 11,
                        phoneNumber.length());
            }
            friendIdField.text4 = phoneNumber;
            GameApp.showPageOnStack(this);
        } catch (Exception ex) {
            GameApp.hookResume();
        }

        return true;
    }

    /**
     * Cancelling the picker returns to this form and leaves the fields as they were.
     */
    public final void onCancel() {
        GameApp.showPageOnStack(this);
    }
}
