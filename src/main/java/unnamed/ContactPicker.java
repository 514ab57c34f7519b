/*
 * Friend list screen backed by the ContactStore from AppController. It shows the stored contacts,
 * hands a chosen one to a parent ListScreen, opens a message editor, and adds, edits, deletes or
 * downloads friends through server requests. Each request is tagged by kind (0 delete, 1 download,
 * 2 add or edit), and onResponse updates the store and the list to match.
 */
package unnamed;

import java.util.Vector;

// 联系人界面
public final class ContactPicker extends MenuScreen implements NetworkListener
{
	public TreeNode sendMessageCommand = new TreeNode(" 发送消息 ");
	public TreeNode addFriendCommand = new TreeNode("添加好友");
	public TreeNode editFriendCommand = new TreeNode("修改好友");
	public TreeNode deleteFriendCommand = new TreeNode("删除好友");
	public TreeNode downloadFriendsCommand = new TreeNode("下载好友");
	public TreeNode selectCommand = new TreeNode("选定");
	public ContactStore friendStore;
	public ListScreen parentScreen = null;
	public ContactPicker(ListScreen parent)
	{
		super("好友列表", parent);
		parentScreen = parent;
		addItem(sendMessageCommand);
		addItem(addFriendCommand);
		addItem(editFriendCommand);
		addItem(deleteFriendCommand);
		addItemText("-");
		addItem(downloadFriendsCommand);
		// With no parent, the select entry is relabelled as a return command and placed at the
		// end. With a parent, it goes first, followed by a separator.
		if (parentScreen == null)
		{
			addItemText("-");
			selectCommand.setText("返回");
			addItem(selectCommand);
		} else
		{
			insertItem(0, selectCommand);
			insertItemText(1, "-");
		}
		friendStore = AppController.getDataStore();
		reloadList();
	}

	/**
	 * Each contact is inserted at position 0, so the store's order appears reversed, with each row
	 * labelled as name [phone][id] and carrying the contact as its payload.
	 */
	private void reloadList() {
		clearItems();
		Vector contacts = friendStore.listContacts();
		for (int i = 0; i < contacts.size(); i++) {
			City City_tmp = (City) contacts.elementAt(i);
			insertItem(0, City_tmp.name + " [" + City_tmp.phone + "][" + City_tmp.id
					+ "]", City_tmp);
		}

	}

	public final void onCommand(Marker cmd)
	{
		// A negative selectedIndex means no row is chosen, and the actions that need a contact
		// then do nothing.
		int index = selectedIndex;
		if (cmd == selectCommand)
		{
			// The chosen contact goes to the parent only when there is one. Either way the screen
			// closes, back to the parent or to the canvas.
			if (index >= 0)
			{
				City item = (City)getSelectedItem().payload;
				if (parentScreen != null)
					parentScreen.onItemSelected(item);
			}
			if (parentScreen == null)
				AppController.returnToCanvas();
			else
				AppController.pushScreen(parentScreen);
			return;
		}
		if (cmd == sendMessageCommand)
		{
			if (index < 0)
				return;
			City City_tmp = (City)getItem(index).payload;
			MessageComposer editMessage;
			// The contact id, as a string, is the second argument to MessageComposer, and the canvas
			// is the screen to return to.
			AppController.pushScreen(editMessage = new MessageComposer("", ""
					+ City_tmp.id, "", AppController.canvas));
			return;
		}
		if (cmd == addFriendCommand)
		{
			AppController.pushScreen((new AddFriendForm(this, "", "")));
			return;
		}
		if (cmd == this.editFriendCommand)
		{
			if (index < 0)
				return;
			City City_tmp = (City)getItem(index).payload;
			// Editing opens the same form as adding, prefilled with the contact's phone and name.
			AppController.pushScreen(new AddFriendForm(this, City_tmp.phone, City_tmp.name));
			return;
		}
		if (cmd == deleteFriendCommand)
		{
			if (index < 0)
				return;
	        if (AppController.hasNetwork())
	        {
                City City_tmp = (City)getItem(index).payload;
	            String url = ServerUrls.deleteContactUrl() + "rsargs[]=" + City_tmp.id;
				HttpRequest req;
				(req = new HttpRequest(0L, url, this)).tag = City_tmp;
				AppController.submitRequest(req);
	        } else
            {
                CommonUtils.showTipAndWait("网络不可用");
            }
			
			return;
		}
		if (cmd == downloadFriendsCommand)
		{
	        if (AppController.hasNetwork())
	        {
	            String url = ServerUrls.listContactUrl();
	            HttpRequest req = new HttpRequest(1L, url, this);
	            AppController.submitRequest(req);
	            CommonUtils.showTipAndWait("正在下载，请稍候");
	        } else
            {
                CommonUtils.showTipAndWait("网络不可用");
            }
		}
	}

    // 发送添加好友请求
    public final void sendAddFriend(String s, String s1, String s2)
    {
        if (AppController.hasNetwork())
        {
        	String url = ServerUrls.addContactUrl() + "rsargs[]=" + s + "&rsargs[]=" + CommonUtils.urlEncode(s1)
        			+ "&rsargs[]=" + CommonUtils.urlEncode(s2);
            AppController.enqueueRequest(2L, url, this);
        } else
        {
            CommonUtils.showTipAndWait("网络不可用");
        }
    }

	public final void onResponse(HttpRequest r)
	{

        switch((int)r.timestamp)
        {
        case 0:
            // On success the contact is deleted from the store by id and its row is removed. On
            // failure the server body is shown, decoded as UTF-8.
            City target = (City)r.tag;
            if (r.success)
            {
                friendStore.deleteContact(target.id);
                for (int i = 0; i < size(); i++)
                {
                    if (getItem(i).payload == target)
                    {
                        removeItemAt(i);
                        break;
                    }
                }
            } else
            {
                try
                {
                    CommonUtils.showTipAndWait((new StringBuffer("删除好友失败：")).append(new String(r.data, "UTF-8")).toString());
                } catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            break;

        case 1:
            if (r.success)
            {
            	// Download reply: a count, then that many groups of three entries (id and two
            	// strings for saveContact). A count of 2 uses elements 1 to 6. The list is then
            	// rebuilt from the store.
            	Vector contacts = CommonUtils.parseStringList(r.data);
                int k = Integer.parseInt((String)contacts.elementAt(0));
                for (int i = 0; i < k; i++)
                    friendStore.saveContact(Integer.parseInt((String)contacts.elementAt(i * 3 + 1)), (String)contacts.elementAt(i * 3 + 2), (String)contacts.elementAt(i * 3 + 3));

                reloadList();
            } else
            {
                try
                {
                    CommonUtils.showTipAndWait((new StringBuffer("下载好友失败：")).append(new String(r.data, "UTF-8")).toString());
                } catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            break;

        case 2:
            if (r.success)
            {
            	Vector items = CommonUtils.parseStringList(r.data);
            	int code = Integer.parseInt((String)items.elementAt(0));
                // A code of 0 or more means success, with elements 1 to 3 holding the id and two
                // strings. When saveContact returns an object already shown as a row's payload,
                // that row is relabelled; otherwise a new row is inserted. Both labels are name
                // and phone only.
                if (code >= 0)
                {
                    int targetId = Integer.parseInt((String)items.elementAt(1));
                    City City_tmp = friendStore.saveContact(targetId, (String)items.elementAt(2), (String)items.elementAt(3));
                    boolean flag = false;
                    for (int i = 0; i < size(); i++)
                    {
                        if (getItem(i).payload != City_tmp)
                            continue;
                        flag = true;
                        setText(i, (new StringBuffer(String.valueOf(City_tmp.name))).append(" [").append(City_tmp.phone).append("]").toString());
                        break;
                    }

                    if (!flag)
                        insertItem((new StringBuffer(String.valueOf(City_tmp.name))).append(" [").append(City_tmp.phone).append("]").toString(), City_tmp);
                    AppController.pushScreen(this);
                } else
                {
                    // A negative code carries the error text in element 1.
                    CommonUtils.showTipAndWait((new StringBuffer("创建好友失败：")).append(items.elementAt(1)).toString());
                }
            } else
            {
                try
                {
                    CommonUtils.showTipAndWait((new StringBuffer("创建好友失败：")).append(new String(r.data, "UTF-8")).toString());
                } catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            break;
        }
	}
}
