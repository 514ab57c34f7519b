/*
 * Collects a photo and its details through a chain of pages, then posts them with
 * ServerApi.addPhoto. onImageReady opens a PhotoInfoPage for the photo bytes, and onChoice records
 * step and opens the first text prompt. onResult, driven by state, appends the first text to
 * introText and opens a second prompt, then stores the second text as title and sends the request
 * with a progress box. state advances by one after each non-null result, and a null result cancels
 * without advancing.
 */
import javax.microedition.lcdui.Image;

final class PhotoPublishFlow implements ResultCallback, ChoiceListener, ImageCallback
{
  private byte[] photoData = null;
  private int step = 1;
  private String introText = "";
  private String title = "";
  private String tagText = "";
  private Waypoint mapPoint = null;
  private int state = 0;
  
  PhotoPublishFlow(Waypoint source)
  {
    mapPoint = source.copy();
  }
  
  public final void onImageReady(byte[] imgData, Image rawImg)
  {
    try
    {
      photoData = imgData;
      if (photoData != null)
      {
        PhotoInfoPage page = new PhotoInfoPage(this.mapPoint, 
          photoData);
        GameApp.showPageOnStack(page);
      }
      else
      {
        GameApp.showMessage("获取照片失败,任务取消！");
      }
    } catch (Exception e) {
      GameApp.hookResume();
    }
  }
  
  public final boolean onChoice(int type, int index, Object data) {
    if (data != null) {
      if ((data instanceof Integer)) {
        // step comes from an Integer, from a numeric String, or, when there is no data, from the
        // index plus one, so index 0 gives 1.
        step = ((Integer)data).intValue();
      }
      else if ((data instanceof String)) {
        step = Integer.parseInt((String)data);
      }
    }
    else {
      step = (index + 1);
    }
    
    GameApp.showPageOnStack(new TextInputForm("请输入图片标题", "", null, 
      this, 0, "下一步"));
    state = 2;
    
    return true;
  }
  
  public final void onCancel() {}
  
  public final void onResult(int type, String value, Object data) {
    if (value == null)
    {
      GameApp.showMessage("操作取消");
      return;
    }
    switch (state)
    {
    case 2: 
      introText = (introText + value);
      GameApp.showPageOnStack(new TextInputForm("请输入图片简介", "", null, 
        this, 0, "下一步"));
      break;
    case 3: 
      title = value;
      MessageBox m = MessageBox.showProgress(GameApp.mainScreen, 
        "发布到图趣", 1, -1);
      m.pendingRequest = ServerApi.addPhoto(0L, mapPoint.x, 
        mapPoint.y, mapPoint.state, step, 
        introText, title, tagText, photoData, m);
      ((AnchorLayer) GameApp.getSkinManager().findSkin(AnchorLayer.class)).setPhotoAnchor(step);
      break;
    }
    
    state += 1;
  }
}
