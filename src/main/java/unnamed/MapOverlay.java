/*
 * Shows users near the visible map area as items on the object returned by getZoomBar, which owner
 * holds. onCommand toggles activate and deactivate to attach or detach the overlay, and onPress
 * and requestUpdate mark it dirty. onDestroy sends a request only once the view has settled and no
 * reply is pending. onResponse then adds, moves or removes items so that entries matches the
 * latest list.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MapOverlay extends Widget implements ActionTarget, ActionListener, NetworkListener {

	/**
	 * Keyed by the user id as an Integer; each MapEntry holds the item placed on owner.
	 */
	public Hashtable entries=new Hashtable();
	public long lastMoveTime=0;
	public boolean canRequest=true;
	public boolean dirty=false;
	public boolean active=false;
	public Rect viewport=null;
	public TreeNode target=null;

	public final TreeNode getCurrent() {return target;}

	public final boolean onMenuAction(SkinManager event, TreeNode node) 
	{
		target=node;
		return true;
	}

	public final boolean setOption(String owner, Object selection) {return true;}

	public final void activate()
	{
		owner=AppController.getZoomBar();
		owner.addListener(this);
		dirty=true;
		active=true;
		// A zero-sized viewport differs from any non-empty view size, so the first check in
		// onDestroy does not skip.
		viewport=new Rect(0,0,0,0);
	}

	public final void deactivate()
	{
		AppController.getZoomBar().removeListener(this);

		for(Enumeration m=entries.elements();m.hasMoreElements();)
		{
			MapEntry entry=(MapEntry)m.nextElement();
			owner.removeItem(entry.item);
		}

		active=false;
		entries.clear();
		viewport=null;
		AppController.refreshCanvas();
	}

	public final void onPress(int mx,int my)
	{
		// A press at least a quarter of the view away from the requested view's origin restarts
		// the two-second settle delay used by onDestroy.
		if (viewport!=null && (Math.abs(mx-viewport.x)>=viewport.width/4
				||  Math.abs(my-viewport.y)>=viewport.height/4))
			lastMoveTime=System.currentTimeMillis();
		dirty=true;
	}

	public final void onShow() {requestUpdate(false);}

	public final void requestUpdate(boolean reset)
	{
		lastMoveTime=System.currentTimeMillis();
		dirty=true;
		// A zero width forces the next onDestroy past the unchanged-view check; reset requires a
		// non-null viewport.
		if (reset) viewport.width=0;
	}

	public final boolean isEnabled() {return true;}

	public final void onCommand(CommandSource node) 
	{
		if (active) deactivate();
		else activate();
		((TreeNode)node).marked=active;
	}

	public final void onResponse(HttpRequest res) 
	{
		canRequest=true;
		if (res.success && active)
		{
			Vector users=null;
			int count=0;

			users=CommonUtils.parseStringList(res.data);
			// The reply is a string list: a count, then four fields per user (id, x, y and an age
			// value). User i uses elements i*4+1 to i*4+4, so user 1 uses elements 5 to 8.
			count=Integer.parseInt((String)users.elementAt(0));

			if (count>0)
			{
				// users missing from the response are removed afterwards.
				Hashtable matches=new Hashtable();

				for (int i=count-1;i>=0;--i)
				{
					String name=(String)users.elementAt(i*4+1);
					boolean online=true;
					MapEntry entry=null;
					Integer idInt=new Integer(Integer.parseInt(name));

					ContactStore cityStore=AppController.getDataStore();
					City c=cityStore.findContact(idInt.intValue());
					if (c!=null) name=c.name;

					String sxs=(String)users.elementAt(i*4+2);
					String sys=(String)users.elementAt(i*4+3);
					int lt=Integer.parseInt((String)users.elementAt(i*4+4));
					int x=Integer.parseInt(sxs);
					int y=Integer.parseInt(sys);

					// An age value under 120 marks the user online.
					online=(lt<120);

					if (entries.containsKey(idInt))
					{
						entry=(MapEntry)entries.get(idInt);
						entry.item.setPosition(new TransformPoint(x,y,owner.getTransform()));
						matches.put(idInt,entry);
						// Moving each match out of entries leaves only the users absent from this
						// reply there.
						entries.remove(idInt);
					}
					else // add point
					{
						UserLocationItem item=(UserLocationItem)
									owner.findItem(idInt.intValue(),2);
						if (item!=null)
						{
							item.refresh();
							item.setPosition(new TransformPoint(x,y,owner.getTransform()));
						}
						else
						{
							item=new UserLocationItem(idInt,name,
										new TransformPoint(x,y,owner.getTransform()));
							item.label=name;
							owner.addItem(item);
						}

						entry=new MapEntry(idInt,name,online,item);
						matches.put(idInt,entry);
					}

					entry.item.setOnline(online);
				}

				// remove users that are not in the current list.
				for (Enumeration m=entries.elements();m.hasMoreElements();)
				{
					MapEntry off=(MapEntry)m.nextElement();
					owner.removeItem(off.item);
				}

				entries.clear();
				entries=matches;

				AppController.refreshCanvas();
			}
			else
			{
				for (Enumeration m=entries.elements();m.hasMoreElements();)
				{
					MapEntry off=(MapEntry)m.nextElement();
					owner.removeItem(off.item);
				}
				entries.clear();
				AppController.refreshCanvas();
			}
		}
	}

	public final void onDestroy()
	{
		if (!AppController.hasNetwork() || !dirty) return;

		long t=System.currentTimeMillis();
		// Sending waits for two seconds without moves and for the previous reply to arrive.
		if (t-lastMoveTime<2000 || !canRequest) return;

		Rect view=owner.getViewRect();
		// Skips when the size is unchanged and the shift is small on both axes, using integer
		// division. A width of 500 moved by 50 gives 500/51=9, above 5, so it skips; moved by 100
		// it gives 4, so a request goes out. dirty stays true, so later calls check again.
		if (viewport.width==view.width && viewport.height==view.height
			&&  viewport.width/(Math.abs(viewport.x-view.x)+1)>5 
			&&  viewport.height/(Math.abs(viewport.y-view.y)+1)>5)
			return;
		viewport=view;
		dirty=false;
		lastMoveTime=t;

		Rect region=owner.getScreenRect();
		String url=ServerUrls.getNearActivePlayersUrl(view.x,view.y,view.width,view.height,
												region.width,region.height);
		HttpRequest req=new HttpRequest(0,url,this);
		req.retries=1;
		req.timeout=60000;
		AppController.submitRequest(req);
		canRequest=false;
	}

}
