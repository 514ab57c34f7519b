/*
 * Lets the user pick one of four map types, each listed with a title and a data string naming the
 * type. On show it preselects the entry whose data equals the current map type. On confirm it
 * applies the choice and stores it under __CUR_MAP__ only when setMapType returns true, and other
 * messages go to the superclass.
 */
import java.util.Vector;

public final class MapTypeMenu extends MenuForm implements WaypointListener
{
	private MenuNode confirmButton;
	
	public MapTypeMenu ()
	{
        super("选择地图");
		confirmButton = new MenuNode(" 确定 ");
        new Vector();
        addItem(confirmButton);
        setShowNumbers(true);
	}
	
	public final void onShowAll()
	{
		clearItems();
        appendItem(0, "SOGOU", "SOGOU");
        appendItem(0, "GOOGLE", "GOOGLE");
        appendItem(0, "卫星地图", "SATELLITE");
        appendItem(0, "户外地图", "OUTDOOR");
		setSelectedIndex(0);
		
		String currentMap;
        // A null or empty current type leaves the first entry selected.
        if ((currentMap = GameApp.getSkinModel().getMapType()) != null && !currentMap.equals(""))
        {
            for (int i = 0; i < getItemCount(); i++)
            {
            	ListRow item;
            	if (((String)(item = getItem(i)).data).equals(currentMap))
            	{
            		setSelectedIndex(i);
            		break;
            	}
            }
        }
        super.onShowAll();
	}
	
    public final void handle(MessageInfo m)
    {
        // 确定
        if (m == confirmButton)
        {
        	ListRow item = getSelectedItem();
            if (GameApp.getSkinModel().setMapType((String)item.data, false))
            {
                PrefsCache.putIfChanged("__CUR_MAP__", (String)item.data);
            }
            moveSelectionDown();
        }
        else
        {
        	super.handle(m);
        }
    }

}
