/*
 * Widget that shows one AdBanner inside its bounds, creating it on the first paint once the widget
 * has a nonzero width. Bounds changes are passed on to the banner, which re-wraps its text;
 * painting clips to the bounds, fills the background, draws the banner and restores the caller's
 * clip.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 显示广告。
 * 广告内容：图片或文字。
 * 广告行为：打开 WEB，弹出信息等。
 */

public final class AdCanvas extends Widget
{
	/**
	 * Static, so the pattern cycle is shared by every AdCanvas; with only pattern 0, each paint
	 * without a banner creates one.
	 */
	private static int step = 0;
	private static int[] patterns = new int[] { 0 };
	private AdBanner adView = null;
	
	public final void setBounds( IntRect bounds )
	{
		super.setBoundsRect( bounds.left, bounds.top, bounds.width, bounds.height );
		updateAd( bounds.left, bounds.top, bounds.width, bounds.height );
	}
	
	public final void setBoundsRect( int x, int y, int w, int h )
	{
		super.setBoundsRect( x, y, w, h );
		updateAd( x, y, w, h );
	}
	
	/**
	 * 
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	private void updateAd( int x, int y, int w, int h )
	{
		if ( adView != null )
		{
			adView.setOffset( x, y );
			AdBanner adView = this.adView;
			adView.width = w;
			adView.height = h;
			
			// 更新布局
			adView.layoutText();
		}
	}

	/**
	 * @param x
	 * @param y
	 * @return true
	 */
	public final boolean onPointerPressed( int x, int y )
	{
		return true;
	}

	/**
	 * @param keyCode
	 * @param gameAction
	 * @return true
	 */
	public final boolean onKeyRepeat( int keyCode, int gameAction )
	{
		if ( this.adView != null )
			this.adView.onClick();
		return true;
	}

	/**
	 * @return true
	 */
	public final boolean isActive()
	{
		if ( this.adView != null )
			this.adView.onClick();
		return true;
	}

	/**
	 * @param g
	 */
	public final void paintSelf( Graphics g )
	{
		if ( !this.isVisible() )
			return;	
		if ( this.adView == null )
		{
			if ( this.bounds.width > 0 )
			{
				int pattern = patterns[ step % patterns.length ];
				++step;
				
				switch ( pattern )
				{
				// The banner starts 48 pixels tall regardless of the bounds, at bounds.left and
				// bounds.top, until the next bounds change resizes and moves it.
				case 0:
					// 尝试刷新广告
					this.adView = new AdBanner( new CanvasRefresher( this ),
							0, 0, bounds.width, 48, "", "" );
					adView.setOffset( bounds.left, bounds.top );
					adView.start();
					break;
				default:
					break;
				}
			}
		}
		
		// The caller's clip is saved and restored so the banner cannot draw outside the widget or
		// narrow later drawing.
		final int ox = g.getClipX();
		final int oy = g.getClipY();
		final int ow = g.getClipWidth();
		final int oh = g.getClipHeight();
		g.setClip( bounds.left, bounds.top, bounds.width, bounds.height );
		
		// 填充背景颜色
		g.setColor( 0x404040 );		
		Utils.fillArea( g, bounds, 0x80000000 );
		
		// 绘制 adView
		g.setFont( GameApp.font );
		g.setColor( GameApp.textColor );		
		if ( adView != null )
			adView.paint( g );

		g.setClip( ox, oy, ow, oh );
	}
}
