final class GpsBindAction implements WaypointListener
{

  private RouteEditor owner;

  GpsBindAction(RouteEditor owner)
  {
    this.owner = owner;
  }


  public final void handle(MessageInfo command)
  {
    // Every command flips whether the map follows the GPS position. The command itself is ignored.
    owner.parent.setNavigating(!owner.parent.isFollowing());
  }

}
