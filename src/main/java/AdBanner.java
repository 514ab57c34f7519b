/*
 * Fetches one advertisement at a time from the server, draws it in a fixed rectangle and runs its
 * action when clicked. start() sends the first request through refresh() and registers the banner
 * with GameApp, after which tick() calls refresh() whenever the BackoffTimer is due. onResult()
 * tears down the previous AdData, meaning its scroll thread and map pin, then fills a new one from
 * the JSON response and notifies the ready listener. paint() draws an image, one centred line, or
 * several lines that scroll upward, using the lines layoutText() builds.
 */
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  显示在主界面下的广告条。
 *
 * 程序流程 1、refresh() -> ServerApi.getAdEx(callback=this)。 2、callback ->
 * 设置广告属性 3、文本多于一行时开始滚动
 * 4、用户点击时执行广告对应的动作，例如打开网页、拨打电话、
 * 显示地图上的标志或图文信息
 */
public final class AdBanner implements Ticker, ResponseListener
{
	// ==================================================
	// (non-static && non-const) field
	// ==================================================
	/** 广告显示间隔 */
	private BackoffTimer timer = new BackoffTimer( 30 * 1000, 30 * 1000 );

	/** 广告属性 */
	AdData adData = null;

	/** Listener called when addata is ready */
	private Callback readyListener = null;

	/** Offset of the advertise */
	private int offsetX = 0, offsetY = 0;

	/** Advertise width */
	int width = 0;

	/** Advertise height */
	int height = 0;

	/** True if need a pause */
	private boolean paused = false;

	/** 广告关键词 */
	private String adKeyword = null;

	/** 投放渠道 */
	private String channel = null;

	/**
	 * @param readyListener readyListener
	 * @param offsetX offsetX
	 * @param offsetY offsetY
	 * @param width width
	 * @param height height
	 * @param adKeyword
	 * @param channel
	 */
	public AdBanner( Callback readyListener, int offsetX, int offsetY,
			int width, int height, String adKeyword, String channel )
	{
		this.readyListener = readyListener;
		this.width = width;
		this.height = height;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.adKeyword = adKeyword;
		this.channel = channel;
	}

	public final void start()
	{
		refresh();
		GameApp.registerUpdatable( this );
	}

	/**
	 * 时钟方法
	 */
	public final void tick()
	{
		// paused is set only when refresh() drops the ad after the time limit; that tick just
		// clears it and does nothing else.
		if ( this.paused )
		{
			this.paused = false;
			return;
		}
		
		if ( timer.checkDue() )
			refresh();
	}
	
	/**
	 * 更新加载广告图。
	 */
	private void refresh()
	{		
		// Once GameApp reports more than 300000 ms (five minutes) elapsed, the current ad is torn
		// down the same way as in onResult() and this call sends no request.
		if ( GameApp.elapsedMillis() > 300000 )
		{		
			if ( this.adData != null )
			{
				if ( this.adData.scrollThread != null )
				{
					// The thread checks this volatile flag after each sleep and then exits;
					// dropping the reference lets a later layoutText() start a fresh one.
					this.adData.scrollThread.stopped = true;
					this.adData.scrollThread = null;
				}
				if ( this.adData.marker != null )
				{
					GameApp.getSkinModel().removeMark( adData.marker );
					adData.marker = null;
				}
				
				this.adData = null;
				this.paused = true;
			}
			return;
		}
		
		// 当前 ID
		int adId = -1;
		if ( this.adData != null )
			adId = this.adData.adId;
    	// The visible area is sent as left, top, right, bottom; for example left 10 with width 100
    	// gives right 110.
    	IntRect r = GameApp.getSkinModel().getViewBounds();
		String keyword = this.adKeyword;
		// A null or empty keyword falls back to the skin model's region; AdCanvas always passes
		// "", so its banners always use the region.
		if ( keyword == null || "".equals( keyword ) )
			keyword = GameApp.getSkinModel().getRegion();
		ServerApi.getAdEx( 0, adId, width, height, keyword, channel,
				r.left, r.top, r.left + r.width, r.top + r.height, this );
	}

	public final void onResult( Request request )
	{
		if ( request.sent )
		{
			JsonItem ret = request.getParsedResponse();
			
			// 错误时
			if ( ret.getItemByKey( "error" ) != null )
				return;

			// The old ad's scroll thread is stopped and its pin removed before replacement;
			// otherwise both would keep running or stay registered with the skin model.
			if ( this.adData != null )
			{
				if ( this.adData.scrollThread != null )
				{
					this.adData.scrollThread.stopped = true;
					this.adData.scrollThread = null;
				}
				if ( this.adData.marker != null )
				{
					GameApp.getSkinModel().removeMark( adData.marker );
					adData.marker = null;
				}
				this.adData = null;
			}

			// 新的广告属性
			this.adData = new AdData( this );
			this.adData.adId = ret.getIntByKey( "ad_id" );
			
			// 0 - 打开 URL，1 - 访问 WEB 页面，2 - 拨打电话，
			// 3 - 地图上显示标志块，4 - 显示图文信息
			this.adData.activeType = ret.getIntByKey( "active_type" );
			
			// 广告内容类型，0 - 图片，1 - 文本
			this.adData.adType = ret.getIntByKey( "ad_type" );
			
			// 图片
			try
			{
				// adType 0 decodes the image bytes and 1 reads title and detail and wraps them;
				// any other value leaves both empty. If image decoding throws, the catch below
				// skips phone, url and coord, but the listener is still called.
				if ( this.adData.adType == 0 )
				{
					this.adData.imageData = ret.getBytesByKey( "ad_image" );
					this.adData.image = Image.createImage(
							new ByteArrayInputStream( this.adData.imageData ) );
				}
				else if ( this.adData.adType == 1 )
				{
					this.adData.title = ret.getStringByKey( "title" );
					this.adData.detail = ret.getStringByKey( "detail" );
					layoutText();
				}
				
				if ( ret.getItemByKey( "phone" ) != null )
					this.adData.phone = ret.getStringByKey( "phone" );
				
				if ( ret.getItemByKey( "url" ) != null )
					this.adData.url = ret.getStringByKey( "url" );
				
				final JsonItem coordItem = ret.getItemByKey( "coord" );
				if ( coordItem != null )
				{									
					this.adData.coord = new Waypoint(
							coordItem.getIntByKey( "lon" ),
							coordItem.getIntByKey( "lat" ),
							(byte)coordItem.getIntByKey( "type" ) );

					// 创建路标
					if ( this.adData.marker == null )
					{
						// The pin is labelled with the title, or "" for image ads, which have no
						// title; its sender is AdDetailAction, which calls showDetail().
						this.adData.marker = new MapPin( 0, -1, 
								this.adData.coord,
								( this.adData.title != null ? this.adData.title : "" ),
								true, null );
						GameApp.getSkinModel().addMark( adData.marker );
						this.adData.marker.setSender( new AdDetailAction( this ) );
					}
				}
			}
			catch ( Exception ex )
			{
				ex.printStackTrace();
			}
			this.readyListener.onComplete();
		}
	}

	/**
	 * 显示详细信息
	 */
	final void showDetail()
	{
		// Requires adData to be non-null. The body gets one entry per present part, in the order
		// title, image, detail, phone, each ending its line; call and URL buttons are added only
		// when those fields exist.
		JsonItem msg = new JsonItem(
				11, null, null );
		
	   	if ( this.adData.title != null )
	   	{
	   		JsonItem lastLine = msg.addArray( null );
			lastLine.putString( "type", "text" );
			lastLine.putString( "text", this.adData.title );
			lastLine.putLong( "lineFeed", 1 );
	   	}
	   	if ( this.adData.imageData != null )
		{
			JsonItem lastLine = msg.addArray( null );
			lastLine.putString( "type", "image" );
			lastLine.putBytes( "data", this.adData.imageData );
			lastLine.putLong( "lineFeed", 1 );
		}
		if ( this.adData.detail != null )
		{
			JsonItem lastLine = msg.addArray( null );
			lastLine.putString( "type", "text" );
			lastLine.putString( "text", this.adData.detail );
			lastLine.putLong( "lineFeed", 1 );
			lastLine.putLong( "margin", 0x03000000 );
		}
		if ( this.adData.phone != null )
		{
			JsonItem lastLine = msg.addArray( null );
			lastLine.putString( "type", "text" );
			lastLine.putString( "text", "\n联系电话：" + this.adData.phone );
			lastLine.putLong( "lineFeed", 1 );
		}
		
		OptionDialog option = new OptionDialog( "信息", msg );
		if ( this.adData.phone != null )
		{
			MenuNode item = new MenuNode( -1, "电话垂询" );
			item.setSender( new CallAction( this ) );
			option.updateButtons( item );
		}
		if ( this.adData.url != null )
		{
			MenuNode item = new MenuNode( -1, "查阅详情" );
			item.setSender( new UrlAction( this ) );
			option.updateButtons( item );
		}
		GameApp.showPageOnStack( option );
	}

	/**
	 * 将文本广告按宽度分行，多于一行时启动滚动
	 */
	final void layoutText()
	{
		if ( this.adData == null )
			return;
		if ( this.adData.adType == 0 )
			return;
	    final int fontHeight = GameApp.getFontHeight();
		final Font font = GameApp.font;
		
		Vector vLines = new Vector();
		if ( this.adData.title != null && !"".equals( this.adData.title ) )
		{
			vLines.addElement( this.adData.title );
		}

		if ( this.adData.detail != null && !"".equals( this.adData.detail ) )
		{
			// This local width counts pixels on the current line and shadows the banner's width
			// field; a line may use at most banner width minus one font height. Example with
			// banner width 100, font height 20 and 30-pixel characters in "abcde": "ab" fills 60,
			// "c" would make 90, so "ab" is emitted; "cd" follows the same way and the last
			// character emits "e".
			int width = 0;
			int startChar = 0;
			for ( int i = 0; i < this.adData.detail.length(); i++ )
			{
				int charWidth = font.charWidth( this.adData.detail.charAt( i ) );
				// The character that overflows opens the next line, and the width count restarts
				// at that character's width.
				if ( width + charWidth > this.width - fontHeight )
				{
					vLines.addElement( this.adData.detail.substring(
							startChar, i ) );
					if (  vLines.size() >= 4 )
						break;
					startChar = i;
					width = charWidth;
					// When the overflowing character is also the last one, it becomes a line of
					// its own, since the final-character branch below is skipped. Together with
					// the size checks this keeps at most four lines, the title included.
					if ( i == this.adData.detail.length() - 1 )
						vLines.addElement( this.adData.detail.substring( startChar ) );
				}
				// 分行
				else if ( i == this.adData.detail.length() - 1 )
				{
					vLines.addElement( this.adData.detail.substring(
							startChar, i + 1 ) );
					if (  vLines.size() >= 4 )
						break;
				}
				else
					width += charWidth;
			}
		}
		
		// 行数
		this.adData.lines = new String[ vLines.size() ];
		vLines.copyInto( this.adData.lines );
		
		// 卷动
		if ( this.adData.lines.length > 1 && this.adData.scrollThread == null )
		{
			// A thread is started only when more than one line exists and none is running, so
			// re-layouts on resize reuse it; scrolling starts half a line below the top.
			this.adData.scrollThread = new ScrollThread( this, 250 );
			this.adData.scrollOffset = fontHeight / 2;
		}
	}

	/**
	 * 广告的动作
	 */
	public final void onClick()
	{
		// The click is reported to the server before the action runs. activeType 0 hands the URL
		// and 2 a tel: number to the platform; 1 uses the in-app browser when isDeviceSupported()
		// holds and isBlackBerry() does not, else the platform; 3 centres the skin model on the
		// coordinate; 4 opens the detail dialog; other values do nothing.
		if ( adData != null )
		{
			ServerApi.clickAd( 0, this.adData.adId, null );
		}
		
		try
		{
			if ( this.adData != null )
			{
				if ( this.adData.activeType == 0 )
				{
					GameApp.midlet.platformRequest( this.adData.url );
				}
				else if ( this.adData.activeType == 1 )
				{
					if ( GameApp.isDeviceSupported() && !GameApp.isBlackBerry() )
					{

						BrowserMidlet browser = new BrowserMidlet( GameApp.midlet );
						browser.loadStartPage( this.adData.url );

					}
					else
					{
						GameApp.midlet.platformRequest( this.adData.url );
					}
				}
				else if ( this.adData.activeType == 2 )
				{
					GameApp.midlet.platformRequest( "tel:" + this.adData.phone );
				}
				else if ( this.adData.activeType == 3 )
				{
					GameApp.getSkinModel().centerOn( adData.coord );
				}
				else if ( this.adData.activeType == 4 )
				{
					showDetail();
				}
			}
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * 设置偏移量
	 * @param x
	 * @param y
	 */
	public final void setOffset( int x, int y )
	{
		this.offsetX = x;
		this.offsetY = y;
	}

	/**
	 * 绘制广告
	 * @param g
	 */
	public final void paint( Graphics g )
	{
	    final int fontHeight = GameApp.getFontHeight();
	    if ( this.adData != null )
		{
	    	if ( this.adData.image != null )
			{
	    		g.drawImage( this.adData.image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT );
			}
			else if ( this.adData.lines != null )
			{
				// 居中
				if ( this.adData.lines.length == 1 )
				{
					// A single line is centred: with banner width 240 and a 100-pixel line, x is
					// offsetX + 120 - 50 = offsetX + 70.
					int y = offsetY + this.adData.scrollOffset;
					int x = offsetX + width / 2 - GameApp.getFont().stringWidth( this.adData.lines[0] ) / 2;
					g.drawString( this.adData.lines[0], x,
							y + fontHeight / 10, Graphics.TOP | Graphics.LEFT );
				}
				// 滚动
				else if ( this.adData.lines.length > 0 )
				{
					int y = offsetY + this.adData.scrollOffset;
					for ( int i = 0; i < this.adData.lines.length; i++ )
					{
						g.drawString( this.adData.lines[ i ], offsetX + fontHeight / 3,
								y + fontHeight / 5, Graphics.TOP | Graphics.LEFT );
						y += fontHeight;
					}
					
					// 向上滚动
					int delta =  ( (int)( GameApp.startMillis - this.adData.lastTime ) );
					this.adData.lastTime = GameApp.startMillis;
					if ( delta > 0 )
					{
						this.adData.scrollOffset -= fontHeight * delta / 2000;
						// After every line has scrolled above the start (below -60 for three lines
						// of height 20), scrolling restarts from half a line down.
						if ( this.adData.scrollOffset < -fontHeight * this.adData.lines.length )
							this.adData.scrollOffset = fontHeight / 2;
					}
				}
			}
		}
	}
}
