// Stand-in for the in-app browser's UI library: a transition attached to a widget.
public class ComponentLink extends Widget2 {

	/** The widget this link is attached to, set by Widget2.attach */
	public Widget2 widget = null;
}
