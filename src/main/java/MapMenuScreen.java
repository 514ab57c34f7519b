/**
 * Map context menu. It offers paste only when ObjectSlot holds something, add mark, add route, and
 * fine move when the app is not busy. handle turns the menu's anchor screen point into a map
 * waypoint. It passes that waypoint to the main screen with action 32 for a mark or 33 for a
 * route, or flips the map's high-resolution mode.
 */
final class MapMenuScreen
	implements WaypointListener
{

	private MenuNode addMarkCommand = new MenuNode(" 添加标记点 ");
	private MenuNode addRouteCommand = new MenuNode(" 添加路线 ");
	private MenuNode fineMoveCommand = new MenuNode(" 细微移动 ");
	MenuScreen menu = new MenuScreen();
	
	public MapMenuScreen(RouteEditor editor)
	{
		super();
		
		menu.setScreenStyle(1);
		menu.setSender((WaypointListener) this);
		
		MenuNode root = menu.getRootNode();
		
		// paste entry, only when something has been copied
		if(!ObjectSlot.isEmpty())
		{
			root.addItem(133," 粘贴 ",editor);
		}
		
		root.addChild(this.addMarkCommand);
		root.addChild(this.addRouteCommand);
		if (!GameApp.isBusy())
		{
			root.addChild(this.fineMoveCommand);
		}
	}

	public final void handle(MessageInfo command)
	{
		IntPoint anchor = menu.getAnchor();
		// The conversion runs on every call, before the command is checked.
		Waypoint waypoint = GameApp.getSkinModel().screenToMap(anchor.x, anchor.y);

		if (command == this.addMarkCommand)
		{
			GameApp.mainScreen.onMenuAction(32, waypoint);
			return;

		} else if (command == this.addRouteCommand)
		{
			GameApp.mainScreen.onMenuAction(33, waypoint);
			return;

		} else if (command == this.fineMoveCommand) 
		{
			// This flips the map model's move step between 10 pixels and 1 pixel, and nothing else.
			GameApp.getSkinModel().setHighResolution(!GameApp.getSkinModel().isHighRes());
			
			return;
		}
	}
}
