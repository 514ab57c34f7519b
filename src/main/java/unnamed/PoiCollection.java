/*
 * Holds the points of interest for one map area, loaded from a record file in the cache directory
 * and refreshed from the server. getEntries switches area, reloads the file and asks for an
 * update. onResponse replaces the file with the server's packed records and reloads it, and total
 * carries the file's count into the next request.
 */
package unnamed;

import java.util.Vector;

public final class PoiCollection implements NetworkListener {
	/**
	 * Current area; it is -1 until getEntries is first called, and any value of 0 or less makes
	 * loadFromStore return without loading.
	 */
	public int areaId = -1;
	public Vector entries = null;
	public int total = 0;

	public final Vector getEntries(int area) {
		// Switching area clears entries, loads whatever the file already holds and then asks the
		// server for a newer set.
		if (area != areaId) {
			areaId = area;
			entries = null;

			loadFromStore();
			requestUpdate();
		}
		if (entries == null) {
			loadFromStore();
		}
		return entries;
	}

	public final void requestUpdate() {
		// Requests go out only while the map canvas is on screen, a network is present and
		// UPDATE_INFO_POINTS is 1; the area id and current total are sent as two rsargs
		// parameters.
		if (AppController.canvas != AppController.currentScreen()) {
			return;
		}

		int areaId = this.areaId;

		if (AppController.hasNetwork()) {
			if ((StoreData.getIntOrDefault("UPDATE_INFO_POINTS", 0) == 1)) {
				String url = ServerUrls.getInfoPointBlockUrl()
						+ "rsargs[]=" + areaId + "&" + "rsargs[]=" + total;
				HttpRequest request = new HttpRequest(0L, url,
						0, this);
				AppController.submitRequest(request);
			}
		}
	}

	private boolean loadFromStore() {

		if (areaId <= 0) {
			return true;
		}

		// area id holds the block x in the high 16 bits and y in the low 16 bits
		int tmp = areaId;
		// For example, areaId 196615 gives x 3 and y 7, so a record with offsets 1200 and 500
		// lands at (31200, 70500).
		int y = tmp & 65535;
		int x = tmp >> 16;

		RecordFile cacheFile = ImageCacheUtil.getCacheDirectory();

		Vector entries2 = new Vector();

		String cacheFileName = String.valueOf(tmp);
		boolean opened = cacheFile.open(cacheFileName);

		if (opened) {
			byte[] record;
			while ((record = cacheFile.readRecord()) != null) {
				CameraEntry entry = new CameraEntry();
				entry.id = CommonUtils.readBigEndianInt(record, 0);
				int tempX = CommonUtils.readBigEndianShort(record, 4);
				int tempY = CommonUtils.readBigEndianShort(record, 6);
				entry.position = new TransformPoint(tempX + x * 10000, tempY + y
						* 10000);

				byte zoom = AppController.getZoomBar().getZoomLevel();
				// If a position fails transitionChecked, the load stops and returns false, leaving
				// entries and total unchanged.
				if (!entry.position.transitionChecked(zoom, false)) {
					cacheFile.close();
					return false;
				}
				// Record layout: bytes 0-3 hold the id, bytes 4-7 the two offsets, byte 8 the
				// kind, byte 9 the flags and byte 10 the heading in 256ths of a turn, so 64 gives
				// 90 degrees.
				entry.kind = record[8] & 0xFF;
				entry.flags = record[9] & 0xFF;
				entry.heading = ((record[10] & 0xFF) * 360) / 256;
				entry.distance = Integer.MAX_VALUE;
				entries2.addElement(entry);
			}
		}

		total = cacheFile.getTag();
		entries = entries2;
		cacheFile.close();
		((GameView) AppController.canvas).requestRepaint();

		return true;
	}

	public final void onResponse(HttpRequest request) {
		if (request.success) {
			try {
				Vector values = CommonUtils.parseByteArrayList(request.data);

				int recordCount = Integer.parseInt(new String(
						(byte[]) values.elementAt(0), "UTF-8"));

				// values[0] is the record count; a negative count leaves the existing file
				// untouched.
				if (recordCount < 0) {
					return;
				}

				// success
				RecordFile cacheFile = ImageCacheUtil.getCacheDirectory();
				String cacheFileName = String.valueOf(areaId);

				cacheFile.delete(cacheFileName);

				// A zero count deletes the file and writes nothing; otherwise values[1] goes to
				// create with a 12-byte record size, and values[2] is split into that many 12-byte
				// records.
				if (recordCount > 0) {
					int total = Integer.parseInt(new String(
							(byte[]) values.elementAt(1), "UTF-8"));
					byte[] packed = (byte[]) values.elementAt(2);

					cacheFile.create(cacheFileName, total, 12, 0);

					for (int i = 0; i < recordCount; i++) {
						cacheFile.writeRecord(packed, 12 * i, 12);
					}

					cacheFile.close();
				}
				cacheFile.close();
				loadFromStore();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
