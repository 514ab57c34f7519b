/*
 * Reads NMEA sentences from a GPS data source, keeps the latest fix, and pushes changes to
 * registered listeners and a track layer on the map. `start` opens the device on a new thread, and
 * once opened the object is registered as a job whose `refresh` both polls the stream and
 * publishes fixes. Parsing fills `session.requestBuffer`, while `refresh` compares it with
 * `session.responseBuffer` to detect a new fix and copies it over. Sentence parsing writes under a
 * lock on `requestBuffer`, and `fillFix` takes a snapshot under the same lock. If no new fix
 * arrives for 30 seconds on most platforms, the device is stopped and a KeepAliveTask is
 * scheduled.
 */
package unnamed;

import java.util.Vector;

public final class GpsManager implements Navigable, Runnable, Refreshable {
	/**
	 * Non-null exactly while a device is open; `isRunning` and most methods key off it.
	 */
	public RequestState session = null;

	public Vector    listeners = null;
	public Vector    stateListeners = null;

	/**
	 * When set, GSA/GSV sentences are parsed into 32 per-satellite slots.
	 */
	public  boolean   satelliteEnabled = false;

	public boolean   ggaEnabled = true;

	/**
	 * Time of the last new fix in milliseconds; 0 means none yet, which disables the 30-second
	 * timeout.
	 */
	public long 	  lastFixTime = 0L;

	/**
	 * Map layer that collects fix points while the device is open; it is created in `openDevice`
	 * and removed in `stop`.
	 */
	public GpsLayer  track = null;

	public final boolean isValid() {
		return session != null ?session.requestBuffer.valid : false;
	}

	public final GpsLayer getTrack() { return track; }

	public final boolean isRunning() {
		return session != null;
	}

	public final void start()
	{
		if(isRunning())
			return;

		// The device is opened off the calling thread, since opening may show forms or block on
		// the connection.
		new Thread(this).start();
	}

	private boolean openDevice()
	{
		try
		{
			DataSource ds = null;
			int type;
			// With no saved device type, the connection form is shown so the user can choose one,
			// and opening is abandoned.
			String t = Prefs.getString("gps_device_type");
			if ( t == null )
			{
				AppContext.pushScreen(new GpsConnectionForm());
				return false;
			}

			type = Integer.parseInt(t);
			// Types 0, 3 and 4 read from a named device id. Types 1 and 2 load their source class
			// by name and report lack of support if it cannot be loaded.
			switch(type)
			{
				case 0:
				case 3:
				case 4:
				{
					String device = Prefs.getString("gps_device_id");
					if( device == null || "".equals(device) )
					{
						AppContext.pushScreen(new GpsConnectionForm());
						return false;
					}

					ds = new StreamReader(device);
					break;
				}

				case 1:
				{
					try
					{
						Class clazz = Class.forName("dw");
						if ( clazz == null)
						{
							DialogUtil.showTipAndWait("不支持该项功能！");
							break;
						}

						ds = (DataSource)clazz.newInstance();
					}
					catch(Exception e)
					{
						DialogUtil.showTipAndWait("不支持该项功能！");
					}
					break;
				}

				case 2: // file stream
				{
					try
					{
						Class clazz = Class.forName("maps.manufacturer.FileGpsStream");
						if ( clazz == null)
						{
							DialogUtil.showTipAndWait("不支持该项功能！");
							break;
						}

						ds = (DataSource)clazz.newInstance();
					}
					catch(Exception e)
					{
						DialogUtil.showTipAndWait("不支持该项功能！");
					}
					break;
				}
			}
			
			if ( ds == null )
				return false;

			session = new RequestState();
			session.connection = ds;

			// A source that did not connect is closed and the session dropped, so `isRunning`
			// stays false.
			if(!session.connection.isConnected())
			{
				session.connection.close();
				session = null;
				return false;
			}

			AppContext.addJob(this);

			if(satelliteEnabled)
				setSatelliteMode(true);

			// A ready source delivers data to `requestBuffer` through its listener. Setting
			// `finished` stops `refresh` from polling `readStreamData`.
			if(session.connection.isReady())
			{
				session.connection.setListener(session.requestBuffer);
				session.finished = true;
			}

			AppContext.getZoomBar().setGpsEnabled(true);
			AppContext.refreshCanvas();
			lastFixTime = 0L;
			// The track starts at the current map center.
			track = new GpsLayer(AppContext.getZoomBar().getCenter());
			AppContext.getZoomBar().addLayer(track);
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			DialogUtil.showTipAndWait(e.toString());
			stop();
			(new StringBuffer("Open GPS ")).append(e.toString()).toString();
		}

		return false;
	}

	public final void stop()
	{
		if(session != null)
		{
			// Closes the connection before clearing state. The GPS flag on the map is cleared even
			// when nothing was open.
			session.connection.close();
			session = null;
			AppContext.getZoomBar().removeLayer(track);
			track = null;
			AppContext.removeJob(this);
		}

		AppContext.getZoomBar().setGpsEnabled(false);
		AppContext.refreshCanvas();
	}

	public final void setSatelliteMode(boolean b)
	{
		satelliteEnabled = b;
		if(session != null)
		{
			if(b)
			{
				// One slot per satellite number 1 to 32, indexed by number minus one.
				session.parts = new ViewState[32];
				for(int i = 0; i < session.parts.length; i++)
					session.parts[i] = new ViewState();

			} else
			{
				// `keepAlive` is false, so `copySatellites` copies nothing until a full GSV cycle
				// completes again.
				session.keepAlive = false;
				if(session.parts != null)
				{
					for(int i = 0; i < session.parts.length; i++)
						session.parts[i] = null;

				}
				session.parts = null;
			}
		}
	}

	public final void copySatellites(ViewState svpages[])
	{
		// Copies only after the last GSV message of a cycle has been seen, so callers never get a
		// half-updated set.
		if(!satelliteEnabled || !session.keepAlive)
			return;
		int i;
		for(i = 0; i < svpages.length; i++)
			svpages[i].dirty = false;

		// Compacts the dirty slots to the front of `svpages`; later entries keep `dirty` false
		// from the loop above.
		i = 0;
		for(int j = 0; j < 32 && j < session.parts.length; j++)
            if(session.parts[j].dirty)
			{
				svpages[i].dirty = true;
				svpages[i].loaded = session.parts[j].loaded;
                svpages[i].scrollX = session.parts[j].scrollX;
				svpages[i].scrollY = session.parts[j].scrollY;
				svpages[i].pageIndex = session.parts[j].pageIndex;
				i++;
			}

	}

	public final void refresh()
	{
		// The stream is polled here as well, so every job tick first reads and parses any new
		// bytes.
		if(!isRunning()) return;
		ensureStreamReady();
		boolean hasPosition = false;
		boolean hasBounds = false;
		Event incoming = session.requestBuffer;
		Event stored = session.responseBuffer;
		long curTime = System.currentTimeMillis();

		// The timeout does not apply on platforms whose name starts with the shown prefix.
		if(lastFixTime > 0L && curTime - lastFixTime > 30000L
			&& !AppContext.getPlatform().startsWith("Palm"))
		{
			stop();
			AppContext.getTimer().schedule(new KeepAliveTask(), 5000L);
			return;
		}

		// A changed packed time means the parser stored a new RMC fix since the last copy.
		if(incoming.time != stored.time)
		{
			lastFixTime = curTime;

			// Altitude-type listeners are notified only when satellite count, accuracy or altitude
			// actually changed.
			if(listeners != null
				&& (stored.reserved != incoming.reserved
				|| stored.accuracy != incoming.accuracy
				|| stored.altitude != incoming.altitude))
				hasPosition = true;

			// A zero latitude or longitude is treated as no position yet, so bounds listeners and
			// the track are skipped.
			if(stateListeners != null
				&& incoming.latitude != 0.0D && incoming.longitude != 0.0D)
					hasBounds = true;

			stored.course = incoming.course;
			stored.accuracy = incoming.accuracy;
			stored.altitude = incoming.altitude;
			stored.latitude = incoming.latitude;
			stored.longitude = incoming.longitude;
			stored.speed = incoming.speed;
			stored.reserved = incoming.reserved;
			stored.time = incoming.time;
		}
		if(hasPosition)

			for(int i = 0; i < listeners.size(); i++)
				((PositionListener)listeners.elementAt(i)).onPosition(stored.reserved, stored.altitude);

		if(hasBounds)
		{

			// Coordinates are passed as integers in units of 1e-5 degree; for example 39.88539
			// becomes 3988539.
			for(int j = 0; j < stateListeners.size(); j++)
				((PositionListener)stateListeners.elementAt(j)).onBounds(stored.time, (int)(stored.latitude * 100000D), (int)(stored.longitude * 100000D), stored.altitude, (int)stored.speed, (int)stored.course);


			// GeoPoint receives longitude first, then latitude.
			if(track != null)
				track.addPoint(new GeoPoint((int)(stored.longitude * 100000D), (int)(stored.latitude * 100000D), (byte)1));
		}
	}

	public final void execute()
	{
		if(isRunning())
		{
			// Sets `cancelled`, which makes `readStreamData` return without reading, then drops
			// both listener lists.
			session.cancelled = true;
		}

		if(listeners != null)
		{
			listeners.removeAllElements();
			listeners = null;
		}

		if(stateListeners != null)
		{
			stateListeners.removeAllElements();
			stateListeners = null;
		}
	}


	/**
	 * Dispatches each complete '$'…LF sentence by the three type letters after the talker id. Any
	 * trailing partial sentence is moved to the buffer start, and its length is returned so the
	 * next read appends after it.
	 */
	private int parseNmeaBuffer(byte[] buffer, int len)
	{
		int cmd_start = -1;
		int cmd_end = -1;
		for(int i=0; i < len; i++)
		{
			switch(buffer[i])
			{
				case 10: // LF
				{
					cmd_end = i;

					// no sentence start seen yet
					if(cmd_start == -1)
						break;

					// The byte values are ASCII letters, compared at offsets 3 to 5 from '$', so
					// "$GPGGA" matches at G, G, A.
					if(buffer[cmd_start + 3] == 71
						&& buffer[cmd_start + 4] == 71
						&& buffer[cmd_start + 5] == 65)
					{
							//GGA
							if (ggaEnabled)
								parseGga(new String(buffer, cmd_start, cmd_end - cmd_start));
					}
					else
					if(buffer[cmd_start + 3] == 82
						&& buffer[cmd_start + 4] == 77
						&& buffer[cmd_start + 5] == 67)
					{
						//RMC
						parseRmc(new String(buffer, cmd_start, cmd_end - cmd_start));
					}
					else
					if(buffer[cmd_start + 3] == 71
								&& buffer[cmd_start + 4] == 83
								&& buffer[cmd_start + 5] == 65)
					{
						//GSA
						if(satelliteEnabled)
							parseGsa(new String(buffer, cmd_start, cmd_end - cmd_start));
					}
					else
					if(buffer[cmd_start + 3] == 71
					 		   && buffer[cmd_start + 4] == 83
					 		   && buffer[cmd_start + 5] == 86)
					{
						//GSV
						if(satelliteEnabled)
							parseGsv(new String(buffer, cmd_start, cmd_end - cmd_start));
					}

					// end processing sentence
					cmd_start = -1;
					break;
				}

				case 36: // $
				{
					cmd_start = i;
					break;
				}
			}
		}
			
		// arrange the buffer
		if(cmd_end < cmd_start)
		{
			// The last '$' comes after the last LF, so a sentence is incomplete. For example, with
			// len 50, the last LF at 30 and '$' at 32, 18 bytes are kept and 18 is returned.
			// Otherwise 0 is returned and leftover bytes are dropped.
			System.arraycopy(buffer, cmd_start, buffer, 0, len-cmd_start);
			return len - cmd_start;
		}

		return 0;
	}

	private void readStreamData()
	{
		try
		{
			// Fixed 1024-byte buffer; `retryCount` holds how many unparsed bytes from the previous
			// read sit at its start.
			if(session.data == null)
				session.data = new byte[1024];

			if(session.cancelled)
				return;

			if(session.connection == null)
				return;

			// The read goes after the carried-over bytes and never past the end of the buffer.
			session.statusCode = session.connection.read(session.data, session.retryCount, 1024 - session.retryCount);
			if(session.statusCode != 0)
			{
				session.retryCount += session.statusCode;
				// After parsing, `retryCount` becomes the length of the partial sentence kept for
				// the next read.
				session.retryCount = parseNmeaBuffer(session.data, session.retryCount);
				long curTime = System.currentTimeMillis();
				long lastDataTime = 0L;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(session != null)
				session.retryCount = 0;
			(new StringBuffer("doStreamData Exception:")).append(e.getMessage()).toString();
		}
	}

	private boolean parseGga(String sGga)
	{
		String elements[] = DialogUtil.splitByChar(sGga, ',');
		// In the NMEA GGA layout, field 7 is the satellites-in-use count, field 8 the horizontal
		// dilution and field 9 the altitude. Missing numbers default to 0.
		int reserved = DialogUtil.parseIntOrDefault(elements[7].trim(), 0);
		double accuracy = DialogUtil.parseDoubleOrDefault(elements[8].trim(), 0.0D);
		double height = DialogUtil.parseDoubleOrDefault(elements[9].trim(), 0.0D);
		int altitude = (int)height;

		synchronized (session.requestBuffer)
		{
			session.requestBuffer.altitude = altitude;
			session.requestBuffer.accuracy = accuracy;
			session.requestBuffer.reserved = reserved;
		}
		
		return true;
	}

	private void parseGsa(String gsaData)
	{
		// Every slot is cleared first, so only satellites listed in this GSA sentence stay marked
		// as used.
		for(int index = 0; index < 32; index++)
			session.parts[index].loaded = false;

		String gsa[] = DialogUtil.splitByChar(gsaData, ',');
		// GSA fields 3 to 14 hold up to twelve satellite numbers; values outside 1 to 32 are
		// ignored.
		for(int i = 3; i < 15; i++)
		{
			int prn = DialogUtil.parseIntOrDefault(gsa[i].trim(), 0);
			if(prn >= 1 && prn <= 32)
				session.parts[prn-1].loaded = true;
		}

	}

	private void parseGsv(String gsvData)
	{
		String gsv[] = DialogUtil.splitByChar(gsvData, ',');
		// Fields 1 and 2 give the total message count and this message's number within the cycle.
		int msgCount = DialogUtil.parseIntOrDefault(gsv[1].trim(), 0);
		int currentMsg = DialogUtil.parseIntOrDefault(gsv[2].trim(), 0);

		// The first message starts a new cycle: slots are cleared and copying is blocked until the
		// last message arrives.
		if(currentMsg == 1)
		{
			session.keepAlive = false;

			for(int i = 0; i < 32; i++)
				session.parts[i].dirty = false;

		}
		int satCount = DialogUtil.parseIntOrDefault(gsv[3].trim(), 0);
		// Each message holds up to four satellites; with 10 in view, message 3 carries 10 − 8 = 2.
		int count = satCount - (currentMsg - 1) * 4;
		if(count > 4)
			count = 4;
		for(int i = 0; i < count; i++)
		{
			int index = DialogUtil.parseIntOrDefault(gsv[4 + i * 4].trim(), 0);

			if(index >= 1 && index <= 32)
			{
				// Each group of four fields is satellite number, elevation, azimuth and signal
				// strength, stored in `scrollX`, `scrollY` and `pageIndex`.
				session.parts[index - 1].dirty = true;
				session.parts[index - 1].scrollX = DialogUtil.parseIntOrDefault(gsv[4 + i * 4 + 1].trim(), 0);
				session.parts[index - 1].scrollY = DialogUtil.parseIntOrDefault(gsv[4 + i * 4 + 2].trim(), 0);
				session.parts[index - 1].pageIndex = DialogUtil.parseIntOrDefault(gsv[4 + i * 4 + 3].trim(), 0);
			}
		}

		if(currentMsg == msgCount)
			session.keepAlive = true;
	}
	private int parseRmc(String rmcData)
	{
		String rmc[] = DialogUtil.splitByChar(rmcData, ',');
		// Field 1 is hhmmss; the fraction is dropped. Adding 80000 shifts the hour by 8, so 153000
		// becomes 233000 and 170000 wraps to 10000.
		int gpsTime = (int)DialogUtil.parseDoubleOrDefault(rmc[1].trim(), 0.0D);
		gpsTime = (gpsTime + 80000) % 240000;
		char valid = rmc[2].trim().charAt(0);
		double rawLatitude = DialogUtil.parseDoubleOrDefault(rmc[3].trim(), 0.0D);
		// Converts ddmm.mmmm to degrees: 3953.1234 gives 39 + 53.1234/60 = 39.88539.
		double latDegree = Math.floor(rawLatitude / 100D);
		double latitude = latDegree + (rawLatitude - latDegree * 100D) / 60D;
		double rawLongitude = DialogUtil.parseDoubleOrDefault(rmc[5].trim(), 0.0D);
		double lonDegree = Math.floor(rawLongitude / 100D);
		double longitude = lonDegree + (rawLongitude - lonDegree * 100D) / 60D;
		double speedKnots = DialogUtil.parseDoubleOrDefault(rmc[7].trim(), 0.0D);
		// Knots are converted to kilometres per hour (1 knot = 1.852 km/h).
		double speed = speedKnots * 1.852D;
		double courseDouble = DialogUtil.parseDoubleOrDefault(rmc[8].trim(), 0.0D);
        // The course is reduced to a multiple of ten using `MathUtil.round`.
        int course = MathUtil.round(courseDouble / 10D) * 10;

		// A time of 0 skips the update entirely; a raw time of 160000 also maps to 0.
		if(gpsTime != 0)
			synchronized (session.requestBuffer)
			{
				if(valid == 'A' || valid == 'a')
					session.requestBuffer.valid = true;
				else
					session.requestBuffer.valid = false;

				int hour = gpsTime / 10000;
				int minute = (gpsTime / 100) % 100;
				int second = gpsTime % 100;
				// Packs hour, minute and second into one int (hour<<16, minute<<8, second);
				// `refresh` detects new fixes by comparing this value.
				session.requestBuffer.time = second + (minute << 8) + (hour << 16);

				// The position is kept from the previous fix unless both coordinates are non-zero.
				if(longitude != 0.0D && latitude != 0.0D)
				{
					session.requestBuffer.longitude = longitude;
					session.requestBuffer.latitude = latitude;
				}

				session.requestBuffer.speed = speed;
				session.requestBuffer.course = course;
			}

		return 0;
	}
	
	/**
	 * Fills `evt`, or a new Event if it is null, with a consistent snapshot taken under the
	 * parser's lock.
	 */
	public final synchronized Event fillFix(Event evt)
	{
		if(evt == null)
			evt = new Event();

		synchronized (session.requestBuffer)
		{
			evt.course = session.requestBuffer.course;
			evt.accuracy = session.requestBuffer.accuracy;
			evt.altitude = session.requestBuffer.altitude;
			evt.latitude = session.requestBuffer.latitude;
			evt.longitude = session.requestBuffer.longitude;
			evt.speed = session.requestBuffer.speed;
			evt.reserved = session.requestBuffer.reserved;
			evt.time = session.requestBuffer.time;
		}

		return evt;
	}

	public final int getSpeed()
	{
		return session == null || session.requestBuffer == null ? 0 : (int)session.requestBuffer.speed;
	}

	/**
	 * Purpose 0 registers for altitude updates and 1 for position updates; the same listener is
	 * never added twice to one list.
	 */
	public final synchronized void addListener(PositionListener listener, int purpose)
	{
		if(purpose == 0)
		{
			if(listeners != null)
			{
				for(int i = 0; i < listeners.size(); i++)
					if(listeners.elementAt(i) == listener)
						return;

			} else
				listeners = new Vector();

			listeners.addElement(listener);
			return;
		}
		if(purpose == 1)
		{
			if(stateListeners != null)
			{
				for(int i = 0; i < stateListeners.size(); i++)
					if(stateListeners.elementAt(i) == listener)
						return;

			} else
				stateListeners = new Vector();

			stateListeners.addElement(listener);
		}
	}

	public final synchronized void removeListener(PositionListener listener, int purpose)
	{
		if(purpose == 0)
		{
			if(listeners != null)
			{
				listeners.removeElement(listener);
				// An empty list is set to null so that `refresh` skips notification for that
				// purpose.
				if(listeners.size() == 0)
					listeners = null;
			}
		} else
		if(purpose == 1 && stateListeners != null)
		{
			stateListeners.removeElement(listener);
			if(stateListeners.size() == 0)
				stateListeners = null;
		}
	}

	private void ensureStreamReady()
	{
		if(session != null)
			try
			{
				// Polling is needed only when the source does not push data through a listener.
				if(!session.finished)
					readStreamData();
			}
			catch(Exception e)
			{
				(new StringBuffer("Gps thread interupt :")).append(e.toString()).toString();
			}
	}

	public final void run()
	{
		// Runs on the thread created by `start`.
		openDevice();
	}
}
