/*
 * Map marker for the current GPS position. The constructor builds its popup menu and registers
 * itself as the menu's listener, so onCommand receives each selection by identity. draw paints a
 * heading-rotated arrow, or a dot when there is no usable fix. activate updates the menu's check
 * marks from the map controller's state. While navigation is active or paused, it also keeps the
 * current route's menu node at the top of the menu.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GpsLayer extends MapMarker
{

	/**
	 * Shared with the canvas, so the mark that activate sets is the canvas's own node.
	 */
	public TreeNode myLocationItem = App.canvas.myLocationItem;
	public TreeNode gpsInfoItem = new TreeNode(" GPS信息 ");
	public TreeNode mapRouteItem = null;
	public TreeNode gpsOffItem = new TreeNode(" 关闭GPS ");
	/**
	 * The route node that activate last inserted into the menu; it is kept so that the next
	 * activate can detach it before inserting the current one.
	 */
	public TreeNode lastGpsPoint = null;

	/**
	 * Stays null when the engine has no target for elClass, and then no entry is added to the
	 * menu.
	 */
	public TreeNode speedLimitValue = null;
	public TreeNode followRoadItem = new TreeNode(" 图随路转 ");
	public TreeNode speedLimitItem = new TreeNode(" 限速警告 ");


    public GpsLayer( GeoPoint gp )
	{
		super( 1 );

		markerType = 4;

		// Menu order: my location, the canvas's common item, the optional speed value node, follow
		// road, map route, speed limit, GPS info and GPS off.
		Behavior rule = new Behavior();
		behavior = rule;
		rule.mode = 1;
		TreeNode menu = rule.menu;
		menu.addChild(myLocationItem);
		menu.addChild(App.canvas.commonMenuItem);



		// The Class objects are loaded once and cached in the static fields, so later instances
		// skip Class.forName.
		if ( gvClass == null )
		{
			try
			{
				gvClass = Class.forName( "gv" );
			}
			catch ( ClassNotFoundException e )
			{
				// A missing class is rethrown as an Error, so construction fails rather than
				// leaving the menu partly built.
				throw new NoClassDefFoundError( e.getMessage() );
			}
		}
		ScannerTarget target = App.getEngine().lookup( gvClass );
		// This node's own listener handles its command; onCommand only forwards to it.
		mapRouteItem = target.getCurrent();



		if ( elClass == null )
		{
			try
			{
				elClass = Class.forName( "el" );
			}
			catch ( ClassNotFoundException e )
			{
				throw new NoClassDefFoundError( e.getMessage() );
			}
		}
		target = App.getEngine().lookup( elClass );
		// The elClass lookup may return null; it is checked here, unlike the gvClass lookup above.
		if ( target != null )
		{
			speedLimitValue = target.getCurrent();
			menu.addChild(speedLimitValue);
		}

		menu.addChild(followRoadItem);
		menu.addChild(mapRouteItem);
		menu.addChild(speedLimitItem);
		menu.addChild(gpsInfoItem);
		menu.addChild(gpsOffItem);
		rule.listener = this;

		setState( 0 );

		setTarget( gp );

	}




    public final void draw(Graphics g)
    {
        MapController zoombar = App.getZoomBar();

		// Nothing is drawn while the controller is navigating.
		if ( zoombar.isNavigating() )
		{
			return;
		}
        int x = getScreenX();
        int y = screenY;
        GpsManager notice = App.getNotice();
        int range, range2;


        // The first return has already ruled out navigation, so this skips drawing only when the
        // GPS source is not running.
        if ( !notice.isRunning() && !zoombar.isNavigating() )
        {
            return;
        }

        double rotateX = 0.0, rotateY = 0.0;
		double baseRotate = 0;
		// The arrow is turned by rotation minus heading in degrees. At 0 the tip (0,12) lands at
		// (x, y-12), straight up. At 90 it lands at (x-12, y): screen y is subtracted, so positive
		// angles turn counter-clockwise.
		baseRotate = zoombar.getRotation() - zoombar.getHeading();
        double sinTheta = Math.sin(java.lang.Math.toRadians( baseRotate ));
        double cosTheta = Math.cos(java.lang.Math.toRadians( baseRotate ));
        g.setColor( 0, 0, 128 );

        // In follow mode with navigation paused, the marker is a notched arrowhead; otherwise it
        // is a plain triangle, shown only when moving.
        if ( ( zoombar.isAutoFollow() && zoombar.isNavigationPaused() ) )
        {
            if ( notice.isValid() )
            {
                range = 12;
                range2 = -12;

                // The tip is at (0,12) and the two back corners are at (±12,-9.6). Each of the two
                // triangles uses the marker point as its third corner, which leaves a notch at the
                // back.
                rotateX 	= 0;
                rotateY 	= range;
                double rotateX2 = range2;
                double rotateY2 = range2 * 0.8;
                double rotateX3 = range;
                double rotateY3 = range2 * 0.8;
                // rotate the arrow's corners around the marker position
                int px2 = x + MathUtils.round( rotateX * cosTheta - rotateY * sinTheta );
                int py2= y - MathUtils.round( rotateX * sinTheta + rotateY * cosTheta );
                int px1 = x + MathUtils.round( rotateX2 * cosTheta - rotateY2 * sinTheta );
                int py1= y - MathUtils.round( rotateX2 * sinTheta + rotateY2 * cosTheta );
                int px3 = x + MathUtils.round( rotateX3 * cosTheta - rotateY3 * sinTheta );
                int py3= y - MathUtils.round( rotateX3 * sinTheta + rotateY3 * cosTheta );
                g.fillTriangle( px2, py2, px1, py1, x, y );
                g.fillTriangle( px2, py2, px3, py3, x, y );
            }
            else
            {
                g.drawImage(App.loadImage("gps_dot.png"), x, y, Graphics.HCENTER|Graphics.VCENTER );
            }
        }

        else
        {
            if ( notice.isValid() && notice.getSpeed() > 2 )
            {


                // The triangle needs a valid fix and a speed above 2; when stationary or without a
                // fix, the dot is drawn instead.
                range = 12;
                // range/2 is integer division, giving a 12-wide base at the marker point and a tip
                // at 12*1.3 = 15.6 units ahead.
                double rotateX1 = -range/2;
                double rotateY1 = 0;
                double rotateX2 = range/2;
                double rotateY2 = 0;
                double rotateX3 = 0;
                double rotateY3 = range * 1.3;

                int px1 = x + MathUtils.round( rotateX1 * cosTheta - rotateY1 * sinTheta );
                int py1= y - MathUtils.round( rotateX1 * sinTheta + rotateY1 * cosTheta );
                int px2 = x + MathUtils.round( rotateX2 * cosTheta - rotateY2 * sinTheta );
                int py2= y - MathUtils.round( rotateX2 * sinTheta + rotateY2 * cosTheta );
                int px3 = x + MathUtils.round( rotateX3 * cosTheta - rotateY3 * sinTheta );
                int py3= y - MathUtils.round( rotateX3 * sinTheta + rotateY3 * cosTheta );

                g.fillTriangle( px1, py1, px2, py2, px3, py3 );
            }

            else
            {
                g.drawImage(App.loadImage("gps_dot.png"), x, y, Graphics.HCENTER|Graphics.VCENTER );
            }
        }


    }

	public final void onCommand(Marker item)
    {
        if ( item == myLocationItem )
        {
			MapController zoombar = App.getZoomBar();
			// Navigation is turned on exactly when auto-follow is currently off, and the map is
			// then centred on this marker's target.
			zoombar.setNavigating( !zoombar.isAutoFollow() );
            zoombar.centerOn( target );
		}

		else if ( item == mapRouteItem )
		{
			mapRouteItem.listener.onCommand( mapRouteItem );
		}

        else if ( item == gpsInfoItem )
        {
            App.pushScreen(new GpsScreen());
        }

		else if ( item == gpsOffItem )
		{
			App.getNotice().stop();
		}

		else if ( item == followRoadItem )
		{
			App.getZoomBar().setRotateWithRoute( !( App.getZoomBar().isRotateWithRoute() ) );
		}

		else if ( item == speedLimitItem )
		{
			// 15 choices: 0, then 30 to 160 in steps of 10.
			String[] str = { "0", "30", "40", "50", "60", "70", "80", "90", "100", "110", "120", "130", "140",
					"150", "160" };
			App.pushScreen( new ChoiceScreen( "限制速度[公里]", str, new CitySelectListener() ) );
		}

    }

	public final void activate()
	{

		MapController zoombar = App.getZoomBar();

		// Check marks are only synced here, so they reflect the controller's state as of the last
		// activate.
		myLocationItem.marked = zoombar.isAutoFollow();

		// The old route node is removed and its observer registration with the menu is dropped, so
		// a stale route never stays in the menu.
		if ( lastGpsPoint != null )
		{
			behavior.menu.removeChild(lastGpsPoint);
			lastGpsPoint.removeObserver( behavior.menu );
			lastGpsPoint = null;
		}

		if ( zoombar.isNavigating() || zoombar.isNavigationPaused() )
		{
			lastGpsPoint = zoombar.getNavigator().getRoute().menuNode;

			// The check prevents adding the same route node to the menu twice, and prevents
			// registering it twice as an observer.
			if (!behavior.menu.containsChild(lastGpsPoint))
			{
				behavior.menu.insertChild(0, lastGpsPoint);
				lastGpsPoint.addObserver(behavior.menu);
			}
		}

		if ( App.getZoomBar().isRotateWithRoute() )
		{
			followRoadItem.marked = true;
		}
		else
		{
			followRoadItem.marked = false;
		}

	}

    public final boolean contains(int px, int py)
    {
        if (!visible) return false;
        int x = this.getScreenX();
        int y = screenY;
        // The strict comparisons make the hit box 23 by 23 pixels: px from x-11 to x+11 and py
        // from y-11 to y+11. A hidden marker never hits.
        if (px < x + 12 && px > x - 12 && py < y + 12 && py > y - 12)
        {
            return true;
        }
        return false;
    }
	
	public static Class gvClass;
	public static Class elClass;
}
