/**
 * Form for importing a license by serial number. The import button, or onSerialEntered, which
 * fills in the serial and then simulates that press, checks that the serial parses as a long and
 * that a terminal license has an IMEI. It then calls ServerApi.createLicense with this page as the
 * listener. onResult turns server error codes into status text, or saves the returned license and
 * closes the page.
 */
public final class LicenseImportPage extends ListPanel implements ResponseListener {
	private InputBox statusField = new InputBox("", "", 0, 32);
	private InputBox serialField = new InputBox("序列号", "", 12, 1);
	private SelectionField typeField = new SelectionField("类型", 2);
	private SelectionField scopeField = new SelectionField("许可目标", 2);
	private Button importButton = new Button(" 导入 ");

	public final void onSerialEntered(String serial) {
		serialField.text4 = serial;
		this.handle(importButton);
	}

	public final void onHide() {
		focusedChild = this;
		unfocusChild(serialField);
	}

	public final void handle(MessageInfo item) {
		if (item == importButton) {
			if (GameApp.isNetworkAvailable()) {
				// Index 0 is the terminal license and 1 the timed license, matching the options
				// added in the constructor.
				int type = typeField.selectedIndex;
				long accountR;
				try {
					accountR = Long.parseLong(serialField.getText());
				}
				catch (Exception exception) {
					onError("错误：序列号不是数字！");
					return;
				}
				// The IMEI is taken from GameApp.soundSettings.getName(); only type 0 requires it
				// to be non-empty.
				String imei = GameApp.soundSettings.getName();
				if (type == 0 && (imei == null || imei.equals(""))) {
					onError("错误：无法获取IMEI，不能使用该类型许可！");
					return;
				}
				ServerApi.createLicense(0L,
						accountR, "ODM", type, imei, this);
				// The outcome arrives later through onResult, which replaces this status text.
				statusField.text4 = "正在处理，请稍候！";
			} else
				statusField.text4 = "网络不可用";
		} else
			super.handle(item);
	}

	public final void onResult(Request request) {
		if (request.sent) {
			JsonItem parsed;
			if ((parsed = request.getParsedResponse()).getItemByKey("error") != null)
				switch (parsed.getItemByKey("error").getIntByKey("code")) {
					case -1:
						onError("序列号类型不正确！");
						break;
					case -2:
						onError("序列号已经被使用过！");
						break;
					case -3:
						onError("序列号不存在！");
						break;
					case -4:
						onError("序列号不属于您！");
						break;
					case -5:
						onError("序列号过期！");
						break;
					case -6:
						onError("imei校验失败！");
						break;
					case -7:
						onError("未知错误！");
						break;
				} else if (parsed.getItemByKey("result") != null) {
					JsonItem result = parsed.getItemByKey("result");
					int licenseType = result.getIntByKey("type");
					String userName = result.getStringByKey("name");
					String salt = result.getStringByKey("sn");
					// The third saved value is the expiry for trial licenses, the IMEI for type 0
					// licenses, and empty for any other type.
					String timeStamp = "";
					if (licenseType == License.trialType)
						timeStamp = result.getStringByKey("exp");
					else if (licenseType == 0)
						timeStamp = result.getStringByKey("imei");
					License.saveLicense(salt, licenseType, timeStamp, userName);
					GameApp.showMessage("许可导入成功！");
					requestClose();
				} else
					onError("网络数据格式错误");
		} else
			this.statusField.text4 = "连接失败！";
	}

	public LicenseImportPage(ItemCounter parent) {
		super("导入许可", parent);
		addChild(serialField);
		addChild(typeField);
		addChild(scopeField);
		addChild(statusField);
		addChild(importButton);
		typeField.addOption("终端许可-仅能在一个终端上使用，无时间限制", null);
		typeField.addOption("时限许可-仅能在一段时间中使用，无终端限制", null);
		typeField.selectedIndex = 1;
		scopeField.addOption("户外地图", null);
		scopeField.selectedIndex = 0;
	}

	/**
	 * Shows the message in the status line and calls reset() on the panel.
	 */
	private void onError(String errorMsg) {
		statusField.text4 = errorMsg;
		reset();
	}
}
