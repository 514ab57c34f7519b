/*
 * Builds every server request URL as a plain string. Most builders join host, apiPath, a dotted
 * RPC method name and its arguments as repeated rsargs[] parameters. The image and help builders
 * skip apiPath and return a fixed path. Several builders read live state while building, such as
 * the zoom bar's coordinate type, stored navigation settings and the current GPS fix, so the same
 * arguments can give different URLs over time. Gateway names are kept apart in hosts, selected by
 * hostIndex through getHost and setHost.
 */
package unnamed;

public final class ServerUrls
{
    /**
     * Host address.
     */
    public static String host = "";
    /**
     * Default path for all API.
     */
    public static String apiPath = "/api/rpc2.php?rs=";

    /**
     * Image builders end with "id=" so the caller appends the image id; they use host but not
     * apiPath.
     */
    public static String getImageUrl()
    {
        return host + "/get_image2.php?id=";
    }

    public static String getSatelliteImageUrl()
    {
        return host + "/get_satellite_image.php?id=";
    }

    public static String getSogouImageUrl()
    {
        return host + "/get_sogou_image_adv.php?id=";
    }

    public static String getMapabcImageUrl()
    {
        return host + "/get_mapabc_image_adv.php?id=";
    }

    public static String getGoogleImageUrl()
    {
        return host + "/get_google_image_adv.php?id=";
    }

    public static String getTerrainImageUrl()
    {
        return host + "/get_terrain_image.php?id=";
    }

    /**
     * Help builders take no arguments and return a fixed .txt path under /help/ on host.
     */
    public static String getFaqUrl()
    {
        return host + "/help/faq.txt";
    }

    public static String getHelpUrl()
    {
        return host + "/help/help.txt";
    }

    public static String getShortcutUrl()
    {
        return host + "/help/shortcut.txt";
    }

    public static String getAboutUrl()
    {
        return host + "/help/about.txt";
    }

    public static String getServiceUrl()
    {
        return host + "/help/service.txt";
    }

    /**
     * Both coordinates go into one comma-joined rsargs: getRegeoUrl(120, 30) gives host + apiPath
     * + "common.regeo&rsargs[]=120,30&coord_type=" plus the zoom bar's current type.
     */
    public static String getRegeoUrl(int x, int y)
    {
        String result = host + apiPath + "common.regeo&rsargs[]="
            + x + "," + y + "&coord_type=" + AppController.getZoomBar().getCoordType();
        return result;
    }

    /**
     * x, y and state go in three separate rsargs in that order, and no coord_type is appended.
     */
    public static String getWeatherUrl(TransformPoint point)
    {
        String result = host + apiPath + "common.getWeather&rsargs[]="
            + point.x + "&rsargs[]=" + point.y
            + "&rsargs[]=" + point.state;
        return result;
    }

    public static String getPersonalInfoUrl()
    {
        String result = host + apiPath + "user.getPersonalInfo";
        return result;
    }

    /**
     * All six values are joined with commas into one rsargs; the byte speed is appended as a
     * decimal number, so speed 12 and direction 90 give "...,12,90,..." after serverX and serverY.
     */
    public static String setCoordUrl(int serverX, int serverY, byte speed,
        int direction, int altitude, int accuracy)
    {
        String result = host + apiPath + "location.setCoord"
            + "&rsargs[]=" + serverX + "," + serverY + "," + speed + ","
            + direction + "," + altitude + "," + accuracy;
        return result;
    }

    /**
     * uids is appended as given, without urlEncode, before coord_type.
     */
    public static String getMutiCoordsUrl(String uids)
    {
        String result = host + apiPath + "location.getMutiCoords&rsargs[]="
            + uids + "&coord_type=" + AppController.getZoomBar().getCoordType();
        return result;
    }

    /**
     * The six position values are joined with '|' here rather than commas, and uids follows as the
     * second rsargs.
     */
    public static String getMutiCoordsWithUploadUrl(int x, int y, int speed,
        int dir, int alt, int acc, String uids)
    {
        String result = host + apiPath + "location.getMutiCoordsWithUpload&"
            + "rsargs[]=" + x + "|" + y + "|" + speed + "|"
            + dir + "|" + alt + "|" + acc + "&rsargs[]=" + uids + "&coord_type=" + AppController.getZoomBar().getCoordType();
        return result;
    }

    /**
     * The error text goes through urlEncode, so it may contain spaces or '&' without breaking the
     * query.
     */
    public static String sendErrorUrl(String err)
    {
        String result = host + apiPath + "common.sendError&rsargs[]="
            + CommonUtils.urlEncode(err);
        return result;
    }

    /**
     * Ends with '&' so the caller can append further parameters; the same holds for every builder
     * whose string ends in '&'.
     */
    public static String getRegisterUrl()
    {
        String result = host + apiPath + "user.regester&from=gpslook&";
        return result;
    }

    /**
     * user, pass, the platform name and the version go through urlEncode, while enMobile is a
     * plain decimal and cache_dir is read from StoreData at call time and appended without
     * encoding.
     */
    public static String loginExUrl(String user, String pass, int enMobile)
    {
        String result = host + apiPath + "user.loginEx&rsargs[]="
            + CommonUtils.urlEncode(user)
            + "&rsargs[]=" + CommonUtils.urlEncode(pass)
            + "&rsargs[]=" + enMobile + "&rsargs[]="
            + CommonUtils.urlEncode(AppController.getPlatform())
            + "&version=" + CommonUtils.urlEncode("2.1 Alpha")
            + "&cache_dir=" + StoreData.getString("ImageCacheDir");
        return result;
    }

    /**
     * phone and code are appended as given, without urlEncode; ContactRecoveryForm checks only the
     * phone length before calling this.
     */
    public static String getPasswordBySmsUrl(String phone, String code)
    {
        return host + apiPath + "user.getPasswordBySMS&rsargs[]="
            + phone + "&rsargs[]=" + code;
    }

    public static String getSafeCodeUrl()
    {
        return host + apiPath + "user.getSafeCode";
    }

    /**
     * Both the place text and the range go through urlEncode, then coord_type is added.
     */
    public static String searchPlaceUrl(String place, String range)
    {
        String result = host + apiPath + "poi.searchPlace&rsargs[]="
            + CommonUtils.urlEncode(place) + "&rsargs[]="
            + CommonUtils.urlEncode(range)
            + "&coord_type=" + AppController.getZoomBar().getCoordType();
        return result;
    }

    /**
     * Only place is encoded; radius, x, y and limit are numbers in that rsargs order, followed by
     * coord_type.
     */
    public static String searchNearPlaceUrl(String place,
        int radius, int x, int y, int limit)
    {
        String result = host + apiPath + "poi.searchNearPlace&rsargs[]="
            + CommonUtils.urlEncode(place) + "&rsargs[]="
            + radius + "&rsargs[]=" + x + "&rsargs[]=" + y + "&rsargs[]="
            + limit + "&coord_type=" + AppController.getZoomBar().getCoordType();
        return result;
    }

    public static String searchNavUrl(String start, String end)
    {
        String method = "";
        // The NAVIGATE_SERVER setting picks the method and defaults to 1 when unset. Case 1 also
        // adds direction, speed and dop when the GPS fix is valid. Any value other than 0–2 leaves
        // method empty, so the result begins directly with "rsargs[]=".
        switch (StoreData.getIntOrDefault("NAVIGATE_SERVER", 1))
        {
            case 0:
                method = host + apiPath + "navigation.searchNav_51ditu&";
                break;
            case 1:
                method = host + apiPath + "navigation.searchNav_self&";
                GpsManager gpsMgr = AppController.getNotice();
                if (gpsMgr.isValid())
                {
                    GpsFix gps = new GpsFix();
                    gpsMgr.fillFix(gps);
                    method += "direction=" + gps.course;
                    method += "&speed=" + gps.speed;
                    method += "&dop=" + gps.accuracy + "&";
                }
                break;
            case 2:
                method = host + apiPath + "navigation.searchNav_sogou&";
                break;
        }
        // Each case prefix ends with '&', so these parameters join correctly; start and end go in
        // unencoded, and NAVIGATE_TYPE defaults to 1.
        method += "rsargs[]=" + start + "&rsargs[]=" + end + "&rsargs[]="
            + StoreData.getIntOrDefault("NAVIGATE_TYPE", 1)
            + "&coord_type="+ AppController.getZoomBar().getCoordType()
            + "&v=2.0";
        return method;
    }

    public static String checkVersionUrl()
    {
        String result = host + apiPath + "common.checkVer&";
        return result;
    }

    public static String addAnchorUrl(Anchor anchor)
    {
        // The whole anchor goes in one encoded "arg" parameter rather than in rsargs.
        String result = host + apiPath + "poi.addAnchor&arg="
            + CommonUtils.urlEncode(anchor.toString());
        return result;
    }

    public static String getAnchorListUrl()
    {
        String result = host + apiPath + "poi.getAnchorList";
        return result;
    }

    public static String deleteAnchorUrl()
    {
        String result = host + apiPath + "poi.deleteAnchor&";
        return result;
    }

    public static String publishAnchorUrl(int anchorId, boolean publish)
    {
        // The flag becomes 1 or 0: publishAnchorUrl(7, true) ends in
        // "poi.publishAnchor&rsargs[]=7&rsargs[]=1".
        return host + apiPath + "poi.publishAnchor&rsargs[]="
            + anchorId + "&rsargs[]=" + (publish ? 1 : 0);
    }

    public static String getNearPlacesUrl(int x0, int y0, int x1, int y1, int rx, int ry, int limit)
    {
        // Seven numeric rsargs in parameter order, then coord_type.
        String result = host + apiPath + "poi.getNearPlaces&rsargs[]="
            + x0 + "&rsargs[]=" + y0 + "&rsargs[]=" + x1 + "&rsargs[]=" + y1
            + "&rsargs[]=" + rx + "&rsargs[]=" + ry + "&rsargs[]=" + limit
            + "&coord_type=" + AppController.getZoomBar().getCoordType() ;
        return result;
    }

    /**
     * PoiDetailForm passes a place's state field as anchorId.
     */
    public static String getAnchorDetailUrl(int anchorId)
    {
        return host + apiPath + "poi.getAnchorDetail&rsargs[]=" + anchorId;
    }

    public static String addAnchorCreditUrl(int anchorId, int credit, String comment)
    {
        // anchorId and credit are plain numbers; only the comment is encoded.
        return host + apiPath + "poi.addAnchorCredit&rsargs[]="
            + anchorId + "&rsargs[]=" + credit + "&rsargs[]="
            + CommonUtils.urlEncode(comment);
    }

    public static String addInfoPointUrl()
    {
        String result = host + apiPath + "edog.addInfoPoint&";
        return result;
    }

    public static String deleteInfoPointUrl()
    {
        String result = host + apiPath + "edog.deleteInfoPoint&";
        return result;
    }

    public static String getMyInfoPointsUrl()
    {
        String result = host + apiPath + "edog.getMyInfoPoints";
        return result;
    }

    public static String getCityCoordListUrl()
    {
        String result = host + apiPath + "getCityCoordList";
        return result;
    }

    public static String addTrackUrl()
    {
        String result = host + apiPath + "track.addTrack&";
        return result;
    }

    public static String appendTrackUrl()
    {
        String result = host + apiPath + "track.appendTrack&";
        return result;
    }

    public static String searchTrackUrl()
    {
        String result = host + apiPath + "track.searchTrack&";
        return result;
    }

    public static String downloadTrackUrl()
    {
        String result = host + apiPath + "track.downloadTrack&";
        return result;
    }

    public static String getMsgUrl()
    {
        String result = host + apiPath + "message.getMsg";
        return result;
    }

    public static String sendMsgUrl()
    {
        String result = host + apiPath + "message.sendMsg&";
        return result;
    }

    public static String searchBusLineUrl()
    {
        String result = host + apiPath + "bus.searchBusLine&";
        return result;
    }

    public static String searchNearBusStationsUrl(int x0, int y0, int x1, int y1, int line)
    {
        String gpsMode = "&coord_type=" + AppController.getZoomBar().getCoordType();
        // gpsMode is built first and appended after the five numeric rsargs.
        String result = host + apiPath + "bus.searchNearBusStations&rsargs[]="
            + x0 + "&rsargs[]=" + y0 + "&rsargs[]=" + x1 + "&rsargs[]=" + y1
            + "&rsargs[]=" + line + gpsMode;
        return result;
    }

    public static String searchBusLineByStationUrl()
    {
        String result = host + apiPath + "bus.searchBusLineByStation&";
        return result;
    }

    public static String getBusLineTrackUrl(int line)
    {
        String result = host + apiPath + "bus.getBusLineTrack&rsargs[]="
            + line + "&coord_type=" + AppController.getZoomBar().getCoordType();
        return result;
    }

    public static String searchBusStationsUrl()
    {
        String result = host + apiPath + "bus.searchBusStations&";
        return result;
    }

    public static String searchBusChangeRouteUrl(TransformPoint start, TransformPoint end)
    {
        // convertCoords is called on both points before their x and y are read, so the URL carries
        // whatever values the points hold after that call.
        AppController.getZoomBar().convertCoords(start);
        AppController.getZoomBar().convertCoords(end);
        String gpsMode = "&coord_type=" + AppController.getZoomBar().getCoordType();
        String result = host + apiPath + "bus.searchBusChangeRouteAdv&rsargs[]="
            + start.x + "&rsargs[]=" + start.y + "&rsargs[]=" + end.x + "&rsargs[]="
            + end.y + gpsMode;
        return result;
    }

    public static String addOffsetPointUrl(int x0, int y0, int x1, int y1, byte type)
    {
        // The byte type is appended as a decimal number after the four coordinates.
        String result = host + apiPath + "offset.addOffsetPoint&"
            + "rsargs[]=" + x0 + "&rsargs[]=" + y0 + "&rsargs[]=" + x1
            + "&rsargs[]=" + y1 + "&rsargs[]=" + type;
        return result;
    }

    public static String getOffsetBlockUrl(int x, int y)
    {
        String result = host + apiPath + "offset.getOffsetBlock&rsargs[]=" + x + "&rsargs[]=" + y;
        return result;
    }

    public static String getNearOffsetPointsUrl(TransformPoint point, int range, int limit)
    {
        // The point's x, y and state share one comma-joined rsargs; range and limit follow as
        // separate arguments.
        String result = host + apiPath + "offset.getNearOffsetPointsEx&rsargs[]="
            + point.x + "," + point.y + "," + point.state + "&rsargs[]=" + range
            + "&rsargs[]=" + limit;
        return result;
    }

    public static String deleteOffsetPointUrl(int index)
    {
        // The index is followed by coord_type, unlike the other offset builders.
        String result = host + apiPath + "offset.deleteOffsetPoint&rsargs[]="
            + index + "&coord_type=" + AppController.getZoomBar().getCoordType();
        return result;
    }

    public static String getInfoPointBlockUrl()
    {
        String result = host + apiPath + "edog.getInfoPointBlock&";
        return result;
    }

    public static String addContactUrl()
    {
        String result = host + apiPath + "user.addContact&";
        return result;
    }

    public static String deleteContactUrl()
    {
        String result = host + apiPath + "user.deleteContact&";
        return result;
    }

    public static String listContactUrl()
    {
        String result = host + apiPath + "user.listContact";
        return result;
    }

    public static String getLastActivePlayersUrl()
    {
        String result = host + apiPath + "user.getLastActivePlayers";
        return result;
    }

    public static String getNearActivePlayersUrl(int x0, int y0, int x1, int y1, int server1, int server2)
    {
        // Six numeric rsargs in parameter order, then coord_type.
        String result = host + apiPath + "user.getNearActivePlayers&rsargs[]="
            + x0 + "&rsargs[]=" + y0 + "&rsargs[]=" + x1 + "&rsargs[]=" + y1
            + "&rsargs[]=" + server1 + "&rsargs[]=" + server2 + "&coord_type="
            + AppController.getZoomBar().getCoordType() ;
        return result;
    }

    public static String getPlayerDetailUrl()
    {
        String result = host + apiPath + "user.getPlayerDetail&";
        return result;
    }

    public static String getBbsThreadsUrl()
    {
        String result = host + apiPath + "bbs.getBBSThreads&";
        return result;
    }

    public static String newBbsThreadUrl()
    {
        String result = host + apiPath + "bbs.newBBSThread&";
        return result;
    }

    public static String getBlogThreadsUrl()
    {
        String result = host + apiPath + "blog.getThreads&";
        return result;
    }

    public static String newBlogThreadUrl()
    {
        String result = host + apiPath + "blog.newThread&";
        return result;
    }

    public static String getSubjectMapsUrl()
    {
        String result = host + apiPath + "subject.getSubjectMaps&";
        return result;
    }

    public static String getSubjectMapItemsUrl(int id)
    {
        // The id is followed by the zoom bar's current coordinate type.
        return host + apiPath + "subject.getSubjectMapItems&rsargs[]=" + id
            + "&coord_type=" + AppController.getZoomBar().getCoordType();
    }

    /**
     * Replaces the gateway host at the current index.
     */
    public static void setHost(String host)
    {
        // Writes only into hosts; the host field used by every builder above stays as it is, and a
        // hostIndex outside the array throws ArrayIndexOutOfBoundsException.
        hosts[hostIndex] = host;
    }


    /**
     * Gateway names; getHost and setHost both address the entry at hostIndex.
     */
    public static String[] hosts = {"gate.gpslook.net", "gate1.gpslook.net"};
    /**
     * Must stay within 0..hosts.length-1 (0 or 1 for two entries), because both accessors index
     * hosts directly.
     */
    public static int hostIndex = 0;

    public static String getHost()
    {
        return hosts[hostIndex];
    }
}
