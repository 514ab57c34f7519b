/*
 * Lists the CategoryInfo titles held in the Vector in route.second. Choosing select opens a
 * BusLineScreen that searches the chosen entry's id, and back returns to the parent page.
 */
package unnamed;

import java.util.Vector;

public final class RouteListForm extends MenuScreen {
    public final TreeNode selectButton = new TreeNode(" 选定 ");
    public final TreeNode backItem = new TreeNode("返回");
    public Page parent = null;
    public Pair route = null;

    public RouteListForm(Page parent, Pair routeRLE) {
        super("线路列表", parent);
        StringCache.getInstance();
        this.parent = parent;
        this.route = routeRLE;
        setMenu(selectButton);
        Vector routes = (Vector) (route.second);
        for (int i = 0; i < routes.size(); i++) {
            CategoryInfo porder = (CategoryInfo) (routes.elementAt(i));
            insertItem(0, porder.title, null);
        }
    }

	public final void onCommand(Action command) {
		int index = (int) this.selectedIndex;
		if (command == backItem) {
			AppController.pushScreen(parent);
		} else if (command == selectButton && index >= 0) {
			Vector routes = (Vector) (route.second);
			CategoryInfo category = (CategoryInfo) (routes.elementAt(index));
			BusLineScreen line = new BusLineScreen(this, category);
			line.searchLine(category.id);
			AppController.pushScreen(line);
		}
	}

}
