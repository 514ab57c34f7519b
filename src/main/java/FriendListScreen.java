/*
 * Shows the contact list as a menu, with one row per Friend from the current EntrySource, and
 * turns menu commands into local actions or ServerApi requests. Each request passes this screen as
 * its listener and a numeric id: 0 delete, 1 download, 2 add or relabel a row, 3 cities. onResult
 * switches on that id to update the store and the rows. tick rebuilds the rows and then asks for
 * cities, and the city replies colour each row. Rows for contacts that FriendTracker follows show
 * the lock icon, and the track command toggles it.
 */
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;

public final class FriendListScreen extends MenuForm implements ResponseListener
{
    private MenuNode addButton = new MenuNode("添加好友");
    private MenuNode editButton = new MenuNode("修改好友");
    private MenuNode deleteButton = new MenuNode("删除好友");
    private MenuNode chatButton = new MenuNode("聊天");
    private MenuNode detailButton = new MenuNode("详情");
    private MenuNode downloadButton = new MenuNode("下载好友");
    private MenuNode selectButton = new MenuNode("选定");
    private MenuNode callButton = new MenuNode("呼叫");
	private MenuNode trackButton = new MenuNode("追踪");
    /**
     * Source of Friend entries. The constructor sets it before the first tick, and tick and
     * onResult both read it.
     */
    EntrySource friendStore;
    /**
     * When non-null, the screen is in pick mode: only the select and detail commands are added,
     * and a pick is reported here.
     */
    private ContactCallback selectListener = null;
	private Image lockIcon = null;
	/**
	 * Tracker taken from the skin manager. getLayout returns non-null for contacts that are being
	 * followed, and the lock icon follows that.
	 */
	private FriendTracker friendCache;
	private static Class friendCacheClass;

    
    public FriendListScreen(ContactCallback selectListener)
    {
        super("好友列表", selectListener);
		SkinManager skinManager = GameApp.getSkinManager();
		// The FriendTracker class object is looked up by name once and kept in a static field. A missing
		// class surfaces as NoClassDefFoundError, not as a checked exception.
		Class cls = friendCacheClass;
		if (cls == null) {
			try {
				cls = Class.forName("FriendTracker");
			} catch (ClassNotFoundException cnfe) {
				throw new NoClassDefFoundError(cnfe.getMessage());
			}
			friendCacheClass = cls;
		}
		this.friendCache = (FriendTracker)skinManager.findSkin(cls);
        this.selectListener = selectListener;
        // Pick mode puts select first. Otherwise every command is added, with add and download
        // going through addItem rather than addToRoot.
        if (selectListener != null) {
            insertNode(0, selectButton);
        } else {
			addToRoot(trackButton);
			addToRoot(chatButton);
			addToRoot(callButton);
			addToRoot(editButton);
            addToRoot(deleteButton);
            addItem(addButton);
            addItem(downloadButton);
        }
        // Detail is added in both modes.
        addToRoot(detailButton);
        try {
            lockIcon = Image.createImage("/res/lock.png");
        } catch (Exception err) {
            // A failed icon load does not stop construction; lockIcon stays null.
            GameApp.hookResume();
        }
        // Must be set before tick, which reads the store straight away.
        friendStore = GameApp.getCurrentFrame();
        tick();
    }

    /**
     * Clears and rebuilds every row from the store, giving tracked contacts the lock icon. A city
     * request (id 3) is sent only when there is at least one entry.
     */
    private void tick()
    {
        clearItems();
        Vector entries = friendStore.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            Friend contact = (Friend) entries.elementAt(i);
			ItemHolder st = friendCache.getLayout(contact.contactId);
            if (st == null) {
                insertItem(0, contact.nickname, contact);
			} else {
				addItemWithIcons(0, contact.nickname, contact, lockIcon, lockIcon);
			}
        }
        if (entries.size() > 0) {
            ServerApi.getFriendsCity(3L, this);
        }
        setEmptyMessage("无数据！");
    }

    /**
     * Hiding the screen with no rows runs the download command, so the contacts are fetched from
     * the server.
     */
    public final void onHide()
    {
		FriendListScreen self = this;
		if (self.items.size() == 0) {
			handle((MessageInfo) (Object) this.downloadButton);
		}
		super.onHide();
    }

    /**
     * Commands are matched by identity against the menu nodes, and any other command falls through
     * to MenuForm.handle. idx is negative when no row is selected, and the row commands then do
     * nothing.
     */
    public final void handle(MessageInfo command) {
		int idx = this.selectedIndex;
		if (command == this.callButton) {
			if (idx < 0) {
				return;
			}
			try {
				Friend contact = (Friend) getSelectedItem().data;
				// Passes a tel: URI with the contact's phone to the platform. A
				// ConnectionNotFoundException is shown as a message.
				GameApp.midlet.platformRequest("tel:" + contact.phone);
				return;
			} catch (ConnectionNotFoundException e) {
				Utils.showMessage(e.getMessage());
				e.printStackTrace();
				return;
			}
		}

		if (command == this.selectButton) {
			if (idx >= 0) {
				Friend contact = (Friend) getSelectedItem().data;
				if (this.selectListener != null) {
					this.selectListener.onContactSelected(contact);
				}
			}
			// Runs after every select command, even when no row was selected.
			moveSelectionDown();
			return;
		}

		if (command == this.detailButton) {
			if (idx >= 0) {
				ListRow item = getItem(idx);
				Friend contact = (Friend) item.data;
				String info = "帐号：" + contact.contactId + "\n" + "昵称：" + contact.nickname + "\n" + "电话：" + contact.phone;
				Utils.showMessage(info);
			}
			return;
		}

		if (command == this.chatButton) {
			if (idx < 0) {
				return;
			}
			ListRow item = getItem(idx);
			Friend contact = (Friend) item.data;
			// Opens a message form for the selected contact's id on the page stack.
			GameApp.showPageOnStack(new MessageForm(contact.contactId));
			return;
		}

		if (command == this.addButton) {
			if (GameApp.isNetworkAvailable()) {
				// Empty phone and nickname open the form for a new contact. The edit command opens
				// the same form pre-filled.
				GameApp.showPageOnStack(new AddFriendForm(this, "", ""));
			} else {
				Utils.showMessage("网络不可用!");
			}
			return;
		}

		if (command == this.editButton) {
			if (idx >= 0) {
				ListRow item = getItem(idx);
				Friend contact = (Friend) item.data;
				GameApp.showPageOnStack(new AddFriendForm(this, contact.phone, contact.nickname));
			}
			return;
		}

		if (command == this.deleteButton) {
			if (idx >= 0) {
				if (GameApp.isNetworkAvailable()) {
					ListRow item = getItem(idx);
					Friend contact = (Friend) item.data;
					// The contact travels as the attachment, so the reply (id 0) removes that
					// same contact's row.
					ServerApi.deleteContact(0L, contact.contactId, this, contact);
				} else {
					Utils.showMessage("网络不可用");
				}
			}
			return;
		}

		if (command == this.downloadButton) {
			if (GameApp.isNetworkAvailable()) {
				// The reply (id 1) merges the downloaded contacts into the store and rebuilds the
				// rows.
				ServerApi.listContacts(1L, this);
				Utils.showMessage("正在下载，请稍候");
			} else {
				Utils.showMessage("网络不可用");
			}
			return;
		}

		if (this.trackButton == command) {
			if (idx < 0) {
				return;
			}
			ListRow item = getItem(idx);
			Friend contact = (Friend) item.data;
			ItemHolder layout = this.friendCache.getLayout(contact.contactId);
			if (layout == null) {
				// The tracker is labelled with the nickname, or with the id as text when the
				// nickname is empty. It is then registered with GameApp for updates, and a blank
				// page is shown.
				this.friendCache.setLayout(this.friendCache.subscribe(contact.contactId, "".equals(contact.nickname) ? String.valueOf(contact.contactId) : contact.nickname));
				getItem(idx).setImages(this.lockIcon, this.lockIcon);
				GameApp.registerUpdatable(this.friendCache);
				GameApp.showBlankPage();
			} else {
				// Untracking clears both icons on the row.
				this.friendCache.unsubscribe(contact.contactId);
				getItem(idx).setImages(null, null);
			}
			return;
		}

		super.handle(command);
	}

	/**
	 * Relabels the track command to match the selected row, so one menu node both starts and stops
	 * tracking. It expects selectedIndex to name a row.
	 */
	public final void onSelected() {
		int idx = this.selectedIndex;
		Friend contact = (Friend) getItem(idx).data;
		ItemHolder layout = this.friendCache.getLayout(contact.contactId);
		if (layout == null) {
			this.trackButton.text = "追踪";
		} else {
			this.trackButton.text = "取消追踪";
		}
	}

    public final void onResult(Request response) {
		FriendListScreen self = this;
		int contactId;
		int idx;
		Friend contact;
		JsonItem parsed;
		// Switches on the id that was given when the request was sent.
		switch ((int) response.id) {
			case 0:
				// The row is looked up by its contact when the reply arrives.
				contact = (Friend) response.attachment;
				// On success the entry leaves the store, and the first row whose data is that same
				// object is removed.
				if (response.sent) {
					self.friendStore.removeEntry(contact.contactId);
					for (idx = 0; idx < getItemCount(); idx++) {
						if (getItem(idx).data == contact) {
							removeItemAt(idx);
							break;
						}
					}
				} else {
					try {
						Utils.showMessage("删除好友失败：" + response.errorMessage);
					} catch (Exception fix) {
						GameApp.hookResume();
					}
				}
				break;
			case 1:
				if (response.sent) {
					parsed = response.getParsedResponse();
					// The reply is a flat list: a count, then id, phone and nickname for each
					// contact. Example: with a count of 2, the second contact's fields are at 4, 5
					// and 6.
					int count = parsed.getIntAt(0);
					for (idx = 0; idx < count; idx++) {
						contactId = parsed.getIntAt(idx * 3 + 1);
						String phone = parsed.getStringAt(idx * 3 + 2);
						String nickname = parsed.getStringAt(idx * 3 + 3);
						// The return value is not used here. tick then rebuilds every row from the
						// store.
						self.friendStore.findEntry(contactId, phone, nickname);
					}
					tick();
				} else {
					try {
						Utils.showMessage("下载好友失败：" + response.errorMessage);
					} catch (Exception fix) {
						GameApp.hookResume();
					}
				}
				break;
			case 2:
				if (response.sent) {
					parsed = response.getParsedResponse();
					if (parsed == null) {
						Utils.showMessage("创建好友失败");
						break;
					}
					// Field 0 is a status. A negative value means the request was refused, and
					// field 1 then holds the reason shown.
					idx = parsed.getIntAt(0);
					if (idx >= 0) {
						contactId = parsed.getIntAt(1);
						String phone = parsed.getStringAt(2);
						String nickname = parsed.getStringAt(3);
						// The returned Friend is compared with row data by identity. A matching
						// row is relabelled as nickname [phone]; otherwise a new row is appended.
						contact = self.friendStore.findEntry(contactId, phone, nickname);
						boolean found = false;
						for (int i = 0; i < getItemCount(); i++) {
							ListRow item = getItem(i);
							Friend existing = (Friend) item.data;
							if (existing == contact) {
								found = true;
								setItemText(i, contact.nickname + " [" + contact.phone + "]");
								break;
							}
						}
						if (!found) {
							addItem(contact.nickname + " [" + contact.phone + "]", contact);
						}
						GameApp.showPageOnStack(this);
					} else {
						Utils.showMessage("创建好友失败：" + parsed.getStringAt(1));
					}
				} else {
					try {
						Utils.showMessage("创建好友失败：" + response.errorMessage);
					} catch (Exception fix) {
						GameApp.hookResume();
					}
				}
				break;
			case 3:
				if (response.sent) {
					parsed = response.getParsedResponse();
					// A reply that has an error key shows a message and changes no rows.
					if (parsed.getItemByKey("error") != null) {
						Utils.showMessage("获取好友城市失败！");
						return;
					}
					// Each record has user_id, city and update_time, and it is applied to the
					// first row with that contact id.
					JsonItem cities = parsed.getItemByKey("citys");
					try {
						for (idx = 0; idx < cities.size(); idx++) {
							JsonItem city = cities.getItemAt(idx);
							contactId = city.getItemByKey("user_id").getInt();
							String cityName = city.getItemByKey("city").getString();
							for (int i = 0; i < getItemCount(); i++) {
								ListRow item = getItem(i);
								Friend friend = (Friend) item.data;
								if (friend.contactId == contactId) {
									int lastUpdate = city.getItemByKey("update_time").getInt();
									// update_time is divided by 60 to give minutes. Example: 240
									// gives 4, the first colour; 7200 gives 120, the second
									// colour. Above 43200 minutes (30 days), the default colour
									// stays.
									int minutes = lastUpdate / 60;
									// colour the city by how recently the position was updated
									int color = 8421504;
									if (minutes <= 5) {
										color = 32768;
									} else if (minutes <= 43200) {
										color = 8388608;
									}
									item.setEntry(1, null, 16777216, cityName, 2, color, -1, false);
									break;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Utils.showMessage("获取好友城市失败：" + response.errorMessage);
				}
				break;
		}
	}

	/**
	 * Static row accessor used by AddFriendResponse.
	 */
	static ListRow getFriendItem(FriendListScreen screen, int idx) {
		return screen.getItem(idx);
	}
}
