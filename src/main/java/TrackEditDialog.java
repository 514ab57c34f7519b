/**
 * Shows the description of a map layer and lets the user change its
 * name and description
 */
public final class TrackEditDialog extends MenuForm implements WaypointListener, ResultCallback {

  private MenuNode descriptionItem = new MenuNode("修改描述");

  private MenuNode nameItem = new MenuNode("修改名称");

  private MapLayer track = null;


  /**
   * The two edit entries are added only when rename is true; the layer's description follows as a
   * plain item, with "无描述" set as the empty message and numbering turned off.
   */
  public TrackEditDialog(MapLayer l, boolean rename) {
    super(l.getName());
    track = l;
    if (rename) {
      addItem(descriptionItem);
      addItem(nameItem);
    }

    addItem(l.getDescription(), null);
    setEmptyMessage("无描述");
    setShowNumbers(false);
  }


  /**
   * Each edit entry opens a text input form prefilled with the current value, with this dialog as
   * its callback; the code passed (0 for name, 1 for description) comes back as reason in
   * onResult. Other entries go to MenuForm.
   */
  public final void handle(MessageInfo c) {
    if (c == descriptionItem) {
      TextInputForm d = new TextInputForm("请输入描述", track.getDescription(), this, this, 1, "确定");
      GameApp.showPageOnStack(d);
    } else if (c == nameItem) {
      TextInputForm d = new TextInputForm("请输入名称", track.getName(), this, this, 0, "确定");
      GameApp.showPageOnStack(d);
    } else {
      super.handle(c);
    }
  }


  /**
   * Null results are ignored and reasons other than 0 or 1 change nothing; a new name also
   * retitles the dialog.
   */
  public final void onResult(int reason, String r, Object data) {
    if (r == null) {
      return;
    }
    switch (reason) {
      case 0 ://name
        track.setName(r);
        setTitle(r);
        break;

      case 1 ://desc
        track.setDescription(r);
        setItemText(0, r);
        break;
    }
  }
}
