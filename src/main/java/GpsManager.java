/*
 * Runs one GPS session: connect() picks a LocationSource from the saved device type, opens it,
 * registers this object for ticks and puts a location pin on the map, and clear() takes all of
 * that down again. On each tick() the receiver is read in one of two ways: readStream and the
 * parse methods lex NMEA bytes into state.current under its lock, or a ready receiver fills
 * state.current itself. tick() then copies any newer fix into state.pending and passes it to
 * subscribed listeners and the pin. Callers read the live fix through isVisible, getModel and
 * wrapItem, and subscribe through handleEvent, drawItemFocus and drawItem.
 */
import java.util.Vector;

public final class GpsManager implements Ticker, Surface, Runnable
{
    /**
     * Told the satellite count and altitude when a new fix changes count, HDOP or altitude; filled
     * by drawItemFocus type 0.
     */
    private Vector positionListeners = null;
    /**
     * Given every new fix whose latitude and longitude are both nonzero; drawItemFocus type 1 adds
     * to it, and drawItem sets it back to null once it is empty.
     */
    private Vector fullFixListeners = null;
    /**
     * Told 1 after a successful connect and 0 when clear() ends a session.
     */
    private Vector stateListeners = null;
    /**
     * Null when no session is open; isEmpty() returns true only while it is set.
     */
    private GpsState state = null;

    /**
     * Kept apart from state so the choice made in setActive survives clear() and is applied again
     * by connect().
     */
    private boolean satelliteTracking = false;
    private boolean ggaEnabled = true;

    /**
     * startMillis of the last tick that saw a new fix; it stays 0 until then, which keeps the
     * silence check in tick() off.
     */
    private long lastFixTime = 0;
    private boolean reconnecting = false;
    /**
     * Map marker that connect() creates at the map centre and tick() moves; null outside a
     * session.
     */
    private GpsLocationPin track = null;
    /**
     * Start of the current stop/start wait in tick(); 0 means no wait is in progress.
     */
    private long retryStart = 0;

    /**
     * True only with an open session whose current fix is flagged valid and whose receiver reports
     * a fix.
     */
    public final boolean isVisible()
    {
        if( state != null && state.current.valid == true && state.receiver.hasFix() )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns the session's map pin, or null when no session is open.
     */
    public final GpsLocationPin getFont()
    {
        return track;
    }

    public GpsManager()
    {
        PlatformControl settings = GameApp.soundSettings;
    }

    /**
     * Returns true while a session exists and false otherwise; ensureConnected, tick and
     * GpsRestartTask all rely on this reading.
     */
    public final boolean isEmpty()
    {
        if( state != null )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Connects only when no session exists, so repeated calls leave an open session as it is.
     */
    public final void ensureConnected()
    {
        if( isEmpty() == true )
        {
            return;
        }

        connect();
    }

    /**
     * A false return means no new session: either no receiver was built, open() failed and state
     * was dropped, or an exception ran clear().
     */
    private boolean connect()
    {
        try
        {
            LocationSource receiver = null;
            String deviceType;

            //check device type then initialize it
            if( ( deviceType = PrefsCache.get( "gps_device_type" ) ) == null )
            {
                GameApp.showPageOnStack( new GpsTypeMenu() );
                return false;
            }

            // A type that fails to parse takes the default 0 passed here, which selects the stream
            // case.
            switch( Utils.parseIntSafe( deviceType, 0 ) )
            {
                // Types 0, 3, 4 and 6 all read from a stream addressed by the saved device id; a
                // missing or empty id sends the user back to the type menu.
                case 0:
                case 3:
                case 4:
                case 6:
                {
                    String deviceId = PrefsCache.get( "gps_device_id" );

                    if( deviceId == null || "".equals( deviceId ) )
                    {
                        GameApp.showPageOnStack( new GpsTypeMenu() );
                        return false;
                    }
                    
                    receiver = new ConnectionInputStream( deviceId );

                    break;
                }
                //位置服务
                case 1:
                {
                    try
                    {
                        // Loaded by name so the class is needed only at run time; a failure to
                        // load or instantiate leaves receiver null and shows a message.
                        Class sourceClass = Class.forName( "LocationTracker" );

                        if( sourceClass == null )
                        {
                            GameApp.showPageOnStack( new GpsTypeMenu() );
                            Utils.showMessage( "不支持使用位置服务进行定位" );
                            break;
                        }

                        receiver = (LocationSource) sourceClass.newInstance();
                    }
                    catch( Exception e )
                    {
                        e.printStackTrace();
                        Utils.showMessage( "不支持使用位置服务进行定位！" );
                    }

                    break;
                }
                //BlueZ
                case 2:
                {
                    try
                    {
                        Class sourceClass = Class.forName( "maps.manufacturer.FileGpsStream" );

                        if( sourceClass == null )
                        {
                            GameApp.showPageOnStack( new GpsTypeMenu() );
                            Utils.showMessage( "不支持使用BlueZ进行定位！" );
                            break;
                        }

                        receiver = (LocationSource) sourceClass.newInstance();
                    }
                    catch( Exception e )
                    {
                        Utils.showMessage( "不支持使用BlueZ进行定位！" );
                    }

                    break;
                }
                //基站
                case 5:
                {
                    try
                    {
                        // A zero cell id means no cell data is available, so no receiver is built.
                        long cellId = GpsTracker.readCellInfo();

                        if( cellId == 0 )
                        {
                            GameApp.showPageOnStack( new GpsTypeMenu() );
                            Utils.showMessage( "不支持使用基站进行定位！" );
                        }
                        else
                        {
                            Class sourceClass = Class.forName( "GpsTracker" );

                            if( sourceClass == null )
                            {
                                GameApp.showPageOnStack( new GpsTypeMenu() );
                                Utils.showMessage( "不支持使用基站进行定位！" );
                                break;
                            }

                            receiver = (LocationSource) sourceClass.newInstance();
                        }

                        break;
                    }
                    catch( Exception e )
                    {
                        Utils.showMessage( "不支持使用基站进行定位！" );
                        break;
                    }
                }
            }

            // Unknown type numbers and failed lookups all end here without a session.
            if( receiver == null )
            {
                return false;
            }

            state = new GpsState();

            //open receiver and go
            state.receiver = receiver;

            // On a failed open the receiver still gets register(), the same call clear() makes
            // when a session ends, before state is dropped.
            if( state.receiver.open() == false )
            {
                state.receiver.register();
                state = null;

                return false;
            }
            
            GameApp.registerUpdatable( this );
            
            //restore satellite tracking
            if( satelliteTracking == true )
            {
                setActive( true );
            }

            //设备就绪
            if( state.receiver.isReady() == true )
            {
                state.receiver.setOutput( state.current );
                state.started = true;
            }

            GameApp.getSkinModel().onVisibilityChanged( true );
            GameApp.restartDisplay();

            // Reset so the silence check in tick() waits for this session's first fix.
            lastFixTime = 0;
            track = new GpsLocationPin( GameApp.getSkinModel().getCenterPoint(), state.receiver.getType() );
            GameApp.getSkinModel().addMark( track );
			
            if( stateListeners != null )
            {
                for( int i = 0 ; i < stateListeners.size() ; i++ )
                {
                    Event listener = (Event) stateListeners.elementAt( i );

                    listener.onStateChange( 1 );
                }
            }

            return true;
        }
        catch( Exception e )
        {
            // Any exception during setup calls hookResume and then takes down whatever part of the
            // session was already built.
            GameApp.hookResume();
            clear();

            return false;
        }
    }

    /**
     * If a session is open, listeners get 0, the receiver gets register(), the pin leaves the map
     * and this object goes to registerUpdatableLater.
     */
    public final void clear()
    {
        if( state != null )
        {
            //notify state listeners
            if( stateListeners != null )
            {
                for( int i = 0 ; i < stateListeners.size() ; i++ )
                {
                    Event listener = (Event) stateListeners.elementAt( i );

                    listener.onStateChange( 0 );
                }
            }

            state.receiver.register();
            state = null;

            //disable map
            if( GameApp.getSkinModel() != null )
            {
                // Guarded because the map model may be absent at this point.
                GameApp.getSkinModel().removeMark( track );
            }
            track = null;

            GameApp.registerUpdatableLater( this );
        }

        // The map visibility reset and display restart run even when no session was open.
        MapModel model = GameApp.getSkinModel();

        if( model != null )
        {
            model.onVisibilityChanged( false );
        }

        GameApp.restartDisplay();
    }

    /**
     * Stores the flag even without a session so connect() can apply it later. Turning it on puts a
     * fresh 32-entry table in place of any old one, indexed by satellite number minus one as
     * parseGsa and parseGsv use it. Turning it off clears satValid first, so setItems stops
     * reading, and then releases the table.
     */
    public final void setActive( boolean on )
    {
        satelliteTracking = on;

        if( state != null )
        {
            if( on == true )
            {
                //alloc view data buffer
                state.satellites = new MapOptions[32];

                for( int i = 0 ; i < state.satellites.length ; i++ )
                {
                    state.satellites[i] = new MapOptions();
                }
            }
            else
            {
                state.satValid = false;

                //dealloc raw data buffer
                if( state.satellites != null )
                {
                    for( int i = 0 ; i < state.satellites.length ; i++ )
                    {
                        state.satellites[i] = null;
                    }
                }

                state.satellites = null;
            }
        }
    }

    /**
     * Copies the satellites from the last complete GSV set to the front of the caller's array in
     * table order, and leaves trafficVisible false on the entries after them. The array needs at
     * least as many entries as satellites in view. Nothing is copied while tracking is off or a
     * set is incomplete. Example: if satellites 5 and 12 are visible, they fill array[0] and
     * array[1].
     */
    public final void setItems( MapOptions[] array )
    {
        if( satelliteTracking == false || state.satValid == false )
        {
            return;
        }

        //clear match buffer
        for( int i = 0 ; i < array.length ; i++ )
        {
            array[i].trafficVisible = false;
        }

        //copy the visible satellites to the front of the array
        int out = 0;

        for( int in = 0 ; in < 32 && in < state.satellites.length ; in++ )
        {
            if( state.satellites[in].trafficVisible == false )
            {
                continue;
            }

            array[out].trafficVisible = true;
            array[out].labelsVisible = state.satellites[in].labelsVisible;
            array[out].zoomLevel = state.satellites[in].zoomLevel;
            array[out].mapType = state.satellites[in].mapType;
            array[out].pageIndex = state.satellites[in].pageIndex;
            out++;
        }
    }

    /**
     * Runs only while a session exists, and the order of steps matters. The receiver is read first
     * so state.current holds this tick's data. The silence check may then end the session. Finally
     * a changed timestamp is copied into state.pending and listeners are notified from that copy.
     */
    public final void tick()
    {
        if( isEmpty() == false )
        {
            return;
        }

        // The stop/start cycle runs only when reconnecting is set and a valid fix is held. The SAE
        // setting selects its mode, and a value of 0 or less turns it off.
        if( reconnecting == true && isVisible() == true )
        {
            int interval = GameApp.getIntSetting( "SAE", 0 );
            
            if( interval > 0 )
            {
                PlatformControl settings = GameApp.soundSettings;

                // A running receiver is handled only when the setting is 1 or 2. The first tick
                // stamps retryStart, and a tick more than 5000 ms later calls stop(). The early
                // returns skip this tick's read and dispatch.
                if( state.receiver.isRunning() == true )
                {
                    //stop a running receiver after 5 seconds
                    if( 2 < interval )
                    {
                        retryStart = 0;
                        return;
                    }

                    if( retryStart == 0 )
                    {
                        retryStart = System.currentTimeMillis();
                        return;
                    }

                    if( System.currentTimeMillis() - retryStart > 5000 )
                    {
                        state.receiver.stop();
                        retryStart = 0;
                    }
                }
                else
                {
                    //start a stopped receiver after 10 seconds
                    if( 2 >= interval )
                    {
                        retryStart = 0;
                    }
                    else if( retryStart == 0 )
                    {
                        retryStart = System.currentTimeMillis();
                    }
                    else if( System.currentTimeMillis() - retryStart > 10000 )
                    {
                        state.receiver.start();
                        retryStart = 0;
                    }
                }
            }
        }
        else
        {
            // Any other condition cancels a wait in progress.
            retryStart = 0;
        }

        if( state != null )
        {
            try
            {
                // started tells the two receiver kinds apart: byte streams are lexed here, while
                // ready receivers fill state.current directly.
                if( state.started == false )
                {
                    readStream();
                }
                else
                {
                    state.receiver.fillState( state.current );
                }
            }
            catch( Exception e )
            {
                String error = new StringBuffer().append( "Gps thread interupt :" ).append( e.toString() ).toString();

                // A read failure hands control to hookStop, and the tick then carries on with the
                // fix data it already holds.
                GameApp.hookStop();
            }
        }

        boolean handling = false;
        boolean dispatchFix = false;

        // current is written by the parsers and pending is the copy last handed to listeners, so
        // comparing their timestamps detects a new fix.
        GpsFix nextFix = state.current;
        GpsFix lastFix = state.pending;

        // All timing below uses GameApp.startMillis rather than the system clock.
        long tickTime = GameApp.startMillis;

        //restart the receiver when it has been silent for too long
        if( !state.receiver.isRunning() && lastFixTime > 0 && tickTime - lastFixTime > state.receiver.getPriority() && !GameApp.getPlatform().startsWith( "Palm" ) )
        {
            clear();
            GameApp.getTimer().schedule( new GpsRestartTask(), 5000 );

            return;
        }

        //gps responded since last tick
        if( nextFix.timestamp != lastFix.timestamp )
        {
            //update I/O activity
            lastFixTime = tickTime;

            //has any gps values changed
            if( positionListeners != null && ( lastFix.satelliteCount != nextFix.satelliteCount || lastFix.hdop != nextFix.hdop || lastFix.altitude != nextFix.altitude ) )
            {
                handling = true;
            }

            //nonzero latlon
            if( fullFixListeners != null && nextFix.latitude != 0 && nextFix.longitude != 0 )
            {
                dispatchFix = true;
            }

            //overwrite
            lastFix.course = nextFix.course;
            lastFix.hdop = nextFix.hdop;
            lastFix.altitude = nextFix.altitude;
            lastFix.latitude = nextFix.latitude;
            lastFix.longitude = nextFix.longitude;
            lastFix.speed = nextFix.speed;
            lastFix.satelliteCount = nextFix.satelliteCount;
            lastFix.timeOfDay = nextFix.timeOfDay;
            lastFix.timestamp = nextFix.timestamp;

            lastFix.extraX = nextFix.extraX;
            lastFix.extraY = nextFix.extraY;
        }

        //notify subscribers
        if( dispatchFix == true )
        {
            for( int i = 0 ; i < fullFixListeners.size() ; i++ )
            {
                Item listener = (Item) fullFixListeners.elementAt( i );

                // Coordinates go out as integers in units of 1e-5 degree and speed is rounded to
                // whole units: latitude 31.50833 gives 3150833, and speed 18.52 gives 19.
                listener.onGpsUpdate( lastFix.timeOfDay, (int) ( lastFix.latitude * 100000.0 ), (int) ( lastFix.longitude * 100000.0 ), lastFix.altitude, (int) ( lastFix.speed + 0.5 ), (int) lastFix.course );
            }

            //update fix point
            if( track != null )
            {
                track.fixX = lastFix.extraX;
                track.fixY = lastFix.extraY;
                // Waypoint takes longitude first, then latitude, in the same 1e-5 degree units.
                track.setPosition( new Waypoint( (int) ( lastFix.longitude * 100000.0 ), (int) ( lastFix.latitude * 100000.0 ), (byte) 1 ) );
            }
        }

        //notify subscribers
        if( handling == true )
        {
            for( int i = 0 ; i < positionListeners.size() ; i++ )
            {
                Item listener = (Item) positionListeners.elementAt( i );

                listener.onPosition( lastFix.satelliteCount, lastFix.altitude );
            }
        }
    }

    /**
     * Sets closing so readStream stops reading, and drops the position and full-fix subscribers;
     * state listeners and the session itself remain.
     */
    public final void refresh()
    {
        if( isEmpty() == true )
        {
            state.closing = true;
        }

        if( positionListeners != null )
        {
            positionListeners.removeAllElements();
            positionListeners = null;
        }

        if( fullFixListeners != null )
        {
            fullFixListeners.removeAllElements();
            fullFixListeners = null;
        }
    }

    /**
     * Adds a state listener only once; duplicates are found with Vector.contains, which compares
     * by equals.
     */
    public final synchronized void handleEvent( Event listener )
    {
        //init if nessesary
        if( stateListeners == null )
        {
            stateListeners = new Vector();
        }
        //is already registered
        else if( stateListeners.contains( listener ) == true )
        {
            return;
        }

        stateListeners.addElement( listener );
    }

    /**
     * Subscribes an item to position changes for type 0 or to full fixes for type 1; any other
     * type is ignored. An item already in the chosen list, compared by identity, is not added
     * twice.
     */
    public final synchronized void drawItemFocus( Item listener, int type )
    {
        if( type == 0 )
        {
            //init if nessesary
            if( positionListeners != null )
            {
                for( int i = 0 ; i < positionListeners.size() ; i++ )
                {
                    Item previous = (Item) positionListeners.elementAt( i );

                    if( previous == listener )
                    {
                        return;
                    }
                }
            }
            else
            {
                positionListeners = new Vector();
            }

            positionListeners.addElement( listener );
        }
        else if( type == 1 )
        {
            //init if nessesary
            if( fullFixListeners != null )
            {
                for( int i = 0 ; i < fullFixListeners.size() ; i++ )
                {
                    Item previous = (Item) fullFixListeners.elementAt( i );

                    if( previous == listener )
                    {
                        return;
                    }
                }
            }
            else
            {
                fullFixListeners = new Vector();
            }

            fullFixListeners.addElement( listener );
        }
    }

    /**
     * Unsubscribes from full fixes only, whatever the type argument; the list is set to null when
     * it empties, so dispatchFix in tick() stays false.
     */
    public final synchronized void drawItem( Item listener, int type )
    {
        //remove fullfix listener
        if( fullFixListeners != null )
        {
            fullFixListeners.removeElement( listener );

            if( fullFixListeners.size() == 0 )
            {
                fullFixListeners = null;
            }
        }
    }

    /**
     * Runnable interface
     */
    public void run()
    {
        // Lets a session be set up on its own thread instead of the caller's.
        connect();
    }

    /**
     * Appends the receiver's bytes to a 1024-byte buffer and splits out complete NMEA lines. A '$'
     * marks the start of a line and '\n' its end, and each complete line is routed by its sentence
     * type. An unfinished last line is moved to the front for the next call, and bytes outside any
     * '$'-started line are dropped.
     */
    private void readStream()
    {
        try
        {
            // Allocated on first use and reused for the rest of the session.
            if( state.buffer == null )
            {
                state.buffer = new byte[1024];
            }

            //stopped by refresh
            if( state.closing == true )
            {
                return;
            }

            if( state.receiver == null )
            {
                return;
            }

            //read to buffer
            state.bytesRead = state.receiver.read( state.buffer, state.bufferLength, 1024 - state.bufferLength );

            //discard of no bytes read
            if( state.bytesRead == 0 )
            {
                return;
            }

            //increment buffer
            state.bufferLength += state.bytesRead;

            //lexer nmea strings from read buffer
            byte[] b = state.buffer;
            int bufferHold = -1;
            int count = state.bufferLength;
            int cutOffset = -1;

            // bufferHold is the index of the last '$' not yet closed, and cutOffset is the index
            // of the latest '\n'.
            for( int i = 0 ; i < count ; i++ )
            {
                //line end token
                if( b[i] == '\n' )
                {
                    cutOffset = i;

                    if( bufferHold != -1 )
                    {
                        //parse GGA string
                        if( b[bufferHold + 3] == 0x47 && b[bufferHold + 4] == 0x47 && b[bufferHold + 5] == 0x41 )
                        {
                            if( ggaEnabled == true )
                            {
                                // The string runs from the '$' up to just before the '\n'.
                                parseGga( new String( b, bufferHold, cutOffset - bufferHold ) );
                            }
                        }
                        //parse RMC string
                        else if( b[bufferHold + 3] == 0x52 && b[bufferHold + 4] == 0x4D && b[bufferHold + 5] == 0x43 )
                        {
                            parseRmc( new String( b, bufferHold, cutOffset - bufferHold ) );
                        }
                        //parse GSA string
                        else if( b[bufferHold + 3] == 0x47 && b[bufferHold + 4] == 0x53 && b[bufferHold + 5] == 0x41 )
                        {
                            if( satelliteTracking == true )
                            {
                                parseGsa( new String( b, bufferHold, cutOffset - bufferHold ) );
                            }
                        }
                        //parse GSV string
                        else if( b[bufferHold + 3] == 0x47 && b[bufferHold + 4] == 0x53 && b[bufferHold + 5] == 0x56 )
                        {
                            if( satelliteTracking == true )
                            {
                                parseGsv( new String( b, bufferHold, cutOffset - bufferHold ) );
                            }
                        }

                        // Reset so that a '\n' without a new '$' before it is not parsed twice.
                        bufferHold = -1;
                    }
                }
                //line start token
                else if( b[i] == '$' )
                {
                    bufferHold = i;
                }
            }

            //keep the unfinished line for the next read
            if( cutOffset < bufferHold )
            {
                System.arraycopy( b, bufferHold, b, 0, count - bufferHold );
                cutOffset = count - bufferHold;
            }
            else
            {
                cutOffset = 0;
            }

            state.bufferLength = cutOffset;
        }
        catch( Exception e )
        {
            String error = new StringBuffer().append( "doStreamData Exception:" ).append( e.getMessage() ).toString();
            // A failed read drops the buffered bytes so the next call starts from an empty buffer.
            state.bufferLength = 0;

            GameApp.hookStop();
        }
    }

    /**
     * Reads GGA fields 7, 8 and 9 (satellites used, HDOP and altitude). Altitude is truncated to
     * whole units and stored as its absolute value, under the lock that getModel and wrapItem also
     * hold; the return value is always true.
     */
    private boolean parseGga( String line )
    {
        String[] fields = Utils.splitByChar( line, ',' );

        //read important bits
        int satellites = Utils.parseIntSafe( fields[7].trim(), 0 );
        double hdop = Utils.parseDoubleSafe( fields[8].trim(), 0 );
        int alt = (int) Utils.parseDoubleSafe( fields[9].trim(), 0 );

        //preserve last fix data per fix
        synchronized( state.current )
        {
            state.current.altitude = Math.abs( alt );
            state.current.hdop = hdop;
            state.current.satelliteCount = satellites;
        }

        return true;
    }

    /**
     * Sets labelsVisible for the satellites listed in GSA fields 3 to 14, the slots for satellites
     * used in the fix. Every mark is cleared first, and numbers outside 1 to the table length are
     * skipped.
     */
    private void parseGsa( String line )
    {
        //clear old values
        for( int i = 0 ; i < 32 ; i++ )
        {
            state.satellites[i].labelsVisible = false;
        }

        String[] fields = Utils.splitByChar( line, ',' );

        for( int i = 3 ; i < 15 ; i++ )
        {
            int satIndex = Utils.parseIntSafe( fields[i].trim(), 0 );

            if( satIndex > 0 && satIndex <= state.satellites.length )
            {
                state.satellites[satIndex - 1].labelsVisible = true;
            }
        }
    }

    /**
     * GSV field 1 is the message count, field 2 this message's number, field 3 the satellites in
     * view. Each satellite then takes four fields: number, then three values stored as zoomLevel,
     * mapType and pageIndex. Message 1 clears the table. Only numbers 1 to 32 are stored. satValid
     * is set only on the last message, so setItems() sees a complete set.
     */
    private void parseGsv( String line )
    {
        // Turning '*' into a separator splits the checksum off the last value: "45*7A" becomes
        // "45" and "7A".
        String[] fields = Utils.splitByChar( line.replace( '*', ',' ), ',' );

        int mCount = Utils.parseIntSafe( fields[1].trim(), 0 );
        int mNumber = Utils.parseIntSafe( fields[2].trim(), 0 );

        //first message
        if( mNumber == 1 )
        {
            //clear buffer
            state.satValid = false;

            //disable all before buffering
            for( int i = 0 ; i < 32 ; i++ )
            {
                state.satellites[i].trafficVisible = false;
            }
        }

        //process 4 sat chunk
        int satLeftInMsg = Utils.parseIntSafe( fields[3].trim(), 0 ) - ( ( mNumber - 1 ) * 4 );

        if( satLeftInMsg > 4 )
        {
            satLeftInMsg = 4;
        }

        for( int i = 0 ; i < satLeftInMsg ; i++ )
        {
            //each satellite takes four fields
            int satIndex = Utils.parseIntSafe( fields[4 + ( i * 4 )].trim(), 0 );

            //store in satellite table
            if( satIndex > 0 && satIndex <= 32 )
            {
                state.satellites[satIndex - 1].trafficVisible = true;
                state.satellites[satIndex - 1].zoomLevel = Utils.parseIntSafe( fields[4 + ( i * 4 ) + 1].trim(), 0 );
                state.satellites[satIndex - 1].mapType = Utils.parseIntSafe( fields[4 + ( i * 4 ) + 2].trim(), 0 );
                state.satellites[satIndex - 1].pageIndex = Utils.parseIntSafe( fields[4 + ( i * 4 ) + 3].trim(), 0 );
            }
        }

        //last message
        if( mNumber == mCount )
        {
            //flag as finshed
            state.satValid = true;
        }
    }

    /**
     * Reads UTC time, status, position, speed and course from an RMC sentence into state.current;
     * the return value is always 0.
     */
    private int parseRmc( String line )
    {
        String[] fields = Utils.splitByChar( line, ',' );

        //read important bits
        int time = (int) Utils.parseDoubleSafe( fields[1].trim(), 0 );
        time = ( time + 80000 ) % 240000;
        char status = fields[2].trim().charAt( 0 );

        //calculate latitude and longitude
        double lat1 = Utils.parseDoubleSafe( fields[3].trim(), 0 );
        double lat2 = Math.floor( lat1 / 100 );
        double latitude = lat2 + ( lat1 - ( lat2 * 100 ) ) / 60;

        double lon1 = Utils.parseDoubleSafe( fields[5].trim(), 0 );
        double lon2 = Math.floor( lon1 / 100 );
        double longitude = lon2 + ( lon1 - ( lon2 * 100 ) ) / 60;

        double speed = Utils.parseDoubleSafe( fields[7].trim(), 0 );
        // Converts knots to km/h: 10 knots gives 18.52.
        speed = 1.852d * speed;

        double course = Utils.parseDoubleSafe( fields[8].trim(), 0 );
        // Course is snapped to a multiple of ten through GeoUtil.round.
        int intcourse = GeoUtil.round( course / 10 ) * 10;

        // A zero time, from an empty time field or an exact shifted midnight, skips the update, so
        // the timestamp does not change.
        if( time == 0 )
        {
            return 0;
        }

        //sync access to state object
        synchronized( state.current )
        {
            if( status == 'A' || status == 'a' )
            {
                state.current.valid = true;
            }
            else
            {
                state.current.valid = false;
            }

            int h = time / 10000;
            int m = ( time / 100 ) % 100;
            int s = time % 100;

            // Packs seconds into bits 0 to 7, minutes into bits 8 to 15 and hours from bit 16 up:
            // 04:35:19 gives 19 + 35*256 + 4*65536 = 271123.
            state.current.timeOfDay = s + ( m << 8 ) + ( h << 16 );
            state.current.timestamp = GameApp.startMillis;

            // A zero coordinate keeps the previous position.
            if( longitude != 0 && latitude != 0 )
            {
                state.current.longitude = longitude;
                state.current.latitude = latitude;
            }

            state.current.speed = speed;
            state.current.course = intcourse;
        }

        return 0;
    }

    /**
     * Returns the live position as a Waypoint in units of 1e-5 degree, or null without a valid
     * fix, read under the same lock the parsers write with.
     */
    public final Waypoint getModel()
    {
        if( isVisible() == true )
        {
            synchronized( state.current )
            {
                return new Waypoint( (int) ( state.current.longitude * 100000.0 ), (int) ( state.current.latitude * 100000.0 ), (byte) 1 );
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Fills the given fix, or a new one when it is null, from state.current. Without a valid fix
     * every value is zeroed except timeOfDay, and valid is false. Reusing the caller's object
     * avoids an allocation per call.
     */
    public final GpsFix wrapItem( GpsFix fix )
    {
        if( fix == null )
        {
            fix = new GpsFix();
        }

        if( isVisible() == true )
        {
            synchronized( state.current )
            {
                fix.course = state.current.course;
                fix.hdop = state.current.hdop;
                fix.altitude = state.current.altitude;
                fix.latitude = state.current.latitude;
                fix.longitude = state.current.longitude;
                fix.speed = state.current.speed;
                fix.satelliteCount = state.current.satelliteCount;
                fix.timeOfDay = state.current.timeOfDay;
                fix.valid = true;
            }
        }
        else
        {
            fix.course = 0;
            fix.hdop = 0;
            fix.altitude = 0;
            fix.latitude = 0;
            fix.longitude = 0;
            fix.speed = 0;
            fix.satelliteCount = 0;
            fix.timeOfDay = state.current.timeOfDay;
            fix.valid = false;
        }

        return fix;
    }

	/**
	 * Current speed truncated to an int, or 0 without a session.
	 */
	public final int getCount() {
		return state != null && state.current != null ? (int) state.current.speed : 0;
	}
}
