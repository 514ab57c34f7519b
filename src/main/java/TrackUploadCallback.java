/**
 * Handles the reply to the track request made from MapActionMenu; the menu argument is not kept. A
 * failed send or an error object shows a message. A reply with an id above 0 has its data loaded
 * into a Route named from track_name, which is registered in the item list with the name's hash
 * code as its id.
 */
final class TrackUploadCallback implements ResponseListener
{
  
  TrackUploadCallback(MapActionMenu menu) {}
  
  public final void onResult(Request r)
  {
    if (r.sent)
    {
      JsonItem response = r.getParsedResponse();
      if (response.getItemByKey("error") != null)
      {
        GameApp.showMessage(response.getItemByKey("error").getStringByKey("msg"));
      }
      else
      {
        int ti;
        if ((ti = response.getIntByKey("id")) > 0)
        {
          System.out.println("TracK ID " + ti);
          byte[] trkData = response.getBytesByKey("data");
          String trkName = response.getStringByKey("track_name");
          Route trk = new Route();
          trk.load(trkData);
          trk.name = trkName;
          GameApp.getItemList().createItem(trkName.hashCode(), 0, trkName, trk, "标记", false, false, false);
        }
        else
        {
          Utils.showMessage("Track ID < 0");
        }
      }
    } else {
      Utils.showMessage("网络错误！");
    }
  }
}
