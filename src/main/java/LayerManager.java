/*
 * Drives the map view: it holds the view state (center, zoom level, rotation, viewport), a stack
 * of overlays, the route endpoints and the navigation state, and it converts between map units and
 * screen pixels. Overlays live in one Vector with index 0 at the bottom. paint draws them from the
 * bottom up, while pointer and key queries ask them from the top down and stop at the first one
 * that answers. View changes go through moveCenter, clampAndMove and setZoomLevel, which clamp or
 * check the new values and then notify every overlay. setMapType rebuilds the map geometry and the
 * base tile layer, position feeds drive centering, rotation and route progress, and planRoute
 * sends a request whose reply comes back through onResult.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance serves as MapModel, ResponseListener and Item: overlays are attached to it,
 * planRoute passes it as the listener for the route request, and it paints the whole map stack
 * itself.
 */
public final class LayerManager implements MapModel, ResponseListener, Item {
	
	// Fields
	private boolean routeLoaded          = false;
	/**
	 * Integer.MAX_VALUE means no compass value has been set yet, and paint then skips the needle;
	 * setRotation replaces it with the current rotation.
	 */
	private int compassHeading           = Integer.MAX_VALUE;
	private int speedLimit               = 0;
	/**
	 * Holds the GameApp.startMillis value of the last speed warning, so onGpsUpdate warns at most
	 * once per 10 seconds.
	 */
	private long lastSpeedWarningTime    = 0L;
	private String region                = "";					// 区域
	private Image markerImage            = null;
	boolean voiceEnabled                 = true;
	private StateHolder navListener      = new StateHolder(this);
	private ZoneLayer fenceLayer         = null;				// 电子围栏
	/**
	 * Packed as hours << 16 | minutes << 8 | seconds; formatSpeedTime unpacks it.
	 */
	private int timeOfDay;
	private int speedKmh;
	private boolean followingNav         = false;
	private MapScreen statusBar          = null;
	String mapType                       = null;
	public Waypoint startPoint           = null;
	public Waypoint endPoint             = null;
	public Route route                   = null;
	MapTileLayer tileLayer               = null;
	NavigationLayer navLayer             = null;
	private MarkerOverlay markLayer      = null;
	private ScrollBar zoomControl        = null;
	/**
	 * Index 0 is the base tile layer, followed by any extra tile layers, then the other overlays.
	 * The last element paints last, so it is on top, and it is asked first about events.
	 */
	private Vector overlays              = new Vector();		// 存放全部layer
	private boolean highResolution       = true;
	/**
	 * Together with maxOffsetX and maxOffsetY this bounds the center: moveCenter and clampAndMove
	 * keep x within [originX, originX + maxOffsetX], and y likewise.
	 */
	private int originX                  = 0;					// 坐标基准点
	private int originY                  = 0;					// 坐标基准点
	/**
	 * Map units per pixel at level 0; each level up halves the value, see getResolutionX.
	 */
	private double baseResolutionX       = 1.28;
	private double baseResolutionY       = 1.28;
	private int scaleLimit               = 20;
	private int maxOffsetX               = 9000000;
	private int maxOffsetY               = 18000000;
	private int centerY                  = 0;					// 当前位置
	private int centerX                  = 0;					// 当前位置
	private int gpsLat                   = 0;
	private int gpsLng                   = 0;
	private int altitude                 = 0;
	private int starCount                = 0;
	/**
	 * Despite the name, drawScaleBar uses this as the pixel width of the scale bar. updateScaleBar
	 * recomputes it so that the bar matches scaleLength.
	 */
	private int scaleBarHeight           = 46;					// 比例尺bar长度
	private int scaleLength              = 46;					// scale 显示的距离
	private int tileWidth                = 200;
	private int tileHeight               = 200;
	private int maxLevel                 = 0;
	private int minLevel                 = 0;
	private int zoomLevel                = 0;					// 当前等级
	/**
	 * These four fields drive the animated zoom on Android. animationScale moves by animationStep
	 * toward animationTarget, and when it arrives, animationLevelDelta is applied to zoomLevel.
	 */
	private float animationScale         = 1.0F;
	private float animationStep          = 0.0F;
	private float animationTarget        = 0.0F;
	private int animationLevelDelta      = 0;
	private boolean rotateWithRoute      = false;
	private int rotation                 = 0;					// 旋转
	private int heading                  = 0;
	private IntRect viewport             = new IntRect();
	/**
	 * A non-null value means a pan animation is running; animationIndex counts down through this
	 * array, one entry per updateAnimation call.
	 */
	private IntPoint[] animationPath     = null;
	private int animationIndex           = -1;
	private byte coordType               = 3;
	/**
	 * Static and built lazily by getCoordTypeByName, so all instances share one table.
	 */
	private static Hashtable coordTypeMap = null;
	/**
	 * Set by clampAndMove so that the next moveCenter notifies the overlays even when the target
	 * equals the current center.
	 */
	private boolean forceMove            = false;
	private boolean dragging             = false;
	/**
	 * Counts the route requests still allowed to be retried when onResult finds the request
	 * unsent.
	 */
	private int errorRetries             = 5;

	
	/**
	 * Both points are brought into state 1 before measuring, unless both are already in state 0,
	 * in which case they are used as they are. A point that needs conversion is copied first, so
	 * the caller's objects keep their state.
	 */
	public final double distance(Waypoint coord1, Waypoint coord2) {
		if (coord1.state != coord2.state || coord1.state != 0) {
			if (coord1.state != 1) {
				(coord1 = coord1.copy()).resetState((byte) 1);
			}

			if (coord2.state != 1) {
				(coord2 = coord2.copy()).resetState((byte) 1);
			}
		}

		// Waypoint y is the latitude and x the longitude, both scaled by 100000, so y = 3990340 is
		// read as 39.9034 degrees.
		return distance(coord1.y / 100000.0, coord1.x / 100000.0, coord2.y / 100000.0, coord2.x / 100000.0);
	}
		
	/**
	 * Takes the same scaled integers as the Waypoint version, for example lat 3990340 for 39.9034
	 * degrees.
	 */
	public final double distance(int lat1, int lng1, int lat2, int lng2) {
		return distance(lat1 / 100000.0, lng1 / 100000.0, lat2 / 100000.0, lng2 / 100000.0);
	}
	
	// Haversine distance in km
	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		// With 1000 units (0.01 degree) of latitude between the points, this gives about 0.01745
		// rad × 2 / 2 ... the final result is about 1.113 km on a 6378.137 km sphere.
		double radLat1 = toRadians(lat1);
		double radLat2 = toRadians(lat2);
		double dLat = radLat1 - radLat2;
		double dLng = toRadians(lng1) - toRadians(lng2);
		double sinLat = Math.sin(dLat / 2.0);
		double sinLng = Math.sin(dLng / 2.0);
		double root = Math.sqrt(sinLat * sinLat + Math.cos(radLat1) * Math.cos(radLat2) * (sinLng * sinLng));
		// asin(root), computed through atan
		double arc = !(root < -1.0) && !(root > 1.0)
				? root == -1.0 ? -1.5707963267948966
				: root == 1.0 ? 1.5707963267948966 : GeoUtil.atan(root / Math.sqrt(1.0 - root * root))
				: Double.NaN;
		// The sphere radius 6378.137 km makes the result come out in kilometres.
		return 2.0 * arc * 6378.137;
	}

	private static double toRadians(double a) {
		return a * 3.141592653589793 / 180.0;
	}
	
	
	
	// ****************************************************
	// ********************* INIT *************************
	// ****************************************************
	public LayerManager() {
		// Any exception during setup goes to GameApp.hookStop; markerImage is loaded even then.
		try {
			// The waypoint offsets are loaded before any layer is built; refresh saves them again
			// with Waypoint.saveOffsets.
			Waypoint.loadOffsets();
			
			// The mark, navigation and fence overlays are added in this order, so the fence
			// overlay ends up on top of the other two. Tile layers added later by setTileLayer and
			// addTileLayer are inserted beneath them.
			markLayer = new MarkerOverlay();
			markLayer.name = "`MARK_LAYER`";
			addOverlay(markLayer);
			navLayer = new NavigationLayer();
			addOverlay(navLayer);
			fenceLayer = new ZoneLayer();
			fenceLayer.name = "`EFENCE_LAYER`";
			addOverlay(fenceLayer);
			zoomControl = new ScrollBar();
			zoomControl.offsetX = 0;
			// The zoom control sits 18 pixels below the viewport's top edge; handlePointerEvent
			// subtracts this offset before hit testing.
			zoomControl.offsetY = 18;
			
			GameApp.getNetwork().drawItemFocus(this, 0);
			GameApp.getNetwork().drawItemFocus(this, 1);

			// A stored SSZ value of 0 hides the zoom control; its default of 1 leaves the control
			// visible.
			if (GameApp.getIntSetting("SSZ", 1) == 0) {
				setZoomControlVisible(false);
			}
			// Reads the same SPEED_VALUE key that setSpeed writes, and 0 turns the speed warning
			// off.
			speedLimit = GameApp.getIntSetting("SPEED_VALUE", 0);
		} catch (Exception e) {
			"MapController Init failed : ".concat(e.toString());
			GameApp.hookStop();
		}
		
		// The default marker image that addMarkAt gives to new marks.
		markerImage = GameApp.getImage("marker.png");
	}

	/**
	 * Saves the view into the keys that restoreViewFromPrefs reads, then tears down every overlay
	 * from the top down.
	 */
	public final void refresh() {
		Waypoint center = getCenterPoint();
		// The center is saved in the current coordinate type, along with the type itself, so
		// restoreViewFromPrefs can convert it back.
		PrefsCache.putIfChanged("coord_type", String.valueOf(center.state));
		PrefsCache.putIfChanged("map_lng", String.valueOf(center.x));
		PrefsCache.putIfChanged("map_lat", String.valueOf(center.y));
		PrefsCache.putIfChanged("map_level", String.valueOf(zoomLevel));
		Waypoint.saveOffsets();

		// Each removed overlay gets notifyListeners, and navLayer is set to null when its overlay
		// goes, so that later null checks such as isNavigating see that it is gone.
		while (overlays.size() > 0) {
			ScreenPart overlay;
			if ((overlay = (ScreenPart) overlays.lastElement()) == navLayer) {
				navLayer = null;
			}
			overlay.notifyListeners();
			overlays.removeElement(overlay);
		}
	}
	
	
	// ****************************************************
	// ******************** Layers ************************
	// ****************************************************
	public final String getLayerName(int layerIndex) {
		new MapLayerToggler(this);
		switch (layerIndex) {
		case 0:
			return "路况";
		case 1:
			return "足迹（在线）";
		case 2:
			return "足迹(在线)";
		case 3:
			return "足迹(离线)";
		case 4:
			return "我的足迹";
		case 5:
			return "河流道路";
		case 6:
			return "地名";
		case 7:
			return "卫星地图";
		case 8:
			return "GOOGLE地形";
		case 9:
			return "背景图层";
		case 10:
			return "乐图地形";
		case 11:
			return "乐图等高线(离线)";
		case 12:
			return "乐图地名(离线)";
		case 13:
			return "乐图足迹(离线)";
		case 14:
			return "乐图标注(离线)";
		case 15:
			return "水系-河流湖泊(离线)";
		default:
			return "未知";
		}
	}
	
	/**
	 * A fresh MapLayerToggler is built for each call, so all layer state lives in whatever that
	 * toggler reaches through this model.
	 */
	public final void setLayerState(int layerIndex, int state) {
		new MapLayerToggler(this).toggleLayer(layerIndex, state);
	}
	
	public final int getLayerState(int layerIndex) {
		return new MapLayerToggler(this).isLayerOn(layerIndex);
	}
	
	/**
	 * Each row holds three ints. saveLayerStates reads only the middle one, as the layer index it
	 * passes to MapLayerToggler. The rows that get added depend on the map type the toggler
	 * reports, and OUTDOOR has the longest list.
	 */
	public final int[][] getLayerDefinitions(String mapType) {
		MapLayerToggler toggler = new MapLayerToggler(this);
		Vector definitions = new Vector();
		if (toggler.layers.getMapType().equals("SOGOU") || toggler.layers.getMapType().equals("GOOGLE")) {
			definitions.addElement(new int[] {0, 0, 0});
		}

		if (toggler.layers.getMapType().equals("TERRAIN")) {
			definitions.addElement(new int[] {0, 5, 0});
		}

		if (toggler.layers.getMapType().equals("SATELLITE") || toggler.layers.getMapType().equals("TERRAIN")) {
			definitions.addElement(new int[] {0, 6, 0});
		}

		if (toggler.layers.getMapType().equals("SATELLITE") || toggler.layers.getMapType().equals("TERRAIN") || toggler.layers.getMapType().equals("GOOGLE")) {
			definitions.addElement(new int[] {0, 1, 0});
			definitions.addElement(new int[] {1, 2, 1});
			definitions.addElement(new int[] {1, 3, 1});
			definitions.addElement(new int[] {1, 4, 1});
		}

		if (toggler.layers.getMapType().equals("OUTDOOR")) {
			definitions.addElement(new int[] {0, 9, 0});
			definitions.addElement(new int[] {1, 7, 1});
			definitions.addElement(new int[] {1, 8, 1});
			definitions.addElement(new int[] {1, 10, 1});
			definitions.addElement(new int[] {0, 5, 0});
			definitions.addElement(new int[] {0, 6, 0});
			definitions.addElement(new int[] {0, 15, 0});
			definitions.addElement(new int[] {0, 11, 0});
			definitions.addElement(new int[] {0, 12, 0});
			definitions.addElement(new int[] {0, 13, 0});
			definitions.addElement(new int[] {0, 1, 0});
			definitions.addElement(new int[] {1, 2, 1});
			definitions.addElement(new int[] {1, 4, 1});
		}

		// Vector.copyInto fills a plain int[][] in insertion order, so the rows come out in the
		// order they were added above.
		int[][] result = new int[definitions.size()][];
		definitions.copyInto(result);
		return result;
	}
	
	/**
	 * A saved string "9|1|7|0" sets layer 9 to state 1 and layer 7 to state 0. Without a saved
	 * string, only OUTDOOR gets the built-in defaults below.
	 */
	private void loadLayerStates() {
		String saved;
		if ((saved = GameApp.getStringSetting("MLV_" + getMapType(), null)) != null) {
			String[] parts = Utils.splitByChar(saved, '|');
			MapLayerToggler toggler = new MapLayerToggler(this);
			// Entries are read in pairs, so the saved string must hold an even number of fields;
			// saveLayerStates always writes it that way.
			for (int i = 0; i < parts.length; i += 2) {
				toggler.toggleLayer(Integer.parseInt(parts[i]), Integer.parseInt(parts[i + 1]));
			}
			return;
		}
		if (getMapType().equals("OUTDOOR")) {
			MapLayerToggler toggler = new MapLayerToggler(this);
			// pairs of layer id and state
			int[] defaults = {9, 1, 7, 0, 8, 1, 10, 0, 5, 1, 6, 0, 15, 0, 11, 1, 12, 0, 13, 0, 1, 0, 2, 0, 4, 0};
			for (int i = 0; i < defaults.length; i += 2) {
				toggler.toggleLayer(defaults[i], defaults[i + 1]);
			}
		}
	}
	
	/**
	 * Tiles are invalidated first; the states are then written under "MLV_" plus the map type as
	 * "id|state" pairs joined by '|', the format that loadLayerStates parses.
	 */
	public final void saveLayerStates() {
		refreshTileLayer();
		MapLayerToggler toggler = new MapLayerToggler(this);
		int[][] definitions = getLayerDefinitions(getMapType());
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < definitions.length; i++) {
			if (i != 0) {
				buffer.append('|');
			}
			int state = toggler.isLayerOn(definitions[i][1]);
			buffer.append(definitions[i][1]).append('|').append(state);
		}
		GameApp.saveString("MLV_" + getMapType(), buffer.toString());
	}
	
	
	
	// ****************************************************
	// ********************* MAP type *********************
	// ****************************************************
	/**
	 * return mapType, or default "MAP"
	 * @return
	 */
	public final String getMapType() {
		// Built-in map types are compared with equals, so callers get "MAP" rather than null
		// before any type has been set.
		return this.mapType == null ? "MAP" : this.mapType;
	}
	
	public final byte getCoordType() {
		return this.coordType;
	}
	
	/**
	 * SOGOU returns 3 without a table lookup. A known name returns its table value, any other
	 * non-empty name logs a message and returns 1, and null or "" returns 0.
	 */
	public final byte getCoordTypeByName(String type) {
		if (coordTypeMap == null) {
			coordTypeMap = new Hashtable();
			Byte type0 = new Byte((byte) 0);
			coordTypeMap.put("TRAFFIC_51DITU", type0);
			Byte type4 = new Byte((byte) 4);
			coordTypeMap.put("GOOGLE", type4);
			coordTypeMap.put("TERRAIN_R", type4);
			coordTypeMap.put("SATELLITE_H", type4);
			coordTypeMap.put("TRACK_GOOGLE", type4);
			coordTypeMap.put("TRACK_WAY", type4);
			coordTypeMap.put("TRAFFIC_GOOGLE", type4);
			coordTypeMap.put("TRACK_MYSELF_GOOGLE", type4);
			Byte type2 = new Byte((byte) 2);
			coordTypeMap.put("SATELLITE", type2);
			coordTypeMap.put("TERRAIN", type2);
			coordTypeMap.put("TERRAIN_S", type2);
			coordTypeMap.put("OUTDOOR", type2);
			coordTypeMap.put("OUTDOOR_VECTORS", type2);
			Byte type3 = new Byte((byte) 3);
			coordTypeMap.put("SOGOU", type3);
			coordTypeMap.put("TRAFFIC_SOGOU", type3);
			coordTypeMap.put("TRAFFIC_SELF", type3);
		}
		
		if ("SOGOU".equals(type)) {
			return (byte) 3;
		} else if (type != null && coordTypeMap.containsKey(type)) {
			return ((Byte) coordTypeMap.get(type)).byteValue();
		} else {
			if (type != null && !type.equals("")) {
				System.out.println("getCoordType not find ".concat(String.valueOf(type)));
				return (byte) 1;
			} else {
				return (byte) 0;
			}
		}
	}
	
	/**
	 * Converts the given waypoint in place to the map's current coordinate type and returns the
	 * same object, so callers such as centerOn and fitBoundsAtLevel change the waypoints they pass
	 * in.
	 */
	public final Waypoint clampCoordType(Waypoint coord) {
		byte type = this.coordType;
		if (coord.state != type) {
			coord.changeState(type);
		}

		return coord;
	}
	
	
	
	// ****************************************************
	// ******************* Statusbar **********************
	// ****************************************************
	public final void setStatusBar(MapScreen statusBar) {
		this.statusBar = statusBar;
	}
	
	public final MapScreen getStatusBar() {
		return this.statusBar;
	}
	
	
	
	// ****************************************************
	// ******************** Overlays **********************
	// ****************************************************
	public final boolean addOverlay(ScreenPart layer) {
		// Overlay names must be unique: a duplicate is rejected with a message, and attach is
		// called only for an overlay that actually enters the list.
		GameApp.restartDisplay();
		if (!hasOverlay(layer.getName())) {
			layer.attach(this);
			overlays.addElement(layer);
			overlays.size();
			return true;
		}
		GameApp.showMessage(layer.getName() + "已存在");
		return false;
	}
	
	/**
	 * Builds a tile overlay with the given key, path and refresh mode, sized to the viewport, and
	 * returns false without any message when the name is already in use.
	 */
	public final boolean addTileLayer(String name, String mapKey, String path, int mode) {
		GameApp.restartDisplay();
		if (!hasOverlay(name)) {
			MapTileLayer layer;
			(layer = new MapTileLayer(mapKey, path)).setRefreshInterval(mode);
			layer.isOverlay = true;
			layer.moveTo(viewport.left, viewport.top, viewport.width, viewport.height);
			layer.name = name;
			int index = 0;

			// insert after the tile layers already at the bottom
			for (int i = 0; i < overlays.size(); i++) {
				// The loop stops at the first overlay that is not a MapTileLayer. The new layer
				// therefore sits above the base map and earlier tile layers, but below marks,
				// navigation and the other overlays.
				if (!MapTileLayer.class.isInstance(overlays.elementAt(i))) {
					break;
				}
				index++;
			}

			layer.attach(this);
			overlays.insertElementAt(layer, index);
			return true;
		}
		return false;
	}
	
	/**
	 * Produces "[speed km/h ]HH:MM:SS", and the speed is left out when it is 0. For example, speed
	 * 42 with timeOfDay 0x0E0509 gives "42km/h 14:05:09".
	 */
	private String formatSpeedTime() {
		StringBuffer buffer = new StringBuffer();
		int speed;
		if ((speed = this.speedKmh) != 0) {
			buffer.append(speed);
			buffer.append("km/h ");
		}

		int time = this.timeOfDay;
		int seconds = time & 0xff;
		int minutes = time >> 8 & 0xff;
		int hours;
		if ((hours = time >> 16) <= 9) {
			buffer.append('0');
		}

		buffer.append(hours);
		buffer.append(':');
		if (minutes <= 9) {
			buffer.append('0');
		}

		buffer.append(minutes);
		buffer.append(':');
		if (seconds <= 9) {
			buffer.append('0');
		}

		buffer.append(seconds);
		return buffer.toString();
	}
	
	/**
	 * Wraps text greedily by character width into lines no wider than width. A '\n' forces a break
	 * and is dropped. Each line is drawn centered with a border, and the method returns the pixel
	 * height of all lines, or 0 for null or empty text.
	 */
	private int drawWrappedText(Graphics g, String text, int x, int y, int width, int height, int anchor) {
		if (text != null && !text.equals("")) {
			Font font = GameApp.font;
			g.setFont(font);
			
			// Zero or negative sizes fall back to the full viewport.
			if (width <= 0) {
				width = viewport.width;
			}

			if (height <= 0) {
				height = viewport.height;
			}

			// The caller's clip is saved here and restored at the end, because the wrapping code
			// narrows it to the text box.
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			g.setClip(x, y, width, height);
			Vector lines = new Vector();
			int lineHeight = font.getHeight();
			int lineStart = 0;
			int lineWidth = 0;
			int i;
			for (i = 0; i < text.length(); i++) {
				char ch = text.charAt(i);
				int charWidth = font.charWidth(ch);
				// With width 100 and 12-pixel glyphs, 8 characters (96 px) fit. The 9th starts a
				// new line and opens it with its own width of 12.
				if (ch != '\n' && lineWidth + charWidth <= width) {
					lineWidth += charWidth;
				} else {
					lines.addElement(text.substring(lineStart, i));
					lineStart = i;
					lineWidth = ch == '\n' ? 0 : charWidth;
					if (ch == '\n') {
						lineStart++;
					}
				}
			}

			// Adds the text left over after the last break; when the text ends in '\n', lineStart
			// already equals i and nothing more is added.
			if (lineStart != i) {
				lines.addElement(text.substring(lineStart, i));
			}

			int borderX = x + 1;
			for (int line = 0; line < lines.size(); line++) {
				String lineText = (String) lines.elementAt(line);
				int lineY = y + 0 + line * lineHeight;
				int middleX = x + width / 2;
				Utils.drawStringWithBorder(g, lineText, viewport.left + middleX, viewport.top + lineY, borderX, -1327693860, 0, -1);
			}

			g.setClip(clipX, clipY, clipWidth, clipHeight);
			return lines.size() * lineHeight;
		}
		return 0;
	}
	
	/**
	 * Moving the overlay to the end of the list makes it paint last and be asked first about
	 * events.
	 */
	public final void bringOverlayToFront(ScreenPart overlay) {
		if (overlays.lastElement() != overlay) {
			overlays.removeElement(overlay);
			overlays.addElement(overlay);
		}
	}
	
	/**
	 * Overlays are matched with ScreenPart.hasName, searching from the top down.
	 */
	public final boolean hasOverlay(String overName) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			ScreenPart overlay;
			if ((overlay = (ScreenPart) overlays.elementAt(i)).hasName(overName)) {
				return true;
			}
		}
		return false;
	}
	
	
	// ****************************************************
	// ****************** addMark & update*********************
	// ****************************************************
	public final void addMark(MapPin marker) {
		markLayer.addMarker(marker);
	}
	
	/**
	 * The chosen marker moves to the end of the marker list and becomes the only one with selected
	 * set.
	 */
	public final void selectMark(MapPin marker) {
		MarkerOverlay layer = this.markLayer;
		layer.markers.removeElement(marker);

		for (int i = 0; i < layer.markers.size(); i++) {
			((MapPin) layer.markers.elementAt(i)).selected = false;
		}

		layer.markers.addElement(marker);
		marker.selected = true;
	}
	
	/**
	 * The coordinate is converted in place to the map's type before the mark is added or updated,
	 * and it always uses markerImage with kind 9.
	 */
	public final MapPin addMarkAt(int id, String name, Waypoint coord, boolean highlight, boolean destination) {
		Waypoint converted = clampCoordType(coord);
		return markLayer.addOrUpdateMarker(id, name, converted, true, markerImage, 9);
	}
	
	public final MapPin getMarkAt(int cx, int cy) {
		return markLayer.findMarker(cx, cy);
	}
	
	/**
	 * Walks backward so that removeElementAt does not shift entries that are still to be checked.
	 * It also clears selectedMarker when that marker goes, and asks for garbage collection only if
	 * something was removed.
	 */
	public final void removeExpiredMarks() {
		MarkerOverlay layer = this.markLayer;
		boolean removed = false;

		for (int i = layer.markers.size() - 1; i >= 0; i--) {
			MapPin marker;
			if ((marker = (MapPin) layer.markers.elementAt(i)).isHidden()) {
				if (marker == layer.selectedMarker) {
					layer.selectedMarker = null;
				}

				layer.markers.removeElementAt(i);
				removed = true;
			}
		}

		if (removed) {
			GameApp.requestGc();
		}
	}
	
	/**
	 * Markers are reference counted: only the first matching entry is decremented, and it is
	 * dropped from the list only when its count reaches 0 or below.
	 */
	public final void removeMark(MapPin marker) {
		MarkerOverlay layer = this.markLayer;
		int i = 0;
		while (i < layer.markers.size()) {
			MapPin current;
			if ((current = (MapPin) layer.markers.elementAt(i)) != marker) {
				i++;
				continue;
			}
			current.decrement();
			if (current.getCount() <= 0) {
				layer.markers.removeElementAt(i);
				if (marker == layer.selectedMarker) {
					layer.selectedMarker = null;
					return;
				}
			}
			break;
		}
	}
	
	/**
	 * Every marker whose kind equals type is removed, scanning backward so removal does not skip
	 * entries; selectedMarker is left as it is.
	 */
	public final void removeMarksOfType(int type) {
		MarkerOverlay layer = this.markLayer;
		int size;
		if ((size = layer.markers.size()) > 0) {
			for (int i = size - 1; i >= 0; i--) {
				MapPin item;
				if ((item = (MapPin) layer.markers.elementAt(i)).kind == type) {
					layer.markers.removeElementAt(i);
				}
			}
		}
	}
	
	public final ScreenPart getTopOverlay() {
		return (ScreenPart) overlays.lastElement();
	}
	
	//************************************************
	//*************** Watch Position *****************
	//************************************************
	public final Waypoint getCenterPoint() {
		// A fresh object is returned on every call, so callers may change it without moving the
		// map.
		return new Waypoint(centerX, centerY, coordType);
	}
	
	public final IntRect getViewport() {
		return viewport;
	}
	
	public final int getHeading() {
		return heading;
	}
	
	/**
	 * The center always follows this position, while route progress is refreshed only while the
	 * nav layer reports isSimulating. A negative direction is wrapped, for example -30 to 330.
	 */
	public final void onLocationUpdate(int time, int lat, int lng, int speed, int direction) {
		statusBar.reset();
		if (direction < 0) {
			direction += 360;
		}

		fenceLayer.checkZones(new Waypoint(lng, lat, coordType));
		this.timeOfDay = time;
		this.speedKmh = speed;
		this.heading = direction;
		if (navLayer != null && navLayer.isSimulating()) {
			refreshNavigation(lng, lat, speed, direction, false);
		}

		moveCenter(lng, lat);
	}
	
	/**
	 * origin gets the screen point of the top-left corner of the tile that holds the view's
	 * bottom-left pixel, and tile gets that tile's column and row. For example, with a width of
	 * 256 and pixelX 1000, tileX is 3 and origin.x is left - 232.
	 */
	public final void computeTileOffset(IntPoint origin, IntPoint tile) {
		int pixelX = (int) ((centerX - originX) / getResolutionX() - viewport.width / 2);
		int pixelY = (int) ((centerY - originY) / getResolutionY() - viewport.height / 2);
		int tileY = pixelY / tileHeight;
		int tileX = pixelX / tileWidth;
		int screenX = viewport.left - pixelX % tileWidth;
		// pixelY counts upward from originY. With tileHeight 256, a view height of 320 and pixelY
		// 300, the tile's top edge lies 256 - 44 = 212 pixels above the view bottom, at screen y
		// top + 108.
		int screenY = viewport.top + viewport.height - (tileHeight - pixelY % tileHeight);
		origin.x = screenX;
		origin.y = screenY;
		tile.x = tileX;
		tile.y = tileY;
	}
	
	/**
	 * The result is in map units: a rectangle centered on the map center that spans the viewport
	 * at the current resolution.
	 */
	public final IntRect getViewBounds() {
		double resolutionX = getResolutionX();
		double resolutionY = getResolutionY();
		return new IntRect((int) (centerX - viewport.centerX() * resolutionX),
				(int) (centerY - viewport.centerY() * resolutionY),
				viewport.centerX() * resolutionX * 2.0,
				viewport.centerY() * resolutionY * 2.0);
	}
	
	public final int getRotation() {
		return rotation;
	}
	
	public final ScreenPart getOverlayByName(String name) {
		for (int i = 0; i < overlays.size(); i++) {
			ScreenPart overlay;
			if ((overlay = (ScreenPart) overlays.elementAt(i)).hasName(name)) {
				return overlay;
			}
		}
		return null;
	}
	
	public final boolean isRotateWithRoute() {
		return rotateWithRoute;
	}

	public final int getZoomLevel() {
		return zoomLevel;
	}
	
	public final int getMaxZoomCount() {
		return maxLevel + 1;
	}
	
	/**
	 * For base resolution 1.28, level 2 gives 1.28 / 4 = 0.32 map units per pixel.
	 */
	public final double getResolutionAt(int level) {
		// 根据缩放等级计算分辨率
		return baseResolutionX / (1 << level);
	}
	
	public final double getResolutionX() {
		// 根据缩放等级计算分辨率
		return baseResolutionX / (1 << zoomLevel);
	}
	
	public final double getResolutionY() {
		return baseResolutionY / (1 << zoomLevel);
	}
	
	public final boolean isNavigating() {
		return navLayer != null ? navLayer.isSimulating() : false;
	}

	public final boolean isHighRes() {
		return highResolution;
	}

	public final boolean isRouteNavigating() {
		return navLayer != null ? navLayer.isNavigating() : false;
	}
	
	/**
	 * Maps a waypoint to screen pixels. The y axis is flipped because map y grows upward, and the
	 * point is then rotated by -rotation about the view center. screenToMap undoes both steps. The
	 * waypoint is converted to the map's type in place.
	 */
	public final IntPoint toScreenPoint(Waypoint coord) {
		Waypoint converted;
		int lng = (converted = clampCoordType(coord)).x;
		int lat = converted.y;
		IntPoint point;
		Utils.rotatePointRadians(point = new IntPoint(viewport.centerX() + (int) ((lng - centerX) / getResolutionX()),
									viewport.centerY() - (int) ((lat - centerY) / getResolutionY())),
				new IntPoint(viewport.centerX(), viewport.centerY()), Math.toRadians(-rotation));
		return point;
	}
	
	/**
	 * The step is 10 pixels' worth of map units in high resolution and 1 pixel otherwise, rounded.
	 * A result of exactly 1 becomes 2, so at resolution 0.05 the step is 0.5 + 0.5 = 1, bumped to
	 * 2. The switch turns the screen direction into map axes for rotations of 90, 180 and 270.
	 */
	public final void panUp() {
		int step;
		if ((step = (int) ((highResolution ? 10 : 1) * getResolutionY() + 0.5)) == 1) {
			step++;
		}
		int dx = 0;
		int dy = step;
		switch (rotation) {
		case 90:
			dx = dy;
			dy = 0;
			break;
		case 180:
			dy = -dy;
			dx = 0;
			break;
		case 270:
			dx = -dy;
			dy = 0;
			break;
		default:
			break;
		}
		moveCenter(centerX + dx, centerY + dy);
	}
	
	/**
	 * Mirrors panUp with the sign of dy flipped before the rotation switch.
	 */
	public final void panDown() {
		int step;
		if ((step = (int) ((highResolution ? 10 : 1) * getResolutionY() + 0.5)) == 1) {
			step++;
		}
		int dx = 0;
		int dy = -step;
		switch (rotation) {
		case 90:
			dx = dy;
			dy = 0;
			break;
		case 180:
			dy = -dy;
			dx = 0;
			break;
		case 270:
			dx = -dy;
			dy = 0;
			break;
		default:
			break;
		}
		moveCenter(centerX + dx, centerY + dy);
	}
	
	/**
	 * The step is computed as in panUp, from the y resolution. At rotation 90 a rightward pan
	 * moves the center along -y.
	 */
	public final void panRight() {
		int step;
		if ((step = (int) ((highResolution ? 10 : 1) * getResolutionY() + 0.5)) == 1) {
			step++;
		}
		int dx = step;
		int dy = 0;
		switch (rotation) {
		case 90:
			dy = -dx;
			dx = 0;
			break;
		case 180:
			dx = -dx;
			break;
		case 270:
			dy = dx;
			dx = 0;
			break;
		default:
			break;
		}
		moveCenter(centerX + dx, centerY + dy);
	}
	
	/**
	 * Mirrors panRight with the sign of dx flipped.
	 */
	public final void panLeft() {
		int step;
		if ((step = (int) ((highResolution ? 10 : 1) * getResolutionY() + 0.5)) == 1) {
			step++;
		}
		int dx = -step;
		int dy = 0;
		switch (rotation) {
		case 90:
			dy = -dx;
			dx = 0;
			break;
		case 180:
			dx = -dx;
			break;
		case 270:
			dy = dx;
			dx = 0;
			break;
		default:
			break;
		}
		moveCenter(centerX + dx, centerY + dy);
	}
	
	/**
	 * The waypoint is converted in place to the map's coordinate type before its x and y are used.
	 */
	public final void centerOn(Waypoint coord) {
		clampCoordType(coord);
		moveCenter(coord.x, coord.y);
	}
	
	public final void dragTo(int x, int y) {
		Waypoint target = screenToMap(x, y);
		clampAndMove(target.x, target.y);
	}
	
	/**
	 * Clamps like moveCenter, but it always moves and notifies overlays with onRelease, whether or
	 * not the point changed. It also sets forceMove, so the next moveCenter is not skipped. Pan
	 * animation steps and dragTo use it.
	 */
	private void clampAndMove(int x, int y) {
		if (x < originX) {
			x = originX;
		}

		if (x > originX + maxOffsetX) {
			x = originX + maxOffsetX;
		}

		if (y < originY) {
			y = originY;
		}

		if (y > originY + maxOffsetY) {
			y = originY + maxOffsetY;
		}

		forceMove = true;
		centerX = x;
		centerY = y;

		for (int i = overlays.size() - 1; i >= 0; i--) {
			((ScreenPart) overlays.elementAt(i)).onRelease(x, y);
		}

		GameApp.restartDisplay();
	}

	/**
	 * A position that is unchanged after clamping returns early unless forceMove is set. While a
	 * pan animation runs, overlays get onRelease and the scale bar is left alone; otherwise they
	 * get onPress and the scale bar is recomputed.
	 */
	public final void moveCenter(int x, int y) {
		if (x < originX) {
			x = originX;
		}

		if (x > originX + maxOffsetX) {
			x = originX + maxOffsetX;
		}

		if (y < originY) {
			y = originY;
		}

		if (y > originY + maxOffsetY) {
			y = originY + maxOffsetY;
		}

		if (x == centerX && y == centerY && !forceMove) {
			return;
		}

		forceMove = false;
		centerX = x;
		centerY = y;
		if (animationPath == null) {
			for (int i = overlays.size() - 1; i >= 0; i--) {
				((ScreenPart) overlays.elementAt(i)).onPress(x, y);
			}

			updateScaleBar();
		} else {
			for (int i = overlays.size() - 1; i >= 0; i--) {
				((ScreenPart) overlays.elementAt(i)).onRelease(x, y);
			}
		}

		GameApp.restartDisplay();
	}
	
	private void refreshNavigation(int lng, int lat, int speed, int direction, boolean force) {
		if (navLayer != null) {
			System.currentTimeMillis();
			navLayer.updateNavigation(lng, lat, speed, direction, false);
		}
	}
	
	/**
	 * Rebuilds route from a result: the first point becomes the start, the last the end, and only
	 * the middle points that toDisplay and are named "到达经过点" are kept as via points. Any exception
	 * goes to GameApp.hookResume.
	 */
	public final void setRouteResult(Route result) {
		try {
			if (route == null) {
				route = new Route();
			} else {
				route.clear();
			}

			for (int i = 0; i < result.getCount(); i++) {
				TrackPoint point = result.getItem(i);
				if (i == 0) {
					route.addPoint("起点", point);
				} else if (i == result.getCount() - 1) {
					route.addPoint("终点", point);
				} else if (point.toDisplay() && ((GpsWaypoint) point).name.equals("到达经过点")) {
					route.addPoint("经过点", point);
				}
			}

			// Which voice flags the nav item gets depends on voiceEnabled and network visibility.
			// voiceEnabled is then set back to true, so clearing it silences only the next route
			// result.
			if (!voiceEnabled) {
				navLayer.createItem(0, 1, "当前导航", result, "提示点", false, false, false);
			} else if (GameApp.getNetwork().isVisible()) {
				navLayer.createItem(0, 1, "当前导航", result, "提示点", true, false, true);
			} else {
				navLayer.createItem(0, 1, "当前导航", result, "提示点", false, true, true);
			}

			voiceEnabled = true;
			navLayer.addListener(navListener);
			navLayer.setRouteListener(0, 1, new RouteEditListener(this));
			statusBar.reset();
		} catch (Exception e) {
			GameApp.hookResume();
		}
	}
	
	/* ***************************************************************
	 * **************** Response Methods ***************************
	 * ***************************************************************/
	
	public final void onResult(Request request) {
		try {
			if (request.id != 0L) {
				return;
			}

			if (!request.sent) {
				errorRetries--;
				if (errorRetries >= 0) {
					planRoute();
					return;
				}

				errorRetries = 5;
				return;
			}

			GameApp.showMessageTimed("路径计算完毕", 1);
			JsonItem response;
			// Rows in the reply: index 0 holds a status (negative means error and index 1 holds
			// the message), index 2 holds the point type, and the route points start at index 3.
			if ((response = request.getParsedResponse()).size() == 0) {
				statusBar.onMenuAction(11, null);
				Utils.showMessage("系统错误，请与客服联系！");
				return;
			}
			
			navLayer.setPosition(route.id, 2);
			int status;
			if ((status = response.getIntAt(0)) >= 0) {
				Integer.parseInt(response.getStringAt(1));
				int pointType = Integer.parseInt(response.getStringAt(2));
				Route result = new Route();
				result.loadPoints(response.getItemsRange(3, response.size() - 3, false), 0, (byte) pointType);
				setRouteResult(result);
				if (GameApp.getNetwork().isEmpty()) {
					GameApp.logInfo("导航现在开始 请注意安全");
					// Following mode is switched on only when the network reports isEmpty and
					// following is not already active.
					if (!followingNav) {
						setNavigating(true);
					}
				}

				GameApp.showPage((ItemCounter) null);
				return;
			}

			GameApp.mainScreen.onMenuAction(11, null);
			Utils.showMessage(response.getStringAt(1));
		} catch (Exception e) {
			GameApp.hookResume();
			e.toString();
			GameApp.hookStop();
		}
	}
	
	public final void setZoomControlVisible(boolean visible) {
		zoomControl.visible = visible;
	}
	
	public final void onVisibilityChanged(boolean visible) {
	}
	
	/**
	 * Paints in layers: the overlays bottom to top, each clipped to the viewport, then a status
	 * text block, the zoom control, the scale bar, the GPS self marker, then either a heading
	 * arrow or a crosshair at the view center, and finally the compass needle.
	 */
	public final void paint(Graphics g, boolean full) {
		float scaleX = animationScale;
		float scaleY = animationScale;
		
		for (int i = 0; i < overlays.size(); i++) {
			ScreenPart overlay = (ScreenPart) overlays.elementAt(i);
			g.setClip(viewport.left, viewport.top, viewport.width, viewport.height);
			overlay.paint(g, true);
		}

		StringBuffer status = new StringBuffer();
		RouteOptions activeRoute = navLayer.getActiveRoute();
		
		// When GameApp.isTimedOut is true, the status shows only segment length, satellites,
		// altitude, speed and time, and lat/lng. The region line and the scale bar are shown only
		// in the other branch.
		if (GameApp.isTimedOut()) {
			if (activeRoute != null) {
				status.append(Utils.formatDecimal(navLayer.getSegmentLength(), 2)).append("km ");
			}

			if (GameApp.getNetwork().isVisible()) {
				if (starCount > 0 && PrefsCache.getIntOrDefault("SCREEN_SHOW_STAR_NUM", 0) == 1) {
					status.append(starCount);
					status.append('*');
					status.append(' ');
				}

				if (altitude != 0 && GameApp.getNetwork().isVisible() && PrefsCache.getIntOrDefault("SCREEN_SHOW_HEIGHT", 0) == 1) {
					status.append(altitude);
					status.append('m');
					status.append(' ');
				}

				status.append(formatSpeedTime());
				if (PrefsCache.getIntOrDefault("SCREEN_SHOW_LNGLAT", 0) == 1) {
					status.append('\n').append(formatLatLng());
				}
			}
		} else {
			if (activeRoute != null) {
				if (activeRoute.kind != 1) {
					status.append(navLayer.getActiveRoute().name).append(' ');
				}

				status.append(Utils.formatDecimal(navLayer.getSegmentLength(), 2)).append("km ");
				if (GameApp.getNetwork().isVisible()) {
					if (activeRoute.kind != 1) {
						status.append('\n');
					}

					if (starCount > 0 && PrefsCache.getIntOrDefault("SCREEN_SHOW_STAR_NUM", 0) == 1) {
						status.append(starCount);
						status.append('*');
						status.append(' ');
					}

					if (altitude != 0 && PrefsCache.getIntOrDefault("SCREEN_SHOW_HEIGHT", 0) == 1) {
						status.append(altitude);
						status.append('m');
						status.append(' ');
					}

					status.append(formatSpeedTime());
					if (activeRoute.kind == 0 && PrefsCache.getIntOrDefault("SCREEN_SHOW_LNGLAT", 0) == 1) {
						status.append('\n').append(formatLatLng());
					}
				}
			} else if (GameApp.getNetwork().isEmpty()) {
				if (GameApp.getNetwork().isVisible()) {
					if (starCount > 0 && PrefsCache.getIntOrDefault("SCREEN_SHOW_STAR_NUM", 0) == 1) {
						status.append(starCount);
						status.append('*');
						status.append(' ');
					}

					if (altitude != 0 && PrefsCache.getIntOrDefault("SCREEN_SHOW_HEIGHT", 0) == 1) {
						status.append(altitude);
						status.append('m');
						status.append(' ');
					}

					status.append(formatSpeedTime());
					if (PrefsCache.getIntOrDefault("SCREEN_SHOW_LNGLAT", 0) == 1) {
						status.append('\n').append(formatLatLng());
					}
				} else {
					status.append("未定位");
				}
			}

			// The region is shown by default; SCREEN_SHOW_REGION must be set to something other
			// than 1 to hide it.
			if (!"".equals(region) && PrefsCache.getIntOrDefault("SCREEN_SHOW_REGION", 1) == 1) {
				if (status.length() != 0) {
					status.append('\n');
				}

				status.append(region);
			}
		}

		// When a RouteEditor is on top, its name and the length of its last track are added; 0.35
		// shows as "350M" and lengths over 1 use one decimal with "KM".
		if (overlays.lastElement() instanceof RouteEditor) {
			RouteEditor editor = (RouteEditor) overlays.lastElement();
			if (status.length() > 0) {
				status.append('\n');
			}

			SatellitePlot track;
			double length = (track = editor.getLastTrack()) != null ? track.series.length : 0.0;
			status.append(editor.name);
			if (length > 0.0) {
				status.append(" ").append(length > 1.0 ? String.valueOf(Utils.formatDecimal(length, 1)) + "KM"
						: String.valueOf((int) (length * 1000.0)) + "M");
			}
		}

		if (status.length() > 0) {
			drawWrappedText(g, status.toString(), viewport.left, viewport.top, viewport.width, viewport.height, Graphics.TOP | Graphics.HCENTER);
		}

		if (zoomControl.visible && statusBar.isActiveScreen()) {
			zoomControl.paint(g);
		}

		// While navigation is active the scale bar sits at the right, above the bottom bar.
		// Otherwise it is centered at the bottom when there is no bottom bar, and right-aligned
		// above the bar when there is one.
		if (isNavigationActive()) {
			int right = viewport.left + viewport.width;
			drawScaleBar(g, right - scaleBarHeight / 2, viewport.top + viewport.height - statusBar.bottomBarHeight);
		} else if (!GameApp.isTimedOut()) {
			if (statusBar.bottomBarHeight == 0) {
				drawScaleBar(g, viewport.left + viewport.width / 2, viewport.top + viewport.height);
			} else {
				drawScaleBar(g, viewport.left + viewport.width - getScaleBarWidth() / 2, viewport.top + viewport.height - statusBar.bottomBarHeight);
			}
		}

		GpsLocationPin selfMarker;
		if (GameApp.getNetwork().isEmpty() && (selfMarker = GameApp.getNetwork().getFont()) != null) {
			float markerScaleX = animationScale;
			float markerScaleY = animationScale;
			selfMarker.paintSelf(g);
		}

		int midY = viewport.centerY();
		int midX = viewport.centerX();
		
		// In local coordinates with y up, the arrow's tip is at (0, 12) and its wings at (±12,
		// -9.6), rotated by rotation - heading. The two triangles meet at the center and leave a
		// notch between the wings.
		if (isNavigating()) {
			// heading arrow
			double sin = Math.sin(Math.toRadians(getRotation() - getHeading()));
			double cos = Math.cos(Math.toRadians(getRotation() - getHeading()));
			int tipX = midX + GeoUtil.round(cos * 0.0 - sin * 12.0);
			int tipY = midY - GeoUtil.round(cos * 12.0 + sin * 0.0);
			int leftX = midX + GeoUtil.round(cos * -12.0 - sin * -9.600000000000001);
			int leftY = midY - GeoUtil.round(cos * -9.600000000000001 + sin * -12.0);
			int rightX = midX + GeoUtil.round(cos * 12.0 - sin * -9.600000000000001);
			int rightY = midY - GeoUtil.round(cos * -9.600000000000001 + sin * 12.0);
			if ("SATELLITE".equals(mapType)) {
				g.setColor(0, 0, 255);
			} else {
				g.setColor(0, 0, 128);
			}

			g.fillTriangle(tipX, tipY, leftX, leftY, midX, midY);
			g.fillTriangle(tipX, tipY, rightX, rightY, midX, midY);
		} else if (!isFollowing()) {
			SkinManager skins = GameApp.getSkinManager();
			if (!((LayoutSkin) skins.findSkin(LayoutSkin.class)).isLayoutReady()) {
				g.setColor(255, 0, 0);
				g.drawLine(midX - 6, midY, midX + 6, midY);
				g.drawLine(midX, midY - 6, midX, midY + 6);
			}
		}

		if (compassHeading != Integer.MAX_VALUE) {
			// compass needle: red half points north, white half south
			int half = GameApp.font.getHeight() / 2;
			int needleX = viewport.left + viewport.width - half - 2;
			int needleY = viewport.top + half + 12;
			double sin = Math.sin(Math.toRadians(-compassHeading));
			double cos = Math.cos(Math.toRadians(-compassHeading));
			double left = 0 - half / 3;
			double right = half / 3;
			double tip = half;
			int x1 = needleX + GeoUtil.round(left * cos - sin * 0.0);
			int y1 = needleY - GeoUtil.round(cos * 0.0 + left * sin);
			int x2 = needleX + GeoUtil.round(right * cos - sin * 0.0);
			int y2 = needleY - GeoUtil.round(cos * 0.0 + right * sin);
			int x3 = needleX + GeoUtil.round(cos * 0.0 - tip * sin);
			int y3 = needleY - GeoUtil.round(tip * cos + sin * 0.0);
			g.setColor(16711680);
			g.fillTriangle(x1, y1, x3, y3, x2, y2);
			g.setColor(0);
			GeoUtil.drawTriangle(g, x1, y1, x2, y2, x3, y3);
			// The white half uses the angle 180 - compassHeading, so it points opposite the red
			// half.
			double sinBack = Math.sin(Math.toRadians(180 - compassHeading));
			double cosBack = Math.cos(Math.toRadians(180 - compassHeading));
			int x4 = needleX + GeoUtil.round(left * cosBack - sinBack * 0.0);
			int y4 = needleY - GeoUtil.round(cosBack * 0.0 + left * sinBack);
			int x5 = needleX + GeoUtil.round(right * cosBack - sinBack * 0.0);
			int y5 = needleY - GeoUtil.round(cosBack * 0.0 + right * sinBack);
			int x6 = needleX + GeoUtil.round(cosBack * 0.0 - tip * sinBack);
			int y6 = needleY - GeoUtil.round(tip * cosBack + sinBack * 0.0);
			g.setColor(16777215);
			g.fillTriangle(x4, y4, x6, y6, x5, y5);
			g.setColor(0);
			GeoUtil.drawTriangle(g, x4, y4, x5, y5, x6, y6);
		}
	}
	
	public final Waypoint getCenterCopy() {
		return getCenterPoint();
	}
	
	/**
	 * Turns the last GPS fix into degree-minute-second text. For example, gpsLng 11639780 gives
	 * 116.3978°, which becomes "E116-23-52.08" (0.3978 × 60 = 23.868 minutes, and 0.868 × 60 =
	 * 52.08 seconds). The letter is E or N only for positive values.
	 */
	private String formatLatLng() {
		double lng;
		double lngMinutes;
		double lngSeconds = ((lngMinutes = ((lng = gpsLng / 100000.0) - (int) lng) * 60.0) - (int) lngMinutes) * 60.0;
		double lat;
		double latMinutes;
		double latSeconds = ((latMinutes = ((lat = gpsLat / 100000.0) - (int) lat) * 60.0) - (int) latMinutes) * 60.0;
		StringBuffer buffer;
		(buffer = new StringBuffer()).append(lng > 0.0 ? 'E' : 'W');
		buffer.append((int) lng);
		buffer.append('-');
		buffer.append((int) lngMinutes);
		buffer.append('-');
		buffer.append(Utils.formatDecimal(lngSeconds, 2));
		buffer.append(' ');
		buffer.append(lat > 0.0 ? 'N' : 'S');
		buffer.append((int) lat);
		buffer.append('-');
		buffer.append((int) latMinutes);
		buffer.append('-');
		buffer.append(Utils.formatDecimal(latSeconds, 2));
		return buffer.toString();
	}
	
	public final boolean isNavigationActive() {
		// Equivalent to (network visible and route navigating) or simulating, because && binds
		// tighter than ||.
		return GameApp.getNetwork().isVisible() && isRouteNavigating() || isNavigating();
	}
	
	/**
	 * Picks a round scale length and a bar width. It measures how many metres 100 pixels span at x
	 * = 0 on the current latitude, then scales that to 40 pixels (total) and finds the smallest
	 * power of ten at or above total. It chooses 1, 2, 5 or 10 tenths of that power. For example,
	 * total = 300 m gives magnitude 1000 and ratio 0.3, so 500 m; at 7.5 m/pixel the width is 40 +
	 * 200 / 7.5 = 66 pixels.
	 */
	private void updateScaleBar() {
		double span = getResolutionX() * 100.0;
		Waypoint from;
		(from = getCenterPoint()).x = 0;
		Waypoint to = from.copy();
		to.x = (int) (to.x + span);
		double meters;
		double metersPerPixel;
		double total = (metersPerPixel = (meters = distance(from, to) * 1000.0) / 100.0) * 40.0;
		double magnitude;
		// The loop body is empty: magnitude ends at the first power of ten that is at least total,
		// so ratio falls in (0.1, 1].
		for (magnitude = 1.0; total / magnitude > 1.0; magnitude *= 10.0) {
		}

		double ratio;
		if ((ratio = total / magnitude) < 0.11) {
			scaleLength = (int) magnitude / 10;
			scaleBarHeight = 40 + (int) ((0.1 - ratio) * magnitude / metersPerPixel);
			return;
		}
		if (ratio > 0.51) {
			scaleLength = (int) magnitude;
			scaleBarHeight = 40 + (int) ((1.0 - ratio) * magnitude / metersPerPixel);
			return;
		}
		if (ratio > 0.11 && ratio < 0.21) {
			scaleLength = (int) magnitude / 10 << 1;
			scaleBarHeight = 40 + (int) ((0.2 - ratio) * magnitude / metersPerPixel);
			return;
		}
		scaleLength = (int) magnitude / 10 * 5;
		scaleBarHeight = 40 + (int) ((0.5 - ratio) * magnitude / metersPerPixel);
	}
	
	/**
	 * Draws a 2-pixel baseline with 2-pixel ticks at both ends, centered on x. Lengths of 1000 m
	 * or more are labelled in whole kilometres, so 2500 shows as "2 km".
	 */
	private void drawScaleBar(Graphics g, int x, int y) {
		int width = scaleBarHeight;
		g.setFont(GameApp.font);
		int baseY = y - 2;
		int left = x - width / 2;
		if (getMapType().equals("SATELLITE")) {
			g.setColor(255, 50, 50);
		} else {
			g.setColor(0, 64, 128);
		}

		g.fillRect(left, baseY - 2, width, 2);
		g.fillRect(left, baseY - 2 - 2, 2, 2);
		g.fillRect(left + width - 2, baseY - 2 - 2, 2, 2);
		int length;
		String label;
		if ((length = scaleLength) >= 1000) {
			label = String.valueOf(length / 1000) + " km";
		} else {
			label = String.valueOf(length) + " m";
		}
		// The label sits centered above the bar.
		g.drawString(label, x, baseY - 2, Graphics.HCENTER | Graphics.BOTTOM);
	}
	
	/**
	 * Like the other overlayHandles methods, this asks the overlays from the top down and stops at
	 * the first true answer; each method uses a different ScreenPart query (isBusy here).
	 */
	public final boolean overlayHandlesPress(int x, int y) {
		boolean handled = false;
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (((ScreenPart) overlays.elementAt(i)).isBusy()) {
				handled = true;
				break;
			}
		}
		return handled;
	}
	
	/**
	 * The same top-down scan as overlayHandlesPress, using hitTest.
	 */
	public final boolean overlayHandlesDrag(int x, int y) {
		boolean handled = false;
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (((ScreenPart) overlays.elementAt(i)).hitTest(x, y)) {
				handled = true;
				break;
			}
		}
		return handled;
	}
	
	/**
	 * The same top-down scan, using contains.
	 */
	public final boolean overlayHandlesTouch(int x, int y) {
		boolean handled = false;
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (((ScreenPart) overlays.elementAt(i)).contains(x, y)) {
				handled = true;
				break;
			}
		}
		return handled;
	}
	
	/**
	 * The same top-down scan, using onMove.
	 */
	public final boolean overlayHandlesKey(int x, int y) {
		boolean handled = false;
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (((ScreenPart) overlays.elementAt(i)).onMove(x, y)) {
				handled = true;
				break;
			}
		}
		return handled;
	}
	
	final boolean clearTileCursor(int x, int y) {
		animationPath = null;
		for (int i = overlays.size() - 1; i >= 0; i--) {
			overlays.elementAt(i);
		}
		return false;
	}
	
	public final boolean isDragging() {
		return dragging;
	}

	public final void setDragging(boolean dragging) {
		this.dragging = dragging;
	}

	/**
	 * True while a path animation moves the map.
	 */
	public final boolean isScrolling() {
		return animationPath != null;
	}

	/**
	 * True while the GPS pin is armed for a position fix (its "修正位置" entry).
	 */
	public final boolean isCalibrating() {
		MapPin selfMarker = GameApp.getNetwork().getFont();
		return selfMarker != null && selfMarker.selected;
	}

	/**
	 * The same top-down scan, using isActive.
	 */
	public final boolean overlayHandlesClick(int x, int y) {
		boolean handled = false;
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (((ScreenPart) overlays.elementAt(i)).isActive()) {
				handled = true;
				break;
			}
		}
		return handled;
	}
	
	/**
	 * The zoom control gets the first chance at a tap, then the GPS self marker, then the overlays
	 * from the top down. A tap on the control's top box zooms in by one level, a tap on the bottom
	 * area zooms out, and a tap on the thumb jumps to the row under it.
	 */
	public final boolean handlePointerEvent(int x, int y) {
		boolean handled = false;
		ScrollBar scrollBar = zoomControl;
		// The zoom control's rectangles are laid out in its own coordinates, which is why the
		// offsets set in the constructor are subtracted here.
		int localX = x - scrollBar.offsetX;
		int localY = y - scrollBar.offsetY;
		boolean zoomHandled;
		if (!(scrollBar.visible && (scrollBar.buttonArea.contains(localX, localY) || scrollBar.box.contains(localX, localY)
				|| scrollBar.thumb.contains(localX, localY)))) {
			zoomHandled = false;
		} else {
			if (scrollBar.buttonArea.contains(localX, localY)) {
				scrollBar.cursorOffset--;
				if (scrollBar.cursorOffset < scrollBar.minRow) {
					scrollBar.cursorOffset = scrollBar.minRow;
				}
			} else if (scrollBar.box.contains(localX, localY)) {
				scrollBar.cursorOffset++;
				if (scrollBar.cursorOffset > scrollBar.maxRow) {
					scrollBar.cursorOffset = scrollBar.maxRow;
				}
			} else if (scrollBar.thumb.contains(localX, localY)) {
				// Rows count down from maxRow at the thumb's top. With rowHeight 8 and the thumb
				// at local y 18, a tap at y 34 gives maxRow - 2.
				scrollBar.cursorOffset = scrollBar.maxRow - (localY - scrollBar.thumb.top) / scrollBar.rowHeight;
			}
			zoomHandled = true;
		}

		if (zoomHandled) {
			if (zoomLevel != zoomControl.cursorOffset) {
				setZoomLevel(zoomControl.cursorOffset);
			}
			return true;
		}

		MapPin selfMarker;
		if ((selfMarker = GameApp.getNetwork().getFont()) != null && selfMarker.onKeyUp(x, y)) {
			return true;
		}

		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (((ScreenPart) overlays.elementAt(i)).onTap(x, y)) {
				handled = true;
				break;
			}
		}
		return !handled ? false : true;
	}
	
	public final void setRegion(String region) {
		this.region = region;
		GameApp.restartDisplay();
	}
	
	public final String getRegion() {
		return this.region;
	}
	
	/**
	 * Runs once per frame. It advances a pending Android zoom animation, moves one step along a
	 * pending pan path, and then calls onClose on each overlay.
	 */
	public final void updateAnimation() {
		if (animationStep != 0.0F) {
			GameApp.restartDisplay();
			if (animationStep > 0.0F) {
				// The epsilon absorbs float drift: five steps of 0.2 from 1.0 reach roughly 2.0.
				// The check comes before the increment, so the level change lands on the call
				// after the target is reached.
				if (animationScale > animationTarget - 0.001F) {
					animationScale = 1.0F;
					animationStep = 0.0F;
					animationTarget = 0.0F;
					setZoomLevel(zoomLevel + animationLevelDelta);
					animationLevelDelta = 0;
				} else {
					animationScale += animationStep;
				}
			} else if (animationScale < animationTarget + 1e-05F) {
				animationScale = 1.0F;
				animationStep = 0.0F;
				animationTarget = 0.0F;
				setZoomLevel(zoomLevel + animationLevelDelta);
				animationLevelDelta = 0;
			} else {
				animationScale += animationStep;
			}
		}
		
		if (GameApp.soundSettings != null) {
			PlatformControl platform = GameApp.soundSettings;
		}

		if (animationPath != null) {
			int x = animationPath[animationIndex].x;
			int y = animationPath[animationIndex].y;
			// Intermediate steps use clampAndMove. The last entry (index 0, which is the target
			// itself) clears the path first, so moveCenter treats it as a normal move and updates
			// the scale bar.
			if (animationIndex > 0) {
				clampAndMove(x, y);
			} else if (animationIndex == 0) {
				animationPath = null;
				moveCenter(x, y);
			} else if (animationIndex < 0) {
				animationPath = null;
			}

			animationIndex--;
			GameApp.restartDisplay();
		}

		for (int i = overlays.size() - 1; i >= 0; i--) {
			((ScreenPart) overlays.elementAt(i)).onClose();
		}
	}
	
	public static void showNavRoutePage() {
		GameApp.showPageOnStack(new NearbySearchPage(null));
	}
	
	public static void showLocationDialog() {
		StopSearchResultPage page = new StopSearchResultPage(null, null);
		// The bounds come from GameApp.getSkinModel, so this static method does not depend on any
		// instance of this class.
		IntRect bounds = GameApp.getSkinModel().getViewBounds();
		GameApp.showPageOnStack(page);
		page.searchAround(bounds, "", "");
	}
	
	public static void showCitySearchPage() {
		GameApp.showPageOnStack(new CitySearchPage(null));
	}
	
	/**
	 * Takes an overlay out of the stack: it resets rotation and the status bar, and notifies the
	 * overlay's listeners after removing it. When the nav layer is removed, navLayer is cleared.
	 */
	public final ScreenPart removeOverlayAndRelease(ScreenPart overlay) {
		if (overlay == null) {
			return null;
		}
		if (overlay == navLayer) {
			navLayer = null;
		}
		
		setRotation(0);
		statusBar.reset();
		overlays.removeElement(overlay);
		overlay.notifyListeners();
		return overlay;
	}
	
	public final ScreenPart removeOverlayByName(String overlayName) {
		ScreenPart overlay;
		if ((overlay = getOverlayByName(overlayName)) != null) {
			removeOverlayAndRelease(overlay);
		}
		return overlay;
	}
	
	public final void clearRoute() {
		route = null;
		startPoint = null;
		endPoint = null;
	}
	
	//***************************************************
	// Route Methods
	//***************************************************
	public final boolean hasRouteLayer() {
		// True only when a route exists and the nav layer holds an item under the route's id with
		// kind 2.
		if (route == null) {
			return false;
		}
		Route layerRoute;
		if ((layerRoute = (Route) navLayer.itemAt(route.id, 2)) == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Creates the route's kind-2 item in the nav layer, editable and with an endpoint listener,
	 * unless one already exists or route navigation is running.
	 */
	private void ensureNavLayer() {
		if (isRouteNavigating()) {
			return;
		}
		Route layerRoute;
		if ((layerRoute = (Route) navLayer.itemAt(route.id, 2)) == null) {
			navLayer.createItem(route.id, 2, "导航指引", route, "导航点", false, false, true);
			navLayer.markEditable(route.id, 2, true);
			navLayer.setLineWidth(route.id, 2, 1);
			navLayer.unlimitRange(route.id, 2, Integer.MAX_VALUE);
			navLayer.setRouteListener(route.id, 2, new RouteEndpointListener(this));
		}
	}
	
	/**
	 * Makes the route's endpoints match startPoint and endPoint. An empty route gets whichever of
	 * the two are set. With one point, its name decides whether it is the start or the end, and
	 * the other endpoint is added around it. With more points, the first and last are moved.
	 */
	private void updateRoutePoints() {
		if (route == null) {
			route = new Route();
		}

		if (route.getCount() == 0) {
			if (startPoint != null) {
				route.addPoint("起点", startPoint);
			}

			if (endPoint != null) {
				route.addPoint("终点", endPoint);
			}
		} else if (route.getCount() == 1) {
			GpsWaypoint point = (GpsWaypoint) route.getCurrent();
			if (point.name.equals("起点")) {
				route.movePoint(0, startPoint);
				if (endPoint != null) {
					route.addPoint("终点", endPoint);
				}
			} else {
				route.movePoint(0, endPoint);
				if (startPoint != null) {
					route.insertPoint(0, "起点", startPoint);
				}
			}
		} else {
			if (startPoint != null) {
				route.movePoint(0, startPoint);
			}

			if (endPoint != null) {
				route.movePoint(route.getCount() - 1, endPoint);
			}
		}

		ensureNavLayer();
	}
	
	/**
	 * Uses the network's position when it is visible. Otherwise it keeps an existing start and
	 * recenters on it, or takes the map center as the start, and then highlights the first route
	 * point.
	 */
	public final void navigateFromHere() {
		if (GameApp.getNetwork().isVisible()) {
			setStartPoint(GameApp.getNetwork().getModel());
			centerOn(startPoint);
		} else if (startPoint == null) {
			setStartPoint(getCenterPoint());
		} else {
			centerOn(startPoint);
		}

		updateRoutePoints();
		navLayer.setHighlightIndex(route.id, 2, 0);
	}

	public final void navigateToHere() {
		if (endPoint == null) {
			setEndPoint(getCenterPoint());
		} else {
			centerOn(endPoint);
		}

		updateRoutePoints();
		navLayer.setHighlightIndex(route.id, 2, route.getCount() - 1);
	}

	/**
	 * An existing start object is overwritten with copyFrom rather than replaced, so any other
	 * holder of the reference sees the new value. A running route navigation is rebuilt for the
	 * new start.
	 */
	public final void setStartPoint(Waypoint point) {
		if (startPoint != null) {
			startPoint.copyFrom(point);
		} else {
			startPoint = new Waypoint(point);
		}

		updateRoutePoints();
		if (isRouteNavigating()) {
			rebuildRoute();
		}
	}
	
	public final void setEndPoint(Waypoint point) {
		if (endPoint != null) {
			endPoint.copyFrom(point);
		} else {
			endPoint = new Waypoint(point);
		}

		updateRoutePoints();
		// The stored value is "x|y|state", for example "11639780|3990340|1".
		PrefsCache.putIfChanged("nav_end_point", point.x + "|" + point.y + "|" + point.state);
		if (isRouteNavigating()) {
			rebuildRoute();
		}
	}
	
	/**
	 * Inverts toScreenPoint: the screen point is rotated by +rotation about the view center, then
	 * scaled by the resolution, with y flipped so that map y grows upward.
	 */
	public final Waypoint screenToMap(int x, int y) {
		IntPoint rotated;
		Utils.rotatePointRadians(rotated = new IntPoint(x, y), new IntPoint(viewport.centerX(), viewport.centerY()), Math.toRadians(rotation));
		int mapX = (int) (centerX + (rotated.x - viewport.centerX()) * getResolutionX());
		int mapY = centerY - (int) ((rotated.y - viewport.centerY()) * getResolutionY());
		return new Waypoint(mapX, mapY, coordType);
	}
	
	/**
	 * Returns the first level whose resolution is at least as fine as the given one. For example,
	 * with base 140625 and 5000, level 4 gives 8789 (too coarse) and level 5 gives 4394, so 5 is
	 * returned; the result is maxLevel when no level fits.
	 */
	private int zoomLevelFor(double resolution) {
		for (int level = minLevel; level <= maxLevel; level++) {
			if (baseResolutionX / (1 << level) <= resolution) {
				// 根据分辨率返回缩放等级
				return level;
			}
		}
		return maxLevel;
	}
	
	public final int getMaxLabelSize() {
		return scaleLimit;
	}
	
	/**
	 * Switches the map type. When isParam is false, the current resolution and center are kept, so
	 * the new map opens at a similar scale and place; otherwise the view comes from prefs. It
	 * returns false, keeping the old type, when a custom config is missing or fails to load.
	 */
	public final boolean setMapType(String type, boolean isParam) {
		GameApp.setProgress(0);
		if (mapType != null) {
			removeOverlayByName("路况");
			if (type.equals("SOGOU")) {
				removeOverlayByName("地名");
				removeOverlayByName("河流道路");
				removeOverlayByName("足迹(在线)");
				removeOverlayByName("足迹(离线)");
			} else if (type.equals("GOOGLE")) {
				removeOverlayByName("地名");
				removeOverlayByName("河流道路");
			}

			if (!type.equals("OUTDOOR")) {
				removeOverlayByName("OUTDOOR_VECTORS");
			}
		}

		setRotateWithRoute(false);
		double saveX0 = 0.0;
		Waypoint coord = null;
		if (!isParam) {
			saveX0 = getResolutionX();
			(coord = getCenterPoint()).changeState((byte) 1);
		}

		if (type != null && !type.equals("") && !type.equals("SATELLITE") && !type.equals("TERRAIN") && 
				!type.equals("SOGOU") && !type.equals("MAPABC") && !type.equals("GOOGLE") && !type.equals("OUTDOOR")) {
			FileStorage storage;
			if (!(storage = GameApp.createBuffer()).fileExists("oursmap/" + type + "/map.cfg")) {
				new StringBuffer("找不到地图配置文件 oursmap/").append(type).append("/map.cfg").toString();
				GameApp.hookStop();
				Utils.showMessage("找不到地图配置文件 oursmap/" + type + "/map.cfg");
				return false;
			}
			String previousType = mapType;
			byte previousCoordType = coordType;
			try {
				// mapType has to be set before configureMap, because getTileUrlPrefix reads it to
				// build the base layer's path.
				mapType = type;
				coordType = getCoordTypeByName(type);
				storage.open("oursmap/" + type + "/map.cfg");
				byte[] byteArray = new byte[storage.size()];
				storage.read(byteArray, 0, byteArray.length);
				storage.closeFile();
				String mapObj = new String(byteArray, "UTF-8");
				MapConfig mapConfig = new MapConfig(mapObj);
				int imageWidth = mapConfig.imageWidth;
				int imageHeight = mapConfig.imageHeight;
				int zoomMax = mapConfig.zoomMax;
				int lngMin = mapConfig.lngMin;
				int latMin = mapConfig.latMin;
				int lngRange = mapConfig.lngMax - mapConfig.lngMin;
				int latRange = mapConfig.latMax - mapConfig.latMin;
				double lngResolution = mapConfig.lngDegreePerPixel;
				double latResolution = mapConfig.latDegreePerPixel;
				int scaleMax = mapConfig.scaleMax;
				configureMap(imageWidth, imageHeight, zoomMax, 0, lngMin, latMin, lngRange, latRange, lngResolution, latResolution, 46, mapConfig.baseUrl, 16);
				if (viewport.width != 0 && viewport.height != 0) {
					setViewportSize(viewport.width, viewport.height);
				}

				zoomControl.setRange(minLevel, maxLevel);
				if (isParam) {
					restoreViewFromPrefs();
				} else {
					int level = zoomLevelFor(saveX0);
					coord.changeState(coordType);
					setZoomAndCenter(level, coord.x, coord.y);
					zoomControl.cursorOffset = level;
				}
			} catch (Exception e) {
				GameApp.hookResume();
				// Both type fields are restored so a failed load leaves the previous map in
				// effect.
				mapType = previousType;
				coordType = previousCoordType;
				return false;
			}
		} else {
			mapType = type;
			coordType = getCoordTypeByName(type);
			if ("SATELLITE".equals(type)) {
				configureMap(256, 256, 18, 0, -18000000, -18000000, 36000000, 36000000, 140625.0, 140625.0, 55, (String) null, 20);
			} else if ("TERRAIN".equals(type)) {
				configureMap(256, 256, 18, 3, -18000000, -18000000, 36000000, 36000000, 140625.0, 140625.0, 55, (String) null, 20);
			} else if (!"MAPABC".equals(type) && !"GOOGLE".equals(type) && !"OUTDOOR".equals(type)) {
				if ("SOGOU".equals(type)) {
					configureMap(256, 256, 18, 1, -16384000, -16384000, 32768000, 32768000, 128000.0, 128000.0, 55, (String) null, 20);
				} else {
					configureMap(200, 200, 14, 0, 0, 0, 18000000, 6000000, 1.28, 1.28, 46, (String) null, 16);
				}
			} else {
				configureMap(256, 256, 18, 1, -18000000, -18000000, 36000000, 36000000, 140625.0, 140625.0, 55, (String) null, 20);
			}

			if (viewport != null && viewport.width != 0 && viewport.height != 0) {
				setViewportSize(viewport.width, viewport.height);
			}

			zoomControl.setRange(minLevel, maxLevel);
			if (isParam) {
				restoreViewFromPrefs();
			} else {
				int level = zoomLevelFor(saveX0);
				coord.changeState(coordType);
				setZoomAndCenter(level, coord.x, coord.y);
				zoomControl.cursorOffset = level;
			}
		}

		// Every overlay gets onHide once the new geometry and view are in place.
		for (int idx = 0; idx < overlays.size(); idx++) {
			((ScreenPart) overlays.elementAt(idx)).onHide();
		}

		if (mapType.equals("OUTDOOR")) {
			// OUTDOOR has no base tile layer of its own (getTileUrlPrefix returns null); this
			// vector overlay is added above it instead.
			addTileLayer("OUTDOOR_VECTORS", "OUTDOOR_VECTORS", "VECTOR:WATER/,8,20|CONTOUR/,12,20|TRACK_WAY/,9,20|CITY/,4,10|VILLAGE/,11,20", 0);
			GameApp.maxRetries = 2;
			if (!GameApp.installIdMissing) {
				License.reloadLicenses();
				// Without an ODM license, a RouteRefreshTask is posted to run after 30000 ms; with
				// one, the expiry check runs at once.
				if (!License.hasLicense("ODM")) {
					GameApp.mainPage.postDelayed(new RouteRefreshTask(this), 30000);
				} else {
					checkLicense();
				}
			}
		} else {
			GameApp.maxRetries = 3;
		}

		loadLayerStates();
		return true;
	}
	
	/**
	 * A negative day count shows a message and posts an OutdoorCheckTask to run after 180000 ms (3
	 * minutes). A positive count warns of the days left, and 0 shows nothing.
	 */
	final void checkLicense() {
		int days;
		if ((days = License.checkLicense("ODM")) < 0) {
			GameApp.showMessageTimed("找不到合适的许可，3分钟后自动退出！", 6);
			GameApp.mainPage.postDelayed(new OutdoorCheckTask(this), 180000);
			return;
		}
		if (days > 0) {
			StringBuffer buffer = new StringBuffer(String.valueOf(days));
			GameApp.showMessageTimed(buffer.append("天后许可过期，请尽快处理！").toString(), 10);
		}
	}
	
	/**
	 * Built-in types map to fixed prefixes, other named types to "oursmap/<type>/", and null or ""
	 * to "MAP/". OUTDOOR returns null, which tells configureMap to install no base layer.
	 */
	private String getTileUrlPrefix() {
		if (mapType != null && !mapType.equals("")) {
			if (mapType.equals("SATELLITE")) {
				return "SATELLITE/";
			} else if (mapType.equals("TERRAIN")) {
				return "TERRAIN/";
			} else if (mapType.equals("SOGOU")) {
				return "SOGOU/";
			} else if (mapType.equals("MAPABC")) {
				return "MAPABC/";
			} else if (mapType.equals("GOOGLE")) {
				return "GOOGLE/";
			} else {
				return mapType.equals("OUTDOOR") ? null : "oursmap/" + mapType + "/";
			}
		}
		return "MAP/";
	}
	
	private int getScaleBarWidth() {
		return scaleBarHeight;
	}
	
	public final int getZoomScale() {
		return 1 << zoomLevel;
	}
	
	public final void setTileLayer(MapTileLayer layer) {
		ScreenPart first;
		// Only a bottom layer named "地图" counts as the base map; it is removed and its listeners
		// are notified before the new one goes in.
		if (overlays.size() > 0 && (first = (ScreenPart) overlays.firstElement()).getName().equals("地图")) {
			overlays.removeElementAt(0);
			first.notifyListeners();
		}
		
		tileLayer = layer;
		if (tileLayer != null) {
			// The SATELLITE key switches ThemeSettings to style 1 with a darker background; any
			// other key restores style 0.
			if (tileLayer.mapKey.equals("SATELLITE")) {
				ThemeSettings.style = 1;
				MapScreen.backgroundColor = 3292460;
			} else {
				ThemeSettings.style = 0;
				MapScreen.backgroundColor = 15855336;
			}

			tileLayer.attach(this);
			tileLayer.name = "地图";
			tileLayer.isOverlay = false;
			tileLayer.moveTo(viewport.left, viewport.top, viewport.width, viewport.height);
			if (overlays.size() == 0) {
				addOverlay(tileLayer);
				return;
			}
			// the base map always goes to the bottom
			ScreenPart baseLayer = tileLayer;
			// This repeats addOverlay's duplicate check but inserts at index 0, so the base map
			// always stays beneath every overlay.
			GameApp.restartDisplay();
			if (!hasOverlay(baseLayer.getName())) {
				baseLayer.attach(this);
				overlays.insertElementAt(baseLayer, 0);
			} else {
				GameApp.showMessage(baseLayer.getName() + "已存在");
			}
			return;
		}
		ThemeSettings.style = 0;
	}

	/**
	 * Stores the map geometry and then replaces the base tile layer to match. The caller must set
	 * mapType first, because the tile path depends on it.
	 */
	private void configureMap(int tileWidth, int tileHeight, int maxLevel, int minLevel, int originX, int originY,
			int maxOffsetX, int maxOffsetY, double resolutionX, double resolutionY, int scaleBarHeight, String baseUrl,
			int scaleLimit) {
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.maxLevel = maxLevel;
		this.minLevel = minLevel;
		this.originX = originX;
		this.originY = originY;
		this.maxOffsetX = maxOffsetX;
		this.maxOffsetY = maxOffsetY;
		this.baseResolutionX = resolutionX;
		this.baseResolutionY = resolutionY;
		this.scaleBarHeight = scaleBarHeight;
		this.scaleLimit = scaleLimit;
		if (getTileUrlPrefix() != null) {
			setTileLayer(new MapTileLayer(getMapType(), getTileUrlPrefix()));
			return;
		}
		setTileLayer((MapTileLayer) null);
	}
	
	/**
	 * The saved center is used only when level, lng and lat are all present; "NaN" counts as
	 * missing, and the fallback is (11639780, 3990340) in state 1 at zoom 8. A stored coordinate
	 * type of 0 is raised to 1 before the point is converted to the map's type.
	 */
	private void restoreViewFromPrefs() {
		String level = PrefsCache.get("map_level");
		String lng = PrefsCache.get("map_lng");
		String lat = PrefsCache.get("map_lat");
		String type = PrefsCache.get("coord_type");
		if (lat != null && lat.equals("NaN")) {
			lat = null;
		}

		if (lng != null && lng.equals("NaN")) {
			lng = null;
		}

		Waypoint center = new Waypoint(11639780, 3990340, (byte) 1);
		int zoom = 8;
		if (level != null && lng != null && lat != null) {
			center.x = Integer.parseInt(lng);
			center.y = Integer.parseInt(lat);
			zoom = Integer.parseInt(level);
		}

		if (type != null && !type.equals("")) {
			center.state = (byte) Integer.parseInt(type);
			if (center.state == 0) {
				center.state = 1;
			}
		}

		clampCoordType(center);
		setZoomAndCenter(zoom, center.x, center.y);
	}

	public final void setHighResolution(boolean highResolution) {
		this.highResolution = highResolution;
	}
	
	public final ItemList getNavLayer() {
		return navLayer;
	}

	/**
	 * With rotateWithRoute off, rotation always becomes 0. Overlays get onKey and the compass
	 * heading follows only when the value actually changes.
	 */
	public final void setRotation(int direction) {
		int target;
		if (rotateWithRoute) {
			int upper;
			int lower;
			// keep the current quadrant until the direction leaves it by more than 15 degrees
			if ((lower = (upper = rotation + 45 + 15) - 120) < 0) {
				if (direction > upper && direction < lower + 360) {
					target = (direction + 45) / 90 * 90;
				} else {
					target = rotation;
				}
			} else if (direction <= upper && direction >= lower) {
				target = rotation;
			} else {
				target = (direction + 45) / 90 * 90;
			}
		} else {
			target = 0;
		}

		if (target != rotation) {
			rotation = target;

			for (int i = overlays.size() - 1; i >= 0; i--) {
				((ScreenPart) overlays.elementAt(i)).onKey(rotation);
			}

			compassHeading = rotation;
		}
	}

	/**
	 * setRotation(0) is run after the flag changes; turning the mode off therefore resets the view
	 * to north-up.
	 */
	public final void setRotateWithRoute(boolean enabled) {
		if (enabled != rotateWithRoute) {
			if (enabled) {
				GameApp.showMessageTimed("图随路转开启！", 2);
			} else {
				GameApp.showMessageTimed("图随路转关闭！", 2);
			}

			rotateWithRoute = enabled;
			setRotation(0);
		}
	}

	public final void refreshTileLayer() {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			ScreenPart overlay;
			if ((overlay = (ScreenPart) overlays.elementAt(i)) instanceof MapTileLayer) {
				((MapTileLayer) overlay).invalidate();
			}
		}
	}
	
	/**
	 * Heights of 240 or less get the narrow zoom control (4-pixel rows). Above that, rows are 8
	 * pixels high with a 17-pixel box: the top box spans y 0-16, the thumb starts at y 18, and the
	 * bottom area sits 2 pixels below the thumb's end.
	 */
	public final void setViewportSize(int width, int height) {
		viewport.width = width;
		viewport.height = height;
		ScrollBar bar = zoomControl;
		bar.narrow = height <= 240;
		if (bar.narrow) {
			bar.rowHeight = 4;
			bar.padding = 9;
		} else {
			bar.rowHeight = 8;
			bar.padding = 17;
		}

		bar.box.setSize(bar.padding, bar.padding);
		bar.thumb.setPosition(0, bar.padding + 1);
		bar.thumb.setSize(bar.padding, bar.rowHeight * (bar.maxRow - bar.minRow + 1));
		bar.buttonArea.setPosition(0, bar.thumb.top + bar.thumb.height + 2);
		bar.buttonArea.setSize(bar.padding, bar.padding);

		for (int i = overlays.size() - 1; i >= 0; i--) {
			((ScreenPart) overlays.elementAt(i)).onDrag(width, height);
		}
	}
	
	/**
	 * Jumps straight to the target when ANIMATE_EFFECT is 0, when the move is 2048 pixels or more
	 * on either axis, or when it needs one step or fewer. Otherwise it fills animationPath for
	 * updateAnimation. For example, a 560-pixel move in a 240x320 view gives 560 × 32 / 560 = 32
	 * steps and a path of 31 points.
	 */
	public final void animateTo(int x, int y) {
		if (PrefsCache.getIntOrDefault("ANIMATE_EFFECT", 1) == 0) {
			moveCenter(x, y);
			return;
		}
		int dx = x - centerX;
		int dy = y - centerY;
		if (Math.abs(dx / getResolutionX()) < 2048.0 && Math.abs(dy / getResolutionY()) < 2048.0) {
			double pixelsX = dx / getResolutionX();
			double pixelsY = dy / getResolutionY();
			int steps;
			if ((steps = (int) (Math.sqrt(pixelsX * pixelsX + pixelsY * pixelsY) * 32.0 / (viewport.width + viewport.height))) > 1) {
				animationPath = new IntPoint[steps - 1];
				int stepX = dx / steps;
				int stepY = dy / steps;

				for (int i = steps - 2; i >= 0; i--) {
					// Entry i lies i steps short of the target. updateAnimation starts at the
					// highest index, so it walks toward the target, and entry 0 is the target
					// itself.
					animationPath[i] = new IntPoint(x - stepX * i, y - stepY * i);
				}

				animationIndex = steps - 2;
				return;
			}
			moveCenter(x, y);
			return;
		}
		moveCenter(x, y);
	}
	
	/* ***************************************************************
	 * **************** Navigation Methods ***************************
	 * ***************************************************************/
	public final void startNavigation() {
		// The start is the last GPS fix when the network reports isEmpty and both centerX and
		// gpsLat are non-zero; otherwise it is the set start point, or else the map center.
		Waypoint end = endPoint;
		IntPoint start;
		if (GameApp.getNetwork().isEmpty() && centerX != 0 && gpsLat != 0) {
			start = new Waypoint(gpsLng, gpsLat, (byte) 1);
		} else if (startPoint != null) {
			start = startPoint;
		} else {
			start = getCenterPoint();
		}

		if (end != null) {
			setEndPoint(end);
			// Endpoints closer than 50 map units (sum of the x and y gaps) are refused.
			if (Math.abs(start.x - end.x) + Math.abs(start.y - end.y) < 50) {
				Utils.showMessage("导航的起点和终点距离太近！");
				return;
			}
			setStartPoint((Waypoint) start);
			startRouteCalc((ItemCounter) null);
			return;
		}
		Utils.showMessage("请选择导航的终点！");
	}

	/**
	 * Needs the network. The page gets copies of both endpoints, so later edits to startPoint or
	 * endPoint do not reach it.
	 */
	public final void startRouteCalc(ItemCounter page) {
		if (GameApp.isNetworkAvailable()) {
			TransferPlanForm form;
			GameApp.showPageOnStack(form = new TransferPlanForm(page));
			form.setEndpoints(startPoint.copy(), endPoint.copy());
			return;
		}
		Utils.showMessage("该功能需要网络支持！");
	}
	
	/**
	 * The endpoints and route are saved before stopNavigation and restored after it. The route
	 * item is then ensured and planRoute runs; since navigation has stopped by then, it takes its
	 * normal path.
	 */
	public final void rebuildRoute() {
		Waypoint savedEnd = endPoint;
		Waypoint savedStart = startPoint;
		Route savedRoute = route;
		if (isRouteNavigating()) {
			stopNavigation();
		}

		endPoint = savedEnd;
		startPoint = savedStart;
		route = savedRoute;
		ensureNavLayer();
		planRoute();
	}
	
	public final void planRoute() {
		// A running navigation is stopped first, through rebuildRoute, which keeps the points that
		// stopping clears and comes back here; setEndPoint and setStartPoint below would otherwise
		// call rebuildRoute themselves.
		if (isRouteNavigating()) {
			rebuildRoute();
			return;
		}

		if (!GameApp.isNetworkAvailable()) {
			Utils.showMessage("该功能需要网络支持！");
			return;
		}
		if (endPoint == null) {
			Utils.showMessage("请选择导航的终点！");
			return;
		}
		setEndPoint(endPoint);
		if (GameApp.getNetwork().isVisible()) {
			setStartPoint(GameApp.getNetwork().getModel());
		} else {
			if (startPoint == null) {
				Utils.showMessage("请选择导航的起点！");
				return;
			}
			setStartPoint(startPoint);
		}

		Route current = route;
		current.setUnits(coordType);
		StringBuffer buffer = new StringBuffer();

		// The request sends the first point as "x,y" and all later points as one list, so a route
		// of A, B, C becomes origin "Ax,Ay" and "Bx,By,Cx,Cy".
		for (int i = 1; i < route.getCount(); i++) {
			IntPoint point = route.getItem(i);
			buffer.append(point.x).append(',').append(point.y);
			if (i != route.getCount() - 1) {
				buffer.append(',');
			}
		}

		IntPoint first = route.getItem(0);
		ServerApi.searchNavigation(0L, first.x + "," + first.y, buffer.toString(), this);
		GameApp.showMessage("路径计算中");
		if (GameApp.getNetwork().isEmpty()) {
			GameApp.logInfo("路径计算中 请稍候");
		}
	}
	
	public final Waypoint getEndPoint() {
		return endPoint;
	}

	public final Waypoint getStartPoint() {
		return startPoint;
	}

	public final void stopNavigation() {
		navLayer.setPosition(0, 1);
	}
	
	/**
	 * zoomLevel is assigned before the move, so setZoomLevel sees no change and only syncs the
	 * zoom control's cursor; overlays hear of the new view through moveCenter.
	 */
	private void setZoomAndCenter(int level, int lng, int lat) {
		zoomLevel = level;
		moveCenter(lng, lat);
		setZoomLevel(level);
	}
	
	/**
	 * The center moves to the midpoint between the old center and the tapped point. For example,
	 * center 1000 and target 1200 give 1100, so the tapped spot moves halfway toward the middle of
	 * the view.
	 */
	public final void zoomInAt(int x, int y) {
		if (zoomLevel == maxLevel) {
			return;
		}
		Waypoint target = screenToMap(x, y);
		zoomIn();
		moveCenter((target.x + centerX) / 2, (target.y + centerY) / 2);
	}
	
	public final void zoomOutAt(int x, int y) {
		if (zoomLevel == minLevel) {
			return;
		}
		Waypoint target = screenToMap(x, y);
		zoomOut();
		// The center moves to the mirror image of the tapped point through the old center. For
		// example, center 1000 and target 1200 give 800.
		moveCenter((centerX << 1) - target.x, (centerY << 1) - target.y);
	}

	public final void zoomIn() {
		if (zoomLevel != maxLevel) {
			// On Android, a zoom still pending is applied first, and then a 1.0 to 2.0 scale
			// animation starts in steps of 0.2. updateAnimation commits the new level when it
			// finishes. Other platforms change the level at once.
			if (GameApp.isAndroid()) {
				if (animationLevelDelta != 0) {
					setZoomLevel(zoomLevel + animationLevelDelta);
				}

				animationScale = 1.0F;
				animationStep = 0.2F;
				animationLevelDelta = 1;
				animationTarget = 2.0F;
			} else {
				setZoomLevel(zoomLevel + 1);
			}
		}
	}

	public final void zoomOut() {
		if (zoomLevel != minLevel) {
			// The animation runs from 1.0 down to 0.5 in steps of -0.1, and the -1 level change is
			// applied when it ends.
			if (GameApp.isAndroid()) {
				if (animationLevelDelta != 0) {
					setZoomLevel(zoomLevel + animationLevelDelta);
				}

				animationScale = 1.0F;
				animationStep = -0.1F;
				animationLevelDelta = -1;
				animationTarget = 0.5F;
			} else {
				setZoomLevel(zoomLevel - 1);
			}
		}
	}
	
	public final void zoomToFit(Waypoint[] points) {
		fitBoundsAtLevel(points, false, maxLevel);
	}
	
	public final void zoomToFitKeepCenter(Waypoint[] points, boolean keep) {
		fitBoundsAtLevel(points, true, maxLevel);
	}
	
	/**
	 * Chooses the deepest level, no higher than maxZoom, at which both corners of the points'
	 * bounding box still fit in the view. The distances are measured from the center, which is
	 * first moved to the middle of the box when recenter is set. Null entries are skipped.
	 */
	private void fitBoundsAtLevel(Waypoint[] points, boolean recenter, int maxZoom) {
		if (points != null && points.length != 0) {
			int minX = Integer.MAX_VALUE;
			int minY = Integer.MAX_VALUE;
			int maxX = Integer.MIN_VALUE;
			int maxY = Integer.MIN_VALUE;

			for (int i = 0; i < points.length; i++) {
				// Callers leave a null slot for a row without a place (the ad row).
				if (points[i] == null) {
					continue;
				}
				clampCoordType(points[i]);
				if (points[i].x < minX) {
					minX = points[i].x;
				}

				if (points[i].y < minY) {
					minY = points[i].y;
				}

				if (points[i].x > maxX) {
					maxX = points[i].x;
				}

				if (points[i].y > maxY) {
					maxY = points[i].y;
				}
			}

			if (recenter) {
				moveCenter((minX + maxX) / 2, (minY + maxY) / 2);
			}

			Waypoint[] corners;
			// A single distinct point with recenter set needs only the move; without recenter it
			// is fitted as one corner.
			if (minX == maxX && minY == maxY) {
				if (recenter) {
					return;
				}

				corners = new Waypoint[] {new Waypoint(minX, minY, (byte) 1)};
			} else {
				corners = new Waypoint[] {new Waypoint(minX, minY, (byte) 1), new Waypoint(maxX, maxY, (byte) 1)};
			}

			if (maxZoom == -1) {
				maxZoom = maxLevel;
			}

			IntRect bounds;
			int halfWidth = (bounds = getViewBounds()).width / 2;
			int halfHeight = bounds.height / 2;

			for (int i = 0; i < corners.length; i++) {
				int level = zoomLevel;
				int dx = Math.abs(corners[i].x - centerX);
				int dy = Math.abs(corners[i].y - centerY);
				// A corner already inside is doubled once per level up while it still fits. With
				// halfWidth 1000 and dx 300 at level 5, level 6 (600) fits and level 7 (1200) does
				// not, so the result is 6.
				if (dx <= halfWidth && dy <= halfHeight) {
					for (int l = zoomLevel; l <= maxZoom; l++) {
						dx <<= 1;
						dy <<= 1;
						if (dx > halfWidth || dy > halfHeight) {
							break;
						}
						level = l + 1;
					}
				} else {
					// A corner outside is halved once per level down until it fits. With halfWidth
					// 1000 and dx 3000 at level 5, 1500 still fails (level 4) and 750 fits (level
					// 3), so the result is l - 1 = 3.
					for (int l = zoomLevel; l >= 0; l--) {
						dx >>= 1;
						dy >>= 1;
						if (dx <= halfWidth && dy <= halfHeight) {
							level = l - 1;
							break;
						}
					}
				}

				// Each corner can only lower the chosen level, so the final level is the one that
				// fits the farther corner.
				if (maxZoom > level) {
					maxZoom = level;
				}
			}

			setZoomLevel(maxZoom);
		}
	}
	
	public final void zoomToFitMaxLevel(Waypoint[] points, int maxZoom) {
		fitBoundsAtLevel(points, false, maxZoom);
	}

	/**
	 * Levels outside [minLevel, maxLevel], and the current level, are ignored apart from
	 * re-syncing the zoom control's cursor. A real change notifies each overlay with onShow and
	 * recomputes the scale bar.
	 */
	public final void setZoomLevel(int level) {
		if (level <= maxLevel && level >= minLevel && zoomLevel != level) {
			GameApp.setProgress(0);
			zoomLevel = level;
			zoomControl.cursorOffset = zoomLevel;

			for (int i = overlays.size() - 1; i >= 0; i--) {
				((ScreenPart) overlays.elementAt(i)).onShow();
			}

			updateScaleBar();
			return;
		}
		zoomControl.cursorOffset = zoomLevel;
	}
	
	public final int getTileWidth() {
		return tileWidth;
	}

	public final int getTileHeight() {
		return tileHeight;
	}
	
	/**
	 * Turning following on recenters at once on the self marker's position, when a self marker
	 * exists.
	 */
	public final void setNavigating(boolean following) {
		this.followingNav = following;
		MapPin selfMarker;
		if (this.followingNav && (selfMarker = GameApp.getNetwork().getFont()) != null) {
			centerOn(selfMarker.getPhoto());
		}
	}
	
	public final boolean isFollowing() {
		return followingNav;
	}
	
	//***************************************************
	// Altitude
	//***************************************************
	public final void onPosition(double stars, double height) {
		// Both values are cut to integers for the status text; altitude 0 is not shown.
		starCount = (int) stars;
		altitude = (int) height;
	}
	
	//***************************************************
	// LocationProvider
	//***************************************************
	public final void onGpsUpdate(int time, int lat, int lng, int extra, int speed, int direction) {
		// Following switches on automatically once more than 15000 ms have elapsed during any
		// navigation.
		if (!followingNav && GameApp.elapsedMillis() > 15000 && (isRouteNavigating() || isNavigating())) {
			setNavigating(true);
		}

		this.timeOfDay = time;
		statusBar.reset();
		Waypoint position = null;
		if (navLayer.isGpsStart()) {
			position = new Waypoint(lng, lat, (byte) 1);
			clampCoordType(position);
			if (startPoint == null) {
				setStartPoint(position);
			} else if (!startPoint.isSameAs(position)) {
				setStartPoint(position);
			}
		}

		if (lat == gpsLat && lng == gpsLng) {
			return;
		}

		gpsLat = lat;
		gpsLng = lng;
		// The warning runs only when speedLimit is positive, and at most once per 10000 ms of
		// GameApp.startMillis.
		if (speedLimit > 0 && speed > speedLimit && GameApp.startMillis - lastSpeedWarningTime > 10000L) {
			lastSpeedWarningTime = GameApp.startMillis;
			GameApp.logInfo("请减速慢行");
		}

		NavigationLayer nav;
		// While the nav layer simulates, real fixes update only time, start point and lat/lng; the
		// simulation drives speed, heading and position instead.
		if ((nav = navLayer) != null && nav.isSimulating()) {
			return;
		}

		this.speedKmh = speed;
		if (position == null) {
			position = new Waypoint(lng, lat, (byte) 1);
			clampCoordType(position);
		}

		fenceLayer.checkZones(position);
		int x = position.x;
		int y = position.y;
		if (direction < 0) {
			direction += 360;
		}

		// During route navigation the rotation is left as it is; otherwise the fix's heading
		// drives setRotation.
		if (!isRouteNavigating()) {
			setRotation(direction);
		}

		this.heading = direction;
		if (followingNav) {
			SkinManager skins = GameApp.getSkinManager();
			// The map follows the fix only while the LayoutSkin is not ready, the same condition
			// paint uses for the crosshair.
			if (!((LayoutSkin) skins.findSkin(LayoutSkin.class)).isLayoutReady()) {
				moveCenter(x, y);
			}
		}

		if (isRouteNavigating()) {
			refreshNavigation(x, y, this.speedKmh, direction, false);
		}
	}
	
	/**
	 * Persists the limit under SPEED_VALUE, the key the constructor reads at startup; 0 turns the
	 * warning off.
	 */
	public final void setSpeed(int speed) {
		this.speedLimit = speed;
		GameApp.applySetting("SPEED_VALUE", speed);
	}

	public final int getSpeed() {
		return speedLimit;
	}

	/**
	 * Every tile layer, base map included, reloads its center tile, from bottom to top.
	 */
	public final void reloadTileLayers() {
		for (int i = 0; i < overlays.size(); i++) {
			ScreenPart overlay;
			if ((overlay = (ScreenPart) overlays.elementAt(i)) instanceof MapTileLayer) {
				((MapTileLayer) overlay).loadCenterTile();
			}
		}
	}
}
