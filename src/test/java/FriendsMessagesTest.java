import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/**
 * Friends: add one picked from the phone book and list them, through the friend list, against
 * the stand-in. Messages: one account sends a text with its position through the composer,
 * the other's receiver polls it into the inbox and shows it on the map; a command from the system
 * sender 10000 is honoured.
 */
public class FriendsMessagesTest {
	@Test
	public void aFriendPickedFromThePhoneBookIsAddedAndListed() throws Exception {
		// the friend's account is a number of the phone book stand-in (刘洋)
		Phone.logIn("15600001111", "secret1");
		final int pal = GameApp.userInfo.userId;
		Phone.logIn("frndme", "secret1");
		Phone.press((MapScreen) GameApp.getCurrentPage(), " 好友 ");
		// an empty list downloads the friends when it is shown
		closeMessage("正在下载，请稍候");
		final FriendListScreen list = (FriendListScreen) Phone.shown(FriendListScreen.class);
		Phone.press(list, "添加好友");
		AddFriendForm form = (AddFriendForm) Phone.shown(AddFriendForm.class);
		Phone.press(form, " 确定 ");
		closeMessage("电话号码和昵称不能为空！");

		Phone.press(form, "电话薄");
		final OptionList book = (OptionList) Phone.shown(OptionList.class);
		Phone.onLoop(new Runnable() {
			public void run() {
				for (int i = 0; i < book.getItemCount(); i++) {
					if (book.getItemText(i).endsWith("15600001111")) {
						book.setSelectedIndex(i);
					}
				}
			}
		});
		Phone.press(book, " 确定 ");
		assertEquals("刘洋", ((InputBox) Phone.find(form, "昵称")).getText());
		Phone.press(form, " 确定 ");
		Phone.shown(FriendListScreen.class);
		Phone.waitFor("the friend's row", new Phone.Check() {
			public boolean holds() {
				return list.getItemCount() == 1 && ((Friend) list.getItem(0).data).contactId == pal;
			}
		});

		Phone.press(list, "下载好友");
		closeMessage("正在下载，请稍候");
		Phone.waitFor("the downloaded list", new Phone.Check() {
			public boolean holds() {
				return list.getItemCount() == 1 && "刘洋".equals(list.getItemText(0));
			}
		});
		Phone.press(list, " 返回 ");
		Phone.shown(MapScreen.class);
	}

	@Test
	public void aMessageWithThePositionReachesTheOthersInboxAndMap() throws Exception {
		Phone.logIn("frndmsgb", "secret1");
		final int b = GameApp.userInfo.userId;
		Phone.logIn("frndmsga", "secret1");
		final int a = GameApp.userInfo.userId;
		final MessageComposer composer = new MessageComposer("", String.valueOf(b), "", GameApp.mainScreen);
		final Waypoint here = GameApp.getSkinModel().getCenterPoint();
		Phone.onLoop(new Runnable() {
			public void run() {
				composer.commandAction((Command) Phone.field(composer, "locationCommand"), composer);
				composer.setString(composer.getString() + " hi");
				composer.commandAction((Command) Phone.field(composer, "sendCommand"), composer);
			}
		});

		Phone.logIn("frndmsgb", "secret1", false);
		final InboxForm inbox = (InboxForm) Phone.shown(InboxForm.class);
		Phone.waitFor("the message in the inbox", new Phone.Check() {
			public boolean holds() {
				MessageRecord record = (MessageRecord) inbox.getItem(0).data;
				return record.contactId == a && record.content.endsWith(" hi");
			}
		});
		Phone.onLoop(new Runnable() {
			public void run() {
				inbox.setSelectedIndex(0);
				inbox.activateSelected();
			}
		});
		Phone.press(inbox, "在地图上查看");
		Phone.shown(MapScreen.class);
		Waypoint center = GameApp.getSkinModel().getCenterPoint();
		center.changeState((byte) 1);
		here.changeState((byte) 1);
		assertTrue(center.toString(), Math.abs(center.x - here.x) <= 2 && Math.abs(center.y - here.y) <= 2);
		// the map's right key (返回) goes back to the inbox, whose back closes it
		final MapScreen map = (MapScreen) GameApp.getCurrentPage();
		Phone.onLoop(new Runnable() {
			public void run() {
				map.handle((MessageInfo) Phone.field(map, "quickBar"));
			}
		});
		Phone.press((InboxForm) Phone.shown(InboxForm.class), " 返回 ");
		Phone.shown(MapScreen.class);
	}

	@Test
	public void aShutdownCommandFromTheSystemStartsTheCountdown() throws Exception {
		Phone.logIn("frndcmd", "secret1");
		Phone.sendToMe("{\"action\":\"shutdown\",\"elapse\":86400,\"message\":\"停机维护\"}", "cmd");
		closeMessage("停机维护");
		ShutdownThread countdown = null;
		Thread[] threads = new Thread[Thread.activeCount() + 10];
		for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
			if (threads[i] instanceof ShutdownThread) {
				countdown = (ShutdownThread) threads[i];
			}
		}
		assertNotNull(countdown);
		assertEquals(new Integer(86400), Phone.field(countdown, "seconds"));
		assertFalse(GameApp.exiting);
		Phone.shown(MapScreen.class);
	}

	@Test
	public void aSystemMessageWithoutAnElapseClosesByItselfAfterFiveSeconds() throws Exception {
		Phone.logIn("frndmsg5", "secret1");
		Phone.sendToMe("{\"action\":\"message\",\"message\":\"维护通知\"}", "cmd");
		final MessageBox box = (MessageBox) Phone.shown(MessageBox.class);
		assertEquals("维护通知", Phone.field(box, "message"));
		long shown = System.currentTimeMillis();
		Phone.waitFor("the box closed by itself", new Phone.Check() {
			public boolean holds() {
				return GameApp.getCurrentPage() != box;
			}
		});
		assertTrue(System.currentTimeMillis() - shown >= 4000);
		Phone.shown(MapScreen.class);
	}


	/** Waits for the message box, checks its text and closes it. */
	private static void closeMessage(String text) throws Exception {
		MessageBox box = (MessageBox) Phone.shown(MessageBox.class);
		assertEquals(text, Phone.field(box, "message"));
		Phone.press(box, " 确定 ");
	}
}
