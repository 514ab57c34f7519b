/**
 * When fired, cuts the owner page's menu back to its first keepCount rows, which removes every
 * cached place and the clear row, and then empties the stored place cache.
 */
final class ClearPlaceCacheAction
  implements WaypointListener
{
  private RouteSearchPage owner;
  private final int keepCount;

  ClearPlaceCacheAction(RouteSearchPage page, int keepCount)
  {
    owner = page;
    this.keepCount = keepCount;
  }

  public final void handle(MessageInfo src)
  {
    while (owner.menu.getItemCount() > this.keepCount)
      owner.menu.removeItem(owner.menu.getItemCount() - 1);
    PrefsCache.putIfChanged("PLACE_CACHE", "");
  }
}
