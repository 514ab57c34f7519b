/**
 * Form that attaches a category, title and description to a photo taken at a waypoint. Publishing
 * sends everything through ServerApi.addPhoto under a progress box. Saving writes a
 * photos/<millis>.info text file and writes the image bytes to photos/<millis>.png. Both actions
 * close the page with exit().
 */
public final class PhotoInfoPage extends ListPanel {
	private SelectionField categoryField = new SelectionField("分类", 2);
	private InputBox titleField = new InputBox("标题", "", 15, 1);
	private InputBox descField = new InputBox("简介", "", 9, 6);
	private Button publishButton = new Button(" 发布到图趣 ");
	private Button saveButton = new Button(" 暂存到本地 ");
	private Waypoint location;
	private byte[] imageData;

	public final void onHide() {
		unfocusChild(titleField);
	}

	public final void handle(MessageInfo clickedItem) {
		if (clickedItem == publishButton) {
			MessageBox progressBox = MessageBox.showProgress(GameApp.mainScreen, "发布到图趣", 1, -1);
			// Category ids are one-based: 风景 is 1, 买卖 is 2, 交友 is 3.
			int categoryId = categoryField.selectedIndex + 1;
			// The progress box keeps the returned request and is also passed as the final argument
			// to addPhoto.
			progressBox.pendingRequest = ServerApi.addPhoto(0L, location.x, location.y,
					location.state, categoryId, titleField.getText(), descField.getText(), "",
					imageData, progressBox);
			AnchorLayer anchorPage;
			if ((anchorPage = (AnchorLayer) GameApp.getSkinManager().findSkin(AnchorLayer.class)) != null)
				anchorPage.setPhotoAnchor(categoryId);
			exit();
		} else if (clickedItem == saveButton) {
			// One timestamp names both files, so each .info file pairs with its .png.
			long timeStamp = System.currentTimeMillis();
			StringBuffer infoData = new StringBuffer();
			// The waypoint's state is set to 1 before saving, which changes the object the caller
			// passed in.
			location.changeState((byte) 1);
			// Each value is Base64-encoded on its own key=value line; lat comes from y and lng
			// from x.
			infoData.append("lat=").append(Utils.encodeBase64(String.valueOf(location.y)))
					.append("\n");
			infoData.append("lng=").append(Utils.encodeBase64(String.valueOf(location.x)))
					.append("\n");
			infoData.append("catalog=")
					.append(Utils.encodeBase64(String.valueOf(categoryField.selectedIndex + 1)))
					.append("\n");
			infoData.append("title=").append(Utils.encodeBase64(String.valueOf(titleField.getText())))
					.append("\n");
			infoData.append("desc=").append(Utils.encodeBase64(String.valueOf(descField.getText())))
					.append("\n");
			Utils.saveStoreString(new StringBuffer().append("photos/").append(timeStamp)
							.append(".info").toString(),
					infoData.toString());
			Utils.saveStoreBytes(new StringBuffer().append("photos/").append(timeStamp)
							.append(".png").toString(),
					imageData);
			exit();
		} else
			super.handle(clickedItem);
	}

	public PhotoInfoPage(Waypoint location, byte[] imageData) {
		super("照片信息");
		this.location = location;
		this.imageData = imageData;
		categoryField.addOption("风景", null);
		categoryField.addOption("买卖", null);
		categoryField.addOption("交友", null);
		addChild(categoryField);
		addChild(titleField);
		addChild(descField);
		addChild(publishButton);
		addChild(saveButton);
		focusedChild = this;
	}
}
