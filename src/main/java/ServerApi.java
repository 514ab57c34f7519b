/**
 * Builds and submits server requests through GameApp.getMediaPlayer(): each builder asks
 * createRequest for a Request bound to a listener, adds named child values and calls submit.
 * Builders name the server operation in an "rs" child, except sendWithCallback, which sets a url
 * and body, and sendRequest, which merges a caller-supplied JsonItem. A shared two-slot host array
 * holds the active host at index 0 and a fallback at index 1. loadServerHost, setServerHost and
 * resetServerHost keep that array in step with the persisted SERVER_HOST setting. The boolean
 * builders return true unconditionally, while requestAboutHelp and addPhoto return the submitted
 * Request.
 */
public final class ServerApi
{
	public static String emptyHost = "";
    public static String apiPath = "/api/v5.php";

	/**
	 * Index 0 is the host that getServerHost reports and the setters replace. Index 1 is never
	 * written here, so resetServerHost can always copy it back.
	 */
	private static String[] serverHosts = {"wap.mapserver.example", "wap.mapserver.example"};

    private static int retryCount = 0;

	/**
	 * Copies the saved SERVER_HOST setting into index 0 only when it is non-null and non-empty, so
	 * with nothing saved the built-in host stays active. A saved host is reported by getServerHost
	 * only after this has run.
	 */
	public static void loadServerHost()
	{
        String host;

		if((host = GameApp.getStringSetting("SERVER_HOST", "")) != null && !"".equals(host)) {
            // Only the active slot changes; the fallback at index 1 keeps its built-in value.
            serverHosts[0] = host;
        }
	}

	/**
	 * Clears the persisted setting and then restores index 0 from index 1, so a later
	 * loadServerHost finds nothing to apply and the built-in host stays active.
	 */
	public static void resetServerHost()
	{
		GameApp.saveString("SERVER_HOST", "");
		serverHosts[0] = serverHosts[1];
	}

	/**
	 * Unlike the other builders this adds no rs child. The request carries the given url, uses
	 * body as its handler, targets slot 0 and has the largest int timeout. userId is handed to
	 * createRequest.
	 */
	public static void sendWithCallback(long userId, String url, FileStorage body, ResponseListener listener)
	{
		Request request = GameApp.getMediaPlayer().createRequest(userId, listener);

        request.slot = 0;
		request.url = url;
        request.handler = body;
        request.timeoutMillis = Integer.MAX_VALUE;
		GameApp.getMediaPlayer().submit(request);
	}

    /**
     * The int map cell coordinates x and y are widened to long children next to the map type
     * string.
     */
    public static void requestVectorMapFileInfo(long userId, String type, int x, int y, ResponseListener listener)
    {
        Request request = GameApp.getMediaPlayer().createRequest(userId, listener);

        request.addStringChild("rs", "map.GetVectorMapFileInfo");
        request.addStringChild("type", type);
        request.addLongChild("x", x);
        request.addLongChild("y", y);

        GameApp.getMediaPlayer().submit(request);
    }

    /**
     * userId travels only as the aid child. createRequest gets 0 and a null listener, so no caller
     * listener is attached to this request.
     */
    public static void notifyInstall(long userId, int type)
    {
        String ver;
        String dist = readDistributor();
        Request req = GameApp.getMediaPlayer().createRequest(0, null);

        req.addStringChild("rs", "common.InstallNotify");
        req.addStringChild("dist", dist);
        req.addStringChild("platform", GameApp.getPlatform());
        // For an edition value E, ver becomes "V5.3 R1 (E)", built with a StringBuffer.
        ver = new StringBuffer("V5.3 R1 (").append(GeoUtil.getEdition()).append(")").toString();
        req.addStringChild("ver", ver);
        req.addLongChild("aid", userId);
        // The ver variable is reused for the operation: type 1 gives "install", and any other
        // value, such as 0 or 2, gives "update".
        ver = type == 1 ? "install" : "update";
        req.addStringChild("operate", ver);
        GameApp.getMediaPlayer().submit(req);
    }

	/**
	 * Uses slot 0 as sendWithCallback does. The tile id is already a long and is sent unchanged,
	 * and the method returns true whatever submit does.
	 */
	public static boolean requestMapTile(long userId, long tileId, String mapSource, ResponseListener listener)
	{
		Request req = GameApp.getMediaPlayer().createRequest(userId, listener);

        req.slot = 0;
		req.addStringChild("rs", "map.GetTile");
		req.addLongChild("id", tileId);
		req.addStringChild("type", mapSource);
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	/**
	 * userId is not sent: createRequest gets 0, and the request carries only its rs name.
	 */
	public static boolean requestHelp(long userId, ResponseListener listener)
	{
		Request req = GameApp.getMediaPlayer().createRequest(0, listener);

		req.addStringChild("rs", "help.help");
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	/**
	 * Same shape as requestHelp; only the rs name differs.
	 */
	public static boolean requestShortcutHelp(long userId, ResponseListener listener)
	{
		Request req = GameApp.getMediaPlayer().createRequest(0, listener);

		req.addStringChild("rs", "help.shortcut");
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	/**
	 * Returns the submitted Request so the caller keeps a handle to it. It also reports the
	 * distributor read from conf.ini at call time.
	 */
	public static Request requestAboutHelp(long userId, ResponseListener listener)
	{
		Request req = GameApp.getMediaPlayer().createRequest(0, listener);

		req.addStringChild("rs", "help.about");
		req.addStringChild("dist", readDistributor());
		GameApp.getMediaPlayer().submit(req);
		return req;
	}

	/**
	 * Same shape as requestHelp, with its own rs name.
	 */
	public static boolean requestServiceHelp(long userId, ResponseListener listener)
	{
		Request req = GameApp.getMediaPlayer().createRequest(0, listener);

		req.addStringChild("rs", "help.service");
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	/**
	 * x and y are sent as lon and lat, and coord_type is read from the skin model when the request
	 * is built.
	 */
	public static boolean requestRegeo(long userId, int x, int y, ResponseListener listener)
	{
		Request req = GameApp.getMediaPlayer().createRequest(0, listener);

		req.addStringChild("rs", "common.regeo");
		req.addLongChild("lon", x);
		req.addLongChild("lat", y);
        req.addLongChild("coord_type", GameApp.getSkinModel().getCoordType());
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	/**
	 * Takes everything from the waypoint itself: x as lng, y as lat and state as coord_type,
	 * rather than the skin model's type. pos must be non-null.
	 */
	public static boolean requestWeather(long userId, Waypoint pos, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(0, listener);

		req.addStringChild("rs", "common.getWeather");
		req.addLongChild("lng", pos.x);
		req.addLongChild("lat", pos.y);
		req.addLongChild("coord_type", pos.state);
		GameApp.getMediaPlayer().submit(req);
		return true;
	}
	
	/**
	 * Carries only the rs name; the account it refers to is not sent in the payload.
	 */
	public static boolean requestPersonalInfo(long userId, ResponseListener listener)
	{
		Request req = GameApp.getMediaPlayer().createRequest(0, listener);

		req.addStringChild("rs", "user.getPersonalInfo");
		GameApp.getMediaPlayer().submit(req);
		return true;
	}
	
	/**
	 * Position goes into a nested coord object whose type is always 1, while height, speed and
	 * course sit at the top level. The byte argument is not sent.
	 */
	public static boolean setCoordinate(long userId, int x, int y, byte ignore, int height, int speed, int heading, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(1, listener);
        JsonItem coord;

		req.addStringChild("rs", "location.setCoord");
        // findChild returns the object that then receives the x, y and type values.
        coord = req.findChild("coord");
        coord.putLong("x", x);
        coord.putLong("y", y);
        coord.putLong("type", 1);
		req.addLongChild("height", height);
		req.addLongChild("speed", speed);
		req.addLongChild("course", heading);
		GameApp.getMediaPlayer().submit(req);
		return true;
	}
	
	/**
	 * gsmState is sent under the name weight, next to the cells string, which the caller has
	 * already formatted.
	 */
	public static boolean setCellInfo(long userId, String cellInfo, int gsmState, ResponseListener listener)
	{
		Request req = GameApp.getMediaPlayer().createRequest(0, listener);

		req.addStringChild("rs", "location.setCellInfo");
		req.addStringChild("cells", cellInfo);
		req.addLongChild("weight", gsmState);
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

    /**
     * Unlike most builders, this passes userId to createRequest and sends cell_id and lac as long
     * children.
     */
    public static boolean requestCellInfo(long userId, int cellId, int lac, ResponseListener listener)
	{
		Request req = GameApp.getMediaPlayer().createRequest(userId, listener);

		req.cancelled = true;
		req.addStringChild("rs", "location.getCellInfo");
		req.addLongChild("cell_id", cellId);
		req.addLongChild("lac", lac);
		GameApp.getMediaPlayer().submit(req);
		return true;
	}
	
	/**
	 * ids is passed through unchanged as the targets string, and rt_coord_type is the skin model's
	 * current coordinate type.
	 */
	public static boolean requestMultiCoords(long userId, String ids, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(0, listener);

	    req.addStringChild("rs", "location.getMutiCoords");
		req.addStringChild("targets", ids);
		req.addLongChild("rt_coord_type",  GameApp.getSkinModel().getCoordType());
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	/**
	 * Combines setCoordinate's nested coord object, with its type fixed at 1, and
	 * requestMultiCoords' targets and rt_coord_type in one request. The fourth int argument is not
	 * sent.
	 */
	public static boolean requestMultiCoordsWithUpload(long userId, int x, int y, int ignored, int height, int speed, int course, String ids, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(0, listener);
        JsonItem coord;

		req.addStringChild("rs", "location.getMutiCoordsWithUpload");
        coord = req.findChild("coord");
        coord.putLong("x", x);
        coord.putLong("y", y);
        coord.putLong("type", 1);
		req.addLongChild("height", height);
		req.addLongChild("speed", speed);
		req.addLongChild("course", course);
		req.addStringChild("targets", ids);
		req.addLongChild("rt_coord_type",  GameApp.getSkinModel().getCoordType());
		GameApp.getMediaPlayer().submit(req);
		return true;
	}
	
	/**
	 * Besides the account fields, the from child records the distributor read from conf.ini at
	 * call time.
	 */
	public static boolean registerUser(long userId, String name, String password, String phone, String email, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(0, listener);

		req.addStringChild("rs", "user.regesterEx");
		req.addStringChild("account", name);
		req.addStringChild("passwd", password);
		req.addStringChild("phone_num", phone);
		req.addStringChild("email", email);
		req.addStringChild("from", readDistributor());
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

    /**
     * Starts from "mapvendor" and replaces it with the distributor key from /res/conf.ini only
     * when the file loaded, passing the same default for a missing key. clear() runs on both
     * paths, and each call opens the file again.
     */
    private static String readDistributor()
    {
        String dist = "mapvendor";
        IniFile conf = new IniFile("/res/conf.ini");

        if(conf.isLoaded()) {
            dist = conf.getString("", "distributor", "mapvendor");
        }

        conf.clear();
        return dist;
    }

	/**
	 * Sends the fixed version "5.3 R1" and the app's install id. cache_dir is added only when
	 * getImageCacheDir returns non-null; otherwise the key is absent rather than empty.
	 */
	public static boolean loginUser(long userId, String phone, String passwd, int accountType, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(0, listener);

		req.addStringChild("rs", "user.loginEx");
		req.addStringChild("acct", phone);
		req.addStringChild("pass", passwd);
		req.addLongChild("acct_type", accountType);
		req.addStringChild("platform", GameApp.getPlatform());
		req.addStringChild("version", "5.3 R1");
        String cacheDir = GameApp.getImageCacheDir();

        if(cacheDir != null) {
            req.addStringChild("cache_dir", cacheDir);
        }
		req.addLongChild("install_id", GameApp.installId);
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	/**
	 * city and keyword are passed through as strings; coord_type comes from the skin model at call
	 * time.
	 */
	public static boolean searchPlace(long userId, String city, String keyword, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(1, listener);

		req.addStringChild("rs", "poi.searchPlace");
		req.addStringChild("city", city);
		req.addStringChild("keyword", keyword);
		req.addLongChild("coord_type", GameApp.getSkinModel().getCoordType());
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	/**
	 * The search box is given as an origin plus spans: x and y become lng and lat, and width and
	 * height become lng_w and lat_w.
	 */
	public static boolean searchNearPlace(long userId, String keyword, int x, int y, int width, int height, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(1, listener);

		req.addStringChild("rs", "poi.searchNearPlace");
		req.addStringChild("keyword", keyword);
		req.addLongChild("lng", x);
		req.addLongChild("lat", y);
		req.addLongChild("lng_w", width);
		req.addLongChild("lat_w", height);
		req.addLongChild("coord_type", GameApp.getSkinModel().getCoordType());
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	/**
	 * Picks the server operation from NAVIGATE_SERVER and reports course, speed and dop from the
	 * current fix when the network surface is visible, or zeros otherwise. Navigate type 3
	 * survives only on the self branch.
	 */
	public static boolean searchNavigation(long userId, String from, String to, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(0, listener);
        Surface gp = GameApp.getNetwork();
        GpsFix fix;

        int navigateType = PrefsCache.getIntOrDefault("NAVIGATE_TYPE", 1);

		// Case 1 shares its branch with default, so an unset setting (read as 1) or an unknown
		// value such as 7 selects searchNav_self and leaves navigateType unchanged.
		switch(PrefsCache.getIntOrDefault("NAVIGATE_SERVER", 1)) {
            case 0:

            // The google, sogou and smart branches each turn navigate type 3 into 1; other types
            // pass through unchanged.
            if(navigateType == 3) {
                navigateType = 1;
            }

            req.addStringChild("rs", "navigation.searchNav_google");
            break;

            case 1:
            default:

            req.addStringChild("rs", "navigation.searchNav_self");
            break;

            case 2:

            if(navigateType == 3) {
                navigateType = 1;
            }

            req.addStringChild("rs", "navigation.searchNav_sogou");
            break;

            case 3:

            if(navigateType == 3) {
                navigateType = 1;
            }

            req.addStringChild("rs", "navigation.searchNav_smart");
            break;
		}
			
		if(gp.isVisible()) {
            fix = new GpsFix();
			// wrapItem fills the new fix, and its fields are read only after this call.
			gp.wrapItem(fix);
			// The long casts truncate toward zero, so a speed of 12.9 is sent as 12.
			req.addLongChild("course", (long) fix.course);
			req.addLongChild("speed", (long) fix.speed);
			req.addLongChild("dop", (long) fix.hdop);
		}
		else {
			req.addLongChild("course", 0);
			req.addLongChild("speed", 0);
			req.addLongChild("dop", 0);
		}
			
		req.addStringChild("from", from);
		req.addStringChild("to", to);
        req.addLongChild("navigate_type", navigateType);
		// The START_SOFTLADAR and SPEED_ALERT preferences default to 1 when unset.
		req.addLongChild("use_edog", PrefsCache.getIntOrDefault("START_SOFTLADAR", 1));
		req.addLongChild("speed_alert", PrefsCache.getIntOrDefault("SPEED_ALERT", 1));
		req.addLongChild("coord_type", GameApp.getSkinModel().getCoordType());
		GameApp.getMediaPlayer().submit(req);
		return true;
	}
	
	/**
	 * id is stored in the request's lastIndex field rather than sent as a child; the version
	 * string is the only payload besides rs.
	 */
	public static boolean checkVersion(long userId, String versionString, int id, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(userId, listener);

        req.lastIndex = id;
		req.addStringChild("rs", "common.checkVer");
		req.addStringChild("version", versionString);
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	/**
	 * The anchor is serialised by item.toString(), so that method's format is exactly what the
	 * server receives.
	 */
	public static boolean addAnchor(long userId, Describable item, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(0, listener);

		req.addStringChild("rs", "poi.addAnchor");
		req.addStringChild("anchor", item.toString());
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	public static boolean getAnchorList(long userId, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(1, listener);

        req.addStringChild("rs", "poi.getAnchorList");
		GameApp.getMediaPlayer().submit(req);
		return true;
	}
	
	/**
	 * The int anchorId is widened to a long id child.
	 */
	public static boolean deleteAnchor(long userId, int anchorId, ResponseListener listener)
	{
		Request req = GameApp.getMediaPlayer().createRequest(0, listener);

		req.addStringChild("rs", "poi.deleteAnchor");
		req.addLongChild("id", anchorId);
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	/**
	 * The boolean is mapped to 1 or 0 for is_publish.
	 */
	public static boolean publishAnchor(long userId, long anchorId, boolean announce, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(2, listener);

		req.addStringChild("rs", "poi.publishAnchor");
		req.addLongChild("id", anchorId);
		req.addLongChild("is_publish", announce ? 1 : 0);
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	/**
	 * Sends the map span as lng_w and lat_w, the content size as screen_w and screen_h, and types
	 * as catalogs.
	 */
	public static boolean getNearAnchors(long userId, int x, int y, int width, int height, int contentWidth, int contentHeight, String types, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(0, listener);

		req.addStringChild("rs", "poi.getNearAnchors");
		req.addLongChild("lng", x);
		req.addLongChild("lat", y);
		req.addLongChild("lng_w", width);
		req.addLongChild("lat_w", height);
		req.addLongChild("screen_w", contentWidth);
		req.addLongChild("screen_h", contentHeight);
		req.addStringChild("catalogs", types);
		req.addLongChild("coord_type", GameApp.getSkinModel().getCoordType());
		GameApp.getMediaPlayer().submit(req);
		return true;
	}
	
	/**
	 * Carries the anchor id as a long child next to rs.
	 */
	public static boolean getAnchorDetail(long userId, int anchorId, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(0, listener);

		req.addStringChild("rs", "poi.getAnchorDetail");
		req.addLongChild("id", anchorId);
		GameApp.getMediaPlayer().submit(req);
		return true;
	}
	
	/**
	 * val is sent as value and cmt as content, next to the anchor id.
	 */
	public static boolean addAnchorCredit(long userId, int anchorId, int val, String cmt, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(1, listener);

		req.addStringChild("rs", "poi.addAnchorCredit");
		req.addLongChild("id", anchorId);
		req.addLongChild("value", val);
		req.addStringChild("content", cmt);
		GameApp.getMediaPlayer().submit(req);
		return true;
	}
	
	/**
	 * lng and lat go out as lon and lat and rtype as type, along with speed and course.
	 */
	public static boolean addEdogInfoPoint(long userId, int id, String name, int lng, int lat, int rtype, int speed, int course, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(0, listener);

		req.addStringChild("rs", "edog.addInfoPoint");
		req.addLongChild("id", id);
		req.addStringChild("name", name);
		req.addLongChild("lon", lng);
		req.addLongChild("lat", lat);
		req.addLongChild("type", rtype);
		req.addLongChild("speed", speed);
		req.addLongChild("course", course);
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	public static boolean deleteEdogInfoPoint(long userId, int id, ResponseListener listener)	
	{
		Request req = GameApp.getMediaPlayer().createRequest(0, listener);

		req.addStringChild("rs", "edog.deleteInfoPoint");
		req.addLongChild("id", id);
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	/**
	 * Carries only the rs name; the points listed are not chosen by any argument.
	 */
	public static boolean getMyInfoPoints(long userId, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(1, listener);

 		req.addStringChild("rs", "edog.getMyInfoPoints");
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	/**
	 * The track is sent as raw bytes, whereas appendTrack sends a string tagged base64.
	 */
	public static boolean addTrack(long userId, String name, byte[] trackBlob, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(-1, listener);

		req.addStringChild("rs", "track.addTrack");
		req.addStringChild("name", name);
		req.addBytesChild("data", trackBlob);
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

    public static Request addPhoto(long userId, int lng, int lat, int coordType, int photoType, String title, String desc, String tel, byte[] blob, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(0, listener);

		req.addStringChild("rs", "poi.addPhoto");
		req.addLongChild("lon", lng);
		req.addLongChild("lat", lat);
        req.addLongChild("coord_type", coordType);
		req.addLongChild("type", photoType);
		req.addStringChild("title", title);
		req.addStringChild("desc", desc);
		req.addStringChild("tel", tel);
        req.addBytesChild("data", blob);
        // ten minutes for the upload
        req.timeoutMillis = 10 * 60 * 1000;

		GameApp.getMediaPlayer().submit(req);
		return req;
	}

    /**
     * data_type "base64" declares the encoding of blob, so the caller must pass text that is
     * already encoded.
     */
    public static boolean appendTrack(long userId, int id, String blob, ResponseListener listener)
	{
		Request req = GameApp.getMediaPlayer().createRequest(-1, listener);

		req.addStringChild("rs", "track.appendTrack");
		req.addLongChild("id", id);
		req.addStringChild("data", blob);
		req.addStringChild("data_type", "base64");
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	/**
	 * keyword is always sent empty. startIndex and requestCount page through the results, and
	 * friendId goes out as user_id.
	 */
	public static boolean searchTrack(long userId, int friendId, int startIndex, int requestCount, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(0, listener);

		req.addStringChild("rs", "track.searchTrack");
		req.addLongChild("user_id", friendId);
		req.addStringChild("keyword", "");
		req.addLongChild("start", startIndex);
		req.addLongChild("page_size", requestCount);
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	/**
	 * xMapId goes out as level, and the box is given as its minimum corner plus widths under x, y,
	 * w and h.
	 */
	public static boolean getTrackAt(long userId, int xMapId, int coordType, int minLng, int minLat, int lngWidth, int latWidth, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(0, listener);

		req.addStringChild("rs", "track.getTrackAt");
		req.addLongChild("level", xMapId);
		req.addLongChild("coord_type", coordType);
		req.addLongChild("x", minLng);
		req.addLongChild("y", minLat);
		req.addLongChild("w", lngWidth);
		req.addLongChild("h", latWidth);
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	public static boolean deleteTrack(long userId, int id, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(1, listener);

		req.addStringChild("rs", "track.deleteTrack");
		req.addLongChild("id", id);
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	/**
	 * Passes userId to createRequest and sends trackIndex as the id.
	 */
	public static boolean downloadTrack(long userId, int trackIndex, ResponseListener listener)
	{
		Request req = GameApp.getMediaPlayer().createRequest(userId, listener);

		req.addStringChild("rs", "track.downloadTrack");
		req.addLongChild("id", trackIndex);
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	public static boolean getMessages(long userId, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(0, listener);

		req.addStringChild("rs", "message.getMsg");
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	/**
	 * createRequest gets a null listener, so the listener argument is not used. gdp goes out as
	 * the message type.
	 */
	public static boolean sendMessage(long userId, int contactId, String msg, String gdp, ResponseListener listener)
	{
		Request req = GameApp.getMediaPlayer().createRequest(0, null);

		req.addStringChild("rs", "message.sendMsg");
		req.addLongChild("recv_id", contactId);
		req.addStringChild("body", msg);
		req.addStringChild("type", gdp);
		GameApp.getMediaPlayer().submit(req);
		// Resets MessageReceiver's poll interval after submit returns.
		MessageReceiver.getInstance().resetPollInterval();
		return true;
	}

	public static boolean searchBusLine(long userId, String city, String name, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(1, listener);

		req.addStringChild("rs", "bus.searchBusLine");
		req.addStringChild("city", city);
		req.addStringChild("line_name", name);
		req.addLongChild("coord_type", GameApp.getSkinModel().getCoordType());
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	/**
	 * page is fixed at 0 and name goes out as words; the centre and spans form the search box.
	 */
	public static boolean searchBusStations(long userId, int xCentre, int yCentre, int width, int height, String city, String name, int cate, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(0, listener);

		req.addStringChild("rs", "bus.searchBusStations");
		req.addLongChild("lng", xCentre);
		req.addLongChild("lat", yCentre);
		req.addLongChild("lng_w", width);
		req.addLongChild("lat_w", height);
		req.addStringChild("city", city);
		req.addStringChild("words", name);
		req.addLongChild("page",0);
		req.addLongChild("coord_type", GameApp.getSkinModel().getCoordType());
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	/**
	 * name is stored as the request's attachment and is not part of the payload.
	 */
	public static boolean getBusLineTrack(long userId, int id, String name, ResponseListener listener)
	{
		Request req = GameApp.getMediaPlayer().createRequest(userId, listener);

		req.addStringChild("rs", "bus.getBusLineTrack");
		req.addLongChild("id", id);
		req.addLongChild("coord_type", GameApp.getSkinModel().getCoordType());
		req.attachment = name;
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	/**
	 * Both waypoints go through clampCoordType before createRequest and before their x and y are
	 * read, so the coordinates sent are the values after that call.
	 */
	public static boolean searchBusChangeRoute(long userId, Waypoint from, Waypoint to, ResponseListener listener)
	{
        GameApp.getSkinModel().clampCoordType(from);
        GameApp.getSkinModel().clampCoordType(to);

        Request req = GameApp.getMediaPlayer().createRequest(1, listener);
        JsonItem coord;

		req.addStringChild("rs", "bus.searchBusChangeRouteAdv");
        // Each findChild name gives its own nested object, so from and to hold separate x and y
        // pairs.
        coord = req.findChild("from");
        coord.putLong("x", from.x);
        coord.putLong("y", from.y);
        coord = req.findChild("to");
        coord.putLong("x", to.x);
        coord.putLong("y", to.y);
		req.addLongChild("coord_type", GameApp.getSkinModel().getCoordType());
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	/**
	 * search goes out as phone_id and first as nick_name, next to the message text.
	 */
	public static boolean addContact(long userId, String search, String msg, String first, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(2, listener);

		req.addStringChild("rs", "user.addContact");
		req.addStringChild("phone_id", search);
		req.addStringChild("msg", msg);
		req.addStringChild("nick_name", first);
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

    /**
     * tab is attached to the request and is not sent; only friend_id and rs go out.
     */
    public static boolean deleteContact(long userId, int id, ResponseListener listener, Object tab)
	{
        Request req = GameApp.getMediaPlayer().createRequest(0, listener);

		req.addStringChild("rs", "user.deleteContact");
		req.addLongChild("friend_id", id);
        req.attachment = tab;
		GameApp.getMediaPlayer().submit(req);
		return true;
	}
	
	public static boolean listContacts(long userId, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(1, listener);

		req.addStringChild("rs", "user.listContact");
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	/**
	 * deviceId is sent as sn, imei is taken from GameApp.soundSettings.getName(), and the install
	 * id is added as well.
	 */
	public static boolean checkLicense(long userId, long deviceId, ResponseListener listener)
	{
		Request req = GameApp.getMediaPlayer().createRequest(0, listener);

        req.addStringChild("rs", "license.check");
		req.addLongChild("sn", deviceId);
		req.addStringChild("imei", GameApp.soundSettings.getName());
        req.addLongChild("install_id", GameApp.installId);
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	/**
	 * Unlike checkLicense, imei here comes from the caller, together with the name and license
	 * type.
	 */
	public static boolean createLicense(long userId, long deviceId, String name, int licenseType, String imei, ResponseListener listener)
	{
		Request req = GameApp.getMediaPlayer().createRequest(0, listener);

        req.addStringChild("rs", "license.create");
		req.addLongChild("sn", deviceId);
		req.addStringChild("name", name);
		req.addLongChild("type", licenseType);
		req.addStringChild("imei", imei);
        req.addLongChild("install_id", GameApp.installId);
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	public static boolean getPlayerDetail(long userId, int page, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(0, listener);

		req.addStringChild("rs", "user.getPlayerDetail");
		req.addLongChild("id", page);
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

	/**
	 * page is sent as the string id and width as max_width.
	 */
	public static boolean getStorageData(long userId, String page, int width, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(0, listener);

		req.addStringChild("rs", "common.getStorageData");
		req.addStringChild("id", page);
		req.addLongChild("max_width", width);
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

 	/**
 	 * Adds no rs of its own; every child comes from mergeChildren, so any operation name has to be
 	 * present in page.
 	 */
 	public static boolean sendRequest(long userId, JsonItem page, ResponseListener listener)
	{
        Request request = GameApp.getMediaPlayer().createRequest(0, listener);

        request.mergeChildren(page);
		GameApp.getMediaPlayer().submit(request);
		return true;
	}

	/**
	 * page is sent as a long child for paging through threads.
	 */
	public static boolean getThreads(long userId, int page, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(0, listener);

		req.addStringChild("rs", "blog.getThreads");
		req.addLongChild("page", page);
		GameApp.getMediaPlayer().submit(req);
		return true;
	}
	
	public static boolean newThread(long userId, String content, ResponseListener listener)
	{
        Request req = GameApp.getMediaPlayer().createRequest(1, listener);

		req.addStringChild("rs", "blog.newThread");
		req.addStringChild("content", content);
		GameApp.getMediaPlayer().submit(req);
		return true;
	}

    /**
     * left and right become min_lon and max_lon, top and bottom become min_lat and max_lat,
     * adIndex goes out as last_id, and extra as keyword.
     */
    public static boolean getAdEx(long userId, int adIndex, int width, int height, String city, String extra, int left, int top, int right, int bottom, ResponseListener listener)
    {
        Request req = GameApp.getMediaPlayer().createRequest(0, listener);

        req.addStringChild("rs", "ad.getEx");
        req.addLongChild("last_id", adIndex);
        req.addLongChild("width", width);
        req.addLongChild("height", height);
        req.addStringChild("city", city);
        req.addStringChild("keyword", extra);
        req.addLongChild("min_lon", left);
        req.addLongChild("max_lon", right);
        req.addLongChild("min_lat", top);
        req.addLongChild("max_lat", bottom);
        req.addLongChild("coord_type", GameApp.getSkinModel().getCoordType());
        GameApp.getMediaPlayer().submit(req);
        return true;
    }

	/**
	 * createRequest gets a null listener, so the listener argument is not used.
	 */
	public static boolean clickAd(long userId, int id, ResponseListener listener)
	{
        Request request = GameApp.getMediaPlayer().createRequest(0, null);

        request.addStringChild("rs", "ad.click");
		request.addLongChild("id", id);
		GameApp.getMediaPlayer().submit(request);
		return true;
	}

    /**
     * Carries only the rs name and passes 3 to createRequest.
     */
    public static boolean getFriendsCity(long userId, ResponseListener listener)
    {
        Request req = GameApp.getMediaPlayer().createRequest(3, listener);

        req.addStringChild("rs", "user.getFriendsCity");
        GameApp.getMediaPlayer().submit(req);
        return true;
    }

	/**
	 * host must be non-null because equals is called on it. The setting is written only when host
	 * differs from the stored value, but index 0 is updated on every call.
	 */
	public static void setServerHost(String host)
	{
        if(!host.equals(GameApp.getStringSetting("SERVER_HOST", ""))) {
            GameApp.saveString("SERVER_HOST", host);
        }

        serverHosts[0] = host;
	}

    /**
     * Reflects the latest load, set or reset; before any of them it returns the built-in host.
     */
    public static String getServerHost()
    {
        return serverHosts[0];
    }

}
