// Stand-in for the in-app browser's UI library: a transition attached to a widget.
public class ComponentLink extends BrowserWidget {

	/** The widget this link is attached to, set by BrowserWidget.attach */
	public BrowserWidget widget = null;
}
