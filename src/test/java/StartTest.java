import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start: check-in, register and log in through the program's pages reach the map screen; the
 * network choice from 设置 > 网络设置.
 */
public class StartTest {
	@Test
	public void registerAndLogInReachTheMapScreen() throws Exception {
		Phone.logIn("starter", "secret1");
		assertTrue(GameApp.getCurrentPage() instanceof MapScreen);
		assertEquals("starter", PrefsCache.get("account_id"));
	}

	@Test
	public void theNetworkSettingsTurnTheNetworkOffAndTheDefaultChecksInAgain() throws Exception {
		if (GameApp.midlet == null || GameApp.userInfo.userId <= 0) {
			Phone.logIn("netter", "secret1");
		}
		network("不使用网络");
		Phone.shown(MapScreen.class);
		assertFalse(GameApp.isNetworkAvailable());
		// no poll in flight; a send sets the next one due in 3 s: it falls due while the network is off
		Phone.waitFor("the message poll", new Phone.Check() {
			public boolean holds() {
				return Boolean.TRUE.equals(Phone.field(MessageReceiver.getInstance(), "ready"));
			}
		});
		Phone.sendToMe("off", "text");
		Thread.sleep(4000);

		final SplashScreen splash = network("默认");
		Phone.waitFor("the check-in", new Phone.Check() {
			public boolean holds() {
				return "ok".equals(splash.networkProbe.resultType);
			}
		});
		assertTrue(GameApp.isNetworkAvailable());
		// the login that follows it logs in again with the stored account
		Phone.waitFor("the map screen", new Phone.Check() {
			public boolean holds() {
				return GameApp.getCurrentPage() instanceof MapScreen && GameApp.userInfo.userId > 0;
			}
		});
		// the polls go on: a message sent to the account reaches its inbox
		Phone.sendToMe("on", "text");
		Phone.press((InboxForm) Phone.shown(InboxForm.class), " 返回 ");
		Phone.shown(MapScreen.class);
	}

	/** The network list that 网络设置 opens, its row picked; the splash page its choice goes on with. */
	private static SplashScreen network(final String row) throws Exception {
		Phone.press((MapScreen) Phone.shown(MapScreen.class), " 网络设置 ");
		final OptionList list = (OptionList) Phone.shown(OptionList.class);
		Phone.onLoop(new Runnable() {
			public void run() {
				for (int i = 0; i < list.getItemCount(); i++) {
					if (row.equals(list.getItemText(i))) {
						list.setSelectedIndex(i);
					}
				}
			}
		});
		Phone.press(list, " 确定 ");
		return (SplashScreen) Phone.field(Phone.field(list, "listener"), "owner");
	}
}
