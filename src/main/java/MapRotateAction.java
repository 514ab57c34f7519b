final class MapRotateAction implements WaypointListener
{

  private RouteEditor owner;

  MapRotateAction(RouteEditor owner)
  {
    this.owner = owner;
  }


  public final void handle(MessageInfo command)
  {
    // Every command flips whether the map turns with the route. The command itself is ignored.
    owner.parent.setRotateWithRoute(!owner.parent.isRotateWithRoute());
  }
}
