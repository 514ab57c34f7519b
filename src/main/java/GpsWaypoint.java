/*
 * A TrackPoint that also carries a name, description, sequence, level, track indices, an image and
 * a props item, with kind 1 so toDisplay() is true. It reads and writes a text line (parseLine and
 * retreat), a nav_tip string of description and indices (stepBack and parseNavTip, used by
 * advance, fromNode and copy), and binary props (loadProps and unprojectBackward). advance() and
 * fromNode() extend the TrackPoint JSON node with name, nav_tip, image and props; enterHold()
 * strips it back to a TrackPoint.
 */
import java.util.Vector;

/**
 *  GPS 航点
 */
public final class GpsWaypoint extends TrackPoint
{
	
    /**
     *  Creates new GpsWaypoint instance
     */
    public GpsWaypoint()
    {
    	this( 0, 0, (byte)0 );
    }

    /**
     *  Creates new GpsWaypoint instance
     *
     *@param  lon    经度
     *@param  lat    纬度
     *@param  type  类型
     */
    public GpsWaypoint( int lon, int lat, byte type )
    {
    	super( lon, lat, type );
    	this.kind = 1;
    }

    /**
     *  转换为轨迹点
     * @return TrackPoint
     */
    public final TrackPoint enterHold()
    {
    	// Only position, state, motion fields and radio carry over; name, description, indices,
    	// props and image are dropped, and kind is 0 again.
    	TrackPoint pt = new TrackPoint( this.x, this.y, this.state );
    	pt.speed = this.speed;
    	pt.elevation = this.elevation;
    	pt.time = this.time;
    	pt.heading = this.heading;
    	pt.radio = this.radio;
    	pt.index = this.index;
    	return pt;
    }

    // ===========================================
    // 基本信息
    // ===========================================

    /** 名称 */
    public String name = null;
    /** 属性项 */
    public JsonItem props = null;
    
    // ===========================================
    // 高级信息
    // ===========================================
    
    /** 详细说明 */
    public String description = null;
    /** 轨迹索引列表，描述此点引用的轨迹信息 */
    public int[] indices = null;
    /** 轨迹索引的分数，描述顺序信息*/
    public int segment = 0;
    /** 序号 */
    public int sequence = -1;

    /**
     * Stored as given by setImage(), without copying, and returned as is by projectForward().
     */
    private byte[] imageData = null;

    /** 显示级别 */
    public int level = 0;
    
    /**
     * 解析navTip
     * @param navTip
     */
    private void parseNavTip( final String navTip )
    {
    	// Only a null or empty string is ignored. Part 0 is split on '|' into description,
    	// sequence and level, part 1 holds space-separated indices and part 2 props text; a
    	// non-numeric sequence or level throws out of this method, and fromNode() catches it.
    	if ( navTip == null || navTip.equals( "" ) )
    		return;

    	// description
    	Vector vv = Utils.parseEscapedList( '|', navTip );
    	final Vector parts = vv;
		String[] fs = Utils.splitByChar( (String)vv.elementAt( 0 ), '|' );
		if ( fs.length > 0 )
		{
			this.description = fs[ 0 ].trim();
			if ( this.description.equals( "" ) )
				this.description = "";
		}

		// seq
		if ( fs.length > 1 )
		{
			this.sequence = Integer.parseInt( fs[ 1 ].trim() );
		}

		// level
		if ( fs.length > 2 )
		{
			this.level = Integer.parseInt( fs[ 2 ].trim() );
		}

		
		// 轨迹索引
		if ( vv.size() > 1 )
		{
			vv = Utils.splitString( (String)vv.elementAt( 1 ), " " );
			// The array is sized before parsing, so a bad entry calls hookResume and leaves it and
			// later entries at 0; for example "3 x 9" gives {3, 0, 0}.
			this.indices = new int[ vv.size() ];
			try
	    	{				
				for ( int j = 0; j < vv.size(); j++ )
					this.indices[ j ] = Integer.parseInt( (String)vv.elementAt( j ) );
	    	}
			catch ( Exception ex )
	    	{
	    		GameApp.hookResume();
	    	}
		}

		// props
		if ( parts.size() > 2 )
		{
			try
			{
		    	// Props text that fails to parse leaves props null.
		    	props = new JsonItem();
		    	props.parseText( (String)parts.elementAt( 2 ) );
			}
			catch ( Exception ex )
			{
				props = null;
			}
		}
    }

    /**
     * 解析文本行
     * @param line
     */
    public final void parseLine( final String line )
    {
    	// Same layout as a nav_tip except that part 0 starts with the name, so description,
    	// sequence and level shift one place right; an empty name becomes null.
    	if ( line == null || line.equals( "" ) )
    		return;

    	// name|description|seq
		Vector vv = Utils.parseEscapedList( '|', line );
		final Vector parts = vv;
		String[] fs = Utils.splitByChar( (String)vv.elementAt( 0 ), '|' );
		this.name = fs[ 0 ].trim();
		if ( "".equals( this.name ) )
			this.name = null;

		// description
		if ( fs.length > 1 )
		{
			this.description = fs[ 1 ].trim();
			if ( this.description.equals( "" ) )
				this.description = "";
		}

		// seq
		if ( fs.length > 2 )
		{
			this.sequence = Integer.parseInt( fs[ 2 ].trim() );
		}

		// level
		if ( fs.length > 3 )
		{
			this.level = Integer.parseInt( fs[ 3 ].trim() );
		}

		
		// 轨迹索引
		if ( vv.size() > 1 )
		{
			vv = Utils.splitString( (String)vv.elementAt( 1 ), " " );
			// Same index rule as parseNavTip(): entries from a bad one onward stay 0.
			this.indices = new int[ vv.size() ];
			try
	    	{				
				for ( int j = 0; j < vv.size(); j++ )
					this.indices[ j ] = Integer.parseInt( (String)vv.elementAt( j ) );
	    	}
			catch ( Exception ex )
	    	{
	    		GameApp.hookResume();
	    	}
		}

		// props
		if ( parts.size() > 2 )
		{
			try
			{
		    	props = new JsonItem();
		    	props.parseText( (String)parts.elementAt( 2 ) );
			}
			catch ( Exception ex )
			{
				props = null;
			}
		}
    }
	/**
	 * @param b 图片数据
	 */
	public final void setImage(byte[] b)
	{

		this.imageData = b;
	}
	
	/**
	 * @param data 属性项的二进制数据
	 */
	public final void loadProps( final byte[] data )
	{
		// Either a false result from parseBinary or an exception leaves props null.
		try
		{
	    	this.props = new JsonItem();
	    	if ( !this.props.parseBinary( data ) )
	    		this.props = null;
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
			this.props = null;
		}
	}

	/**
	 * @return 图片数据
	 */
	public final byte[] projectForward()
	{
		return this.imageData;
	}
	
	/**
	 * @return 属性项的二进制数据
	 */
	public final byte[] unprojectBackward()
	{
		if ( props != null )
			return props.toBytes();
		return null;
	}
	
	private String stepBack()
	{
		// Builds the nav_tip string from description and indices, or returns null when both are
		// absent. '|' inside the description is escaped, a '|' comes before the indices, and each
		// index is followed by a space: description "a" with indices {3, 7} gives "a|3 7 ".
		if ( this.description == null && this.indices == null )
			return null;

		StringBuffer sb = new StringBuffer();

		// 航点描述
		if ( this.description != null )
		{
			if ( this.description != null )
			{
				for ( int i = 0; i < this.description.length(); i++ )
				{
					char c = this.description.charAt( i );
					if ( c == '|' )
						sb.append( "\\\\\\" );
					sb.append( c );
				}
			}
		}

		// 轨迹索引
		if ( this.indices != null )
			sb.append( '|' );
		if ( this.indices != null )
		{
			for ( int i = 0; i < this.indices.length; i++ )
			{
				sb.append( this.indices[ i ] );
				sb.append( ' ' );
			}
		}
		try
		{
			return sb.toString();
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		return null;
	}

    /**
     * 保存文本行
     */
    public final byte[] retreat()
    {
    	// Returns null when name, description and indices are all absent. Otherwise the name comes
    	// first, then the description after its separator, then '|' and each index with a trailing
    	// space; the text is encoded as UTF-8, and null is returned if encoding fails.
    	if ( this.name == null && this.description == null
    			&& this.indices == null )
    		return null;

    	// name|description|indices
    	StringBuffer sb = new StringBuffer();
    	if ( this.name != null )
    	{
    		for ( int i = 0; i < this.name.length(); i++ )
    		{
    			char c = this.name.charAt( i );
    			if ( c == '|' )
    				sb.append( "\\\\\\" );
    			sb.append( c );
    		}
    	}

    	// 航点描述
    	if ( this.description != null )
    	{
    		sb.append( "\\|" );
    		if ( this.description != null )
    		{
        		for ( int i = 0; i < this.description.length(); i++ )
        		{
        			char c = this.description.charAt( i );
        			if ( c == '|' )
        				sb.append( "\\\\\\" );
        			sb.append( c );
        		}
    		}
    	}

    	// 轨迹索引
    	if ( this.indices != null )
    		sb.append( '|' );
    	if ( this.indices != null )
    	{
    		for ( int i = 0; i < this.indices.length; i++ )
    		{
    			sb.append( this.indices[ i ] );
    			sb.append( ' ' );
    		}
    	}

    	try
    	{
			return sb.toString().getBytes( "UTF-8" );
    	}
    	catch ( Exception ex )
    	{
    		ex.printStackTrace();
    	}
    	return null;
    }
    
    /**
	 * 转换为 JsonItem
	 * @return JsonItem
	 */
	public final JsonItem advance()
	{
		// The base node already holds time, lon, lat and the optional radio, ele and speed, with
		// the position converted to state 1.
		final JsonItem node = super.advance();

	    // 名称
		if ( this.name != null )
			node.putString( "name", this.name );

		// description, indices
		String navTip = this.stepBack();
		if ( navTip != null )
			node.putString( "nav_tip", navTip );

	    // 预览图
		if ( this.projectForward() != null )
			node.putBytes( "image", this.imageData );

	    // props
		if ( this.props != null )
		{
			// A props item of type 11 is attached directly with its own key set to props, which
			// changes the stored item too; any other type is wrapped in a new props array.
			if ( this.props.type == 11 )
			{
				this.props.key = "props";
				node.addItem( this.props );
			}
			else
				node.addArray( "props" ).addItem( this.props );
		}

	    return node;
	}
	
	/**
	 * 从 JsonItem 中还原航点
	 * @param node
	 */
	public final void fromNode( JsonItem node )
	{
		// The base pass reads position and motion keys; this pass picks out name, nav_tip, image
		// and props. props keeps the node's own item, and an exception stops the loop while
		// keeping keys read before it.
		super.fromNode( node );

		int count = node.size();
		try
		{
			for ( int i = 0; i < count; i++ )
			{
				final JsonItem item = node.getItemAt( i );
				String key = item.key;
				if ( "name".equals( key ) )
				{
					this.name = item.getString();
				}
				// navTip
				else if ( "nav_tip".equals( key ) )
				{
					parseNavTip( item.getString() );
				}
				// image
				else if ( "image".equals( key ) )
				{
					this.setImage( item.getBytes() );
				}

				// props
				else if ( "props".equals( key ) )
				{
					this.props = item;
				}
			}
		}
		catch ( Exception ex )
		{
	    	ex.printStackTrace();
		}
	}

	/**
	 * 创建一个航点的副本
	 * @return Waypoint
	 */
	public final Waypoint copy()
	{
		// The result carries lon, lat, state, speed, elevation, time, heading, radio and index.
		GpsWaypoint wp = ((TrackPoint)super.copy()).toRaw();
		// name is shared as an immutable string, description and indices are rebuilt through the
		// nav_tip round trip, and the image bytes get a new array.
		wp.name = this.name;
		String navTip = this.stepBack();
		if ( navTip != null && !navTip.equals( "" ) )
		{
			wp.parseNavTip( navTip );
		}
		if ( imageData != null )
		{
			wp.imageData = new byte[ this.imageData.length ];
			System.arraycopy( this.imageData, 0, wp.imageData, 0, this.imageData.length );
		}
		
		if ( this.props != null )
			wp.props = this.props.copy();

		return wp;
	}
}
