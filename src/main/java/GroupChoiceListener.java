/**
 * Turns an OptionList choice into the list's group filter: index 0 clears it, 1 selects ungrouped
 * records, any other index uses the chosen name, then reloads and retitles.
 */
final class GroupChoiceListener implements ChoiceListener {
	private AnchorListForm form;

	GroupChoiceListener(AnchorListForm form) {
		this.form = form;
	}

	public final boolean onChoice(int id, int index, final Object data) {
		if (index == 0) {
			this.form.groupFilter = null;
		} else if (index == 1) {
			this.form.groupFilter = "";
		} else {
			this.form.groupFilter = (String) data;
		}
		this.form.tick();
		this.form
				.setTitle((new StringBuffer())
						.append("我的标注" + " - ").append((String) data).toString());
		return true;
	}

	public final void onCancel() {
	}
}
