/**
 *  三维航点
 */
public class TrackPoint extends Waypoint
{
	
	/** 航点类型 */
    public byte kind = 0;
    
    /** 地速 */
    public int speed = 0;
    
    /** 海拔高度 */
    public int elevation = 0;
    
    /** 时间 */
    public int time = 0;

    public byte radio = 0;
    
    /** 航向 */
    public float heading;
    
    /** 轨迹索引 */
    public int index;

    /**
     * 转换为普通航点
     * @return GpsWaypoint
     */
    public final GpsWaypoint toRaw()
    {
    	// Returns this same object when it is already a GpsWaypoint, so changes to the result also
    	// change the original.
    	if ( this instanceof GpsWaypoint )
    		return (GpsWaypoint)this;

    	GpsWaypoint pt = new GpsWaypoint( this.x, this.y, this.state );
    	pt.speed = this.speed;
    	pt.elevation = this.elevation;
    	pt.time = this.time;
    	pt.heading = this.heading;
    	pt.radio = this.radio;
    	pt.index = this.index;
    	return pt;
    }
    
    /**
     * 创建航点
     * @param lon
     * @param lat
     * @param state
     * @param nav_tip
     * @return 有文本行时为 GpsWaypoint，否则为 TrackPoint
     */
    public static TrackPoint create( int lon, int lat, byte state,
    		final String nav_tip )
    {
    	// Null or empty text gives a plain TrackPoint (kind 0). Otherwise the text is read in the
    	// parseLine layout.
    	if ( nav_tip == null || nav_tip.equals( "" ) )
    		return new TrackPoint( lon, lat, state );

		GpsWaypoint pt = new GpsWaypoint( lon, lat, state );
		pt.parseLine( nav_tip );
		return pt;
    }
    
    /**
     *  Creates new TrackPoint instance
     */
    public TrackPoint()
    {
    	this( 0, 0, (byte)0 );
    }
    
    /**
     *  Creates new TrackPoint instance
     */
    public TrackPoint( int lon, int lat, byte type )
    {
    	super( lon, lat, type );
    	this.kind = 0;
    }
    

    /**
     * 是否需要显示出来
     * @return boolean
     */
    public final boolean toDisplay()
    {
    	return this.kind == 1;
    }

    /**
     * 计算到另一个航点的平方距离
     * @param w
     * @return 距离的平方
     */
    public final long distanceSquared( TrackPoint w )
    {
    	// Squares are taken in long. Example: dx = 100000 gives 10,000,000,000, far beyond int
    	// range.
    	final long dx = w.x - this.x;
    	final long dy = w.y - this.y;
    	return dx * dx + dy * dy;
    }
	
	/**
	 * 转换为 JsonItem
	 * @return JsonItem
	 */
	public JsonItem advance()
	{
	    // time, lon, lat,
	    final JsonItem node = new JsonItem( 11, "pt", null );
	    // Zero time, radio, elevation and speed are left out; fromNode then keeps its defaults of
	    // 0, so the round trip holds.
	    if ( this.time != 0 )
	    	node.putLong( "time", this.time );

	    Waypoint pt = this;
	    // Coordinates are always written in state 1. A point in another state is converted on a
	    // temporary Waypoint, so this point is unchanged.
	    if ( this.state != 1 )
	    {
	    	pt = new Waypoint( this.x, this.y, this.state );
	    	pt.changeState( (byte)1 );
	    }

	    node.putLong( "lon", pt.x );
	    node.putLong( "lat", pt.y );
    	if ( this.radio != 0 )
    	    node.putLong( "radio", this.radio );
	    if ( this.elevation != 0 )
	    	node.putLong( "ele", this.elevation );
	    if ( this.speed != 0 )
	    	node.putLong( "speed", this.speed );
	    return node;
	}
	
	/**
	 * 从 JsonItem 中还原航点
	 * @param node
	 */
	public void fromNode( JsonItem node )
	{
		int count = node.size();
		try
		{
			for ( int i = 0; i < count; i++ )
			{
				final JsonItem item = node.getItemAt( i );
				String key = item.key;
				if ( "time".equals( key ) )
				{
					this.time = item.getInt();
				}

				else if ( "lon".equals( key ) )
				{
					this.x = item.getInt();
				}
				else if ( "lat".equals( key ) )
				{
					this.y = item.getInt();
				}
				else if ( "radio".equals( key ) )
				{
					this.radio = (byte)item.getInt();
				}

				// elevation
				else if ( "ele".equals( key ) )
				{
					this.elevation = item.getInt();
				}

				// speed
				else if ( "speed".equals( key ) )
				{
					this.speed = item.getInt();
				}
			}
		}
		catch ( Exception ex )
		{
	    	ex.printStackTrace();
		}
	}
	
	public final static TrackPoint parseNode( JsonItem node )
	{
		// Only name, image or props make a GpsWaypoint; a node with just nav_tip loads as a plain
		// TrackPoint. State 1 matches what advance() writes.
		boolean isWaypoint = node.getItemByKey( "name" ) != null
			|| node.getItemByKey( "image" ) != null
			|| node.getItemByKey( "props" ) != null;
		
		if ( isWaypoint )
		{
			GpsWaypoint pt = new GpsWaypoint();
			pt.state = 1;
			pt.fromNode( node );
			return pt;
		}
		
		TrackPoint pt = new TrackPoint();
		pt.state = 1;
		pt.fromNode( node );
		return pt;
	}

	/**
	 * 创建一个航点的副本
	 * @return Waypoint
	 */
	public Waypoint copy()
	{
		TrackPoint pt = new TrackPoint();
		pt.index = this.index;
		pt.elevation = this.elevation;
		pt.radio = this.radio;
		pt.heading = this.heading;
		pt.speed = this.speed;
		pt.time = this.time;
		pt.state = this.state;
		pt.x = this.x;
		pt.y = this.y;
		return pt;
	}
}
