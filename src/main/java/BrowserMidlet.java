/*
 * Wires an HtmlBrowser to a full-screen BrowserDisplay for a MIDlet and acts as the browser's
 * command handler, key handler and load listener. loadStartPage must run first, because it creates
 * the browser and display that the handlers use. Load callbacks are logged and passed back to the
 * browser, and commands other than cancel are forwarded to it. Cancel tears the page down and
 * returns to the earlier screen or ends the MIDlet.
 */
import java.io.InterruptedIOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class BrowserMidlet implements LoadListener, CommandHandler, BrowserKeyHandler
{
	private MIDlet midlet;
	/**
	 * This command is added to the page in loadStartPage, and handleCommand detects cancel by
	 * comparing against this exact instance.
	 */
	private AlertCommand cancelCommand = new AlertCommand("\ufffd\ufffd\ufffd\ufffd", 4, 1);
	private HtmlBrowser browser;
	private BrowserDisplay display;
	private Displayable previousDisplayable = null;
	private int counter = 0;

	public BrowserMidlet(MIDlet midlet)
	{
		this.midlet = midlet;
	}

	/**
	 * KeyMap values are copied into BrowserDisplay here. Later KeyMap changes do not reach the display
	 * until this runs again.
	 */
	public final void loadStartPage(String url)
	{
		try
		{
			BrowserDisplay.leftMenuKey = KeyMap.leftMenuKey;
			BrowserDisplay.rightMenuKey = KeyMap.rightMenuKey;
			BrowserDisplay.leftKey = KeyMap.leftKey;
			BrowserDisplay.upKey = KeyMap.upKey;
			BrowserDisplay.rightKey = KeyMap.rightKey;
			BrowserDisplay.downKey = KeyMap.downKey;
			BrowserDisplay.enterKey = KeyMap.enterKey;
			BrowserDisplay.loadTheme(new ResourceUrl("file://res/theme.properties"));
			// Saved before BrowserDisplay takes over, so cancel can restore the earlier screen.
			this.previousDisplayable = Display.getDisplay(this.midlet).getCurrent();
			this.display = BrowserDisplay.create(Display.getDisplay(this.midlet));
			((Canvas) this.display).setFullScreenMode(true);

			this.browser = new HtmlBrowser();
			HtmlBrowser browser = this.browser;

			String cookie = "testingcookies";

			browser.currentLoad.setCookie(cookie);

			browser = this.browser;

			CommandHandler loader = this;

			HtmlBrowser target = browser;

			if (loader == null)
			{
				loader = target;
			}

			target.commandHandler = loader;

			browser = this.browser;

			LoadListener listener = this;

			target = browser;

			if (listener == null)
			{
				listener = target;
			}

			// Because this object is the load listener, the cancel path's
			// browser.loadListener.onLoadFailed call arrives in this class's onLoadFailed, which
			// logs the failure and forwards it.
			target.loadListener = listener;

			HttpResponse response = null;

			try
			{
				// If this load throws, the bundled error page is loaded instead; if that also
				// throws, the outer catch only logs and no page is shown.
				response = this.browser.load(url, "GET", null, null);
			}
			catch (Exception e)
			{
				response = this.browser.load("file://res/error.html", "GET", null, null);
			}

			Container container = response.getContent();
			DocumentParser parser = new DocumentParser(container, 257, true);

			// The parser routes commands and keys to this object, which is how cancel reaches
			// handleCommand and the star key reaches handleKey.
			parser.setCommandHandler(this);
			parser.addCommand(this.cancelCommand);
			parser.setKeyHandler(this);
			parser.standalone = true;
			this.display.setPage(parser);
		}
		catch (Exception e)
		{
			Logger.error("Failed to load main page.", e);
		}
	}

	public final void handleCommand(Command command, BrowserWidget widget)
	{
		ButtonBar buttonBar;

		// ButtonBars of type 6 dispatch to the command's own handler, and the cast means the
		// command must be an AlertCommand.
		if (widget instanceof ButtonBar && (buttonBar = (ButtonBar) widget).type == 6)
		{
			((AlertCommand) command).getHandler().handle((ButtonBar) widget);

			return;
		}

		if (command == this.cancelCommand)
		{
			HtmlBrowser browser = this.browser;

			// The listener is told of an InterruptedIOException before the response is closed and
			// loading is stopped.
			if (browser.loadListener != null)
			{
				browser.loadListener.onLoadFailed(
					browser.currentLoad.getUrl(),
					"GET",
					null,
					new InterruptedIOException("Canceled by user"));
			}

			try
			{
				browser.currentLoad.close();
			}
			catch (Exception e)
			{
				Logger.warn("Failed to close rendering response on Browser.cancel", e);
			}

			browser.cancelLoading();
			// Wakes any thread waiting on the browser's lock so that it is not left blocked after
			// cancel.
			synchronized (browser.lock)
			{
				browser.lock.notifyAll();
			}

			this.display.setState(2);

			BrowserDisplay.current().release();

			// Returns to the screen that was current before loadStartPage; if none was recorded,
			// the MIDlet is ended.
			if (this.previousDisplayable != null)
			{
				Display.getDisplay(this.midlet).setCurrent(this.previousDisplayable);
			}
			else
			{
				this.midlet.notifyDestroyed();
			}
		}
		else
		{
			this.browser.handleCommand(command, widget);
		}
	}

	public final void commandAction(Command command, Displayable displayable) {}

	public final void handleKey(int key, BrowserWidget widget)
	{
		// The star key cycles display modes 1 to 0 to 2 and back to 1. Other modes and other keys
		// change nothing.
		if (key == KeyMap.starKey)
		{
			int displayMode = this.display.getDisplayMode();

			switch (displayMode)
			{
				case 1:
					this.display.setDisplayMode(0);
					break;

				case 0:
					this.display.setDisplayMode(2);
					break;

				case 2:
					this.display.setDisplayMode(1);
					break;

				default:
					break;
			}
		}
	}

	public final void onLoadProgress(String url, String method, byte notificationKind, int statusCode)
	{
		this.browser.onLoadProgress(url, method, notificationKind, statusCode);
	}

	/**
	 * Logs "Loading of URL[<url>] completed." and passes the event on to the browser unchanged.
	 */
	public final void onLoadComplete(String url, String method, Hashtable headers, HttpResponse response)
	{
		StringBuffer buffer = new StringBuffer();
		String message = "Loading of URL[";
		StringBuffer sb = buffer;

		buffer = sb.append(message);
		sb = buffer;
		String val = url;

		buffer = sb.append(val);
		sb = buffer;
		val = "] completed.";

		buffer = sb.append(val);
		val = buffer.toString();
		Logger.info(val);
		this.browser.onLoadComplete(url, method, headers, response);
	}

	/**
	 * Logs the URL together with the error, then passes the failure on to the browser.
	 */
	public final void onLoadFailed(String url, String method, Hashtable headers, Throwable error)
	{
		StringBuffer buffer = new StringBuffer();
		String message = "Loading of URL[";
		StringBuffer sb = buffer;

		buffer = sb.append(message);
		sb = buffer;
		String val = url;

		buffer = sb.append(val);
		sb = buffer;
		val = "] failed with error.";

		buffer = sb.append(val);
		val = buffer.toString();
		Logger.error(val, error);
		this.browser.onLoadFailed(url, method, headers, error);
	}

}
