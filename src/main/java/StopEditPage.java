/**
 * Edits one e-dog point's name, position, type, speed limit and direction. It saves the point
 * locally through EdogPointPage.savePointRecord, or online through ServerApi.addEdogInfoPoint,
 * whose reply in onResult saves it locally under the server's id. The sign of stopIndex picks the
 * actions: 0 offers online and local save, a positive index offers online save and moving the
 * position, and a negative one offers all three. Moving the position shows a map pin whose confirm
 * button runs StopEditDialogListener, which writes the new coordinates back into the fields.
 */
public final class StopEditPage extends ListPanel implements ResponseListener {

    /**
     * On a successful online save, a negative value also names a parent entry to delete at
     * -(stopIndex + 1), so -1 deletes 0 and -3 deletes 2.
     */
    private int stopIndex;

    private InputBox nameField = new InputBox("名称", "", 20, 8);
    InputBox latitudeField = new InputBox("纬度", "", 20, 4);
    InputBox longitudeField = new InputBox("经度", "", 20, 4);
    private SelectionField typeSpinner = new SelectionField("类型", 2);
    private InputBox speedLimitField = new InputBox("限速", "", 20, 4);
    private InputBox directionField = new InputBox("有效方向", "", 20, 4);
    private Button saveOnlineButton = new Button("网络保存");
    private MenuNode saveLocalButton = new MenuNode("本地保存");
    private MenuNode editButton = new MenuNode("修改位置");
    MapPin overlay = null;
    private EdogPointPage parentPage;
    StopEditDialogListener dialogListener = null;

    public StopEditPage(EdogPointPage parentPage, int id, String name, Waypoint pos, int type, int speedLimit, int direction) {
        super("电子狗信息点", parentPage);
        // Pos is put in state 0 before its x and y fill the fields, the same byte value buildStop
        // passes when it creates a point.
        pos.changeState((byte) 0);
        nameField.text4 = name;
        latitudeField.text4 = String.valueOf(pos.y);
        longitudeField.text4 = String.valueOf(pos.x);

        this.parentPage = parentPage;

        this.stopIndex = id;

        addChild(nameField);
        addChild(longitudeField);
        addChild(latitudeField);
        addChild(typeSpinner);
        typeSpinner.addOption("测速点", null);
        typeSpinner.addOption("电子眼", null);
        typeSpinner.addOption("限速标志", null);
        typeSpinner.addOption("事故多发路段", null);
        typeSpinner.addOption("严管路段", null);
        typeSpinner.addOption("禁左标志", null);
        // The incoming type is used directly as the index into these six options.
        typeSpinner.selectedIndex = type;
        addChild(speedLimitField);
        speedLimitField.text4 = String.valueOf(speedLimit);
        addChild(directionField);
        directionField.text4 = String.valueOf(direction);
        if (stopIndex == 0) {
            addChild(this.saveOnlineButton);
            addMenuItem(saveLocalButton);
        } else if (stopIndex > 0){
            addChild(this.saveOnlineButton);
            addMenuItem(editButton);
        }
        else {
            addChild(saveOnlineButton);
            addMenuItem(saveLocalButton);
            addMenuItem(editButton);
        }
        listener = this;
    }

    public final void onHide() {
        unfocusChild(nameField);
    }

    private Waypoint buildStop() {
        // Longitude is x and latitude is y; text that isn't an integer makes parseInt throw
        // NumberFormatException.
        int x = Integer.parseInt(longitudeField.getText());
        int y = Integer.parseInt(latitudeField.getText());
        Waypoint rec = new Waypoint(x, y, (byte) 0);
        return rec;
    }

    public final void onResult(Request req) {
        if (req.sent) {
            JsonItem json = req.getParsedResponse();
            int status = json.getIntAt(0);
            if (status == 0) {
                if (parentPage != null && stopIndex < 0) {
                    parentPage.deletePoint(-(stopIndex + 1));
                }
                // Element 1 of the reply is the server's id for the point, parsed from its string
                // form.
                EdogPointPage.savePointRecord(Integer.parseInt(json.getStringAt(1)), nameField.getText(), buildStop(), typeSpinner.selectedIndex, Integer.parseInt(speedLimitField.getText()), Integer.parseInt(directionField.getText()));
                if (parentPage != null) {
                    parentPage.tick();
                    GameApp.showPageOnStack(parentPage);
                }
                else {
                    GameApp.showCurrentPage();
                }
            } else {
                Utils.showMessage(json.getStringAt(1));
            }
            return;
        }
        Utils.showMessage("操作失败!");
    }

    public final void saveLocal() {
        String nameValue = nameField.getText();
        if (nameValue.equals("")) {
            Utils.showMessage("请输入地点名称！"); return;
        }
        EdogPointPage.savePointRecord(stopIndex, nameField.getText(), buildStop(), typeSpinner.selectedIndex, Integer.parseInt(speedLimitField.getText()), Integer.parseInt(directionField.getText()));
        if (parentPage != null) {
            parentPage.tick();
            GameApp.showPageOnStack(parentPage);
        }
        else {
            GameApp.showCurrentPage();
        }
        // The mark is added after navigating back, at index -1, with a fresh position built from
        // the fields.
        GameApp.getSkinModel().addMarkAt(-1, nameValue, buildStop(), true, true);
    }

    public final void handle(MessageInfo lp) {
        if (lp == saveLocalButton) {
            saveLocal();
        } else if (saveOnlineButton == lp) {
            String nameValue = nameField.getText();
            if (nameValue.equals("")) {
                Utils.showMessage("请输入地点名称！"); return;
            }
            if (GameApp.isNetworkAvailable()) {
                Waypoint i = buildStop();
                i.changeState((byte) 0);
                // Request id 0; the reply comes back to onResult.
                ServerApi.addEdogInfoPoint(0, stopIndex, nameValue, i.x, i.y,typeSpinner.selectedIndex, Integer.parseInt(speedLimitField.getText()), Integer.parseInt(directionField.getText()), this);
                Utils.showMessageTimed("正在处理,请稍候...", 60);
            }
            else {
                Utils.showMessage("该功能需要网络支持！");
            }
        } else if (editButton == lp) {
            try {
                Waypoint rec = new Waypoint(Integer.parseInt(longitudeField.getText()), Integer.parseInt(latitudeField.getText()), (byte) 0);
                GameApp.getSkinModel().centerOn(rec);
                GameApp.showPage(this);
                // An existing kind-1 mark for this index is reused; otherwise a new mark is added
                // at the entered position.
                overlay = GameApp.getSkinModel().getMarkAt(stopIndex, 1);
                if (overlay == null) {
                    overlay = GameApp.getSkinModel().addMarkAt(stopIndex, "", rec, true, true);
                }
                dialogListener = new StopEditDialogListener(this);
                dialogListener.pageRef = this;
                MenuNode b = new MenuNode(-1, " 确定 ", null, dialogListener);
                overlay.setListener(b);
                overlay.setSelected(true);
                GameApp.showBlankPage();
            } catch (Exception e) {
                // A bad number in either coordinate field lands here and only calls hookResume.
                GameApp.hookResume();
            }
        } else {
            super.handle(lp);
        }
    }
}
