/*
 * Builds a list of photos saved under "photos/", one row per ".info" file that parses fully,
 * sorted by key. The info fields are read as base64 text. The row label is the key as a date, the
 * title and the PNG size. A photo counts as shown when the map model holds a PhotoPin at the
 * absolute int value of its key. saveToStore, removeFromStore and isInStore all look the pin up
 * the same way, so they must stay in step. The commands publish the selected photo, delete its two
 * files, toggle its pin, or add or remove every pin at once.
 */
import java.util.Vector;

public final class LocalPhotosMenu extends MenuForm
{
	public LocalPhotosMenu()
	{
		super("本地照片");
		addItem(showAllCommand);
		addToRoot(publishCommand);
		addToRoot(toggleVisibilityCommand);
		addToRoot(deleteCommand);

		FileStorage file = GameApp.createBuffer();

		if(file.fileExists("photos"))
		{
			file.open("photos/");

			// The listing is taken and the handle closed before any info file is opened.
			String[] fileList = file.listFiles();
			file.closeFile();
			int i = 0;

			while (i < fileList.length)
			{
				if(fileList[i].endsWith(".info"))
				{
					fileList[i] = "photos/" + fileList[i];
					// The second element must parse as a long, or the catch skips this file. It
					// becomes the key, and with the first element it forms both the ".png" and
					// ".info" paths.
					String[] fileNames =  Utils.splitPath(fileList[i]);

					try
					{
						long nodeId = Long.parseLong(fileNames[1]);

						PhotoInfo photo = new PhotoInfo(this);
						photo.key = nodeId;

						IniFile infoFile = new IniFile(fileList[i],false);

						String lng,lat,cat,text;

						// A file missing any of these four keys, or "desc" below, is skipped with
						// no row added.
						if( (lng = infoFile.getString("","lng",null)) != null &&
						    (lat = infoFile.getString("","lat",null)) != null &&
						    (cat  = infoFile.getString("","catalog",null)) != null &&
						    (text = infoFile.getString("","title",null)) != null
						    )
						{
							// Numbers are stored as base64 of decimal text. Decoded text that is
							// not a number throws, and the catch drops the whole photo.
							int lng_i = Integer.parseInt(Utils.decodeBase64(lng));
							int lat_i = Integer.parseInt(Utils.decodeBase64(lat));

							int cat_i = Integer.parseInt(Utils.decodeBase64(cat));
							String title = Utils.decodeBase64(text);

							if( (text = infoFile.getString("","desc",null)) != null)
							{
								text = Utils.decodeBase64(text);

								photo.location = new Waypoint(lng_i,lat_i,(byte) 1);
								photo.catalog = cat_i;
								photo.title = title;
								photo.description = text;
								photo.fileNames = fileNames;

								FileStorage photoFile = GameApp.createBuffer();
								// The size is in bytes and integer division truncates it: 2560
								// bytes shows "[2K]", and anything under 1024 shows "[0K]".
								int photoSize = photoFile.getFileSize(fileNames[0] + "/" + fileNames[1] + ".png");

								// A title is added after a space only when it is non-empty, so an
								// empty title gives just the date and the size.
								addItem((Utils.formatDatePattern(photo.key,"Y-m-d") +
										(!"".equals(photo.title) ? (" " + photo.title) : "" ) + " [" + (photoSize / 1024) + "K]" ), photo);
							}
						}
					}
					catch (Exception e)
					{
						// warning: error parsing number
					}
				}

				i++;
			}
		}

		// Sorting runs once, after every row has been added.
		tick();
		setEmptyMessage("找不到图片");
	}

	// sorts the items by photo key, ascending
	private void tick()
	{
		// Exchange sort in place. Each later row is compared with position i and swapped when
		// smaller, and row i is read again each pass. Keys 30,10,20 become 10,30,20 and then
		// 10,20,30.
		int i = 0;
		int j = getItemCount();

		while (i < j)
		{
			int n = i + 1;

			while (n < j)
			{
				ListRow n1 = getItem(i);
				ListRow n2 = getItem(n);

				if (((PhotoInfo)n2.data).key < ((PhotoInfo)n1.data).key)
				{
					setItemObject(i, n2);
					setItemObject(n, n1);
				}

				n++;
			}

			i++;
		}
	}

	public final void onSelected()
	{
		// The toggle label follows the pin state: it reads hide when a pin exists, show otherwise.
		if(isInStore(((PhotoInfo) getSelectedItem().data)))
		{
			toggleVisibilityCommand.text = " 隐藏照片 ";

		}else
		{
			toggleVisibilityCommand.text = " 显示照片 ";
		}
	}

	public final void handle(MessageInfo command)
	{

	  if(command == publishCommand)
	  {
	      PhotoInfo photo = (PhotoInfo) getSelectedItem().data;
	      // The progress box keeps the pending request so it can track the upload.
	      MessageBox progressForm = MessageBox.showProgress(this,"发布到图趣",1,-1);
	      int cat = photo.catalog;
	      progressForm.pendingRequest = ServerApi.addPhoto(0,photo.location.x,photo.location.y,photo.location.state,cat,photo.title,photo.description,"",photo.readImage(),progressForm);

	      // A found AnchorLayer is given the published catalog. Without one, the upload still goes
	      // ahead.
	      AnchorLayer foundForm = (AnchorLayer)GameApp.getSkinManager().findSkin(AnchorLayer.class);

	      if(foundForm != null)
	      {
	         foundForm.setPhotoAnchor(cat);
	      }

	  }
	  else if(command == deleteCommand)
	  {
	    PhotoInfo photo = (PhotoInfo) getSelectedItem().data;

	    // remove from store
	    removeFromStore(photo);

	    // The PNG and the info file are removed separately, each with its own open and close.
	    FileStorage file = GameApp.createBuffer();
	    file.open(photo.fileNames[0] + "/" + photo.fileNames[1] + ".png");
	    file.delete();
	    file.closeFile();

	    file.open(photo.fileNames[0] + "/" + photo.fileNames[1] + ".info");
	    file.delete();
	    file.closeFile();

	    // The pin and the files are gone before the row is dropped.
	    removeItem(selectedIndex);

	  }
	  else if(command == toggleVisibilityCommand)
	  {
		  PhotoInfo photo = (PhotoInfo) getSelectedItem().data;

		  // A shown photo is hidden. A hidden one gets a pin, the map centres on a copy of its
		  // location, and the map page is brought forward.
		  if(isInStore(photo))
		  {
			  // remove from store
			  removeFromStore(photo);

		  }else
		  {
			  // add into store
			  saveToStore(photo);

			  GameApp.getSkinModel().centerOn(photo.location.copy());

			  GameApp.showPage(this);
			  GameApp.showBlankPage();
		  }
	  }
	  else if(command == showAllCommand)
	  {
		  // Returning here also leaves the flag unflipped, and it keeps wps[0] below from running
		  // on an empty array.
		  if(getItemCount() == 0)
		  {
			  return;
		  }

		  // A selected flag means every photo is currently shown, so this press hides them all.
		  if(showAllCommand.selected)
		  {
			  // remove all photos
			  for(int i=0; i<getItemCount(); i++)
			  {
				  PhotoInfo photo = (PhotoInfo) getItem(i).data;

				  removeFromStore(photo);
			  }

		  }else
		  {
			  // add all photos
			  Vector waypoints = new Vector();

			  for(int i=0; i<getItemCount(); i++)
			  {
				  PhotoInfo photo = (PhotoInfo) getItem(i).data;

				  saveToStore(photo);

				  waypoints.addElement(photo.location.copy());
			  }

			  // The locations are moved into an array for the map call, then the vector is
			  // cleared.
			  Waypoint[] wps = new Waypoint[waypoints.size()];
			  waypoints.copyInto(wps);
			  waypoints.removeAllElements();

			  // A single waypoint goes through centerOn, and two or more through zoomToFitKeepCenter.
			  if(wps.length > 1)
			  {
				  GameApp.getSkinModel().zoomToFitKeepCenter(wps,true);

			  }else
			  {
				  GameApp.getSkinModel().centerOn(wps[0]);
			  }

			  GameApp.showPage(this);
			  GameApp.showBlankPage();
		  }

		  // The flag is flipped only after acting, then reset() rebuilds the menu.
		  showAllCommand.selected = !showAllCommand.selected;

		  reset();

	  }else
	  {
	    super.handle(command);
	  }

	}




	private static void saveToStore(PhotoInfo photo)
	{
		MapModel map  = GameApp.getSkinModel();
		// The id is the key cut to an int and made positive: key 4294967297 casts to 1, so it
		// shares an id with key 1.
		PhotoPin pin = (PhotoPin)map.getMarkAt(Math.abs((int)photo.key),8);

		// A pin is created only when none exists, so repeated calls never add a duplicate.
		if(pin == null)
		{
			pin = new PhotoPin(Math.abs((int)photo.key),photo.title,photo.location.copy());
			pin.setImageData(photo.readImage(),photo.title,photo.description);

			map.addMark(pin);
		}
	}

	private static void removeFromStore(PhotoInfo photo)
	{
		MapModel map  = GameApp.getSkinModel();
		PhotoPin pin = (PhotoPin)map.getMarkAt(Math.abs((int)photo.key),8);

		if(pin != null)
		{
			map.removeMark(pin);
		}
	}

	private static boolean isInStore(PhotoInfo photo)
	{
		MapModel map  = GameApp.getSkinModel();
		PhotoPin pin = (PhotoPin)map.getMarkAt(Math.abs((int)photo.key),8);

		if(pin != null)
		{
		  return true;
		}
		return false;
	}

	/**
	 * These initializers run after super() returns and before the constructor body, so the nodes
	 * exist when they are added.
	 */
	private MenuNode publishCommand = new MenuNode(" 发布到图趣 ");
	private MenuNode toggleVisibilityCommand = new MenuNode(" 显示照片 ");
	private MenuNode deleteCommand = new MenuNode(" 删除照片 ");
	private MenuNode showAllCommand = new MenuNode("全部显示");

}
