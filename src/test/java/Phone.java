import java.util.Vector;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Test helper: the program (MainMidlet) running headless in MicroEmulator inside the test JVM,
 * with the server stand-in on a free loopback port that the SERVER_HOST setting points at, and the
 * Bluetooth GPS stand-in on BlueCove's emulated stack. It is started once and shared by every
 * test; work on the program's pages is done on the program's own loop thread.
 */
public final class Phone {
	public static int port;

	public interface Check {
		boolean holds() throws Exception;
	}

	public static synchronized void start() throws Exception {
		if (GameApp.midlet != null) {
			return;
		}
		port = StandInServer.start(0);
		// As the start does: every HTTP connection of the JVM (the WAP gateway's too) goes to the stand-in.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		gpsdevice.BluetoothGpsDevice.start();
		EmulatorTestsHelper.useThreadLocalEmulator();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		org.microemu.app.Headless.main(new String[] {"--device", "device/device.xml", "--rms", "memory",
				"--appclassloader", "system", "MainMidlet"});
		// The settings are loaded by then and the check-in has not begun yet.
		PrefsCache.putIfChanged("SERVER_HOST", "127.0.0.1:" + port);
		// The outdoor map's pack check asks with a modal question that holds the loop thread: it is
		// off (基本设置), and on only in the test of the packs.
		PrefsCache.putIfChanged("MPAD", "0");
		shown(LoginPage.class);
	}

	/** Registers the account on the server and logs in with it, through the program's pages. */
	public static void logIn(final String account, final String password) throws Exception {
		logIn(account, password, true);
	}

	/**
	 * Logs in with the account through the program's pages (from the map screen: its 重登录
	 * first), registering it first when asked.
	 */
	public static void logIn(final String account, final String password, boolean register) throws Exception {
		start();
		if (!(GameApp.getCurrentPage() instanceof LoginPage)) {
			press((MapScreen) GameApp.getCurrentPage(), " 重登录 ");
		}
		if (register) {
			final ListPanel login = (ListPanel) GameApp.getCurrentPage();
			press(login, "注册新帐号");
			ListPanel form = (ListPanel) shown(RegisterAccountForm.class);
			type(form, "帐  号", account);
			type(form, "密  码", password);
			press(form, " 注 册 ");
		}
		ListPanel again = (ListPanel) shown(LoginPage.class);
		type(again, "帐号", account);
		type(again, "密码", password);
		press(again, " 登录 ");
		waitFor("the map screen", new Check() {
			public boolean holds() {
				return GameApp.userInfo.userId > 0 && !(GameApp.getCurrentPage() instanceof LoginPage);
			}
		});
	}

	/** Runs the work on the program's loop thread and waits for it. */
	public static void onLoop(final Runnable work) throws Exception {
		final Throwable[] failure = new Throwable[1];
		final boolean[] done = new boolean[1];
		GameApp.mainPage.post(new Runnable() {
			public void run() {
				try {
					work.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			long end = System.currentTimeMillis() + 20000;
			while (!done[0] && System.currentTimeMillis() < end) {
				done.wait(500);
			}
		}
		if (failure[0] != null) {
			throw new RuntimeException(failure[0]);
		}
		if (!done[0]) {
			throw new AssertionError("the loop thread did not run the work");
		}
	}

	/** Waits until a page of the class is the current one, and returns it. */
	public static ItemCounter shown(final Class page) throws Exception {
		waitFor(page.getName(), new Check() {
			public boolean holds() {
				return page.isInstance(GameApp.getCurrentPage());
			}
		});
		return GameApp.getCurrentPage();
	}

	public static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			if (check.holds()) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/**
	 * The widget, menu item or input row held by the page (its fields, children, rows and menus, at
	 * any depth) whose title or label is the text.
	 */
	public static MessageInfo find(Object page, String text) {
		return find(page, text, new Vector());
	}

	private static MessageInfo find(Object node, String text, Vector seen) {
		if (node == null || seen.contains(node)) {
			return null;
		}
		seen.addElement(node);
		if (node instanceof MessageInfo && (text.equals(((MessageInfo) node).text) || text.equals(field(node, "label"))
				|| (node instanceof Button && text.equals(((Button) node).text)))) {
			return (MessageInfo) node;
		}
		Vector next = new Vector();
		if (node instanceof Vector) {
			next = (Vector) node;
		} else if (node instanceof Widget || node instanceof MenuNode) {
			for (Class c = node.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				java.lang.reflect.Field[] fields = c.getDeclaredFields();
				for (int i = 0; i < fields.length; i++) {
					Class t = fields[i].getType();
					if ((fields[i].getModifiers() & java.lang.reflect.Modifier.STATIC) == 0 && !fields[i].getName().equals("parent")
							&& (MessageInfo.class.isAssignableFrom(t) || Vector.class.isAssignableFrom(t))) {
						fields[i].setAccessible(true);
						try {
							next.addElement(fields[i].get(node));
						} catch (IllegalAccessException e) {
							throw new RuntimeException(e);
						}
					}
				}
			}
		}
		for (int i = 0; i < next.size(); i++) {
			MessageInfo found = find(next.elementAt(i), text, seen);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A private field of the program's object, read as a test may read it. */
	public static Object field(Object owner, String name) {
		for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		return null;
	}

	/** What a tap on the button or menu item does: the page handles it. */
	public static void press(final Widget page, String text) throws Exception {
		final MessageInfo item = find(page, text);
		if (item == null) {
			throw new AssertionError("no \"" + text + "\" on " + page.getClass().getName());
		}
		onLoop(new Runnable() {
			public void run() {
				page.handle(item);
			}
		});
	}

	/** A message of the type to the logged-in account, sent with the program's own call on the loop. */
	public static void sendToMe(final String body, final String type) throws Exception {
		onLoop(new Runnable() {
			public void run() {
				ServerApi.sendMessage(0L, GameApp.userInfo.userId, body, type, null);
			}
		});
	}

	/** A key pressed and let go on the keypad: the emulator hands both to the canvas. */
	public static void key(int code) {
		GameApp.canvas.keyPressed(code);
		GameApp.canvas.keyReleased(code);
	}

	/** What the text editor hands back to an input row. */
	public static void type(Widget page, String label, final String text) throws Exception {
		final InputBox box = (InputBox) find(page, label);
		if (box == null) {
			throw new AssertionError("no input \"" + label + "\" on " + page.getClass().getName());
		}
		onLoop(new Runnable() {
			public void run() {
				box.setText(text);
			}
		});
	}

	/** The text editor's OK with the text, as the phone hands it back. */
	public static void answer(final String text) throws Exception {
		final TextInputForm input = (TextInputForm) shown(TextInputForm.class);
		onLoop(new Runnable() {
			public void run() {
				input.setString(text);
				input.commandAction((javax.microedition.lcdui.Command) field(input, "okCommand"), input);
			}
		});
	}

	/** The message box the map's item opens, once its title is in: its text, then closed. */
	public static String boxText(String item, final String title) throws Exception {
		press((MapScreen) GameApp.getCurrentPage(), item);
		final MessageBox box = (MessageBox) shown(MessageBox.class);
		waitFor(title, new Check() {
			public boolean holds() {
				return title.equals(box.title);
			}
		});
		String text = (String) field(box, "message");
		press(box, " 确定 ");
		shown(MapScreen.class);
		return text;
	}

	/** Back from each page left open, to the map. */
	public static void backToMap() throws Exception {
		for (int i = 0; i < 8 && !(GameApp.getCurrentPage() instanceof MapScreen); i++) {
			onLoop(new Runnable() {
				public void run() {
					Widget page = (Widget) GameApp.getCurrentPage();
					page.handle((MessageInfo) field(page, "backButton"));
				}
			});
		}
		shown(MapScreen.class);
	}
}
