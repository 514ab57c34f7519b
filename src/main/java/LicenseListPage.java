/**
 * Menu that lists stored licenses, using each row's second entry as the title and its first entry
 * as the item data, with actions to import, view and delete. onShowAll rebuilds the list from
 * License.listLicenses each time it runs, and the view and delete actions call it to refresh.
 */
public final class LicenseListPage extends MenuForm {
	private MenuNode importButton = new MenuNode("导入许可");
	private MenuNode viewButton = new MenuNode("查看许可");
	private MenuNode deleteButton = new MenuNode("删除许可");

	public final void handle(MessageInfo item) {
		if (item == importButton)
			GameApp.showPageOnStack(new LicenseImportPage(this));
		else if (item == viewButton) {
			// View and delete act on the selected item's data string; type 0 is shown as a
			// terminal license, and any other type is shown with its expiry.
			License licenseInfo = License.parseLicense((String) getSelectedItem().data);
			Utils.showMessage(
					new StringBuffer().append(getSelectedItem().title).append("\n")
							.append(licenseInfo.type == 0
									? "终端许可-只能在该终端使用"
									: new StringBuffer().append("时限许可：")
											.append(licenseInfo.expiry).append("到期").toString())
							.toString());
			this.onShowAll();
		} else if (item == deleteButton) {
			License.removeLicense((String) getSelectedItem().data);
			this.onShowAll();
		} else
			super.handle(item);
	}

	public final void onShowAll() {
		clearItems();
		String[][] licenses;
		if ((licenses = License.listLicenses()) != null) {
			for (int i = 0; i < licenses.length; i++)
				addItem(licenses[i][1], licenses[i][0]);
		}
		super.onShowAll();
	}

	public LicenseListPage(ItemCounter parent) {
		super("许可管理", parent);
		addItem(importButton);
		addToRoot(viewButton);
		addToRoot(deleteButton);
		setEmptyMessage("您还没有导入许可！");
	}
}
