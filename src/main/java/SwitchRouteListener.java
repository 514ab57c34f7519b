final class SwitchRouteListener implements WaypointListener
{

  private RouteEditor owner;

  SwitchRouteListener(RouteEditor owner)
  {
    this.owner = owner;
  }


  public final void handle(MessageInfo command)
  {
    // Every command flips the host's edit mode. The command itself is ignored.
    RouteEditor.getHost(owner).setEditMode(!RouteEditor.getHost(owner).isEditMode());
  }
}
