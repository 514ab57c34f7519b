public final class LicenseListPage extends MenuForm {
	private MenuItem2 importButton = new MenuItem2("导入许可");
	private MenuItem2 viewButton = new MenuItem2("查看许可");
	private MenuItem2 deleteButton = new MenuItem2("删除许可");

	public final void handle(Component item) {
		if (item == importButton)
			App.showPage(new LicenseImportPage(this));
		else if (item == viewButton) {
			License licenseInfo = License.parseLicense((String) getSelectedEntry().data);
			Utils.showMessage(
					new StringBuffer().append(getSelectedEntry().label).append("\n")
							.append(licenseInfo.type == 0
									? "终端许可-只能在该终端使用"
									: new StringBuffer().append("时限许可：")
											.append(licenseInfo.expiry).append("到期").toString())
							.toString());
			this.refresh(display);
		} else if (item == deleteButton) {
			License.removeLicense((String) getSelectedEntry().data);
			this.refresh(display);
		} else
			super.handle(item);
	}

	public final void onShowAll() {
		clearEntries();
		String[][] licenses;
		if ((licenses = License.listLicenses()) != null) {
			for (int i = 0; i < licenses.length; i++)
				addEntry(licenses[i][1], licenses[i][0]);
		}
		super.onShowAll();
	}

	public LicenseListPage(ItemCounter parent) {
		super("许可管理", parent);
		addItem(importButton);
		addMenuItem(viewButton);
		addMenuItem(deleteButton);
		setEmptyText("您还没有导入许可！");
	}
}
