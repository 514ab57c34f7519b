/*
 * Form for entering a road-warning point: name, coordinates, one of six types, speed limit and
 * valid direction. The point can be saved locally through EditScreen.saveRecord or published to
 * the server. The mode decides which commands are offered and which record id is used; a negative
 * mode encodes a local record index as -(1 + index). Publishing sends an HTTP request whose reply
 * reaches onResponse, which saves the record under the server's id and returns to the parent
 * screen or the map canvas.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public final class PointEditor extends BaseForm implements CommandListener, NetworkListener
{
  public TextField nameField = new TextField("名称", "", 20, TextField.ANY);
  public TextField latField = new TextField("纬度", "", 20, TextField.NUMERIC);
  public TextField lonField = new TextField("经度", "", 20, TextField.NUMERIC);
  public ChoiceGroup typeChoice = new ChoiceGroup("类型", ChoiceGroup.EXCLUSIVE);
  public TextField speedLimitField = new TextField("限速", "", 20, TextField.NUMERIC);
  public TextField directionField = new TextField("有效方向", "", 20, TextField.NUMERIC);
  public Command saveLocalCommand = new Command("暂存本地", Command.OK, 1);
  public Command publishCommand = new Command("发布到网络", Command.OK, 2);
  public Command updatePositionCommand = new Command("更新信息点位置", Command.OK, 3);
  public Command backCommand = new Command("返回", Command.BACK, 4);
  public EditScreen parentScreen;
  public int mode = 0;
 
  public PointEditor(EditScreen parentScreen, int mode, String name, TransformPoint transformPoint, int type, int limit, int direction)
  {
    super("电子狗信息点");
    // Mode 0 offers publish and local save, a positive mode offers publish and position update,
    // and a negative mode offers all three; back is always added.
    if (mode == 0)
    {
      addCommand(this.publishCommand);
      addCommand(this.saveLocalCommand);
    }
    else if (mode > 0)
    {
      addCommand(this.publishCommand);
      addCommand(this.updatePositionCommand);
    }
    else
    {
      addCommand(this.publishCommand);
      addCommand(this.saveLocalCommand);
      addCommand(this.updatePositionCommand);
    }
    addCommand(this.backCommand);
    setCommandListener(this);
    this.nameField.setString(name);
    // The incoming point is switched to coordinate type 0 before its pixelY and pixelX fill the
    // latitude and longitude fields.
    transformPoint.transitionTo((byte) 0);
    this.latField.setString(String.valueOf(transformPoint.pixelY));
    this.lonField.setString(String.valueOf(transformPoint.pixelX));
    this.parentScreen = parentScreen;
    this.mode = mode;
    append(this.nameField);
    append(this.lonField);
    append(this.latField);
    append(this.typeChoice);
    this.typeChoice.append("测速点", null);
    this.typeChoice.append("电子眼", null);
    this.typeChoice.append("限速标志", null);
    this.typeChoice.append("事故多发路段", null);
    this.typeChoice.append("严管路段", null);
    this.typeChoice.append("禁左标志", null);
    // The type index selects among the six choices just appended, so it has to lie in 0 to 5.
    this.typeChoice.setSelectedIndex(type, true);
    append(this.speedLimitField);
    this.speedLimitField.setString(String.valueOf(limit));
    append(this.directionField);
    this.directionField.setString(String.valueOf(direction));
  }

  /**
   * Longitude text becomes x and latitude text becomes y of a type-0 point; empty or non-numeric
   * text makes Integer.parseInt throw NumberFormatException to the caller.
   */
  private TransformPoint buildPoint()
  {
    int x = Integer.parseInt(this.lonField.getString());
    int y = Integer.parseInt(this.latField.getString());
    TransformPoint transformPoint = new TransformPoint(x, y, (byte) 0);
    return transformPoint;
  }

  public final void onResponse(HttpRequest httpRequest)
  {
    if (httpRequest.success)
    {
      // The reply is a string list whose first element is a status: "0" means success, with the
      // server-assigned id second; any other status puts a message to show second.
      Vector vector = CommonUtils.parseStringList(httpRequest.data);
      String result = (String)vector.elementAt(0);
      if (result.equals("0"))
      {
        AppController.getZoomBar().updateEdog();
        // a negative mode refers to a locally stored record that is now published
        if ((this.parentScreen != null) && (this.mode < 0)) {
          // Mode -1 removes local record 0 and mode -3 removes record 2, following -(1 + index).
          this.parentScreen.deletePoint(-(1 + this.mode));
        }
        // The record is saved under the returned id; the limit and direction texts parse here
        // because publishing checked them before sending.
        EditScreen.saveRecord(Integer.parseInt((String)vector.elementAt(1)), this.nameField.getString(), buildPoint(), this.typeChoice.getSelectedIndex(), Integer.parseInt(this.speedLimitField.getString()), Integer.parseInt(this.directionField.getString()));

        if (this.parentScreen != null) {
          this.parentScreen.reload();
          AppController.pushScreen(this.parentScreen);
        }
        else {
          AppController.returnToCanvas();
        }
      }
      else
      {
        CommonUtils.showTipAndWait((String)vector.elementAt(1));
      }
    }
    else
    {
      CommonUtils.showTipAndWait("操作失败!");
    }
  }

  public final void saveLocal()
  {
    String name = this.nameField.getString();
    // A local save needs a name and a numeric limit and direction; the coordinate fields are
    // parsed later by buildPoint.
    if (name.equals(""))
    {
      CommonUtils.showTipAndWait("请输入地点名称！");
      return;
    }
    int limit;
    int direction;
    try
    {
      limit = Integer.parseInt(this.speedLimitField.getString());
      direction = Integer.parseInt(this.directionField.getString());
    }
    catch (NumberFormatException e)
    {
      CommonUtils.showTipAndWait("请输入限速和有效方向！");
      return;
    }
    // The mode itself is passed as the record id.
    EditScreen.saveRecord(this.mode, this.nameField.getString(), buildPoint(), this.typeChoice.getSelectedIndex(), limit, direction);
    
    if (this.parentScreen != null) {
      this.parentScreen.reload();
      AppController.pushScreen(this.parentScreen);
    }
    else {
      AppController.returnToCanvas();
    }
    // The map marker is created with id -1 after leaving the form, from a second freshly built
    // point.
    AppController.getZoomBar().createMark(-1, name, buildPoint(), true, true);
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    if (command == this.saveLocalCommand)
      saveLocal();
    else if (this.publishCommand == command)
    {
      String name = this.nameField.getString();
      if (name.equals(""))
      {
        CommonUtils.showTipAndWait("请输入地点名称！");
        return;
      }
      try
      {
        // These are parsed only to validate; the raw field text is what goes into the request.
        Integer.parseInt(this.speedLimitField.getString());
        Integer.parseInt(this.directionField.getString());
      }
      catch (NumberFormatException e)
      {
        CommonUtils.showTipAndWait("请输入限速和有效方向！");
        return;
      }
      if (AppController.hasNetwork()) {
        TransformPoint location = buildPoint();
        // pixel is the same object as location and is read after its switch to type 0.
        PixelPoint pixel = location;
        location.transitionTo((byte) 0);

        // Seven rsargs[] values follow in order: mode, URL-encoded name, x, y, type index, limit
        // and direction.
        StringBuffer builder = new StringBuffer(ServerUrls.addInfoPointUrl());
        builder.append("rsargs[]=").append(this.mode).append("&");
        builder.append("rsargs[]=").append(CommonUtils.urlEncode(name)).append("&");
        builder.append("rsargs[]=").append(pixel.pixelX).append("&");
        builder.append("rsargs[]=").append(pixel.pixelY).append("&");
        builder.append("rsargs[]=").append(this.typeChoice.getSelectedIndex()).append("&");
        builder.append("rsargs[]=").append(this.speedLimitField.getString()).append("&");
        builder.append("rsargs[]=").append(this.directionField.getString());
        String url = builder.toString();
        // Passing this as the listener routes the server reply to onResponse.
        HttpRequest request = new HttpRequest(0L, url, this);
        AppController.submitRequest(request);
        CommonUtils.showTip("正在处理,请稍候...", 60);
      }
      else {
        CommonUtils.showTipAndWait("该功能需要网络支持！");
      }
    }
    else if (this.updatePositionCommand == command)
    {
      // Rebuilds the point from the fields, switches it to type 0 and writes its coordinates back
      // into the latitude and longitude fields.
      TransformPoint location = buildPoint();
      PixelPoint pixel = location;
      location.transitionTo((byte) 0);
      this.latField.setString(String.valueOf(pixel.pixelY));
      this.lonField.setString(String.valueOf(pixel.pixelX));
    }
    else if (this.backCommand == command) {
      // Back returns to the parent list when there is one, otherwise to the map canvas.
      if (this.parentScreen != null)
        AppController.pushScreen(this.parentScreen);
      else
        AppController.returnToCanvas();
    }
  }
}
