// Stands in for the program's server (see StandInServer): its plain data files under stubs/data/
// (cities, places, bus stops and lines, help texts), the searches over them, the CITY vector pack
// built from the cities, and the drawn stand-in map tiles. Data coordinates are type 1 (WGS-84
// degrees x 1e5); other types are converted with the program's own Waypoint.changeState.
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

final class StandInData {

	/** A named point: a city, a place or a bus stop. */
	static final class Spot {
		int id;
		String city;
		String name;
		String phone = "";
		String kind = "";
		int x;
		int y;
	}

	/** A bus line: its stops (Spot) in riding order. */
	static final class Line {
		int id;
		String city;
		String name;
		Vector stops = new Vector();
	}

	final Vector cities = new Vector();
	final Vector places = new Vector();
	final Vector stops = new Vector();
	final Vector lines = new Vector();
	final Hashtable help = new Hashtable();
	final Hashtable cells = new Hashtable(); // "cell,lac" -> int[] {x, y}, from cells.txt
	private byte[] cityPack = null;

	StandInData(String dir) {
		Vector rows = read(dir + "cities.txt");
		for (int i = 0; i < rows.size(); i++) {
			String[] f = (String[]) rows.elementAt(i);
			cities.addElement(spot(i + 1, f[0], f[0], f[1], f[2]));
		}
		rows = read(dir + "places.txt");
		for (int i = 0; i < rows.size(); i++) {
			String[] f = (String[]) rows.elementAt(i);
			Spot p = spot(i + 1, f[0], f[1], f[2], f[3]);
			p.phone = f[4];
			p.kind = f[5];
			places.addElement(p);
		}
		rows = read(dir + "cells.txt");
		for (int i = 0; i < rows.size(); i++) {
			String[] f = (String[]) rows.elementAt(i);
			Spot c = spot(0, "", f[0] + "," + f[1], f[2], f[3]);
			cells.put(c.name, new int[] {c.x, c.y});
		}
		rows = read(dir + "bus.txt");
		for (int i = 0; i < rows.size(); i++) {
			String[] f = (String[]) rows.elementAt(i);
			if (f[0].equals("S")) {
				stops.addElement(spot(stops.size() + 1, f[1], f[2], f[3], f[4]));
			} else if (f[0].equals("L")) {
				Line line = new Line();
				line.id = Integer.parseInt(f[1]);
				line.city = f[2];
				line.name = f[3];
				String[] names = f[4].split(";");
				for (int j = 0; j < names.length; j++) {
					line.stops.addElement(find(stops, line.city, names[j]));
				}
				lines.addElement(line);
			}
		}
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(dir + "help.txt"), "UTF-8"));
			String line;
			String section = null;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("#")) {
					continue;
				}
				if (line.startsWith("[") && line.endsWith("]")) {
					section = line.substring(1, line.length() - 1);
				} else if (section != null) {
					String[] text = (String[]) help.get(section);
					if (text == null) {
						help.put(section, new String[] {line, ""});
					} else {
						text[1] = text[1].length() == 0 ? line : text[1] + "\n" + line;
					}
				}
			}
			in.close();
		} catch (IOException e) {
			throw new RuntimeException("stubs/data/help.txt: " + e);
		}
	}

	/** The '|' separated rows of a data file, without comments and blank lines. */
	private static Vector read(String file) {
		Vector rows = new Vector();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#")) {
					rows.addElement(line.split("\\|"));
				}
			}
			in.close();
		} catch (IOException e) {
			throw new RuntimeException(file + ": " + e);
		}
		return rows;
	}

	private static Spot spot(int id, String city, String name, String lng, String lat) {
		Spot s = new Spot();
		s.id = id;
		s.city = city;
		s.name = name;
		s.x = (int) Math.round(Double.parseDouble(lng) * 100000);
		s.y = (int) Math.round(Double.parseDouble(lat) * 100000);
		return s;
	}

	static Spot find(Vector spots, String city, String name) {
		for (int i = 0; i < spots.size(); i++) {
			Spot s = (Spot) spots.elementAt(i);
			if (s.name.equals(name) && sameCity(s.city, city)) {
				return s;
			}
		}
		throw new RuntimeException("stubs/data: no stop " + city + " " + name);
	}

	/** An empty city matches all; "北京市" matches "北京". */
	static boolean sameCity(String city, String asked) {
		return asked == null || asked.length() == 0 || city.startsWith(asked) || asked.startsWith(city);
	}

	/** Converts between the program's coordinate types (Waypoint states 0..4). */
	static int[] convert(int x, int y, int from, int to) {
		if (from == to || from < 0 || from > 4 || to < 0 || to > 4) {
			return new int[] {x, y};
		}
		Waypoint p = new Waypoint(x, y, (byte) from);
		p.changeState((byte) to);
		return new int[] {p.x, p.y};
	}

	/** The box x, y, w, h of type `type` as type-1 min/max corners. */
	static int[] box(int x, int y, int w, int h, int type) {
		int[] a = convert(x, y, type, 1);
		int[] b = convert(x + w, y + h, type, 1);
		return new int[] {Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1])};
	}

	static boolean inBox(int[] box, int x, int y) {
		return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
	}

	/** Metres between two type-1 points. */
	static double metres(int x1, int y1, int x2, int y2) {
		double la1 = Math.toRadians(y1 / 100000.0);
		double la2 = Math.toRadians(y2 / 100000.0);
		double dl = Math.toRadians((x2 - x1) / 100000.0);
		double c = Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(dl);
		return 6371000.0 * Math.acos(Math.min(1.0, Math.max(-1.0, c)));
	}

	Spot nearestCity(int x, int y) {
		Spot best = null;
		double bestD = Double.MAX_VALUE;
		for (int i = 0; i < cities.size(); i++) {
			Spot c = (Spot) cities.elementAt(i);
			double d = metres(x, y, c.x, c.y);
			if (d < bestD) {
				bestD = d;
				best = c;
			}
		}
		return best;
	}

	/** Places in the city (or in the box, when one is given) whose name has every word. */
	Vector searchPlaces(String city, int[] box, String keyword, String exclude) {
		Vector found = new Vector();
		for (int i = 0; i < places.size(); i++) {
			Spot p = (Spot) places.elementAt(i);
			if (box == null ? !sameCity(p.city, city) : !inBox(box, p.x, p.y)) {
				continue;
			}
			if (keyword.length() > 0 && p.name.indexOf(keyword) < 0 && p.kind.indexOf(keyword) < 0) {
				continue;
			}
			if (exclude.length() > 0 && p.name.indexOf(exclude) >= 0) {
				continue;
			}
			found.addElement(p);
		}
		return found;
	}

	Spot place(int id) {
		return id >= 1 && id <= places.size() ? (Spot) places.elementAt(id - 1) : null;
	}

	Line line(int id) {
		for (int i = 0; i < lines.size(); i++) {
			if (((Line) lines.elementAt(i)).id == id) {
				return (Line) lines.elementAt(i);
			}
		}
		return null;
	}

	/** Metres along the line from stop index i to stop index j (i < j). */
	static double ride(Line l, int i, int j) {
		double d = 0;
		for (int k = i; k < j; k++) {
			Spot a = (Spot) l.stops.elementAt(k);
			Spot b = (Spot) l.stops.elementAt(k + 1);
			d += metres(a.x, a.y, b.x, b.y);
		}
		return d;
	}

	/**
	 * Transfer plans from the stops within 1.5 km of (fx, fy) to those within 1.5 km of (tx, ty),
	 * type 1: each plan is an Object[] {Double metres walked and ridden, Object[] {Line, Integer board,
	 * Integer alight} per ride}, with one ride or two rides joined at a shared stop, shortest
	 * first, at most five.
	 */
	Vector transfers(int fx, int fy, int tx, int ty) {
		Vector plans = new Vector();
		for (int a = 0; a < lines.size(); a++) {
			Line l1 = (Line) lines.elementAt(a);
			for (int i = 0; i < l1.stops.size(); i++) {
				Spot s = (Spot) l1.stops.elementAt(i);
				if (metres(fx, fy, s.x, s.y) > 1500) {
					continue;
				}
				for (int j = i + 1; j < l1.stops.size(); j++) {
					Spot e = (Spot) l1.stops.elementAt(j);
					if (metres(tx, ty, e.x, e.y) <= 1500) {
						addPlan(plans, new Object[] {new Object[] {l1, new Integer(i), new Integer(j)}},
								metres(fx, fy, s.x, s.y) + metres(tx, ty, e.x, e.y));
					}
					for (int b = 0; b < lines.size(); b++) {
						Line l2 = (Line) lines.elementAt(b);
						int k = l2.stops.indexOf(e);
						if (l2 == l1 || k < 0 || !l2.city.equals(l1.city)) {
							continue;
						}
						for (int m = k + 1; m < l2.stops.size(); m++) {
							Spot g = (Spot) l2.stops.elementAt(m);
							if (metres(tx, ty, g.x, g.y) <= 1500 && l1.stops.indexOf(g) < 0) {
								addPlan(plans, new Object[] {new Object[] {l1, new Integer(i), new Integer(j)},
										new Object[] {l2, new Integer(k), new Integer(m)}},
										metres(fx, fy, s.x, s.y) + metres(tx, ty, g.x, g.y));
							}
						}
					}
				}
			}
		}
		if (plans.size() > 5) {
			plans.setSize(5);
		}
		return plans;
	}

	private static void addPlan(Vector plans, Object[] rides, double d) {
		for (int r = 0; r < rides.length; r++) {
			Object[] ride = (Object[]) rides[r];
			d += ride((Line) ride[0], ((Integer) ride[1]).intValue(), ((Integer) ride[2]).intValue());
		}
		// only the shortest plan for each sequence of lines is kept
		for (int p = 0; p < plans.size(); p++) {
			Object[] other = (Object[]) ((Object[]) plans.elementAt(p))[1];
			boolean same = other.length == rides.length;
			for (int r = 0; same && r < rides.length; r++) {
				same = ((Object[]) other[r])[0] == ((Object[]) rides[r])[0];
			}
			if (same) {
				if (((Double) ((Object[]) plans.elementAt(p))[0]).doubleValue() <= d) {
					return;
				}
				plans.removeElementAt(p);
				break;
			}
		}
		int at = 0;
		while (at < plans.size() && ((Double) ((Object[]) plans.elementAt(at))[0]).doubleValue() <= d) {
			at++;
		}
		plans.insertElementAt(new Object[] {new Double(d), rides}, at);
	}

	/**
	 * The CITY pack in the layout FeatureArchive, FeatureCache, TreeNode and FeatureTreeNode read:
	 * a 32-byte header, two ints, the bounds, the feature index and data, a one-node tree, the
	 * node's point records, then "CRC4" and the CRC-32 of all before it. Points are type 2, as the
	 * OUTDOOR tiles that draw them.
	 */
	synchronized byte[] cityPack() throws IOException {
		if (cityPack != null) {
			return cityPack;
		}
		int n = cities.size();
		int[][] xy = new int[n][];
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (int i = 0; i < n; i++) {
			Spot c = (Spot) cities.elementAt(i);
			xy[i] = convert(c.x, c.y, 1, 2);
			minX = Math.min(minX, xy[i][0] - 100000);
			minY = Math.min(minY, xy[i][1] - 100000);
			maxX = Math.max(maxX, xy[i][0] + 100000);
			maxY = Math.max(maxY, xy[i][1] + 100000);
		}
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		ByteArrayOutputStream features = new ByteArrayOutputStream();
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		DataOutputStream ix = new DataOutputStream(index);
		DataOutputStream ft = new DataOutputStream(features);
		DataOutputStream rc = new DataOutputStream(records);
		for (int i = 0; i < n; i++) {
			int offset = features.size();
			byte[] text = ((Spot) cities.elementAt(i)).name.getBytes("UTF-8");
			// point feature, labelled subtype, x, y, text, style
			ft.writeByte(1);
			ft.writeByte(1);
			ft.writeInt(xy[i][0]);
			ft.writeInt(xy[i][1]);
			ft.writeByte(text.length);
			ft.write(text);
			ft.writeByte(0);
			ix.writeInt(offset);
			ix.writeInt(features.size() - offset);
			// any scale, 24-bit feature id, the point quantized to 16 bits in the node bounds
			rc.writeByte(0);
			rc.writeByte(i >> 16);
			rc.writeShort(i);
			rc.writeShort((int) Math.round((xy[i][0] - minX) * 65535.0 / (maxX - minX)));
			rc.writeShort((int) Math.round((xy[i][1] - minY) * 65535.0 / (maxY - minY)));
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		// header byte 31 = 1 ("checksum verified"): the phone marks it itself through
		// FileConnection.openOutputStream(31), which MicroEmulator makes cut the file there
		out.write(new byte[31]);
		out.writeByte(1);
		out.writeInt(1);
		out.writeInt(1);
		out.writeInt(minX);
		out.writeInt(minY);
		out.writeInt(maxX - minX);
		out.writeInt(maxY - minY);
		out.writeInt(4 + index.size() + 4 + features.size());
		out.writeInt(index.size());
		index.writeTo(out);
		out.writeInt(features.size());
		features.writeTo(out);
		// the tree: one root node (flags, feature offset, no children)
		out.writeInt(1);
		out.writeInt(24);
		out.writeInt(0);
		out.writeInt(0);
		for (int i = 0; i < 4; i++) {
			out.writeInt(-1);
		}
		// the node records: length, geometry type 2 (points), the records
		out.writeInt(4 + 2 + records.size());
		out.writeInt(2 + records.size());
		out.writeShort(2);
		records.writeTo(out);
		CRC32 crc = new CRC32();
		crc.update(file.toByteArray());
		out.writeBytes("CRC4");
		out.writeInt((int) crc.getValue());
		cityPack = file.toByteArray();
		return cityPack;
	}

	/** True when the type-2 point lies in the bounds written into the CITY pack. */
	boolean inCityPack(int x, int y) throws IOException {
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(cityPack(), 40, 16));
		int bx = in.readInt(), by = in.readInt(), bw = in.readInt(), bh = in.readInt();
		return x >= bx && x <= bx + bw && y >= by && y <= by + bh;
	}

	/**
	 * A plain stand-in tile: the map's tile size (200 for MAP, else 256), a light fill (none on
	 * overlays), a border line and the tile's z/x/y, as PNG.
	 */
	static byte[] tile(long key, String type) throws IOException {
		int col = (int) (key & 0xFFFFF);
		int row = (int) ((key >> 20) & 0xFFFFF);
		int zoom = (int) (key >> 40);
		int size = "MAP".equals(type) ? 200 : 256;
		boolean overlay = "TERRAIN_R".equals(type) || "SATELLITE_H".equals(type) || "TRAFFIC_GOOGLE".equals(type)
				|| "TRAFFIC_SOGOU".equals(type) || "TRACK_GOOGLE".equals(type);
		// rows are counted from the south; the 256-pixel world grids are shown as XYZ
		int y = size == 256 && !"SOGOU".equals(type) ? (1 << zoom) - 1 - row : row;
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		if (!overlay) {
			g.setColor(new Color(0xF2EFE6));
			g.fillRect(0, 0, size, size);
		}
		g.setColor(new Color(0xB0B0B0));
		g.setStroke(new BasicStroke(1));
		g.drawRect(0, 0, size - 1, size - 1);
		g.setColor(new Color(0x606060));
		g.drawString(zoom + "/" + col + "/" + y, 8, 20);
		g.drawString(type, 8, 36);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
