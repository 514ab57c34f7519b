// Stands in for the program's server, http://<host>/api/v5.php?type=1&req=<token> (the token in
// the POST body when it is long). It speaks the program's own wire format with the program's own
// codec: Base64Codec decodes and unmasks the token and masks and encodes the reply, JsonItem
// parses the request tree and writes the reply tree. It answers every remote method the program
// calls from the state it keeps in memory (accounts, sessions, friends, positions, messages,
// anchors, speed-camera points, tracks, photos, comments, diary threads) and from the data files
// under stubs/data/ (StandInData); an ad links to its place's plain HTML page, served by GET
// under /ad/<id>. The licence service always refuses. Start: main(port) or
// start(port), port 0 = any free loopback port.
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class StandInServer implements HttpHandler {

	/** The GET path the CITY pack is served under. */
	private static final String PACK = "/packs/CITY/cities.lvd";

	/** The GET path of an ad's page, followed by the ad id. */
	private static final String AD = "/ad/";

	static final class User {
		int id;
		String account;
		String pass;
		String phone;
		String email;
		long created = System.currentTimeMillis();
		Vector friends = new Vector(); // String[] {id, phone, nick}
		Vector mailbox = new Vector(); // Object[] {type, sendDate, sender, body}
		Vector edog = new Vector(); // String[] {id, name, lon, lat, type, speed, course}
		int x, y, height, speed, course; // last position, type 1
		long moved = 0;
		long watched = 0;
	}

	/** An anchor, a photo or a place comment target: what addAnchorCredit and comments refer to. */
	static final class Post {
		int id;
		User owner;
		AnchorRecord anchor; // anchors: the record, type 1
		int x, y, kind; // photos: position (type 1) and category
		String title, desc, tel;
		byte[] image;
		long created = System.currentTimeMillis();
		Vector credits = new Vector(); // String[] {account, value, content, time}
	}

	static final class Track {
		int id;
		User owner;
		String name;
		byte[] data;
	}

	private final StandInData data = new StandInData("stubs/data/");
	private final Hashtable users = new Hashtable(); // account -> User
	private final Hashtable sessions = new Hashtable(); // session -> User
	private final Hashtable posts = new Hashtable(); // Integer id -> Post
	private final Vector tracks = new Vector();
	private final Vector threads = new Vector(); // String
	private final Hashtable cells = data.cells; // "cell,lac" -> int[] {x, y}, then as users corrected them
	private int nextUser = 1001;
	private int nextPost = 10001;
	private int nextId = 1;
	private int installs = 0;
	private int clicks = 0;

	public static void main(String[] args) throws IOException {
		System.out.println("server stand-in on port " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
	}

	/** Starts a server with fresh state on the loopback port (0 = any free one); returns the port. */
	public static int start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new StandInServer());
		server.start();
		return server.getAddress().getPort();
	}

	public void handle(HttpExchange exchange) throws IOException {
		byte[] body = null;
		try {
			if (exchange.getRequestURI().getPath().equals(PACK)) {
				body = data.cityPack();
			} else if (exchange.getRequestURI().getPath().startsWith(AD)) {
				body = adPage(Integer.parseInt(exchange.getRequestURI().getPath().substring(AD.length())));
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			} else if (exchange.getRequestURI().getPath().endsWith("/api/v5.php")) {
				body = answer(exchange);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	/** The plain HTML page of the ad of the place with this id; null for no such place. */
	private byte[] adPage(int id) throws IOException {
		for (int i = 0; i < data.places.size(); i++) {
			StandInData.Spot p = (StandInData.Spot) data.places.elementAt(i);
			if (p.id == id) {
				return ("<html><head><title>" + p.name + "</title></head><body><h1>" + p.name + "</h1><p>" + p.city + " "
						+ p.kind + "</p><p>电话：" + p.phone + "</p></body></html>").getBytes("UTF-8");
			}
		}
		return null;
	}

	/**
	 * Reads the token as Request.getSessionToken writes it (masked auth key, session id and
	 * request tree, encoded) and frames the reply as Request.parseResponse reads it.
	 */
	private byte[] answer(HttpExchange exchange) throws IOException {
		String token = null;
		String session = null;
		String query = exchange.getRequestURI().getRawQuery();
		String[] params = query == null ? new String[0] : query.split("&");
		for (int i = 0; i < params.length; i++) {
			if (params[i].startsWith("req=")) {
				token = params[i].substring(4);
			} else if (params[i].startsWith("PHPSESSID=")) {
				session = params[i].substring(10);
			}
		}
		if (token == null) {
			token = new String(readAll(exchange.getRequestBody()), "US-ASCII").trim();
		}
		byte[] plain = Base64Codec.unmask(Base64Codec.decode(token));
		byte[] tree = new byte[plain.length - 8];
		System.arraycopy(plain, 8, tree, 0, tree.length);
		JsonItem request = new JsonItem();
		request.parseBinary(tree);
		// the program's own host as it asked for it (through a WAP gateway: X-Online-Host)
		String host = exchange.getRequestHeaders().getFirst("X-Online-Host");
		if (host == null) {
			host = exchange.getRequestHeaders().getFirst("Host");
		}
		Object reply;
		synchronized (this) {
			reply = dispatch(request, (User) (session == null ? null : sessions.get(session)), host);
		}
		byte[] payload = reply instanceof JsonItem ? ((JsonItem) reply).toBytes() : (byte[]) reply;
		// the auth key and session id echoed, status 0, the reply
		byte[] frame = new byte[12 + payload.length];
		Utils.writeInt(frame, 0, Utils.readInt(plain, 0));
		Utils.writeInt(frame, 4, Utils.readInt(plain, 4));
		Utils.writeInt(frame, 8, 0);
		System.arraycopy(payload, 0, frame, 12, payload.length);
		String text = Base64Codec.encode(Base64Codec.maskWithRandomKey(frame));
		return ("@@@@@" + text.length() + "@" + text).getBytes("US-ASCII");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	// ---- reply helpers

	private static JsonItem list() {
		return new JsonItem(11, null, null);
	}

	/** An unkeyed status, then the unkeyed text when there is one. */
	private static JsonItem status(int code, String text) {
		JsonItem r = list();
		r.putLong(null, code);
		if (text != null) {
			r.putString(null, text);
		}
		return r;
	}

	private static JsonItem error(int code, String text) {
		JsonItem r = list();
		JsonItem e = r.addArray("error");
		e.putLong("code", code);
		e.putString("msg", text);
		return r;
	}

	/** Not logged in: -100 opens the login page, error code 100 for the keyed replies. */
	private static JsonItem login() {
		JsonItem r = status(-100, "请先登录");
		JsonItem e = r.addArray("error");
		e.putLong("code", 100);
		e.putString("msg", "请先登录");
		return r;
	}

	private static String str(JsonItem req, String key) {
		String s = req.getStringByKey(key);
		return s == null ? "" : s;
	}

	private static int num(JsonItem req, String key) {
		return req.getItemByKey(key) == null ? 0 : req.getIntByKey(key);
	}

	private static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	/** An anchor record in AnchorRecord's backtick layout, its position in type `type`. */
	private static String record(int id, String name, int x, int y, int type, String category, String keyword,
			String phone, String address, String intro, int published, String group) {
		int[] p = StandInData.convert(x, y, 1, type);
		return "`2`" + id + "`" + name + "`" + p[0] + "`" + p[1] + "`" + type + "`" + category + "`" + keyword + "`"
				+ phone + "`" + address + "`" + intro + "`" + published + "`" + group + "`0`";
	}

	private static String record(AnchorRecord a, int type) {
		return record(a.serverId, a.name, a.position.x, a.position.y, type, a.category, a.keyword, a.phone,
				a.address, a.intro, a.published, a.group);
	}

	private static String record(StandInData.Spot p, int type) {
		return record(p.id, p.name, p.x, p.y, type, p.kind, p.name, p.phone, p.city, "", 0, "");
	}

	private User user(int id) {
		for (Enumeration e = users.elements(); e.hasMoreElements();) {
			User u = (User) e.nextElement();
			if (u.id == id) {
				return u;
			}
		}
		return null;
	}

	private static String[] friend(User u, int id) {
		for (int i = 0; i < u.friends.size(); i++) {
			String[] f = (String[]) u.friends.elementAt(i);
			if (Integer.parseInt(f[0]) == id) {
				return f;
			}
		}
		return null;
	}

	// ---- the remote methods

	private Object dispatch(JsonItem req, User me, String host) throws IOException {
		String rs = str(req, "rs");
		long now = System.currentTimeMillis();

		// start-up, accounts and sessions
		if (rs.equals("common.checkVer")) {
			JsonItem r = status(0, "ok");
			r.putString(null, "版本 " + str(req, "version") + " 可用");
			r.putString(null, host == null ? "" : host);
			return r;
		}
		if (rs.equals("common.InstallNotify")) {
			installs++;
			return status(0, String.valueOf(installs));
		}
		if (rs.equals("user.regesterEx")) {
			String account = str(req, "account").trim();
			if (account.length() == 0 || str(req, "passwd").length() == 0) {
				return status(-1, "帐号和密码不能为空");
			}
			if (users.get(account) != null) {
				return status(-1, "帐号已存在");
			}
			User u = new User();
			u.id = nextUser++;
			u.account = account;
			u.pass = str(req, "passwd");
			u.phone = str(req, "phone_num");
			u.email = str(req, "email");
			users.put(account, u);
			return status(0, account);
		}
		if (rs.equals("user.loginEx")) {
			String acct = str(req, "acct");
			User u = (User) users.get(acct);
			for (Enumeration e = users.elements(); u == null && e.hasMoreElements();) {
				User o = (User) e.nextElement();
				if (acct.length() > 0 && acct.equals(o.phone)) {
					u = o;
				}
			}
			if (u == null) {
				return status(-1, "帐号不存在");
			}
			if (!u.pass.equals(str(req, "pass"))) {
				return status(-2, "密码错误");
			}
			String session = Long.toString(now, 36) + u.id;
			sessions.put(session, u);
			JsonItem r = status(0, session);
			r.putLong(null, u.id);
			r.putLong(null, 0);
			r.putString(null, "0");
			r.addArray("ext_info").putLong("map_ad", 1);
			return r;
		}

		// texts and places, open to all
		if (rs.startsWith("help.")) {
			String[] text = (String[]) data.help.get(rs.substring(5));
			if (text == null) {
				return status(-1, "没有帮助");
			}
			JsonItem r = status(0, text[0]);
			r.putString(null, rs.equals("help.about") ? text[1] + "\n发行渠道：" + str(req, "dist") : text[1]);
			return r;
		}
		if (rs.equals("common.regeo") || rs.equals("common.getWeather")) {
			int[] p = StandInData.convert(num(req, rs.equals("common.regeo") ? "lon" : "lng"), num(req, "lat"),
					num(req, "coord_type"), 1);
			StandInData.Spot city = data.nearestCity(p[0], p[1]);
			if (rs.equals("common.regeo")) {
				return status(0, city.name);
			}
			// a stand-in forecast worked out from the position and the day
			Calendar c = Calendar.getInstance();
			int day = c.get(Calendar.DAY_OF_YEAR);
			int temp = (int) Math.round(28 - Math.abs(p[1] / 100000.0) * 0.5 - 12 * Math.cos((day - 15) * 2 * Math.PI / 365));
			String[] sky = {"晴", "多云", "阴", "小雨"};
			JsonItem r = status(0, city.name);
			r.putString(null, "（模拟天气，由坐标计算）\n今天：" + sky[Math.abs(p[0] / 1000 + p[1] / 1000 + day) % 4] + "，"
					+ (temp - 4) + "～" + (temp + 4) + "℃\n明天：" + sky[Math.abs(p[0] / 1000 + p[1] / 1000 + day + 1) % 4]);
			return r;
		}
		if (rs.equals("poi.searchPlace") || rs.equals("poi.searchNearPlace")) {
			int type = num(req, "coord_type");
			Vector found;
			if (rs.equals("poi.searchPlace")) {
				found = data.searchPlaces(str(req, "city"), null, str(req, "keyword"), "");
			} else {
				// "place`exclude"
				String[] words = (str(req, "keyword") + "`").split("`");
				found = data.searchPlaces(null, StandInData.box(num(req, "lng"), num(req, "lat"), num(req, "lng_w"),
						num(req, "lat_w"), type), words.length > 0 ? words[0] : "", words.length > 1 ? words[1] : "");
			}
			JsonItem r = status(0, null);
			r.putLong(null, found.size());
			for (int i = 0; i < found.size(); i++) {
				r.putString(null, record((StandInData.Spot) found.elementAt(i), type));
			}
			return r;
		}

		// buses and routes
		if (rs.equals("bus.searchBusLine")) {
			Vector found = new Vector();
			for (int i = 0; i < data.lines.size(); i++) {
				StandInData.Line l = (StandInData.Line) data.lines.elementAt(i);
				if (StandInData.sameCity(l.city, str(req, "city")) && l.name.indexOf(str(req, "line_name")) >= 0) {
					found.addElement(l);
				}
			}
			JsonItem r = status(0, null);
			r.putLong(null, found.size());
			for (int i = 0; i < found.size(); i++) {
				r.putLong(null, ((StandInData.Line) found.elementAt(i)).id);
				r.putString(null, ((StandInData.Line) found.elementAt(i)).name);
			}
			return r;
		}
		if (rs.equals("bus.getBusLineTrack")) {
			StandInData.Line l = data.line(num(req, "id"));
			if (l == null) {
				return status(-1, "线路不存在");
			}
			int type = num(req, "coord_type");
			JsonItem r = status(type, null);
			for (int i = 0; i < l.stops.size(); i++) {
				StandInData.Spot s = (StandInData.Spot) l.stops.elementAt(i);
				int[] p = StandInData.convert(s.x, s.y, 1, type);
				r.putLong(null, p[0]);
				r.putLong(null, p[1]);
				r.putString(null, s.name);
			}
			return r;
		}
		if (rs.equals("bus.searchBusStations")) {
			int type = num(req, "coord_type");
			int[] box = num(req, "lng_w") == 0 && num(req, "lat_w") == 0 ? null
					: StandInData.box(num(req, "lng"), num(req, "lat"), num(req, "lng_w"), num(req, "lat_w"), type);
			JsonItem rows = list();
			int count = 0;
			for (int i = 0; i < data.lines.size(); i++) {
				StandInData.Line l = (StandInData.Line) data.lines.elementAt(i);
				for (int j = 0; j < l.stops.size() && count < 50; j++) {
					StandInData.Spot s = (StandInData.Spot) l.stops.elementAt(j);
					if (box == null ? !StandInData.sameCity(s.city, str(req, "city")) || s.name.indexOf(str(req, "words")) < 0
							: !StandInData.inBox(box, s.x, s.y)) {
						continue;
					}
					// one row per stop and line: id, name, x, y, line id, line name
					int[] p = StandInData.convert(s.x, s.y, 1, type);
					rows.putLong(null, s.id);
					rows.putString(null, s.name);
					rows.putLong(null, p[0]);
					rows.putLong(null, p[1]);
					rows.putLong(null, l.id);
					rows.putString(null, l.name);
					count++;
				}
			}
			JsonItem r = status(count, null);
			for (int i = 0; i < rows.size(); i++) {
				r.addItem(rows.getItemAt(i));
			}
			return r;
		}
		if (rs.equals("bus.searchBusChangeRouteAdv")) {
			int type = num(req, "coord_type");
			JsonItem from = req.getItemByKey("from");
			JsonItem to = req.getItemByKey("to");
			int[] f = StandInData.convert(num(from, "x"), num(from, "y"), type, 1);
			int[] t = StandInData.convert(num(to, "x"), num(to, "y"), type, 1);
			Vector plans = data.transfers(f[0], f[1], t[0], t[1]);
			JsonItem r = status(0, null);
			r.putLong(null, plans.size());
			for (int i = 0; i < plans.size(); i++) {
				Object[] plan = (Object[]) plans.elementAt(i);
				Object[] rides = (Object[]) plan[1];
				float km = (float) (((Double) plan[0]).doubleValue() / 1000);
				// distance in km, then minutes at 15 km/h plus 5 a change
				r.addItem(new JsonItem(7, null, new Float(km)));
				r.addItem(new JsonItem(7, null, new Float(km * 4 + 5 * (rides.length - 1))));
				r.putLong(null, rides.length);
				for (int j = 0; j < rides.length; j++) {
					Object[] ride = (Object[]) rides[j];
					StandInData.Line l = (StandInData.Line) ride[0];
					StandInData.Spot s = (StandInData.Spot) l.stops.elementAt(((Integer) ride[1]).intValue());
					StandInData.Spot e = (StandInData.Spot) l.stops.elementAt(((Integer) ride[2]).intValue());
					r.putLong(null, l.id);
					r.putString(null, l.name);
					r.putLong(null, ((Integer) ride[2]).intValue() - ((Integer) ride[1]).intValue());
					r.putLong(null, 2);
					r.putLong(null, s.id);
					r.putString(null, s.name);
					r.putLong(null, e.id);
					r.putString(null, e.name);
				}
			}
			return r;
		}
		if (rs.startsWith("navigation.searchNav_")) {
			// the straight path through from, the via points and to
			int type = num(req, "coord_type");
			String[] a = (str(req, "from") + "," + str(req, "to")).split(",");
			if (a.length < 4 || a.length % 2 != 0) {
				return status(-1, "起点或终点错误");
			}
			JsonItem points = list();
			double metres = 0;
			int[] last = null;
			for (int i = 0; i < a.length; i += 2) {
				int x = Integer.parseInt(a[i].trim());
				int y = Integer.parseInt(a[i + 1].trim());
				int[] p = StandInData.convert(x, y, type, 1);
				if (last != null) {
					metres += StandInData.metres(last[0], last[1], p[0], p[1]);
				}
				last = p;
				points.putLong(null, x);
				points.putLong(null, y);
				points.putString(null, i > 0 && i < a.length - 2 ? "到达经过点" : "");
			}
			JsonItem r = status(0, null);
			r.putLong(null, (long) metres);
			r.putLong(null, type);
			for (int i = 0; i < points.size(); i++) {
				r.addItem(points.getItemAt(i));
			}
			return r;
		}

		// map tiles, vector packs, photos' images and comments, the published nearby layer
		if (rs.equals("map.GetTile")) {
			return StandInData.tile(req.getItemByKey("id").value instanceof Long
					? ((Long) req.getItemByKey("id").value).longValue() : num(req, "id"), str(req, "type"));
		}
		if (rs.equals("map.GetVectorMapFileInfo")) {
			if (!str(req, "type").equals("CITY/") || !data.inCityPack(num(req, "x"), num(req, "y"))) {
				return error(-1, "没有该区域的离线地图包");
			}
			JsonItem r = list();
			r.putString("url", "http://" + host + PACK);
			r.putString("path", "CITY/cities.lvd");
			r.putString("size", String.valueOf(data.cityPack().length));
			r.putString("type", "CITY/");
			return r;
		}
		if (rs.equals("common.getStorageData")) {
			// "<id>s" is the thumbnail, "<id>m" the middle size, "<id>" the photo itself
			String id = str(req, "id");
			int box = id.endsWith("s") ? 80 : id.endsWith("m") ? 160 : num(req, "max_width");
			Post p = (Post) posts.get(new Integer(id.replaceAll("[sm]$", "")));
			return p == null || p.image == null ? new byte[0] : scaled(p.image, box, id.endsWith("s") ? 60 : id.endsWith("m") ? 120 : 0);
		}
		if (rs.equals("poi.getPhotoComments")) {
			Post p = (Post) posts.get(new Integer(num(req, "id")));
			StringBuffer text = new StringBuffer();
			for (int i = 0; p != null && i < p.credits.size(); i++) {
				String[] c = (String[]) p.credits.elementAt(i);
				text.append(c[0]).append(" (").append(c[3]).append(") ").append(Integer.parseInt(c[1]) > 0 ? "好评" : "差评")
						.append("：").append(c[2]).append('\n');
			}
			return (text.length() == 0 ? "暂无评论" : text.toString()).getBytes("UTF-8");
		}
		if (rs.equals("poi.getNearAnchors")) {
			int type = num(req, "coord_type");
			int[] box = StandInData.box(num(req, "lng"), num(req, "lat"), num(req, "lng_w"), num(req, "lat_w"), type);
			JsonItem r = list();
			JsonItem result = r.addArray("result");
			String[] catalogs = str(req, "catalogs").split("\\|");
			for (int c = 0; c < catalogs.length; c++) {
				String[] kv = catalogs[c].split(",");
				int catalog = kv[0].length() == 0 ? 0 : Integer.parseInt(kv[0]);
				int value = kv.length > 1 && kv[1].length() > 0 ? Integer.parseInt(kv[1]) : 0;
				if (catalog != 1 && catalog != 2) {
					continue;
				}
				JsonItem layer = result.addArray(null);
				layer.putLong("catalog", catalog);
				JsonItem items = layer.addArray("data");
				for (Enumeration e = posts.elements(); e.hasMoreElements();) {
					Post p = (Post) e.nextElement();
					if (catalog == 1 && p.anchor != null && p.anchor.published != 0
							&& StandInData.inBox(box, p.anchor.position.x, p.anchor.position.y)) {
						// the category mask: bit i for AnchorRecord.CATEGORY_NAMES[i]
						int bit = -1;
						for (int i = 0; i < AnchorRecord.CATEGORY_NAMES.length; i++) {
							if (AnchorRecord.CATEGORY_NAMES[i].equals(p.anchor.category)) {
								bit = i;
							}
						}
						if (value == 0 || bit < 0 || (value & (1 << bit)) != 0) {
							items.putString(null, record(p.anchor, type));
						}
					} else if (catalog == 2 && p.image != null && (value == 0 || value == p.kind)
							&& StandInData.inBox(box, p.x, p.y)) {
						int[] xy = StandInData.convert(p.x, p.y, 1, type);
						int credit = 0;
						for (int i = 0; i < p.credits.size(); i++) {
							credit += Integer.parseInt(((String[]) p.credits.elementAt(i))[1]);
						}
						JsonItem item = items.addArray(null);
						item.putLong("id", p.id);
						item.putString("title", p.title);
						item.putLong("longitude", xy[0]);
						item.putLong("latitude", xy[1]);
						item.putLong("uid", p.owner.id);
						item.putString("upd_time", time(p.created));
						item.putString("cre_time", time(p.created));
						item.putString("content", p.desc);
						item.putString("tel", p.tel);
						item.putString("pic", p.id + "s|" + p.id + "m|" + p.id);
						item.putLong("credit", p.credits.size());
						item.putLong("classid", p.kind);
					}
				}
			}
			return r;
		}
		if (rs.equals("poi.getAnchorDetail")) {
			int id = num(req, "id");
			Post p = (Post) posts.get(new Integer(id));
			StandInData.Spot s = data.place(id);
			if (p == null && s == null) {
				return status(-1, "标注不存在");
			}
			StringBuffer text = new StringBuffer();
			if (p != null && p.anchor != null) {
				AnchorRecord a = p.anchor;
				text.append(a.name).append("\n类别：").append(a.category).append("\n地址：").append(a.address)
						.append("\n电话：").append(a.phone).append("\n").append(a.intro);
			} else if (s == null) {
				text.append(p.title).append("\n").append(p.desc);
			} else {
				text.append(s.name).append("\n城市：").append(s.city).append("\n类别：").append(s.kind).append("\n电话：")
						.append(s.phone);
			}
			Vector credits = p != null ? p.credits : new Vector();
			text.append("\n评价：").append(credits.size()).append("条");
			return status(0, text.toString());
		}
		if (rs.equals("user.getPlayerDetail")) {
			User u = user(num(req, "id"));
			if (u == null) {
				return status(-1, "用户不存在");
			}
			return status(0, "帐号：" + u.account + "\n编号：" + u.id + (u.moved == 0 ? "\n没有位置"
					: "\n城市：" + data.nearestCity(u.x, u.y).name + "\n更新：" + time(u.moved)));
		}
		if (rs.equals("location.setCellInfo")) {
			// "cell,lac,x,y": the cell's position as the user corrected it, type 1
			String[] c = str(req, "cells").split(",");
			if (c.length < 4) {
				return status(-1, "基站数据错误");
			}
			cells.put(c[0] + "," + c[1], new int[] {Integer.parseInt(c[2]), Integer.parseInt(c[3])});
			return status(0, null);
		}
		if (rs.equals("location.getCellInfo")) {
			int[] p = (int[]) cells.get(num(req, "cell_id") + "," + num(req, "lac"));
			if (p == null) {
				return status(-1, "未知基站");
			}
			JsonItem r = status(0, null);
			r.putLong(null, p[0]);
			r.putLong(null, p[1]);
			return r;
		}
		if (rs.equals("ad.getEx")) {
			// a plain text ad for the next place in view, else in the city, else anywhere
			int type = num(req, "coord_type");
			int[] box = StandInData.box(num(req, "min_lon"), num(req, "min_lat"), num(req, "max_lon") - num(req, "min_lon"),
					num(req, "max_lat") - num(req, "min_lat"), type);
			Vector found = data.searchPlaces(null, box, "", "");
			if (found.size() == 0) {
				found = data.searchPlaces(str(req, "city"), null, "", "");
			}
			if (found.size() == 0) {
				found = data.places;
			}
			if (found.size() == 0) {
				return error(-1, "没有广告");
			}
			StandInData.Spot p = (StandInData.Spot) found.elementAt(0);
			for (int i = found.size() - 1; i >= 0; i--) {
				if (((StandInData.Spot) found.elementAt(i)).id > num(req, "last_id")) {
					p = (StandInData.Spot) found.elementAt(i);
				}
			}
			int[] xy = StandInData.convert(p.x, p.y, 1, type);
			JsonItem r = list();
			r.putLong("ad_id", p.id);
			// the click's action (AdBanner.onClick) by the place's kind: 0 the url to the phone, 1 the url in
			// the program's browser, 2 a call, 3 the map on the coord, 4 the info dialog
			r.putLong("active_type", p.kind.equals("交易") ? 0 : p.kind.equals("餐饮") || p.kind.equals("健身") ? 2
					: p.kind.equals("户外") ? 3 : p.kind.equals("娱乐") ? 4 : 1);
			r.putLong("ad_type", 1);
			r.putString("title", p.name);
			r.putString("detail", p.city + " " + p.name + " 电话：" + p.phone);
			r.putString("phone", p.phone);
			r.putString("url", "http://" + host + AD + p.id);
			JsonItem coord = r.addArray("coord");
			coord.putLong("lon", xy[0]);
			coord.putLong("lat", xy[1]);
			coord.putLong("type", type);
			return r;
		}
		if (rs.equals("ad.click")) {
			clicks++;
			return status(0, String.valueOf(clicks));
		}
		if (rs.equals("license.check") || rs.equals("license.create")) {
			// always refused: no licence is granted, and a check never answers result 0 (which
			// would delete the stored licence)
			JsonItem r = error(-3, "序列号不存在");
			r.putLong("result", -3);
			return r;
		}
		if (rs.equals("blog.getThreads")) {
			int page = Math.max(0, num(req, "page"));
			JsonItem r = status(0, String.valueOf(page));
			for (int i = threads.size() - 1 - page * 10; i >= 0 && i >= threads.size() - (page + 1) * 10; i--) {
				r.putString(null, (String) threads.elementAt(i));
			}
			return r;
		}
		if (rs.equals("track.searchTrack")) {
			JsonItem rows = list();
			int start = num(req, "start");
			int size = req.getItemByKey("page_size") == null ? 100 : num(req, "page_size");
			int n = 0;
			for (int i = 0; i < tracks.size(); i++) {
				Track t = (Track) tracks.elementAt(i);
				if (t.owner.id == num(req, "user_id") && t.name.indexOf(str(req, "keyword")) >= 0 && n++ >= start
						&& rows.size() < size * 3) {
					rows.putLong(null, t.id);
					rows.putString(null, t.name);
					rows.putLong(null, t.data.length);
				}
			}
			JsonItem r = status(rows.size() / 3, null);
			for (int i = 0; i < rows.size(); i++) {
				r.addItem(rows.getItemAt(i));
			}
			return r;
		}
		if (rs.equals("track.downloadTrack") || rs.equals("track.getTrackAt")) {
			Track found = null;
			if (rs.equals("track.downloadTrack")) {
				for (int i = 0; i < tracks.size(); i++) {
					if (((Track) tracks.elementAt(i)).id == num(req, "id")) {
						found = (Track) tracks.elementAt(i);
					}
				}
			} else {
				for (int i = tracks.size() - 1; found == null && i >= 0; i--) {
					if (crosses((Track) tracks.elementAt(i), num(req, "coord_type"), num(req, "x"), num(req, "y"),
							num(req, "w"), num(req, "h"))) {
						found = (Track) tracks.elementAt(i);
					}
				}
			}
			if (found == null) {
				return error(-1, "没有找到轨迹");
			}
			JsonItem r = list();
			r.putLong("id", found.id);
			r.putBytes("data", found.data);
			r.putString("track_name", found.name);
			return r;
		}

		// the rest is the logged-in user's
		if (me == null) {
			return login();
		}
		if (rs.equals("user.getPersonalInfo")) {
			int anchors = 0, photos = 0, own = 0;
			for (Enumeration e = posts.elements(); e.hasMoreElements();) {
				Post p = (Post) e.nextElement();
				if (p.owner == me) {
					if (p.anchor != null) {
						anchors++;
					} else {
						photos++;
					}
				}
			}
			for (int i = 0; i < tracks.size(); i++) {
				if (((Track) tracks.elementAt(i)).owner == me) {
					own++;
				}
			}
			JsonItem r = status(0, me.account);
			r.putString(null, "编号：" + me.id + "\n帐号：" + me.account + "\n电话：" + me.phone + "\n邮箱：" + me.email
					+ "\n注册：" + time(me.created) + "\n好友：" + me.friends.size() + "\n标注：" + anchors + "\n照片："
					+ photos + "\n轨迹：" + own);
			return r;
		}
		if (rs.equals("user.addContact")) {
			String phone = str(req, "phone_id").trim();
			User u = (User) users.get(phone);
			for (Enumeration e = users.elements(); u == null && e.hasMoreElements();) {
				User o = (User) e.nextElement();
				if (phone.equals(o.phone)) {
					u = o;
				}
			}
			if (u == null || u == me) {
				return status(-1, u == null ? "用户不存在" : "不能添加自己");
			}
			String[] f = friend(me, u.id);
			if (f == null) {
				me.friends.addElement(f = new String[] {String.valueOf(u.id), phone, ""});
			}
			f[1] = phone;
			f[2] = str(req, "nick_name");
			if (str(req, "msg").length() > 0) {
				u.mailbox.addElement(new Object[] {"text", String.valueOf(now / 1000), new Integer(me.id), str(req, "msg")});
			}
			JsonItem r = status(0, null);
			r.putLong(null, u.id);
			r.putString(null, f[1]);
			r.putString(null, f[2]);
			return r;
		}
		if (rs.equals("user.listContact")) {
			JsonItem r = status(me.friends.size(), null);
			for (int i = 0; i < me.friends.size(); i++) {
				String[] f = (String[]) me.friends.elementAt(i);
				r.putLong(null, Integer.parseInt(f[0]));
				r.putString(null, f[1]);
				r.putString(null, f[2]);
			}
			return r;
		}
		if (rs.equals("user.deleteContact")) {
			String[] f = friend(me, num(req, "friend_id"));
			if (f == null) {
				return status(-1, "好友不存在");
			}
			me.friends.removeElement(f);
			JsonItem r = status(0, null);
			r.putLong(null, num(req, "friend_id"));
			return r;
		}
		if (rs.equals("user.getFriendsCity")) {
			JsonItem r = list();
			JsonItem citys = r.addArray("citys");
			for (int i = 0; i < me.friends.size(); i++) {
				User u = user(Integer.parseInt(((String[]) me.friends.elementAt(i))[0]));
				if (u != null && u.moved != 0) {
					JsonItem c = citys.addArray(null);
					c.putLong("user_id", u.id);
					c.putString("city", data.nearestCity(u.x, u.y).name);
					c.putLong("update_time", (now - u.moved) / 1000);
				}
			}
			return r;
		}
		if (rs.equals("location.setCoord") || rs.equals("location.getMutiCoordsWithUpload")) {
			JsonItem coord = req.getItemByKey("coord");
			int[] p = StandInData.convert(num(coord, "x"), num(coord, "y"), num(coord, "type"), 1);
			me.x = p[0];
			me.y = p[1];
			me.height = num(req, "height");
			me.speed = num(req, "speed");
			me.course = num(req, "course");
			me.moved = now;
		}
		// how long since a friend last asked for this user's position: under 60 s the client
		// uploads often
		int watched = me.watched == 0 ? 3600 : (int) Math.min(3600, (now - me.watched) / 1000);
		if (rs.equals("location.setCoord")) {
			JsonItem r = status(0, null);
			r.putLong(null, watched);
			return r;
		}
		if (rs.equals("location.getMutiCoords") || rs.equals("location.getMutiCoordsWithUpload")) {
			String[] targets = str(req, "targets").split(",");
			int type = num(req, "rt_coord_type");
			JsonItem rows = list();
			for (int i = 0; i < targets.length; i++) {
				User u = targets[i].trim().length() == 0 ? null : user(Integer.parseInt(targets[i].trim()));
				if (u == null || u.moved == 0 || friend(me, u.id) == null) {
					continue;
				}
				u.watched = now;
				int[] p = StandInData.convert(u.x, u.y, 1, type);
				// id, x, y, seconds since the update, height, speed, course
				rows.putLong(null, u.id);
				rows.putLong(null, p[0]);
				rows.putLong(null, p[1]);
				rows.putLong(null, (now - u.moved) / 1000);
				rows.putLong(null, u.height);
				rows.putLong(null, u.speed);
				rows.putLong(null, u.course);
			}
			JsonItem r = status(rows.size() / 7, null);
			for (int i = 0; i < rows.size(); i++) {
				r.addItem(rows.getItemAt(i));
			}
			r.putLong(null, watched);
			return r;
		}
		if (rs.equals("message.sendMsg")) {
			User u = user(num(req, "recv_id"));
			if (u == null) {
				JsonItem r = status(-1, "用户不存在");
				return r;
			}
			// a "cmd" is the system's (its body JSON text): it goes out as sent by 10000
			u.mailbox.addElement(new Object[] {str(req, "type"), String.valueOf(now / 1000),
					new Integer(str(req, "type").equals("cmd") ? 10000 : me.id), str(req, "body")});
			return status(0, null);
		}
		if (rs.equals("message.getMsg")) {
			JsonItem r = status(0, null);
			JsonItem msgs = r.addArray("msgs");
			for (int i = 0; i < me.mailbox.size(); i++) {
				Object[] m = (Object[]) me.mailbox.elementAt(i);
				JsonItem item = msgs.addArray(null);
				item.putString("type", (String) m[0]);
				item.putString("sendDate", (String) m[1]);
				item.putLong("sender", ((Integer) m[2]).intValue());
				if (m[0].equals("cmd")) {
					item.addArray("body").parseText((String) m[3]);
				} else {
					item.putString("body", (String) m[3]);
				}
			}
			me.mailbox.removeAllElements();
			return r;
		}
		if (rs.equals("poi.addAnchor")) {
			AnchorRecord a = AnchorRecord.fromRecord(0, str(req, "anchor"));
			a.position.changeState((byte) 1);
			Post p = (Post) posts.get(new Integer(a.serverId));
			if (p == null || p.owner != me || p.anchor == null) {
				p = new Post();
				p.id = nextPost++;
				p.owner = me;
				posts.put(new Integer(p.id), p);
			} else {
				a.published = p.anchor.published;
			}
			a.serverId = p.id;
			p.anchor = a;
			return status(0, String.valueOf(p.id));
		}
		if (rs.equals("poi.getAnchorList")) {
			JsonItem r = status(0, null);
			for (Enumeration e = posts.elements(); e.hasMoreElements();) {
				Post p = (Post) e.nextElement();
				if (p.owner == me && p.anchor != null) {
					r.putString(null, record(p.anchor, 1));
				}
			}
			return r;
		}
		if (rs.equals("poi.deleteAnchor") || rs.equals("poi.publishAnchor")) {
			Post p = (Post) posts.get(new Integer(num(req, "id")));
			if (p == null || p.owner != me || p.anchor == null) {
				return status(-1, "标注不存在");
			}
			JsonItem r = status(0, null);
			r.putLong(null, p.id);
			if (rs.equals("poi.deleteAnchor")) {
				posts.remove(new Integer(p.id));
			} else {
				p.anchor.published = num(req, "is_publish");
				r.putLong(null, p.anchor.published);
			}
			return r;
		}
		if (rs.equals("poi.addAnchorCredit")) {
			int id = num(req, "id");
			Post p = (Post) posts.get(new Integer(id));
			if (p == null && (id & 0xff) == 4) {
				// a photo's comment: its id above a low byte of 4 (CommentScreen)
				p = (Post) posts.get(new Integer(id >> 8));
			}
			if (p == null && data.place(id) != null) {
				p = new Post();
				p.id = id;
				posts.put(new Integer(id), p);
			}
			if (p == null) {
				return status(-1, "评价对象不存在");
			}
			p.credits.addElement(new String[] {me.account, String.valueOf(num(req, "value") > 0 ? 1 : -1), str(req, "content"), time(now)});
			return status(0, null);
		}
		if (rs.equals("poi.addPhoto")) {
			byte[] image = req.getBytesByKey("data");
			if (image == null || image.length == 0) {
				return status(-1, "照片为空");
			}
			int[] xy = StandInData.convert(num(req, "lon"), num(req, "lat"), num(req, "coord_type"), 1);
			Post p = new Post();
			p.id = nextPost++;
			p.owner = me;
			p.x = xy[0];
			p.y = xy[1];
			p.kind = num(req, "type");
			p.title = str(req, "title");
			p.desc = str(req, "desc");
			p.tel = str(req, "tel");
			p.image = image;
			posts.put(new Integer(p.id), p);
			JsonItem r = status(0, "发布成功");
			r.putString(null, "照片编号：" + p.id);
			return r;
		}
		if (rs.equals("edog.addInfoPoint")) {
			String[] pt = null;
			for (int i = 0; i < me.edog.size(); i++) {
				if (Integer.parseInt(((String[]) me.edog.elementAt(i))[0]) == num(req, "id")) {
					pt = (String[]) me.edog.elementAt(i);
				}
			}
			if (pt == null) {
				me.edog.addElement(pt = new String[7]);
				pt[0] = String.valueOf(nextId++);
			}
			// kept as the client sent them (edog requests carry no coordinate type)
			pt[1] = str(req, "name");
			pt[2] = str(req, "lon");
			pt[3] = str(req, "lat");
			pt[4] = str(req, "type");
			pt[5] = str(req, "speed");
			pt[6] = str(req, "course");
			return status(0, pt[0]);
		}
		if (rs.equals("edog.deleteInfoPoint")) {
			for (int i = 0; i < me.edog.size(); i++) {
				if (Integer.parseInt(((String[]) me.edog.elementAt(i))[0]) == num(req, "id")) {
					me.edog.removeElementAt(i);
					JsonItem r = status(0, null);
					r.putLong(null, num(req, "id"));
					return r;
				}
			}
			return status(-1, "电子狗点不存在");
		}
		if (rs.equals("edog.getMyInfoPoints")) {
			JsonItem r = status(me.edog.size(), null);
			for (int i = 0; i < me.edog.size(); i++) {
				String[] pt = (String[]) me.edog.elementAt(i);
				for (int j = 0; j < pt.length; j++) {
					r.putString(null, pt[j]);
				}
			}
			return r;
		}
		if (rs.equals("track.addTrack")) {
			byte[] bytes = req.getBytesByKey("data");
			Track t = new Track();
			t.id = nextId++;
			t.owner = me;
			t.name = str(req, "name");
			t.data = bytes == null ? new byte[0] : bytes;
			tracks.addElement(t);
			JsonItem r = status(0, null);
			r.putLong(null, t.id);
			return r;
		}
		if (rs.equals("track.appendTrack") || rs.equals("track.deleteTrack")) {
			Track t = null;
			for (int i = 0; i < tracks.size(); i++) {
				if (((Track) tracks.elementAt(i)).id == num(req, "id") && ((Track) tracks.elementAt(i)).owner == me) {
					t = (Track) tracks.elementAt(i);
				}
			}
			if (t == null) {
				return status(-1, "轨迹不存在");
			}
			if (rs.equals("track.deleteTrack")) {
				tracks.removeElement(t);
			} else {
				byte[] more = str(req, "data_type").equals("base64") ? Base64Codec.decode(str(req, "data"))
						: str(req, "data").getBytes("UTF-8");
				byte[] all = new byte[t.data.length + more.length];
				System.arraycopy(t.data, 0, all, 0, t.data.length);
				System.arraycopy(more, 0, all, t.data.length, more.length);
				t.data = all;
			}
			JsonItem r = status(0, null);
			r.putLong(null, t.id);
			return r;
		}
		if (rs.equals("blog.newThread")) {
			threads.addElement(me.account + " (" + time(now) + ")：" + str(req, "content"));
			JsonItem r = status(0, null);
			r.putLong(null, threads.size());
			return r;
		}
		return status(-1, "未知方法：" + rs);
	}

	/** Whether a line of the track passes through the box x, y, w, h of type `type`. */
	private static boolean crosses(Track t, int type, int x, int y, int w, int h) {
		try {
			Route route = new Route();
			if (!route.load(t.data)) {
				return false;
			}
			Waypoint last = null;
			for (int i = 0; i < route.getCount(); i++) {
				TrackPoint p = route.getItem(i);
				if (p == null) {
					last = null;
					continue;
				}
				Waypoint q = new Waypoint(p.x, p.y, p.state);
				q.changeState((byte) type);
				Line2D.Double segment = new Line2D.Double(last == null ? q.x : last.x, last == null ? q.y : last.y, q.x, q.y);
				if (segment.intersects(Math.min(x, x + w), Math.min(y, y + h), Math.abs(w), Math.abs(h))) {
					return true;
				}
				last = q;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/** The image fitted into w x h (h 0: only narrowed to w; w 0: as it is), as PNG. */
	private static byte[] scaled(byte[] image, int w, int h) throws IOException {
		BufferedImage src = ImageIO.read(new ByteArrayInputStream(image));
		if (src == null) {
			return image;
		}
		double f = 1;
		if (w > 0 && src.getWidth() > w) {
			f = (double) w / src.getWidth();
		}
		if (h > 0 && src.getHeight() * f > h) {
			f = (double) h / src.getHeight();
		}
		int dw = Math.max(1, (int) (src.getWidth() * f));
		int dh = Math.max(1, (int) (src.getHeight() * f));
		BufferedImage dst = new BufferedImage(dw, dh, BufferedImage.TYPE_INT_RGB);
		dst.createGraphics().drawImage(src, 0, 0, dw, dh, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(dst, "png", out);
		return out.toByteArray();
	}
}
