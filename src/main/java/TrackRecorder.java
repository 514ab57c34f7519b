/*
 * Records GPS fixes into the track file tracks/<name>.ltt. start must run first: it creates the
 * in-memory buffer and, for an empty file, writes an int 1 header. onGpsUpdate chooses which fixes
 * become points, and recordPoint encodes them into the buffer as absolute or delta records and
 * adds them to the matching map layer. flush appends buffered data to the file as a typed,
 * length-prefixed block under GameApp's lock. Radio-state changes accumulate separately and are
 * written as a type 3 block by flush(3).
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class TrackRecorder implements Item {
	public final void onPosition(double latitude, double longitude) {
		return;
	}

	/**
	 * Position, time, altitude slot and speed of the last recorded point; delta records are
	 * computed against these values.
	 */
	int lastGridX = 0;
	int lastGridY = 0;
	private int lastSampleTime = 0;
	private int lastAltitude = 0;
	private int lastSpeed = 0;
	String pendingMarker = null;
	ByteArrayOutputStream buffer = null;
	DataOutputStream out = null;
	String fileName = null;
	IntPoint lastPoint = null;
	/**
	 * Six ints {time, x, y, speed, state, radio}: the sample that, together with lastPoint,
	 * defines the line that new fixes are tested against.
	 */
	private int[] lastSample = null;
	/**
	 * Candidate points not yet written; markers holds {time, radio} pairs.
	 */
	Vector samples = new Vector();
	Vector markers = new Vector();

	public final boolean start(String mapName) {
		fileName = mapName;
		FileStorage tabFile;
		// On failure the user is told to create the tracks directory and false is returned.
		if (!(tabFile = GameApp.createBuffer()).open(new StringBuffer().append("tracks/").append(fileName)
				.append(".ltt").toString())) {
			tabFile.closeFile();
			Utils.showMessage("请先在缓存目录下建立 tracks 目录！");
			return false;
		}
		GameApp.getNetwork().drawItemFocus(this, 1);
		buffer = new ByteArrayOutputStream(1032);
		out = new DataOutputStream(buffer);
		samples.removeAllElements();
		if (tabFile.size() == 0) {
			try {
				out.writeInt(1);
				byte[] heightData = buffer.toByteArray();
				tabFile.writeBytes(heightData, 0, heightData.length);
				buffer.reset();
			}
			catch (Exception exception) {
				GameApp.hookResume();
			}
		}
		tabFile.closeFile();
		return true;
	}

	public final void onGpsUpdate(int status, int mapY, int mapX, int mapState, int speed, int course) {
		int sampleTime = (int) (GameApp.startMillis / 1000L);
		if (mode == 1) {
			// In mode 1 a fix is recorded once its Manhattan distance from the last recorded point
			// reaches 4, e.g. moving from (100,100) to (102,102).
			if (Math.abs(mapX - lastGridX) + Math.abs(mapY - lastGridY) >= 4) {
				recordPoint(sampleTime, mapX, mapY, speed, mapState, GameApp.soundSettings.getState());
				lastSample = null;
			}
		} else {
			boolean significant = true;
			if (pendingMarker == null && lastPoint != null) {
				// Points close to the current line are buffered; only the farthest one is kept
				if (sampleTime - lastSampleTime < 180
						&& (lastSample == null
								|| Utils.distanceToLine(mapX, mapY, lastPoint.x, lastPoint.y,
										lastSample[1], lastSample[2]) < 3))
					significant = false;
				// A fix is buffered while fewer than 180 s have passed since the last recorded
				// point and either no line exists yet or the fix lies within 3 of it; the first
				// buffered fix then becomes lastSample.
				if (!significant) {
					int[] point = new int[6];
					point[0] = sampleTime;
					point[1] = mapX;
					point[2] = mapY;
					point[3] = speed;
					point[4] = mapState;
					point[5] = GameApp.soundSettings.getState();
					samples.addElement(point);
					if (lastSample == null)
						lastSample = (int[]) samples.elementAt(0);
				} else {
					// On a significant fix, the buffered candidate farthest from the line from
					// lastPoint to the fix is recorded if it is at least 2 away, and kept
					// otherwise. The fix itself is buffered as the new lastSample rather than
					// recorded.
					if (samples.size() > 0) {
						int maxDist = -1;
						int nearestIndex = -1;
						int[] nearSample;
						nearSample = null;
						for (int stacIdx = 0; stacIdx < samples.size(); stacIdx++) {
							int[] testS = (int[]) samples.elementAt(stacIdx);
							int distX = Utils.distanceToLine(testS[1], testS[2], lastPoint.x,
									lastPoint.y, mapX, mapY);
							if (distX > maxDist) {
								nearestIndex = stacIdx;
								maxDist = distX;
							}
						}
						nearSample = (int[]) samples.elementAt(nearestIndex);
						samples.removeAllElements();
						if (maxDist >= 2)
							recordPoint(nearSample[0], nearSample[1], nearSample[2], nearSample[3],
									nearSample[4], nearSample[5]);
						else
							samples.addElement(nearSample);
						int[] newSample = new int[6];
						newSample[0] = sampleTime;
						newSample[1] = mapX;
						newSample[2] = mapY;
						newSample[3] = speed;
						newSample[4] = mapState;
						newSample[5] = GameApp.soundSettings.getState();
						samples.addElement(newSample);
						lastSample = newSample;
						return;
					}
					recordPoint(sampleTime, mapX, mapY, speed, mapState, GameApp.soundSettings.getState());
					lastSample = null;
				}
			} else {
				// Reached when a marker is pending or nothing has been recorded yet; the candidate
				// buffer is dropped.
				recordPoint(sampleTime, mapX, mapY, speed, mapState, GameApp.soundSettings.getState());
				lastSample = null;
				samples.removeAllElements();
			}
		}
	}

	/**
	 * Block types 0 and 1 write a short type and an int length, then the buffered bytes; type 3
	 * writes the marker table; any other type, or an empty buffer, writes nothing.
	 */
	final void flush(int blockType) {
		if (blockType == 3) {
			if (markers.size() > 0) {
				GameApp.acquireLock();
				FileStorage popup;
				if (!(popup = GameApp.createBuffer()).open(new StringBuffer().append("tracks/").append(fileName)
						.append(".ltt").toString())) {
					GameApp.showMessage("写轨迹数据失败！");
					GameApp.releaseLock();
					return;
				}
				popup.skip(popup.size());
				try {
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream(6);
					DataOutputStream dataStream;
					(dataStream = new DataOutputStream(byteStream)).writeShort(blockType);
					// The length counts the three shorts plus six bytes per marker, e.g. 2 markers
					// give 18.
					dataStream.writeInt(markers.size() * 6 + 6);
					dataStream.writeShort(1);
					dataStream.writeShort(0);
					dataStream.writeShort(markers.size());
					for (int index = 0; index < markers.size(); index++) {
						int[] marker = (int[]) markers.elementAt(index);
						dataStream.writeInt(marker[0]);
						dataStream.writeShort(marker[1]);
					}
					byte[] data = byteStream.toByteArray();
					popup.writeBytes(data, 0, data.length);
					dataStream.close();
					byteStream.close();
				}
				catch (Exception exception) {
					GameApp.hookResume();
				}
				popup.closeFile();
				GameApp.releaseLock();
			}
		} else if ((blockType == 0 || blockType == 1) && buffer.size() > 0) {
			GameApp.acquireLock();
			FileStorage popup;
			if (!(popup = GameApp.createBuffer()).open(new StringBuffer().append("tracks/").append(fileName)
					.append(".ltt").toString())) {
				GameApp.showMessage("写轨迹数据失败！");
				GameApp.releaseLock();
				return;
			}
			popup.skip(popup.size());
			byte[] data = buffer.toByteArray();
			// The buffer is emptied before the write, so its bytes are dropped even if writing
			// fails.
			buffer.reset();
			try {
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream(6);
				DataOutputStream dataStream;
				(dataStream = new DataOutputStream(byteStream)).writeShort(blockType);
				dataStream.writeInt(data.length);
				byte[] header = byteStream.toByteArray();
				popup.writeBytes(header, 0, header.length);
				popup.writeBytes(data, 0, data.length);
				dataStream.close();
				byteStream.close();
			}
			catch (Exception exception) {
				GameApp.hookResume();
			}
			popup.closeFile();
			GameApp.releaseLock();
		}
	}

	/**
	 * Read from setting "TRM" with default 0; the value 1 selects distance-only recording.
	 */
	int mode = GameApp.getIntSetting("TRM", 0);

	final void recordPoint(int time, int x, int y, int speed, int altitude, int radio) {
		if (lastPoint == null)
			lastPoint = new IntPoint(x, y);
		else {
			lastPoint.x = x;
			lastPoint.y = y;
		}
		// A marker is added when the radio value differs from the last marker's, or for the first
		// nonzero value; e.g. radios 0, 2, 2, 0 produce markers for 2 and then 0.
		if (radio != 0 || markers.size() != 0) {
			if (markers.size() > 0) {
				int[] last = (int[]) markers.lastElement();
				if (radio != last[1]) {
					int[] marker = new int[2];
					marker[0] = time;
					marker[1] = radio;
					markers.addElement(marker);
				}
			} else {
				int[] marker;
				(marker = new int[2])[0] = time;
				marker[1] = radio;
				markers.addElement(marker);
			}
		}
		MapLayer layer = GameApp.getItemList().itemAt(fileName.hashCode(), 0);
		Waypoint waypoint = new Waypoint(x, y, (byte) 1);
		if (layer != null) {
			TrackPoint p;
			(p = layer.addItem(-1, pendingMarker, time, speed, altitude, waypoint)).radio = (byte) radio;
		}
		// Close, unmarked points are stored as deltas from the previous one
		if (buffer.size() != 0 && time - lastSampleTime < 256 && pendingMarker == null
				&& buffer.size() <= 256) {
			// A delta record is 8 bytes. Deltas are written only while the buffer holds at most
			// 256 bytes, so a block holds one 22-byte absolute record plus up to 30 deltas (262
			// bytes). Time gaps up to 255 s fit the single byte.
			try {
				out.writeByte(time - lastSampleTime);
				out.writeShort(x - lastGridX);
				out.writeShort(y - lastGridY);
				out.writeShort(altitude - lastAltitude);
				out.writeByte(speed - lastSpeed);
				if (buffer.size() > 1024)
					flush(0);
			}
			catch (Exception exception) {
				GameApp.hookResume();
			}
		} else {
			// Otherwise the current block is flushed as type 0 and a new block begins with a
			// 22-byte absolute record.
			flush(0);
			if (pendingMarker != null) {
				try {
					out.writeShort(1);
					out.writeInt(time);
					out.writeInt(x);
					out.writeInt(y);
					out.writeInt(altitude);
					out.writeInt(speed);
					out.writeShort(0);
					// A marker goes out as its own type 1 block: the absolute record, a zero
					// short, then an int length followed by the UTF-8 bytes of the marker text.
					byte[] markerBytes = pendingMarker.getBytes("UTF-8");
					out.writeInt(markerBytes.length);
					out.write(markerBytes);
					pendingMarker = null;
					flush(1);
				}
				catch (Exception exception) {
					GameApp.hookResume();
				}
			} else {
				try {
					out.writeShort(1);
					out.writeInt(time);
					out.writeInt(x);
					out.writeInt(y);
					out.writeInt(altitude);
					out.writeInt(speed);
				}
				catch (Exception exception) {
					GameApp.hookResume();
				}
			}
		}
		// These values become the base for the next delta record and for mode 1's distance test.
		lastSampleTime = time;
		lastGridX = x;
		lastGridY = y;
		lastAltitude = altitude;
		lastSpeed = speed;
	}
}
