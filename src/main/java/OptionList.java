import java.util.Vector;

/**
 * Single-choice list page. Choosing a row hands the listener code 0, the row index and the row
 * text, and a true answer closes the list; back tells the listener onCancel.
 */
public final class OptionList extends MenuForm {
	public int focusIndex = 0;
	private ChoiceListener listener = null;
	private MenuNode okItem = new MenuNode(" 确定 ");

	public OptionList(String title, String[] options, int selected, ChoiceListener listener) {
		super(title);
		for (int i = 0; i < options.length; i++) {
			addItem(options[i], null);
		}
		init(selected, listener);
	}

	public OptionList(String title, Vector options, int selected, ChoiceListener listener) {
		super(title);
		for (int i = 0; i < options.size(); i++) {
			addItem((String) options.elementAt(i), null);
		}
		init(selected, listener);
	}

	/**
	 * options is '|'-joined as Utils.joinEscaped writes it, e.g. "a|b|c|".
	 */
	public OptionList(String title, String options, int selected, ChoiceListener listener) {
		this(title, Utils.parseEscapedList('|', options), selected, listener);
	}

	private void init(int selected, ChoiceListener listener) {
		this.listener = listener;
		this.focusIndex = selected;
		setShowNumbers(false);
		addItem(this.okItem);
	}

	public final void setBackEnabled(boolean enabled) {
		this.backButton.setVisible(enabled);
	}

	/**
	 * Called when the list is shown: focusIndex becomes the selected row.
	 */
	public final void onHide() {
		setSelectedIndex(this.focusIndex);
	}

	public final void handle(MessageInfo source) {
		if (source == this.okItem) {
			if (this.selectedIndex >= 0 && this.listener.onChoice(0, this.selectedIndex, getItemText(this.selectedIndex))) {
				requestClose();
			}
		} else {
			super.handle(source);
		}
	}

	/**
	 * Back closes the list after telling the listener.
	 */
	public final boolean updateLayout() {
		this.listener.onCancel();
		return true;
	}
}
