final class TrackUploadCallback implements ResponseListener
{
  
  TrackUploadCallback(MapActionMenu menu) {}
  
  public final void onResult(Request r)
  {
    // A request that was never sent reports a network error.
    if (r.sent)
    {
      JsonItem response = r.getJson();
      // An "error" object takes precedence, and its msg is shown.
      if (response.getObject("error") != null)
      {
        App.showMessage(response.getObject("error").getString("msg"));
      }
      else
      {
        int ti;
        if ((ti = response.getInt("id")) > 0)
        {
          System.out.println("TracK ID " + ti);
          byte[] trkData = response.getBytes("data");
          String trkName = response.getString("track_name");
          Route trk = new Route();
          trk.load(trkData);
          trk.name = trkName;
          // The route id is the track name's hashCode, so tracks with the same name share an id.
          App.getRouteManager().addRoute(trkName.hashCode(), 0, trkName, trk, "标记", false, false, false);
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
