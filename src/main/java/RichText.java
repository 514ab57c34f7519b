/*
 * A scrollable content view built from an ordered list of blocks. setContent accepts plain text or
 * a JSON object or array, and addBlocks turns JSON entries into text, phone, url or image blocks.
 * layout walks the blocks with the shared font to compute contentHeight. paintSelf repeats the
 * same walk while drawing, so the two loops must be changed together. The dirty flag, set by
 * content or bounds changes, makes the next paint relayout.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RichText extends ScrollArea 
{
	/**
	 * True until the next paint recomputes the layout. It starts true so that the first paint
	 * measures the content.
	 */
	private boolean dirty = true;
	public Vector blocks = new Vector( );
	
	public RichText( String s, String u /*content*/ ) 
	{
		super(s);
		this.setContent(u);
	}
	
	public RichText(String tile, JsonItem item) {
		super(tile);
		addBlocks(item);
	}
	
	public final void setContent(String t) {
		// The text is trimmed and the old blocks are cleared before anything else. A null argument
		// therefore leaves the view empty.
		if (t != null) t = t.trim();
		
		blocks.removeAllElements();
		
		if (t == null)
    		return;
    		
    	// Only trimmed text longer than two characters, wrapped in matching braces or matching
    	// brackets, is parsed as JSON. For example, "{}" is only 2 characters and "[x" does not
    	// end with ], so both stay plain text.
    	if (t.length() <= 2 || 
    			(!t.startsWith("{") || !t.endsWith("}"))
    			&& (!t.startsWith("[") || !t.endsWith("]"))) {
    		TextBlock block = new TextBlock(this);
    		block.text = t;
    		blocks.addElement(block);
    	}
    	else {
    		JsonItem item = new JsonItem();
    		
    		try {
    			item.parseText(t);
    			addBlocks( item );
    		} 
    		catch (Exception e) {
    			TextBlock tb = new TextBlock(this);
    			tb.text = t;
    			blocks.addElement(tb);
    		}
    	}
	
		dirty = true;
	}
	
	    
	/**
	 * Each child of the JSON item becomes at most one block, chosen by its type string. Entries
	 * with any other type add nothing. The child's key becomes the block label.
	 */
	private void addBlocks(JsonItem j) {
		for (int i = 0; i < j.size(); i++) {
			JsonItem item = j.getItemAt(i);
			ContentBlock c = null;
			if ("image".equals(item.getStringByKey("type"))) {
				JsonItem data;
				// Inline data is preferred over a file path. If decoding the data throws, the
				// entry is skipped entirely.
				if ((data = item.getItemByKey("data")) != null) {
    				try {
    					c = new ImageContentBlock(this, data.getBytes());
    				} catch (Exception e) {
    					continue;
    				}
    			} else {
    				String u = item.getStringByKey("file");
    				c = new ImageContentBlock(this, u);
    			}
    			c.label = item.key;
    			
    			if (item.getItemByKey("align") != null) {
    				item.getIntByKey("align");
    			}
    			if (item.getItemByKey("margin") != null) {
    				c.margin = item.getIntByKey("margin");
    			}
    			if (item.getItemByKey("lineFeed") != null) {
    				c.lineBreak = item.getIntByKey("lineFeed") == 1;
    			}
    			
    			blocks.addElement(c);
			} else {
    			if ("text".equals(item.getStringByKey("type"))) {
    				TextBlock block = new TextBlock(this);
    				block.label = item.key;
    				
    				if (item.getItemByKey("text") != null) {
    					block.text = item.getStringByKey("text");
    				}
    				if (item.getItemByKey("align") != null) {
    					item.getIntByKey("align");
    				}
    				if (item.getItemByKey("margin") != null) {
    					block.margin = item.getIntByKey("margin");
    				}
    				if (item.getItemByKey("lineFeed") != null) {
    					block.lineBreak = item.getIntByKey("lineFeed") == 1;
    				}
    				if (item.getItemByKey("color") != null) {
    					block.color = item.getIntByKey("color");
    				}
    				// A netfile entry starts its request at once. When the response arrives, it
    				// replaces the text and relayouts the view.
    				if (item.getItemByKey("netfile") != null) {
    					block.netSource = item.getItemByKey("netfile");
    					block.load();
    				}
    				
    				blocks.addElement(block);
    			} else {
    			
    				if ("phone".equals(item.getStringByKey("type"))) {
    					PhoneBlock block = new PhoneBlock(this);
    					block.label = item.key;
    					
    					if (item.getItemByKey("text") != null) {
    						block.text = item.getStringByKey("text");
    					}
    					if (item.getItemByKey("align") != null) {
    						item.getIntByKey("align");
    					}
    					if (item.getItemByKey("margin") != null) {
    						block.margin = item.getIntByKey("margin");
    					}
    					if (item.getItemByKey("lineFeed") != null) {
    						block.lineBreak = item.getIntByKey("lineFeed") == 1;
    					}
    					if (item.getItemByKey("color") != null) {
    						item.getIntByKey("color");
    					}
    					if (item.getItemByKey("phone") != null) {
    						item.getStringByKey("phone");
    					}
    					blocks.addElement(block);
    				} else         
    				
    				
    				if ("url".equals(item.getStringByKey("type"))) {
    					UrlBlock block = new UrlBlock(this);
    					block.label = item.key;
    					
    					if (item.getItemByKey("text") != null) {
    						block.text = item.getStringByKey("text");
    					}
    					if (item.getItemByKey("align") != null) {
    						item.getIntByKey("align");
    					}
    					if (item.getItemByKey("margin") != null) {
    						block.margin = item.getIntByKey("margin");
    					}
    					if (item.getItemByKey("lineFeed") != null) {
    						block.lineBreak = item.getIntByKey("lineFeed") == 1;
    					}
    					if (item.getItemByKey("color") != null) {
    						item.getIntByKey("color");
    					
    					}
    					if (item.getItemByKey("url") != null) {
    						item.getStringByKey("url");
    					}
    					
    					blocks.addElement(block);
    				} 
    			}
			}    			
		}
	}
	
	/**
	 * Measures the content height for width w without drawing. One line height is counted before
	 * any block. Text advances one character at a time and wraps when the next character would
	 * pass w minus the right margin, or is a newline.
	 */
	public final void layout(int w) {
		Font f = GameApp.font;
		
		int vPos = 0;
		int hPos = 0;
		
		int h = f.getHeight() + 2;

		vPos += h;
		for (int i = 0; i < blocks.size(); ++i) {
			Object block = blocks.elementAt(i);
			
			if (block instanceof TextBlock)	{
				TextBlock tb = (TextBlock) block;
				
				// margin packs four byte-sized counts: from the high byte down, left, top, right
				// and bottom. Text blocks multiply the left and right counts by the width of 'E'.
				// For example, margin 0x02000100 gives a left margin of 2 and a right margin of 1
				// character widths.
				int leftMargin = (tb.margin >>> 24) * f.charWidth('E');
				int rightMargin = (tb.margin >> 8 & 0xff) * f.charWidth('E');
				
				hPos += leftMargin;
				for (int j = 0; j < tb.text.length(); j++) {
					char c = tb.text.charAt(j);
					int tw = 0;
					if (c != '\n') {
						tw = f.charWidth(c);
					}

					if (tw + hPos + rightMargin <= w && c != '\n') {
						hPos += tw;
					} else {
						vPos += h;
						hPos = leftMargin + tw;
					}
				}
				hPos += rightMargin;
				
				// lineBreak ends the line after the block. Without it, the next block continues
				// from hPos on the same line.
				if (tb.lineBreak) {
					vPos += h;
					hPos = 0;
				}			
			} else if (block instanceof ImageContentBlock) {
				ImageContentBlock ib = (ImageContentBlock) block;
				// Images scale all four margin counts by the width of a space. An image still
				// loading takes a fixed 100 pixels, the same height as the placeholder that
				// paintSelf draws.
				int leftMargin = (ib.margin >> 24 & 0xff) * f.charWidth(' ');
				int topMargin = (ib.margin >> 16 & 0xff) * f.charWidth(' ');
				int rgt = (ib.margin >> 8 & 0xff) * f.charWidth(' ');
				int btmMargin = (ib.margin & 0xff) * f.charWidth(' ');
				vPos += topMargin;
				
				hPos += leftMargin;
				
				if (ib.image == null) {
					vPos += 100;
				} else {
					vPos += ib.image.getHeight();
				}
				vPos += btmMargin;
		
			}
		}
		contentHeight = vPos;
	}
		
	public void paintSelf(Graphics g) {
		super.paintSelf(g);

		// The first pass uses the full width. If the result overflows the viewport, layout reruns
		// narrower by the scroll bar width, because rewrapping can change the height.
		if (dirty) {
			layout(viewport.width);
			if (contentHeight > viewport.height) {
				layout(viewport.width - scrollBarWidth);
			}
			dirty = false;
		}
		long start = GameApp.startMillis;
		
		int viewonePosX = viewport.left;
    	int viewonePosY = viewport.top;
    	int viewoneWidth = viewport.width;
    	// The clip excludes the scroll bar column only when the content is taller than the
    	// viewport.
    	if (contentHeight > viewport.height) {
    		viewoneWidth -= scrollBarWidth;
    	}
    	
    	int viewoneHeight = viewport.height;
    	
    	g.setClip(viewonePosX, viewonePosY, viewoneWidth, viewoneHeight);
		
		int bgColor = GameApp.backgroundColor;
		int fgColor = 0;
		if (GameApp.skin != null) {
			bgColor = GameApp.skin.listBgColor;
			fgColor = GameApp.skin.listFontColor;			
		}
		
		Font f = GameApp.font;		
		g.setFont(f);
		g.setColor(fgColor);

			
		int h = f.getHeight() + 2;
    			

    	// Blocks are drawn starting at minus scrollOffset, so scrolling shifts everything up.
    	int vPos = -scrollOffset;
    	int hPos = 0;
		for (int i = 0; i < blocks.size(); ++i) {
			Object block = blocks.elementAt(i);
			
			if (block instanceof TextBlock)	{
				
				TextBlock tb = (TextBlock) blocks.elementAt(i);	
				if (tb == null ) {
					System.out.println("Error get TextBlock");
					continue;
				}

				// A negative colour, which is the TextBlock default of -1, falls back to the
				// skin's list font colour or black.
				if (tb.color >= 0) {
					g.setColor(tb.color);
				} else {
					g.setColor(fgColor);
				}
				
				int leftMargin = (tb.margin >>> 24) * f.charWidth('E');
				int rightMargin = (tb.margin >> 8 & 0xff) * f.charWidth('E');
				
				hPos += leftMargin;
												
				// ln is the width of the pending run, si is where that run starts and sj is the
				// scan position. The run is flushed with drawSubstring when the next character
				// would overflow or is a newline. A newline is then skipped by moving si past it.
				int ln = 0;
				int si = 0;
				int sj = 0;
				if (tb.text != null) {				
					for (; sj < tb.text.length(); sj++) {
						char c = tb.text.charAt(sj);
						int tw = 0;
						if (c != '\n') {
							tw = f.charWidth(c);
						}
						
						if (tw + ln + hPos + rightMargin <= viewoneWidth && c != '\n') {
							ln += tw;
						} else {
							g.drawSubstring(tb.text, si, sj - si, viewport.left+hPos, viewport.top+vPos, Graphics.TOP | Graphics.LEFT);
							vPos += h;
							hPos = leftMargin;
							ln = tw;
							si = sj;
							if( c == '\n' ) si += 1;
						}
					}
					// Draws the last unwrapped run and leaves hPos at its end, so the next block
					// can continue on the same line.
					if (si != sj) {
						g.drawSubstring(tb.text, si, sj - si, viewport.left+hPos, viewport.top+vPos, Graphics.TOP | Graphics.LEFT);
						hPos += ln;
					}
					hPos += rightMargin;					
				}
				
				
				if (tb.lineBreak) {
					vPos += h;
					hPos = 0;
				}			
			} else if (block instanceof ImageContentBlock) {
				ImageContentBlock ib = (ImageContentBlock) block;
				int leftMargin = (ib.margin >> 24 & 0xff) * f.charWidth(' ');
				int topMargin = (ib.margin >> 16 & 0xff) * f.charWidth(' ');
				int rgt = (ib.margin >> 8 & 0xff) * f.charWidth(' ');
				int btmMargin = (ib.margin & 0xff) * f.charWidth(' ');
				vPos += topMargin;
				
				hPos += leftMargin;
				
				if (ib.image != null) {
					g.drawImage(ib.image, viewport.left+hPos, viewport.top+vPos, Graphics.TOP | Graphics.LEFT);
					vPos += ib.image.getHeight();
				} else {
					g.setColor(0x808080);
					// Placeholder box for an image still loading: 100 pixels high, reaching from
					// the indent to 5 pixels short of the viewport's right edge, with the loading
					// text roughly centred in it.
					g.drawRect(viewport.left+hPos, viewport.top + vPos, viewport.width-hPos-5, 100);
					g.drawString("图片装载中...", viewport.left+hPos+(viewport.width-hPos-5)/2-f.stringWidth("图片装载中...")/2, viewport.top+vPos+(50-f.getHeight()/2), Graphics.TOP|Graphics.LEFT);
					vPos += 100;
				}
				vPos += btmMargin;
		
			}
		}
	}
	
	public void setBoundsRect(int x, int y, int width, int height) {
		super.setBoundsRect(x, y, width, height);
		// Any move or resize invalidates the layout, so the next paint recomputes the wrapping.
		dirty = true;
	}
	

}
