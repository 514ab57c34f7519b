/*
 * Converts geographic data between several text formats and a box-based binary layout, keeping the
 * result in the features vector plus a document-level name and description. parseKml, parseGpx and
 * parseCsv read a stream, either through an XML pull parser or character by character, and build
 * Route and GpsWaypoint objects whose coordinates are degrees times 100000. The XML parsers also
 * snap waypoints that lie on a track point into that route. parseBinary does the same for the
 * binary layout and hands its JSON geometry box to parseGeoms. toBinary, toGpx and toKml walk
 * features in order, honour each route's reversed flag and write the data back out. No parser
 * clears features, so calling several on one instance merges their results.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Stack;
import java.util.Vector;

/**
  * Reads geo files and exports them to the internal binary format
  */
public final class GeoFile 
{
	/**
	 * Holds Route and GpsWaypoint objects, the only types the exporters write out.
	 */
	Vector features = new Vector(); 	// list of POIs and routes

	/**
	 * Document-level title, set from a KML name at nesting depth three or from a type 6 box;
	 * toBinary and toKml write it, toGpx does not.
	 */
	String name;	
	String description;

	/**
	 * Load file content from storage
	 */
	public GeoFile(String fileName)	{
		// Reads the whole stored file into memory and decodes it with parseBinary. An exception is
		// only printed, features keeps whatever was parsed, and the file is closed in both cases.
		FileStorage file = GameApp.createBuffer();
		byte[] buf = null;
		file.open(fileName);
		try {
			int len = file.size();
			buf = new byte[len];
			file.read(buf, 0, len);

			parseBinary(buf);

		} catch (Exception e) {
			e.printStackTrace();
		}
		file.closeFile();
	}

	/**
	 * Empty document, filled later by one of the parse methods or by addFeature.
	 */
	public GeoFile() {
	}

	/**
	 * Works in two phases: the event loop collects every Placemark into a StringRecord, then
	 * routes are built from line placemarks and waypoints from point placemarks. Returns false on
	 * any parse or number error, by which time features may already hold some routes.
	 */
	public final boolean parseKml(InputStream in) {
		try {
			Vector plMarkList = new Vector();
			org.xmlpull.v1.XmlPullParser parser = new org.kxml2.io.KXmlParser();
			// Relaxed mode makes the kXML parser tolerate loosely formed markup instead of failing
			// on it.
			parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
			parser.setInput(new InputStreamReader(in, "UTF-8"));
			// event types: 0 start document, 1 end document, 2 start tag, 3 end tag, 4 text
			int eventType = parser.getEventType();
			// Stack of open element names; its size is the nesting depth, so the document's own
			// name sits at depth 3, as in kml > Document > name.
			Stack tagStack = new Stack();
			while (eventType != 1) {
				if (eventType == 0 || eventType == 1) {
				} else if (eventType == 2) {
					String tag = parser.getName();
					tagStack.push(tag);
					int level = tagStack.size();
					if (tag.equalsIgnoreCase("name") && level == 3) {
						// The text is consumed here and its end tag is popped by the generic
						// end-tag branch on a later pass. An empty element yields its end tag at
						// once, so it is popped here to keep the stack balanced.
						eventType = parser.next();
						if (eventType == 4) {
							String nameElement = parser.getText().trim();
							if (!"".equals(nameElement)) {
								name = nameElement;
							}
						} else if (eventType == 3) {
							tagStack.pop();
						}
					} else if (tag.equalsIgnoreCase("description") && level == 3) {
						eventType = parser.next();
						if (eventType == 4) {
							String d = parser.getText().trim();
							if (!"".equals(d)) {
								description = d;
							}
						} else if (eventType == 3) {
							tagStack.pop();
						}
					} else if (tag.equalsIgnoreCase("Style") && level == 3) {
					} else if (parser.getName().equals("Placemark")) {
						// The inner loop consumes the whole Placemark and records each non-empty
						// text under its enclosing element. Coordinates go to pointCoords or
						// lineCoords depending on whether a Point or a LineString is open anywhere
						// on the stack.
						StringRecord pl = new StringRecord(this);
						while (eventType != 1) {
							eventType = parser.next();
							if (eventType == 2) {
								tagStack.push(parser.getName());
							} else if (eventType == 3) {
								tagStack.pop();
								// The Placemark start tag was pushed before this loop, so popping
								// at its end tag restores the stack to its state before the
								// Placemark.
								if (parser.getName().equals("Placemark")) {
									break;
								}
							} else if (eventType == 4) {
								String parent = (String) tagStack.peek();
								String text = parser.getText().trim();
								if ("".equals(text)) {
								} else if (parent.equals("name")) {
									pl.name = text;
								} else if (parent.equals("description")) {
									pl.description = text;
								} else if (parent.equals("coordinates")) {
									if (tagStack.contains("Point")) {
										pl.pointCoords = text;
									} else if (tagStack.contains("LineString")) {
										pl.lineCoords = text;
									}
								} else if (parent.equals("when")) {
									pl.time = text;
								}
							}
						}
						// Points without a name are dropped; a line is kept, as an exported track's
						// line may have an empty name.
						if (pl.name != null || pl.lineCoords != null) {
							plMarkList.addElement(pl);
						}
					}
				} else if (eventType == 3) {
					int level = tagStack.size();
					tagStack.pop();
				}
				eventType = parser.next();
			}
			// Routes are built first so that the point pass below can snap waypoints onto their
			// track points.
			for (int i = 0; i < plMarkList.size(); i++) {
				StringRecord pl = (StringRecord) plMarkList.elementAt(i);
				if (pl.lineCoords == null) {
					continue;
				}
				Route r = new Route();
				r.units = 1;
				String name = pl.name;
				String desc = pl.description;

				r.setName(name);
				r.setDescription(desc);

				// KML coordinates are whitespace-separated lon,lat[,alt] tuples. x takes longitude
				// and y latitude, each scaled by 100000 and rounded, so 12.345678 becomes 1234568.
				String arr[] = Utils.splitByChars(pl.lineCoords, new char[]{' ', '\r', '\n'});
				for (int j = 0; j < arr.length; j++) {
					String pair[] = Utils.splitByChar(arr[j], ',');
					double x = Double.parseDouble(pair[0]);
					double y = Double.parseDouble(pair[1]);
					int elevation = 0;
					if (pair.length > 2) {
						elevation = (int) (Double.parseDouble(pair[2]) + .5);
					}
					TrackPoint tp = new TrackPoint((int) (x * 100000 + .5), (int) (y * 100000 + .5), (byte) 1);
					tp.elevation = elevation;
					r.appendPoint(tp);
				}
				features.addElement(r);
			}
			// Only pure point placemarks get past this check: placemarks with a line were handled
			// above, and those with neither are skipped.
			for (int i = 0; i < plMarkList.size(); i++) {
				StringRecord pl = (StringRecord) plMarkList.elementAt(i);
				if (pl.lineCoords != null || pl.pointCoords == null) {
					continue;
				}
				double x, y;

				String pair[] = Utils.splitByChar(pl.pointCoords, ',');
				x = Double.parseDouble(pair[0]);
				y = Double.parseDouble(pair[1]);

				int elevation = 0;
				if (pair.length > 2) {
					elevation = (int) (Double.parseDouble(pair[2]) + .5);
				}
				GpsWaypoint wpt = new GpsWaypoint((int) (x * 100000 + .5), (int) (y * 100000 + .5), (byte) 1);
				wpt.name = pl.name;
				wpt.elevation = elevation;

				if (pl.time != null) {
					// Dividing by 1000 stores whole seconds, matching the time * 1000L used by the
					// exporters.
					wpt.time = (int) (Utils.parseIso8601(pl.time) / 1000);
				}
				if (pl.description != null && !pl.description.equals("")) {
					wpt.props = new JsonItem(11, null, null);
					// Several properties can be joined by the same separator the exporters write,
					// with pieces alternating key and value. "a|<=:=>|1|<=:=>|b|<=:=>|2" gives a=1
					// and b=2, and an odd last piece is dropped. A description without the
					// separator becomes one property keyed "default".
					Vector props = Utils.splitString(pl.description, "|<=:=>|");
					String key, val;
					if (props.size() > 1) {
						for (int j = 0; j < props.size() / 2; j++) {
							key = (String) props.elementAt(j << 1);
							val = (String) props.elementAt((j << 1) + 1);

							JsonItem prop = new JsonItem(11, null, null);
							prop.putString("key", key);
							prop.putString("value", val);
							wpt.props.addItem(prop);
						}
					} else {
						key = "default";
						val = (String) props.elementAt(0);

						JsonItem prop = new JsonItem(11, null, null);
						prop.putString("key", key);
						prop.putString("value", val);
						wpt.props.addItem(prop);
					}
				}
				// search the route for the POI, otherwise just add as a separate entry
				boolean found = false;
				for (int j = 0; j < features.size(); j++) {
					Object obj = features.elementAt(j);
					if (obj instanceof Route) {
						Route r = (Route) obj;
						for (int k = 0; k < r.points.size(); k++) {
							TrackPoint tp = (TrackPoint) r.points.elementAt(k);
							if (tp != null && Math.abs(tp.x - wpt.x) < 10 && Math.abs(tp.y - wpt.y) < 10) {
								r.points.setElementAt(wpt, k);
								found = true;
								break;
							}
						}
					}
					if (found) {
						break;
					}
				}
				if (!found) {
					features.addElement(wpt);
				}
			}
			// Lengths are computed only after every waypoint is placed, since substitution changes
			// route contents.
			for (int j = 0; j < features.size(); j++) {
				Object obj = features.elementAt(j);
				if (obj instanceof Route) {
					Route r = (Route) obj;
					r.recomputeLengths();
				}
			}
		} catch (Exception e) {
			// On failure hookResume is called and false is returned; features is not rolled back.
			GameApp.hookResume();
			return false;
		}
		return true;
	}

	/**
	 * wpt elements are gathered as PoiRecords and turned into waypoints after the loop. Each trk
	 * is consumed by a nested loop that creates one Route per trkseg. Returns false on any error,
	 * possibly after some routes were already added.
	 */
	public final boolean parseGpx(InputStream in) {
		try {
			Vector poi = new Vector();
			org.xmlpull.v1.XmlPullParser parser = new org.kxml2.io.KXmlParser();
			parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
			parser.setInput(new InputStreamReader(in, "UTF-8"));
			// event types: 0 start document, 1 end document, 2 start tag, 3 end tag, 4 text
			int eventType = parser.getEventType();
			Stack tagStack = new Stack();
			PoiRecord pr = null;
			while (eventType != 1) {
				// Unlike parseKml, next() runs at the top of the loop, so the end-document event
				// falls through the empty branch and ends the loop.
				eventType = parser.next();
				if (eventType == 0 || eventType == 1) {
				} else if (eventType == 2) {
					String tag = parser.getName();
					tagStack.push(tag);
					int level = tagStack.size();
					if (tag.equalsIgnoreCase("wpt")) {
						pr = new PoiRecord(this);
						// lat and lon are read while the parser sits on the start tag; a missing
						// attribute throws and fails the whole parse.
						pr.lat = (int) (100000 * Double.parseDouble(parser.getAttributeValue(null, "lat")) + .5);
						pr.lon = (int) (100000 * Double.parseDouble(parser.getAttributeValue(null, "lon")) + .5);
						while (eventType != 1) {
							eventType = parser.next();
							if (eventType == 2) {
								tagStack.push(parser.getName());
							} else if (eventType == 3) {
								tagStack.pop();
								// The wpt start tag was pushed by the outer branch, so popping it
								// here ends the inner loop with the stack balanced.
								if (parser.getName().equals("wpt")) {
									break;
								}
							} else if (eventType == 4) {
								String parent = (String) tagStack.peek();
								String text = parser.getText().trim();
								if ("".equals(text)) {
									continue;
								}
								if (parent.equals("speed")) {
									pr.speed = (int) (.5 + Double.parseDouble(text));
								} else if (parent.equals("ele")) {
									pr.ele = (int) (0.5 + Double.parseDouble(text));
								} else if (parent.equals("name")) {
									pr.name = text;
								} else if (parent.equals("desc")) {
									pr.desc = text;
								} else if (parent.equals("time")) {
									// Seconds, as in parseKml.
									pr.time = (int) (Utils.parseIso8601(text) / 1000);
								}
							}
						}
						poi.addElement(pr);
					} else if (tag.equalsIgnoreCase("trk")) {
						// Track name and description apply only to segments opened after them; a
						// trkseg that precedes the track's name gets a null name.
						String gpxName = null;
						String gpxDesc = null;
						Route cur = null;
						pr = null;
						while (eventType != 1) {
							eventType = parser.next();
							if (eventType == 2) {
								tag = parser.getName();
								tagStack.push(tag);
								// Each trkseg becomes its own Route and is added at once, so
								// routes keep document order.
								if (tag.equals("trkseg")) {
									cur = new Route();
									cur.setName(gpxName);
									cur.setDescription(gpxDesc);
									features.addElement(cur);
								} else if (tag.equals("trkpt")) {
									pr = new PoiRecord(this);
									pr.lat = (int) (100000 * Double.parseDouble(parser.getAttributeValue(null, "lat")) + .5);
									pr.lon = (int) (100000 * Double.parseDouble(parser.getAttributeValue(null, "lon")) + .5);
								}
							} else if (eventType == 3) {
								tagStack.pop();
								tag = parser.getName();
								// The trk start tag was pushed by the outer branch and has just
								// been popped, so leaving here keeps the stack balanced.
								if (tag.equals("trk")) {
									break;
								} else if (tag.equals("trkpt")) {
									// The collected record becomes a TrackPoint. If it carries
									// both a name and a desc, toRaw turns it into a GpsWaypoint
									// whose desc is stored as a single "default" property.
									TrackPoint tp = new TrackPoint(pr.lon, pr.lat, (byte) 1);
									tp.time = pr.time;
									tp.elevation = pr.ele;
									tp.speed = pr.speed;
									if (pr.name != null && pr.desc != null) {
										GpsWaypoint w = tp.toRaw();
										w.name = pr.name;
										if (pr.desc != null) {
											w.props = new JsonItem(11, null, null);
											JsonItem prop = new JsonItem(11, null, null);
											prop.putString("key", "default");
											prop.putString("value", pr.desc);
											w.props.addItem(prop);
										}
										tp = w;
									}
									cur.appendPoint(tp);
									pr = null;
								} else if (tag.equals("trkseg")) {
									cur = null;
								}
							} else if (eventType == 4) {
								tag = (String) tagStack.peek();
								// This text is used untrimmed, unlike in the wpt branch, so
								// whitespace around names and descriptions is kept.
								String text = parser.getText();
								if (tag.equals("name")) {
									// pr is null outside a trkpt, so name and desc text found
									// there belongs to the track as a whole.
									if (pr == null) {
										gpxName = text;
									} else {
										pr.name = text;
									}
								} else if (tag.equals("desc")) {
									if (pr == null) {
										gpxDesc = text;
									} else {
										pr.desc = text;
									}
								} else if (tag.equals("speed")) {
									pr.speed = (int) (.5 + Double.parseDouble(text));
								} else if (tag.equals("ele")) {
									pr.ele = (int) (0.5 + Double.parseDouble(text));
								} else if (tag.equals("time")) {
									pr.time = (int) (Utils.parseIso8601(text) / 1000);
								}

							}
						}
					}
				} else if (eventType == 3) {
					int level = tagStack.size();
					tagStack.pop();
				}
			}
			// Standalone waypoints are placed only after all tracks are read, so they can snap
			// onto any track in the file, using the same 10-unit test as parseKml.
			for (int i = 0; i < poi.size(); i++) {
				pr = (PoiRecord) poi.elementAt(i);
				GpsWaypoint wpt = new GpsWaypoint(pr.lon, pr.lat, (byte) 1);
				wpt.time = pr.time;
				wpt.elevation = pr.ele;
				wpt.speed = pr.speed;
				wpt.name = pr.name;
				if (pr.desc != null) {
					wpt.props = new JsonItem(11, "props", null);
					JsonItem arrElem = new JsonItem(11, "prop", null);
					arrElem.putString("key", "default");
					arrElem.putString("value", pr.desc);
					wpt.props.addItem(arrElem);
				}
				// search the route for the POI, otherwise just add as a separate entry
				boolean found = false;
				for (int j = 0; j < features.size(); j++) {
					Object obj = features.elementAt(j);
					if (obj instanceof Route) {
						Route r = (Route) obj;
						for (int k = 0; k < r.points.size(); k++) {
							TrackPoint tp = (TrackPoint) r.points.elementAt(k);
							if (tp != null && Math.abs(tp.x - wpt.x) < 10 && Math.abs(tp.y - wpt.y) < 10) {
								r.points.setElementAt(wpt, k);
								found = true;
								break;
							}
						}
					}
					if (found) {
						break;
					}
				}
				if (!found) {
					features.addElement(wpt);
				}
			}
			for (int i = 0; i < features.size(); i++) {
				Object obj = features.elementAt(i);
				if (obj instanceof Route) {
					Route r = (Route) obj;
					r.recomputeLengths();
				}
			}
		} catch (Exception e) {
			GameApp.hookResume();
			return false;
		}
		return true;
	}

	/**
	 * Reads a CSV track into a single Route. The first six lines are skipped, and each later line
	 * gives lat, lon, an unused third column, altitude and a fractional day count. Returns false
	 * on any malformed line; the route is added to features only on success.
	 */
	public final boolean parseCsv(InputStream in) {
		StringBuffer tmp = new StringBuffer();
		int line = 0;
		// t0 is the epoch of the day counts in seconds, taken in the default time zone; dividing
		// by 1000 drops the milliseconds left over from getInstance.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 1899);
		cal.set(Calendar.MONTH, Calendar.DECEMBER);
		cal.set(Calendar.DAY_OF_MONTH, 30);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		long t0 = cal.getTime().getTime() / 1000;

		Route cur = new Route();
		cur.units = 1;
		try {
			char ch = 0;
			// Reading continues past the end of the stream while tmp holds text, treating the end
			// as a final newline so that an unterminated last line is still parsed. tmp is then
			// cleared and the loop stops.
			for (int c; (c = in.read()) != -1 || tmp.length() != 0;) {
				if (c == -1) {
					ch = '\n';
				} else {
					ch = (char) c;
				}
				if (ch == '\n') {
					line++;
					// line counts the newlines seen. After the sixth, line is 6 and text starts
					// being collected (line > 5); the next newline makes it 7 and parses that
					// text. Carriage returns are dropped, so CRLF files work.
					if (line > 6) {
						String s = tmp.toString();
						tmp.setLength(0);

						String[] toks = Utils.splitByChar(s, ',');
						// Latitude comes first here, but TrackPoint still takes longitude as x.
						int lat = (int) (100000 * Double.parseDouble(toks[0]) + .5);
						int lon = (int) (100000 * Double.parseDouble(toks[1]) + .5);
						int alt = Integer.parseInt(toks[3]);
						// The value -777 becomes elevation 0. Any other value is divided by
						// 3.2808399 feet per metre and truncated to int, so 1000 gives 304.
						if (alt == -777) {
							alt = 0;
						} else {
							alt /= 3.2808399;
						}
						int timestamp = 0;
						if (!toks[4].trim().equals("")) {
							// The integer part counts days and the fraction is the time of day:
							// 2.25 gives day 2 and 21600 s, so timestamp = 172800 + 21600 + t0.
							double d = Double.parseDouble(toks[4]);
							int day = (int) d;
							int h = (int) (86400.0 * (d - day) + .5);
							timestamp = day * 86400 + h + (int) t0;
						} else if (!toks[4].trim().equals("") || !toks[5].trim().equals("")) {
							toks[4] = toks[4].trim();
							toks[5] = toks[5].trim();
							Calendar c2 = Calendar.getInstance();
							if (!toks[4].equals("")) {
								int day = 0;
								int month = 0;
								int year = 0;
								if (toks[4].length() == 6) {
									day = Integer.parseInt(toks[4].substring(0, 2));
									month = Integer.parseInt(toks[4].substring(2, 4)) - 1;
									year = Integer.parseInt(toks[4].substring(4, 6));
									if (year > 20) {
										year += 1900;
									} else {
										year += 2000;
									}
								} else {
									String tt[] = Utils.splitByChar(toks[4], '-');
									if (tt.length == 3) {
										int y = Integer.parseInt(tt[0]);
										day = Integer.parseInt(tt[2]);
										year = 2000;
										if (tt[1].charAt(0) >= '0' && tt[1].charAt(0) <= '9') {
											month = Integer.parseInt(toks[4].substring(2, 4)) - 1;
										} else {
											String m = tt[1].toLowerCase();
											if (m.equals("jan")) {
												month = 1;
											} else if (m.equals("feb")) {
												month = 2;
											} else if (m.equals("mar")) {
												month = 3;
											} else if (m.equals("apr")) {
												month = 4;
											} else if (m.equals("may")) {
												month = 5;
											} else if (m.equals("jun")) {
												month = 6;
											} else if (m.equals("jul")) {
												month = 7;
											} else if (m.equals("aug")) {
												month = 8;
											} else if (m.equals("sep")) {
												month = 9;
											} else if (m.equals("oct")) {
												month = 10;
											} else if (m.equals("nov")) {
												month = 11;
											} else if (m.equals("dec")) {
												month = 12;
											}
											month--;
										}
									}
								}
								c2.set(Calendar.DAY_OF_MONTH, day);
								c2.set(Calendar.YEAR, year);
								c2.set(Calendar.MONTH, month);
							}
							if (!toks[5].equals("")) {
								String[] hms = Utils.splitByChar(toks[5], ':');
								if (hms.length > 0) {
									c2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
								}
								if (hms.length > 1) {
									c2.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
								}
								if (hms.length > 2) {
									c2.set(Calendar.SECOND, Integer.parseInt(hms[2]));
								}
							}
							timestamp = (int) (c2.getTime().getTime() / 1000);
						}

						TrackPoint tp = new TrackPoint(lon, lat, (byte) 1);
						tp.elevation = alt;
						tp.time = timestamp;
						// Points are added directly rather than through appendPoint;
						// recomputeLengths runs once for the whole file.
						cur.points.addElement(tp);
					}
				} else if (line > 5 && ch != '\r') {
					tmp.append(ch);
				}
			}
			cur.recomputeLengths();

			features.addElement(cur);
		} catch (Exception e) {
			GameApp.hookResume();
			return false;
		}
		return true;
	}

	/**
	 * Reads GeoFile from the given binary data
	 */
	public final boolean parseBinary(byte[] data) {
		// Null or very short data is rejected without touching features.
		if(data == null || data.length < 8) {
			return false;
		}
		int oldType = 0;
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);

		Vector points = new Vector();
		Route cur = null;

		try {
			// The first int selects the layout. 0 or 1 means a sequence of boxes and also becomes
			// kind, the state given to every point read. Any other value means a plain list: a
			// second int that is read and not used, then x,y int pairs read while at least 8 bytes
			// remain.
			oldType = dis.readInt();

			if (oldType != 0 && oldType != 1) {
				// plain list of coordinate pairs
				cur = new Route();
				features.addElement(cur);
				cur.units = 0;
				int startTime = dis.readInt();
				while (dis.available() >= 8) {
					int x = dis.readInt();
					int y = dis.readInt();
					cur.addPoint(null, new Waypoint(x, y));
				}
				dis.close();
				bais.close();
				return true;
			}

			byte kind = (byte) oldType;

			// read boxes
			while (dis.available() > 0) {
				short type = dis.readShort();
				int len = dis.readInt();
				byte[] buf = null;
				ByteArrayInputStream bais2 = null;
				DataInputStream dis2 = null;

				// A declared length longer than the rest of the data aborts the whole parse
				// through the catch below.
				if (len > dis.available()) {
					throw new IOException("Invalid box length");
				}
				if (len > 0) {
					buf = new byte[len];
					dis.read(buf);
					bais2 = new ByteArrayInputStream(buf);
					dis2 = new DataInputStream(bais2);
				}
				// Type 0 is a run of track points. It starts with a short that is read and
				// skipped, then absolute time, x, y, altitude and speed as ints.
				if (type == 0) {
					int v = dis2.readShort();
					int time = dis2.readInt();
					int x = dis2.readInt();
					int y = dis2.readInt();
					int alt = dis2.readInt();
					int spd = dis2.readInt();
					TrackPoint tp = new TrackPoint(x, y, kind);
					tp.elevation = alt;
					tp.time = time;
					tp.speed = spd;
					points.addElement(tp);

					// following points are stored as deltas
					while (dis2.available() > 7) {
						int dt = (dis2.readByte() & 0xFF);
						int dx = dis2.readShort();
						int dy = dis2.readShort();
						int da = dis2.readShort();
						int ds = dis2.readByte();
						x += dx;
						y += dy;
						time += dt;
						alt += da;
						spd += ds;
						tp = new TrackPoint(x, y, kind);
						tp.elevation = alt;
						tp.time = time;
						tp.speed = spd;
						points.addElement(tp);
					}
				} else if (type == 1) {
					int v = dis2.readShort();
					int time = dis2.readInt();
					int x = dis2.readInt();
					int y = dis2.readInt();
					GpsWaypoint wpt = new GpsWaypoint(x, y, kind);
					wpt.time = time;
					wpt.elevation = dis2.readInt();
					wpt.speed = dis2.readInt();
					byte[] propBuff = null;
					byte[] imgBuff = null;
					String name = "";
					while (dis2.available() > 6) {
						int tag = dis2.readShort();
						int tagLen = dis2.readInt();
						if (tagLen < 0 || tagLen > dis2.available()) {
							throw new IOException("Invalid tag length");
						}
						byte[] arr = new byte[tagLen];
						dis2.read(arr);
						if (tag == 0) {
							name = new String(arr, "UTF-8");
						} else if (tag == 1) {
							imgBuff = arr;
						} else if (tag == 2) {
							propBuff = arr;
						}
					}
					// Applied after all tags are read; missing tags leave the name empty and the
					// buffers null.
					wpt.parseLine(name);
					wpt.loadProps(propBuff);
					wpt.setImage(imgBuff);
					points.addElement(wpt);
				} else if (type == 2) {
					int featLen = dis2.readInt();
					int ver = dis2.readShort();
					if (featLen < 2 || featLen - 2 > dis2.available()) {
						throw new IOException("Invalid feature length");
					}
					buf = new byte[featLen - 2];
					dis2.read(buf);
					JsonItem fr = new JsonItem();
					fr.parseBinary(buf);
					if (fr.size() > 0) {
						JsonItem feature = fr.getItemAt(0);
						if (cur == null) {
							cur = new Route();
							features.addElement(cur);
							cur.units = kind;
						}
						cur.setName(feature.getStringByKey("name"));
						cur.setDescription(feature.getStringByKey("description"));
					}
				} else if (type == 3) {
					if (cur == null) {
						cur = new Route();
						features.addElement(cur);
						cur.units = kind;
					}
					cur.hasStyles = true;
					short v0 = dis2.readShort();
					short v1 = dis2.readShort();
					int n = dis2.readUnsignedShort();
					int pt = 0;
					int time = dis2.readInt();
					byte hr = (byte) dis2.readUnsignedShort();
					pt++;
					byte prev = 0;
					boolean first = false;
					for (int i = 0; i < points.size(); i++) {
						TrackPoint tp = (TrackPoint) points.elementAt(i);
						if (tp.time == time) {
							first = true;
							tp.radio = hr;
							prev = hr;
							if (pt < n) {
								time = dis2.readInt();
								hr = (byte) dis2.readUnsignedShort();
								pt++;
							}
						} else if (first) {
							tp.radio = prev;
						}
					}
				} else if (type == 4) {
					if (points.size() > 0) {
						if (GameApp.getIntSetting("TDM", 0)  == 0) {
							LineSimplifier simpl = new LineSimplifier();
							simpl.simplify(points, 2);
						}
						if (cur == null) {
							cur = new Route();
							features.addElement(cur);
							cur.units = kind;
						}
						cur.setPoints(points, 0, kind);
						points.removeAllElements();
					}
				} else if (type == 5) {
					int v = dis2.readShort();
					int time = dis2.readInt();
					int x = dis2.readInt();
					int y = dis2.readInt();
					GpsWaypoint wpt = new GpsWaypoint(x, y, kind);
					wpt.time = time;
					wpt.elevation = dis2.readInt();
					wpt.speed = dis2.readInt();
					byte[] propBuff = null;
					byte[] imgBuff = null;
					String name = "";
					while (dis2.available() > 6) {
						int tag = dis2.readShort();
						int tagLen = dis2.readInt();
						if (tagLen < 0 || tagLen > dis2.available()) {
							throw new IOException("Invalid tag length");
						}
						byte[] arr = new byte[tagLen];
						dis2.read(arr);
						if (tag == 0) {
							name = new String(arr, "UTF-8");
						} else if (tag == 1) {
							imgBuff = arr;
						} else if (tag == 2) {
							propBuff = arr;
						}
					}
					wpt.parseLine(name);
					wpt.loadProps(propBuff);
					wpt.setImage(imgBuff);
					features.addElement(wpt);
				} else if (type == 6) {
					int featLen = len;
					int ver = dis2.readShort();
					if (featLen < 2 || featLen - 2 > dis2.available()) {
						throw new IOException("Invalid feature length");
					}
					buf = new byte[featLen - 2];
					dis2.read(buf);
					JsonItem fr = new JsonItem();
					fr.parseBinary(buf);
					if (fr.size() > 0) {
						JsonItem feature = fr.getItemAt(0);
						name = feature.getStringByKey("name");
						description = feature.getStringByKey("description");
					}
				} else if (type == 8) {
					JsonItem tr = new JsonItem();
					tr.parseBinary(buf);
					parseGeoms(tr);
				} else {
					// ignore other boxes
				}
				if (dis2 != null) {
					dis2.close();
				}
				if (bais2 != null) {
					bais2.close();
				}

			}
			// Points left over when the boxes run out are stored as a type 4 box would store them.
			if (points.size() > 0) {
				if (GameApp.getIntSetting("TDM", 0) == 0) {
					LineSimplifier simpl = new LineSimplifier();
					simpl.simplify(points, 2);
				}
				if (cur == null) {
					cur = new Route();
					features.addElement(cur);
					cur.units = kind;
				}
				cur.setPoints(points, 0, kind);
				points.removeAllElements();
			}

		} catch (Exception e) {
			GameApp.hookResume();
			return false;
		}
		return true;
	}

	/**
	 * Adds an overlay's data to the GeoFile
	 */
	public final void addFeature(MapOverlayItem parent) {
		// getData() is stored as returned; exporters write it only if it is a Route or a
		// GpsWaypoint.
		features.addElement(parent.getData());
	}

	/**
	 * Reads points and lines from the JSON geometry tree
	 */
	private void parseGeoms(JsonItem tr) {
		// A child keyed pt becomes a standalone point, converted with toRaw when toDisplay is
		// false. A child keyed ln becomes a Route with units 1, whose seg children are appended in
		// order. Errors are printed, and entries already added stay in features.
		try {
			int len = tr.size();
			for (int i = 0; i < len; i++) {
				JsonItem ft = tr.getItemAt(i);
				if (ft.key.equals("pt")) {
					TrackPoint wpt = TrackPoint.parseNode(ft);
					if (!wpt.toDisplay()) {
						wpt = wpt.toRaw();
					}
					features.addElement(wpt);
				} else if (ft.key.equals("ln")) {
					Route tp = new Route();
					tp.units = 1;
					features.addElement(tp);

					int len2 = ft.size();
					for (int j = 0; j < len2; j++) {
						JsonItem prop = ft.getItemAt(j);
						if ("name".equals(prop.key)) {
							tp.setName(prop.getString());
						} else if ("desc".equals(prop.key)) {
							tp.setDescription(prop.getString());
						} else if ("seg".equals(prop.key)) {
							int len3 = prop.size();
							for (int k = 0; k < len3; k++) {
								TrackPoint wpt = TrackPoint.parseNode(prop.getItemAt(k));
								tp.appendPoint(wpt);
							}
						}
					}
					tp.recomputeLengths();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exports this GeoFile in the internal binary format
	 */
	public final byte[] toBinary() {
		// Geometry is built first, as the tree parseGeoms reads back: one ln item per route with
		// optional name, desc and seg array, and one item per waypoint from advance().
		JsonItem geoms = new JsonItem(11, "geoms", null);
		for (int i = 0; i < features.size(); i++) {
			Object obj = features.elementAt(i);
			if (obj instanceof Route) {
				JsonItem ln = new JsonItem(11, "ln", null);
				geoms.addItem(ln);
				Route r = (Route) obj;
				if (r.getName() != null) {
					ln.putString("name", r.getName());
				}
				if (r.getDescription() != null) {
					ln.putString("desc", r.getDescription());
				}
				if (r.points.size() > 0) {
					JsonItem seg = ln.addArray("seg");
					TrackPoint tp;
					// A reversed route is walked from its last index down to 0, so points come out
					// in travel order. Null slots are skipped.
					int startIndex = r.reversed ? r.points.size() - 1 : 0;
					int endIndex = r.reversed ? 0 : r.points.size() - 1;
					boolean isNext = !r.reversed;
					for (int k = startIndex; isNext ? (k <= endIndex) : (k >= endIndex);k += isNext?1:-1) {
						tp = (TrackPoint) r.points.elementAt(k);
						if (tp != null) {
							seg.addItem(tp.advance());
						}
					}
				}
			} else if (obj instanceof GpsWaypoint) {
				GpsWaypoint p = (GpsWaypoint) obj;
				geoms.addItem(p.advance());
			}
		}
		byte[] jsonData = geoms.toBytes();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// The leading 1 makes parseBinary use the boxed layout with kind 1.
			dos.writeInt(1);
			// The name box is written only when the name or description is non-empty. An error
			// while building it goes to hookResume, and the geometry box is still written.
			if (name != null && !name.equals("") || (description != null && !description.equals(""))) {
				try {
					JsonItem jsonFeatures = new JsonItem(11, null, null);
					JsonItem ft = jsonFeatures.addEntry(11, null, null);
					if (name != null) {
						ft.putString("name", name);
					}
					if (description != null) {
						ft.putString("description", description);
					}

					byte[] fiBuff = jsonFeatures.toBytes();
					dos.writeShort(6);
					// The length covers the short 1 written next as well as the JSON, so 40 bytes
					// of JSON give 42.
					dos.writeInt(fiBuff.length + 2);
					dos.writeShort(1);
					dos.write(fiBuff);
				} catch (Exception e) {
					GameApp.hookResume();
				}
			}

			dos.writeShort(8);
			dos.writeInt(jsonData.length);
			dos.write(jsonData);


		} catch (Exception e) {
			e.printStackTrace();
		}
		// If an I/O error occurs, the bytes written before it are still returned.
		return baos.toByteArray();
	}

	/**
	 * Export this GeoFile to GPX format
	 */
	public final String toGpx() {
		// Routes become trk elements with one trkseg, and standalone waypoints become wpt, in
		// features order.
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<gpx>\n");
		for (int i = 0; i < features.size(); i++) {
			Object obj = features.elementAt(i);
			if (obj instanceof Route) {
				Route r = (Route) obj;
				sb.append("<trk>\n");
				if (r.getName() != null) {
					sb.append("<name>").append(Utils.escapeXml(r.getName())).append("</name>\n");
				}
				if (r.getDescription() != null) {
					sb.append("<desc>").append(Utils.escapeXml(r.getDescription())).append("</desc>\n");
				}
				if (r.getCount() > 0) {
					sb.append("<trkseg>\n");
					int startIndex = r.reversed ? r.points.size() - 1 : 0;
					int endIndex = r.reversed ? 0 : r.points.size() - 1;
					boolean isNext = !r.reversed;
					for (int k = startIndex; isNext ? (k <= endIndex) : (k >= endIndex);k += isNext?1:-1) {
						TrackPoint tp = (TrackPoint) r.points.elementAt(k);
						if (tp != null) {
							double x = tp.x;
							double y = tp.y;
							// Points not in state 1 are converted on a copy, so the stored point
							// keeps its state; lat is y and lon is x, each divided by 100000.
							if (tp.state != 1) {
								Waypoint w = tp.copy();
								w.changeState((byte) 1);
								x = w.x;
								y = w.y;
							}
							sb.append("<trkpt lat=\"" + (y / 100000.0) + "\" lon=\"" + (x / 100000.0) + "\">").append('\n');
							if (tp.elevation != 0) {
								sb.append("<ele>" + tp.elevation + "</ele>").append('\n');
							}
							if (tp.speed != 0) {
								// The stored speed is divided by 1000 on output.
								sb.append("<speed>" + (tp.speed / 1000.0) + "</speed>").append('\n');
							}
							// Points flagged by toDisplay are read as GpsWaypoint and get a name
							// and desc. An empty name is dropped. Several properties are joined as
							// key, separator, value, with the same separator between pairs, which
							// parseKml splits back; a single property writes only its value.
							if (tp.toDisplay()) {
								String name = ((GpsWaypoint) tp).name;
								if (name != null && name.equals("")) {
									name = null;
								}
								JsonItem props = ((GpsWaypoint) tp).props;
								String desc = null;
								if (props != null) {
									if (props.size() == 1) {
										JsonItem prop = props.getItemAt(0);
										desc = prop.getStringByKey("value");
									} else if (props.size() > 1) {
										desc = "";
										for (int k2 = 0; k2 < props.size(); k2++) {
											JsonItem prop = props.getItemAt(k2);
											String key = prop.getStringByKey("key");
											String val = prop.getStringByKey("value");
											desc += key + "|<=:=>|" + val;
											if (k2 != props.size() - 1) {
												desc += "|<=:=>|";
											}
										}
									}
								}
								if (name != null) {
									sb.append("<name>").append(Utils.escapeXml(name)).append("</name>\n");
								}
								if (desc != null) {
									sb.append("<desc>").append(Utils.escapeXml(desc)).append("</desc>\n");
								}
							}
							// A time of 0 means no time and writes no element.
							if (tp.time != 0) {
								sb.append("<time>" + Utils.formatIso8601(tp.time * 1000L) + "</time>").append('\n');
							}
							sb.append("</trkpt>\n");
						}
					}

					sb.append("</trkseg>\n");
				}
				sb.append("</trk>\n");
			} else if (obj instanceof GpsWaypoint) {
				// Standalone waypoints carry only position, elevation and name.
				GpsWaypoint wpt = (GpsWaypoint) obj;
				Waypoint p = wpt;
				if (wpt.state != 1) {
					p = wpt.copy();
					p.changeState((byte) 1);
				}
				sb.append("<wpt lat=\"" + (p.y / 100000.0) + "\" lon=\"" + (p.x / 100000.0) + "\">" + "\n");
				if (wpt.elevation != 0) {
					sb.append("<ele>" + wpt.elevation + "</ele>\n");
				}
				if (wpt.name != null) {
					sb.append("<name>" + Utils.escapeXml(wpt.name) + "</name>\n");
				}
				sb.append("</wpt>\n");
			}
		}
		sb.append("</gpx>\n");
		return sb.toString();
	}

	/**
	 * Export this GeoFile to KML format
	 */
	public final String toKml() {
		// Writes one Folder holding the document name and description, a styled LineString
		// placemark per route, then one Point placemark per waypoint.
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n<Folder>\n");
		if (name != null) {
			sb.append("<name>").append(Utils.escapeXml(name)).append("</name>\n");
		}
		if (description != null) {
			sb.append("<description>").append(Utils.escapeXml(description)).append("</description>\n");
		}
		Vector pmarks = new Vector();
		for (int i = 0; i < features.size(); i++) {
			Object obj = features.elementAt(i);
			if (obj instanceof Route) {
				Route r = (Route) obj;
				sb.append("<Placemark> <Style><LineStyle><color>ff0000ff</color><width>2</width></LineStyle></Style>");
				if (r.getName() != null) {
					sb.append("<name>").append(Utils.escapeXml(r.getName())).append("</name>");
				}
				if (r.getDescription() != null) {
					sb.append("<description>").append(Utils.escapeXml(r.getDescription())).append("</description>");
				}
				if (r.getCount() > 0) {
					sb.append("<LineString><coordinates>");
					int startIndex = r.reversed ? r.points.size() - 1 : 0;
					int endIndex = r.reversed ? 0 : r.points.size() - 1;
					boolean isNext = !r.reversed;
					for (int k = startIndex; isNext ? (k <= endIndex) : (k >= endIndex);k += isNext?1:-1) {
						TrackPoint tp = (TrackPoint) r.points.elementAt(k);
						if (tp != null) {
							if (tp.toDisplay()) {
								// Waypoints embedded in a route are collected here and written
								// after all routes together with the standalone ones, so each also
								// appears as its own placemark.
								pmarks.addElement(tp);
							}
							double x = tp.x;
							double y = tp.y;
							if (tp.state != 1) {
								Waypoint w = tp.copy();
								w.changeState((byte) 1);
								x = w.x;
								y = w.y;
							}
							// KML order is lon,lat, with elevation appended only when non-zero;
							// tuples are separated by spaces, which parseKml splits on.
							sb.append("" + (x / 100000.0) + "," + (y / 100000.0) + (tp.elevation == 0 ? "" : "," + tp.elevation) + " ");
						}
					}
					sb.append("</coordinates></LineString>");
				}
				sb.append("</Placemark>\n");
			} else if (obj instanceof GpsWaypoint) {
				pmarks.addElement(obj);
			}
		}
		for (int i = 0; i < pmarks.size(); i++) {
			GpsWaypoint wpt = (GpsWaypoint) pmarks.elementAt(i);
			Waypoint wp = wpt;
			if (wpt.kind != 1) {
				wp = wpt.copy();
				wp.changeState((byte) 1);
			}
			double x = wp.x;
			double y = wp.y;
			int elev = wpt.elevation;
			String name = null;
			String desc = null;
			// Only toDisplay waypoints get a name and description; others are written as bare
			// points.
			if (wpt.toDisplay()) {
				name = wpt.name;
				JsonItem props = wpt.props;
				if (props != null) {
					if (props.size() == 1) {
						JsonItem prop = props.getItemAt(0);
						desc = prop.getStringByKey("value");
					} else if (props.size() > 1) {
						desc = "";
						for (int k2 = 0; k2 < props.size(); k2++) {
							JsonItem prop = props.getItemAt(k2);
							String key = prop.getStringByKey("key");
							String val = prop.getStringByKey("value");
							desc += key + "|<=:=>|" + val;
							if (k2 != props.size() - 1) {
								desc += "|<=:=>|";
							}
				        }
					}
				}
			}
			sb.append("<Placemark>");
			// A TimeStamp is written only for a non-zero time, using the same
			// seconds-to-milliseconds conversion as toGpx.
			if (wpt.time != 0) {
				sb.append("<TimeStamp>");
				sb.append("<when>").append(Utils.formatIso8601(wpt.time * 1000L)).append("</when>");
				sb.append("</TimeStamp>");
			}

			if (name != null) {
				sb.append("<name>").append(Utils.escapeXml(name)).append("</name>");
			}

			if (desc != null) {
				sb.append("<description>").append(Utils.escapeXml(desc)).append("</description>");
			}
			sb.append("<Point><coordinates>");
			sb.append("" + (x / 100000.0) + "," + (y / 100000.0) + (elev == 0 ? "" : "," + elev) + " ");
			sb.append("</coordinates></Point>");
			sb.append("</Placemark>\n");
		}
		sb.append("</Folder>\n</Document>\n</kml>");
		return sb.toString();
	}
}
