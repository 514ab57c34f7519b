/*
 * Shows the stored anchors (saved map points) as a sorted list and carries out the menu actions on
 * the selected one. Records live in the "anchor_table" record store as UTF-8 text, and
 * `loadAnchors` rebuilds both the `anchors` vector and the visible items from it. Local anchors
 * (kind 0) are deleted straight from the store. Delete, download and publish go to the server, and
 * each request is tagged with a timestamp (0, 1 or 2) so that `onResponse` can route the reply.
 * The vector and the list items must stay in the same order, because menu actions take
 * `selectedIndex` and use it on both.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class AnchorListForm extends ContainerForm implements ActionListener
{
	/**
	 * `onCommand` compares the incoming action to these fields by identity, so each must be the
	 * same instance that the constructor adds to the menu.
	 */
	public MenuItem		navigateCommand	= new MenuItem("\u5bfc\u822a\u5230\u6807\u6ce8");
	public MenuItem		viewCommand		= new MenuItem("\u67e5\u770b");
	public MenuItem		downloadCommand	= new MenuItem("\u4e0b\u8f7d");
	public MenuItem		newCommand		= new MenuItem("\u65b0\u5efa");
	public MenuItem		editCommand		= new MenuItem("\u4fee\u6539");
	public MenuItem		publishCommand	= new MenuItem("\u53d1\u5e03");
	public MenuItem		deleteCommand	= new MenuItem("\u5220\u9664");
	public MenuItem		backCommand		= new MenuItem("\u8fd4\u56de");
	/**
	 * Holds the PoiData entries in the same order as the list items, so index i here is item i on
	 * screen.
	 */
	public Vector		anchors = new Vector ();

	public AnchorListForm()
	{
		super("\u6807\u6ce8\u5217\u8868", AppContext.canvas);
		MenuItem item = m_menuTree.actionItem;
		item.addChild(navigateCommand);
		item.addChild(viewCommand);
		// Inserts a separator entry with id -1 between groups of commands.
		item.createChild(-1, "-");
		item.addChild(downloadCommand);
		item.addChild(newCommand);
		item.addChild(editCommand);
		item.addChild(publishCommand);
		item.addChild(deleteCommand);
		item.createChild(-1, "-");
		item.addChild(backCommand);
		// The list is filled from the record store as soon as the form is built.
		loadAnchors();
	}

	public final void showMenu()
	{
		// The guard skips the lookup on an empty list, since there is then no selected item whose
		// data can be read.
		if (size() > 0 )
		{
			PoiData anchor = (PoiData)getSelectedItem().data;
			// A state above zero marks the publish entry, so the menu reflects whether the
			// selected anchor is already published.
			if ( anchor.state > 0 )
				publishCommand.marked = true;
			else
				publishCommand.marked = false;
		}
		super.showMenu();
	}

	/**
	 * Exchange sort by title in ascending `String.compareTo` order, which is O(n²). For example,
	 * titles b, a, c swap at i=0, j=1 and end as a, b, c.
	 */
	private void sortAnchors()
	{
		int len = anchors.size();

		for ( int i =0; i < len; i++ )
			for ( int j = i + 1; j < len; j++)
			{
				PoiData a1 = (PoiData)anchors.elementAt(i);
				PoiData a2 = (PoiData)anchors.elementAt(j);
				if ( a2.title.compareTo(a1.title) < 0)
				{
					anchors.setElementAt(a2, i);
					anchors.setElementAt(a1, j);
				}
			}
	}

	public final void loadAnchors()
	{
		// Both the vector and the on-screen items are emptied first, so a reload never duplicates
		// entries.
		anchors.removeAllElements();
		clearItems();
		try
		{
			// Passing true creates the store if it does not exist yet, so the first run yields an
			// empty list instead of an error.
			RecordStore rs = RecordStore.openRecordStore("anchor_table", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			while ( re.hasNextElement() )
			{
				int id = re.nextRecordId();
				byte buf[] = rs.getRecord(id);
				String sbuf = new String(buf, "UTF-8");
				// Each record's store id is passed with its text. Later code uses `category` as
				// that record id when deleting or overwriting.
				PoiData anchor = PoiData.create(id, sbuf);
				anchors.addElement(anchor);
			}
			re.destroy();
			rs.closeRecordStore();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}


		// The sort runs even if reading failed partway, so whatever records were read are still
		// shown.
		sortAnchors();

		// Walking backwards and inserting at position 0 leaves the items in the same order as the
		// sorted vector.
		for ( int i = anchors.size() - 1; i >= 0; i-- )
		{
			PoiData anchor = (PoiData)anchors.elementAt(i);
			insertItem(0, anchor.getLabel(), anchor);
		}
	}

	/**
	 * Scans the store directly rather than the in-memory list, so it works without a form
	 * instance. It returns a new GeoPoint for the first record whose title equals `label`, or null
	 * if there is no match or the read fails.
	 */
	public static GeoPoint findLocation(String label)
	{
		GeoPoint location = null;
		try
		{
			RecordStore rs = RecordStore.openRecordStore("anchor_table", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			while ( re.hasNextElement() )
			{
				int id = re.nextRecordId();
				byte buf[] = rs.getRecord(id);
				String sbuf = new String(buf, "UTF-8");
				PoiData anchor = PoiData.create(id, sbuf);
				if ( anchor.title.equals(label) )
				{
					location = new GeoPoint(anchor.position);
					break;
				}
			}
			re.destroy();
			rs.closeRecordStore();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return location;
	}

	/**
	 * A new anchor is local (kind 0) and starts at the current map center.
	 */
	private MarkerEditForm newAnchorForm()
	{
		PoiData anchor = new PoiData();
		anchor.kind = 0;
		anchor.position = AppContext.getZoomBar().getCenter();
		return new MarkerEditForm(this, anchor);
	}

	public final void onCommand(Action action)
	{
		if (action == null)
			return;
		// It is read once here; every branch below uses it as an index into both `anchors` and the
		// list.
		int index = selectedIndex;
		if ( action == backCommand )
		{
			AppContext.pushScreen(AppContext.canvas);
			return;
		}
		
		if ( action == newCommand )
		{
			MarkerEditForm f = newAnchorForm();
			AppContext.pushScreen(f);
			return;
		}
		
		if ( action == editCommand )
		{
			if ( index < 0 )
			{
				DialogUtil.showTipAndWait("请先选择标注");
				return;
			}
			PoiData anchor = (PoiData)anchors.elementAt(index);
			MarkerEditForm f = new MarkerEditForm(this, anchor);
			AppContext.pushScreen(f);
			return;
		}
		
		if ( action == publishCommand )
		{
			if ( index < 0 )
			{
				DialogUtil.showTipAndWait("请先选择标注");
				return;
			}
			PoiData anchor = (PoiData)anchors.elementAt(index);
			// Passing `state == 0` asks the server to flip the current published state. Timestamp
			// 2 routes the reply to case 2 of `onResponse`.
			String urlPublish = QueryBuilder.publishAnchorUrl(anchor.kind, anchor.state == 0);
			AppContext.enqueueRequest((long)2, urlPublish, this);
			return;
		}
		
		if ( action == deleteCommand )
		{
			if ( index < 0 )
			{
				DialogUtil.showTipAndWait("请先选择标注");
				return;
			}

			PoiData anchor = (PoiData)anchors.elementAt(index);
			// Kind 0 means the anchor exists only locally; any other kind is its server id.
			if ( anchor.kind == 0 ) // delete local anchor
			{
				try
				{
					RecordStore rs = RecordStore.openRecordStore("anchor_table", true);
					// `category` holds the record id, so the record, the vector entry and the list
					// item are removed together.
					rs.deleteRecord(anchor.category);
					rs.closeRecordStore();
					anchors.removeElementAt(index);
					removeItem(index);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (AppContext.hasNetwork()) // delete remote anchor
			{
				// The server id is appended as an `rsargs[]` query argument after the base delete
				// URL.
				String url = (new StringBuffer(String.valueOf(QueryBuilder.deleteAnchorUrl())))
					.append("rsargs[]=").append(anchor.kind).toString();
				
				// Timestamp 0 marks this as a delete request for `onResponse`.
				HttpRequest request = new HttpRequest((long)0, url, this);
				AppContext.submitRequest(request);
				DialogUtil.showTipAndWait("正在处理,请稍候.");
			}
			else
				DialogUtil.showTipAndWait("该功能需要网络支持！");
		}
		
		if ( action == viewCommand )
		{
			if ( index < 0 )
			{
				DialogUtil.showTipAndWait("请先选择标注");
				return;
			}
			// The title comes from the list label, which may differ from the raw title, and it is
			// used as the tag text.
			String title = getItem(index).label;
			PoiData anchor = (PoiData)anchors.elementAt(index);
			GeoPoint g = anchor.position;
			ZoomBar m = AppContext.getZoomBar();
			m.centerOn(g);
			AppContext.canvas.setReturnForm(this);
			// An existing tag is reused; a new one is added only when none is found, which avoids
			// duplicate tags on the map.
			Tag tag = m.findTag(anchor.kind, Tag.idCounter);
			if ( tag == null )
			{
				tag = m.addTag(anchor.kind, title, g, true, true);
				tag.setClearButtonVisible(true);
			}
			AppContext.returnToCanvas();
			return;
		}
		
		if ( action == navigateCommand )
		{
			if ( index < 0 )
			{
				DialogUtil.showTipAndWait("请先选择标注");
				return;
			}
			PoiData anchor = (PoiData)anchors.elementAt(index);
			ZoomBar m = AppContext.getZoomBar();
			m.navigateTo(anchor.position);
			AppContext.pushScreen(AppContext.canvas);
			return;
		}

		if (action == downloadCommand)
		{
			if (AppContext.hasNetwork())
			{
				String url = QueryBuilder.getAnchorListUrl();
				// Timestamp 1 routes the reply to the download case.
				HttpRequest request = new HttpRequest((long)1, url, this);
				AppContext.submitRequest(request);
				DialogUtil.showTipAndWait("正在处理,请稍候.");
			}
			else
				DialogUtil.showTipAndWait("该功能需要网络支持！");			
		}
	}

	/**
	 * Static so that the edit form can store an anchor without this list. It adds the map tag
	 * first and then writes the record.
	 */
	public static void saveAnchor(PoiData anchor)
	{
		try
		{
			String s = anchor.toString();
			byte d[] = s.getBytes("UTF-8");
			ZoomBar m = AppContext.getZoomBar();
			m.addTag(anchor.kind, anchor.title, anchor.position, true, true);
			RecordStore rs = RecordStore.openRecordStore("anchor_table", true);
			// A negative `category` means a new record and a positive one overwrites that record
			// id. On failure nothing is shown to the user.
			if (anchor.category < 0)
				rs.addRecord(d, 0, d.length);
			else if (anchor.category > 0)
				rs.setRecord(anchor.category, d, 0, d.length);
			rs.closeRecordStore();
		}
		catch(Exception e)
		{
			(new StringBuffer("GpsAnchorForm createAnchor:")).append(e).toString();
		}
	}

	/**
	 * The request timestamp set when it was sent selects the handler: 0 delete, 1 download, 2
	 * publish.
	 */
	public final void onResponse(HttpRequest request)
	{
		int source = (int)request.timestamp;
		Vector args = DialogUtil.parseStringList(request.data);
		switch(source)
		{
		case 0:
			/* Result:
			 * arg[0]: "0" on success
			 * arg[1]: anchor id
			 */
			if (args.elementAt(0).equals("0"))
			{
				try
				{
					// The returned id is a server id, matched against `kind` rather than against
					// the record id.
					int id = Integer.parseInt((String)args.elementAt(1));
					for (int i = 0; i< anchors .size(); i++)
					{
						PoiData anchor = (PoiData)anchors.elementAt(i);
						if (anchor.kind == id)
						{
							RecordStore rs = RecordStore.openRecordStore("anchor_table", true);
							rs.deleteRecord(anchor.category);
							rs.closeRecordStore();
							anchors.removeElementAt(i);
							System.out.println("Delete anchor ==>");
							removeItem(i);
							break;
						}
					}
				}
				catch(RecordStoreFullException e)
				{
					(new StringBuffer("RMS存储已满:")).append(e.toString()).toString();
					DialogUtil.showTipAndWait("RMS存储已满");
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else
				DialogUtil.showTipAndWait("删除标记失败");
			break;
		case 1:
			/* arg[0]: "0" on success;
			 * the anchors follow from arg[2]
			 */
			if (args.elementAt(0).equals("0"))
			{
				try
				{
					RecordStore rs = RecordStore.openRecordStore("anchor_table", true);
					// Only server anchors (kind > 0) are removed before the fresh copies are
					// added, so local anchors survive a download.
					for ( int i = 0; i < anchors.size(); i++ )
					{
						PoiData anchor = (PoiData)anchors.elementAt(i);
						if (anchor.kind > 0)
							rs.deleteRecord(anchor.category);
					}
					// Entries before index 2 are status fields. Each later entry is one anchor's
					// text, stored as a new record.
					for (int i = 2; i < args.size(); )
					{
						PoiData anchor = PoiData.create(0, (String)args.elementAt(i++));
						String sbuf = anchor.toString();
						byte buf[] = sbuf.getBytes("UTF-8");
						rs.addRecord(buf, 0, buf.length);
					}
					rs.closeRecordStore();
					// A reload re-sorts the list and refreshes the record ids now held in
					// `category`.
					loadAnchors();
				}
				catch(RecordStoreFullException e)
				{
					(new StringBuffer("RMS存储已满:")).append(e.toString()).toString();
					DialogUtil.showTipAndWait("RMS存储已满");
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else
				DialogUtil.showTipAndWait("下载标注失败");
			break;
			
		case 2:
			if (args.elementAt(0).equals("0"))
			{
				// The reply carries the server id and the new state. The record is rewritten and
				// the list label is refreshed so the menu mark follows it.
				int id = Integer.parseInt((String)args.elementAt(1));
				int new_state = Integer.parseInt((String)args.elementAt(2));
				PoiData anchor = findAnchorById(id);
				anchor.state = new_state;
				updateRecord(anchor);
				updateAnchorItem(id);
				DialogUtil.showTipAndWait("操作成功！");
			}
			else
				DialogUtil.showTipAndWait((String)args.elementAt(1));
			break;
			
		default:
			break;
		}
	}

	/**
	 * Finds the list item whose data has server id `id` and recomputes its label from the
	 * now-updated state.
	 */
	private void updateAnchorItem(int id)
	{
		for ( int i =0; i < size(); i++ )
		{
			PoiData anchor = (PoiData)this.getItem(i).data;
			if ( anchor.kind == id )
			{
				this.getItem(i).label = anchor.getLabel();
				break;
			}
		}
	}
	
	private PoiData findAnchorById(int id)
	{
		for ( int i = 0; i< anchors .size(); i++ )
		{
			PoiData anchor = (PoiData)anchors.elementAt(i);
			if ( anchor.kind == id )
			{
				return anchor;
			}
		}
		return null;		
	}
	
	/**
	 * A positive `category` overwrites that record; otherwise a new record is appended.
	 */
	private static void updateRecord(PoiData anchor)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("anchor_table", true);
			String sbuf = anchor.toString();
			byte buf[] = sbuf.getBytes("UTF-8");
			if (anchor.category > 0 )
				rs.setRecord(anchor.category, buf, 0, buf.length);
			else
				rs.addRecord(buf, 0, buf.length);
			rs.closeRecordStore();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
}
