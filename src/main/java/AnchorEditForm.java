/**
 * Edits one AnchorRecord's text fields and category and either saves it to the local record store
 * or sends it to the server, and can move its position with a map pin. The constructor fills the
 * inputs from the record through copyFields(true). handle() copies the inputs back through
 * copyFields(false) before acting on any item, so the shared record object is updated in place
 * even when the user only opens the position picker. The picker registers this form as the pin's
 * listener, so onPinChanged rewrites the position, and selecting the pin returns to this form. A
 * server save finishes in onResult, which stores the returned server id.
 */
public final class AnchorEditForm extends ListPanel implements PinListener,
		ResponseListener {
	private InputBox nameField = new InputBox("名称", "", 20, 8);
	private InputBox introField = new InputBox("简介", "", 100, 8);
	private InputBox addressField = new InputBox("地址", "", 40, 8);
	private InputBox phoneField = new InputBox("电话", "", 20, 8);
	private SelectionField categoryChoice = new SelectionField("分类", 1);
	private InputBox keywordField = new InputBox("关键字", "", 20, 8);
	private InputBox groupField = new InputBox("分组", "", 20, 8);

	private Button saveButton = new Button(" 保 存 ");
	private Button localSaveButton = new Button(" 本地保存 ");

	private MenuNode relocateButton = new MenuNode("修改位置");

	private AnchorRecord anchor;
	private AnchorListForm listForm;
	private MapPin mapForm = null;

	public AnchorEditForm(AnchorListForm parentList, AnchorRecord record,
			ItemCounter page) {
		super("编辑标注点", page);
		// Coordinate inputs are built but never shown
		new InputBox("纬度", "", 20, 16);
		new InputBox("经度", "", 20, 16);
		this.anchor = record;
		// Options are added in CATEGORY_NAMES order, so option i is category name i; copyFields
		// relies on this to turn the record's category string into a selected index.
		for (int i = 0; i < AnchorRecord.CATEGORY_NAMES.length; ++i) {
			this.categoryChoice
					.addOption(AnchorRecord.CATEGORY_NAMES[i], null);
		}

		this.addChild(this.categoryChoice);
		this.addChild(this.keywordField);
		this.addChild(this.nameField);
		this.addChild(this.addressField);
		this.addChild(this.phoneField);
		this.addChild(this.introField);
		this.addChild(this.groupField);
		this.listForm = parentList;
		// Runs after the category options exist, because matching the stored category needs the
		// option list.
		this.copyFields(true);
		// Only one save button is added, and the choice is made here once; the server branch of
		// handle() checks the network again, because the state can change while the form is open.
		if (GameApp.isNetworkAvailable()) {
			this.addChild(this.saveButton);
		} else {
			this.addChild(this.localSaveButton);
		}

		this.addMenuItem(this.relocateButton);
		this.sender = this;
	}

	/**
	 * Called by the pin that openPositionPicker set up; the record takes the value the pin returns
	 * from getPhoto, so a later save writes the moved location.
	 */
	public final void onPinChanged(MapPin pin) {
		this.anchor.position = pin.getPhoto();
	}

	/**
	 * A sent request with status 0 at index 0 carries the new server id as a string at index 1;
	 * any other status shows the server's text from index 1.
	 */
	public final void onResult(Request request) {
		if (request.sent) {
			JsonItem response;
			if ((response = request.getParsedResponse()).getIntAt(0) == 0) {
				this.anchor.serverId = Integer.parseInt(response
						.getStringAt(1));
				// synced 0 with a non-zero serverId makes getDisplayName show "(网络)".
				this.anchor.synced = 0;
				// A new record still has recordId -1, so saveRecord adds it as a new store row
				// instead of overwriting one.
				AnchorListForm.saveRecord(this.anchor);
				// Without a parent list a fresh AnchorListForm is built, and its constructor
				// reloads the store, so the saved record appears either way.
				if (this.listForm != null) {
					this.listForm.tick();
					GameApp.showPageOnStack(this.listForm);
				} else {
					GameApp.showPageOnStack(new AnchorListForm(null, null));
				}
			} else {
				Utils.showMessage(response.getStringAt(1));
			}
		} else {
			Utils.showMessage("操作失败!");
		}

	}

	/**
	 * Removes the picker's pin from the map before the default handling, so it does not stay on
	 * the map after editing.
	 */
	public final void onShowAll() {
		if (this.mapForm != null) {
			GameApp.getSkinModel().removeMark(this.mapForm);
		}

		super.onShowAll();
	}

	public final void onHide() {
		this.unfocusChild(this.categoryChoice);
	}

	/**
	 * true copies record to inputs, false copies inputs to record.
	 */
	private void copyFields(boolean toFields) {
		int index;
		int i;
		if (toFields) {
			this.nameField.text4 = this.anchor.name;

			String categoryValue = this.anchor.category;
			// If no option matches, for example the default empty category of a new record,
			// selectedIndex keeps its current value.
			for (i = 0; i < this.categoryChoice.options.size(); ++i) {
				if (categoryValue.equals(this.categoryChoice
						.getOption(i))) {
					this.categoryChoice.selectedIndex = i;
					break;
				}
			}

			this.keywordField.text4 = this.anchor.keyword;
			this.addressField.text4 = this.anchor.address;
			this.phoneField.text4 = this.anchor.phone;
			this.introField.text4 = this.anchor.intro;
			this.groupField.text4 = this.anchor.group;
		} else {
			this.anchor.name = this.nameField.getText();
			// The category is rebuilt from the selected option, so a stored category that matched
			// no option is replaced by whichever option is selected at save time.
			index = this.categoryChoice.selectedIndex;
			this.anchor.category = this.categoryChoice
					.getOption(index);
			this.anchor.keyword = this.keywordField.getText();
			this.anchor.address = this.addressField.getText();
			this.anchor.phone = this.phoneField.getText();
			this.anchor.intro = this.introField.getText();
			this.anchor.group = this.groupField.getText();
		}

	}

	/**
	 * Centers the map on the record first so the pin opens in view; the pin is looked up by
	 * serverId, so every new record with serverId 0 uses the same lookup key.
	 */
	public final void openPositionPicker() {
		GameApp.getSkinModel().centerOn(this.anchor.position);
		GameApp.showPage(this);
		this.mapForm = GameApp.getSkinModel().getMarkAt(this.anchor.serverId, 0);
		if (this.mapForm == null) {
			this.mapForm = GameApp.getSkinModel().addMarkAt(
					this.anchor.serverId, "请选择标注位置",
					this.anchor.position, true, true);
		}

		this.mapForm.setListener(this);
		this.mapForm.sender = this;
		this.mapForm.setSelected(true);
		GameApp.showBlankPage();
	}

	public final void handle(MessageInfo item) {
		// Runs for every item, so the record shown in the list changes even if the user leaves
		// without saving.
		this.copyFields(false);
		if (item == this.localSaveButton) {
			if (this.nameField.getText().equals(
					"")) {
				Utils.showMessage("请输入地点名称！");
			} else {
				// synced 1 flags local edits not sent: a record with a server id then shows
				// "(网络-未同步)", one without shows "(本地)".
				this.anchor.synced = 1;
				AnchorListForm.saveRecord(this.anchor);
				if (this.listForm != null) {
					this.listForm.tick();
					GameApp.showPageOnStack(this.listForm);
				} else {
					GameApp.showPageOnStack(new AnchorListForm(null, null));
				}
			}
		} else if (this.saveButton == item) {
			if (this.anchor.name.equals("")) {
				Utils.showMessage("请输入地点名称！");
			} else if (GameApp.isNetworkAvailable()) {
				// The reply comes back to onResult on this form.
				ServerApi.addAnchor((long) 0, this.anchor, this);
				Utils.showMessage("正在处理,请稍候.");
			} else {
				Utils.showMessage("该功能需要网络支持！");
			}
		} else if (this.relocateButton == item) {
			this.openPositionPicker();
		} else if (item == this.mapForm) {
			GameApp.showPage((Screen) null);
			GameApp.showPageOnStack(this);
		} else {
			super.handle(item);
		}

	}
}
