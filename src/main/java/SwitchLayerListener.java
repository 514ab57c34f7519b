final class SwitchLayerListener implements WaypointListener
{

  private RouteEditor owner;

  SwitchLayerListener(RouteEditor owner)
  {
    this.owner = owner;
  }


  public final void handle(MessageInfo command)
  {
    // Every command flips the host's layer visibility. The command itself is ignored.
    RouteEditor.getHost(owner).setLayerVisible(!RouteEditor.getHost(owner).isLayerVisible());
  }

}
