/*
 * A menu widget that walks a MenuNode tree and shows the current node's children in one of three
 * forms. These are a list with two soft buttons and a status bar, a pop-up list placed at an
 * anchor, or an icon grid on large skinned screens. layout computes bounds2 and pageSize,
 * paintSelf draws, and findItemAt maps points back to child indexes. Keys and taps arrive through
 * isKeyHeld and onKeyRepeat, which either move the cursor or call selectItem. selectItem either
 * descends into a submenu or hands the chosen node to its own sender or the screen's sender and
 * closes; index -1 sends null as a cancel. onShowAll resets to the root, folds overflow into a
 * "more" node and lays out before showing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 菜单屏， 顶层
final public class MenuScreen extends Widget {
    private int menuStyle = 0; // 0: 普通菜单（带软键）  1: 弹出菜单（按锚点定位）
    /**
     * layout can drop this from 1 to 0 when the grid would hold too few cells, and paintSelf
     * forces it to 0 when there is no skin.
     */
    public int screenStyle = 0; // 1:平板屏  0: 普通 藏于 小屏
    final public void setScreenStyle (int style) { menuStyle = 1; }
	
	private MenuNode rootNode = null;
	private MenuNode current = null;
	private boolean active = false;
	/**
	 * Screen rectangle of the menu, used both for drawing the list and for hit tests.
	 */
	private IntRect bounds2 = new IntRect(0, 0, 0, 0);
	/**
	 * In list style it is the bottom-left corner the menu grows upward from; in pop-up style it is
	 * the point the menu is aligned to.
	 */
	private IntPoint anchor = new IntPoint(0, 0);
	/**
	 * Bits 0–1 choose horizontal alignment and bits 2–3 choose vertical alignment against the
	 * anchor.
	 */
	private int alignFlags = 0;
	private Button okButton = new Button(null);
	private Button cancelButton = new Button(null);
    
	/**
	 * Shared by all instances and filled once from preferences on first lookup. Later preference
	 * changes are not reread.
	 */
	private static Vector hotKeys = null;
	
	private Font font = GameApp.font;
	/**
	 * Grid metrics are written by paintMenu and read by findItemAt and isKeyHeld. setVisible
	 * resets them so no grid cell matches until a paint has run.
	 */
	private int columns = 1;
	private int rows = 1;
	private int columnWidth = 0;
	private int rowHeight = 0;
    private int scrollOffset = 0;
    
    /**
     * Children beyond this count are moved under a "more" node by collapseOverflow; the default
     * never triggers it.
     */
    public int maxItems = Integer.MAX_VALUE;
    
    /**
     * When set, this replaces the date text in the bottom bar.
     */
    private String hint = null;
    private long lastActivity = System.currentTimeMillis();
    
	public MenuScreen() {
        rootNode = new MenuNode(0, "Root", null);
        current = rootNode;
        
        initSoftKeys();
        initButtonFonts();
	}
	
    final public boolean onUpdate() {
        
        return true;
    }

	public MenuScreen(WaypointListener screen) {
		rootNode = new MenuNode(0, "Root", null);
		sender = screen;
		current = rootNode;
		
		initSoftKeys();
		initButtonFonts();
	}
	
	/**
	 * 
	 * @param sender 接收端
	 * @param root 根节点
	 */
	public MenuScreen(WaypointListener sender, MenuNode root) {
		this.sender = sender;
		this.rootNode = root;
		current = root;
		
		initSoftKeys();
		initButtonFonts();
	}
    
    private void initButtonFonts() {
        okButton.font = font;
        cancelButton.font = font;
    }

	final public boolean containsPoint(int x, int y) {
		if (!active) return false;

		if (screenStyle == 1) return true;

		if (bounds2.contains(x, y)) return true;
		
		return false;
	}
	
	public final MenuNode getRootNode() {
		return rootNode;
	}

	/**
	 * Each pair of numbers in the stored list becomes one entry: the first is matched against the
	 * requested id, and the second is returned. For example, data "5|35|7|42" makes
	 * getHotKeyCode(7) return 42.
	 */
	public static int getHotKeyCode(final int action) {
		if (hotKeys == null) {
			hotKeys = new Vector();
			String hotKeyData;
			if ((hotKeyData = PrefsCache.get("HOT_KEY_DATA")) != null) {
				final Vector data = Utils.parseEscapedList('|', hotKeyData);
				// Halving the count drops a trailing unpaired element.
				for (int index = 0; index < data.size() / 2; index++) {
					final int keyCode = Integer.parseInt((String)data.elementAt(index << 1));
					final int keyAction = Integer.parseInt((String)data.elementAt((index << 1) + 1));
					
					hotKeys.addElement(new IntPoint(keyCode, keyAction));
				}
			}
		}
		// The first matching entry wins, and Integer.MIN_VALUE means no hot key.
		for (int index = 0; index < hotKeys.size(); index++) {
			final IntPoint pt;
			if ((pt = (IntPoint)hotKeys.elementAt(index)).x == action) {
				return pt.y;
			}
		}
		
		return Integer.MIN_VALUE;
	}
	
	/**
	 * 软功能按钮
	 * **/
	private void initSoftKeys() {
        okButton.setText(" 确定 ");
        cancelButton.setText(" 返回 ");
	}
	
	public final boolean isVisible() {
		return active;
	}

	// 设置对齐方式
	public final void setAlignment(final int flags) {
        alignFlags = flags;
	}

	public final void setAnchor(final IntPoint anchor) {
		this.anchor = anchor;
		layout(this.anchor);
	}

	public final void moveAnchor(final int x, final int y) {
		anchor.x = x;
		anchor.y = y;
		layout(anchor);
	}

	public final IntPoint getAnchor() {
		return anchor;
	}

	public final void refresh() {
		layout(anchor);
	}

	private void layout(IntPoint anchor) {
		// Nothing is laid out until the widget is attached to a root screen.
		root = getRoot();
		if (root == null) return;

		final int rowHeight = getRowHeight();

		if (menuStyle == 0) {
			// 满屏菜单
			if (screenStyle == 1) {
				// 自身尺寸
				final int iconW = GameApp.skin.iconWidth;
				final int iconH = GameApp.skin.iconHeight;
				final int rowH = MenuScreen.getRowHeight();
				final int screenW = ((Displayable)root).getWidth();
				final int screenH = ((Displayable)root).getHeight() - rowH;

				// Evaluated left to right as ((screenW / cell width) * screenH) / cell height. For
				// example, 240 / 50 = 4, 4 * 300 = 1200, and 1200 / 50 = 24 cells keeps the grid;
				// fewer than 9 falls back to the list.
				if (screenW / (iconW + 10) * screenH / (iconH + 10) < 9) {
					this.screenStyle = 0; // 小屏
				}
			}

			// 大屏
			if (screenStyle == 1) {
				// The grid fills the whole screen, and its pageSize is set by paintMenu rather
				// than here.
				bounds2.top = 0;
				bounds2.left = 0;
				bounds2.height = GameApp.getScreenHeight();
				bounds2.width = GameApp.getScreenWidth();
				return;
			}

			// 小屏
			final int h = current.getChildCount() * rowHeight + 2 + okButton.bounds.height;
			// When all rows do not fit, the list is cut to whole rows above the button bar. For
			// example, 10 items at 20 px with a 24 px bar need 226; on a 200 px screen pageSize
			// becomes 8 and the height becomes 186.
			if (h > GameApp.getScreenHeight()) {
				final int SCR_HEIGHT = GameApp.getScreenHeight();
				current.pageSize = (SCR_HEIGHT - okButton.bounds.height) / rowHeight;
				bounds2.height = current.pageSize * rowHeight + 2 + okButton.bounds.height;
			} else {
				current.pageSize = current.getChildCount();
				bounds2.height = h;
			}
			bounds2.height += GameApp.getFontHeight() / 2;
			// The top is placed above the anchor so the list grows upward from it.
			bounds2.top = this.anchor.y - bounds2.height;

			return;
		}

		// 弹出菜单：按菜单项文字计算尺寸
		final int height = current.getChildCount() * rowHeight + 6;
		// The width is the widest numbered title plus two underscore widths of margin.
		final int charWidth = font.charWidth('_');
		int width = 0;
		for (int index = 0; index < current.getChildCount(); index++) {
			final int itemWidth = font.stringWidth(index + ". " + current.getChild(index).getTitle()) + (charWidth << 1);
			if (itemWidth > width) {
				width = itemWidth;
			}
		}
		bounds2.width = width;
		bounds2.height = height;

		// Low two bits: 1 centres the menu on the anchor, 2 right-aligns it. The shift is written
		// into a copy of the anchor.
		anchor = new IntPoint(anchor.x, anchor.y);
		switch (alignFlags & 3) {
			case 1:
				anchor.x -= width / 2;
				break;
			case 2:
				anchor.x -= width;
				break;
			default:
				break;
		}
		// Value 4 centres the menu vertically on the anchor, and 8 places it fully above.
		switch (alignFlags & 12) {
			case 4:
				anchor.y -= height / 2;
				break;
			case 8:
				anchor.y -= height;
				break;
			default:
				break;
		}

		// 不超出屏幕
		if (anchor.x + width < ((Displayable)root).getWidth()) {
			bounds2.left = anchor.x;
		} else {
			bounds2.left = ((Displayable)root).getWidth() - width;
		}
		if (anchor.y + height < ((Displayable)root).getHeight()) {
			bounds2.top = anchor.y;
		} else {
			bounds2.top = ((Displayable)root).getHeight() - height;
		}
		// A pop-up shows every item, so it never scrolls.
		current.pageSize = current.getChildCount();
	}
    
    /**
     * Places the OK button in the bottom-left corner and the back button in the bottom-right
     * corner, each padded 4 px around its text.
     */
    public final void setBoundsRect(int x, int y, int w, int h) {
        bounds2.setBounds(x, y, w, h);
        int rowH = MenuScreen.getRowHeight();
        // 软功能按钮
        okButton.setBoundsRect(x, y + h - font.getHeight() - 4, font.stringWidth(okButton.text) + 4, font.getHeight() + 4);

        cancelButton.setBoundsRect(x + w - font.stringWidth(cancelButton.text) - 4, y + h - font.getHeight() - 4, font.stringWidth(cancelButton.text) + 4, font.getHeight() + 4);
        
        if (menuStyle == 0) {
            // 页尺寸
            current.pageSize = (bounds2.height / rowH) - 2; 
            // 定位
            anchor = new IntPoint(bounds2.left, bounds2.top + bounds2.height);
        } else {
            current.pageSize = current.getChildCount();
        }
    }

	public final void setVisible(final boolean enable) {
		if (enable) {
			// Showing the menu resets the grid metrics to one empty cell until paintMenu
			// recomputes them.
			columns = 1;
			rows = 1;
			columnWidth = 0;
			rowHeight = 0;
			scrollOffset = 0;

			hint = null;
			int stringColor = GameApp.textColor;
            if (GameApp.skin != null) {
                stringColor = GameApp.skin.buttonFontColor;
            }
		}

		active = enable;
	}

	public final void dispose() {
        rootNode.clearChildren();
	}

	public final void onShowAll() {
		// Starts the five-minute window that touchUpdate checks.
		lastActivity = GameApp.startMillis;

		setVisible(true);

		// Overflow folding and layout must run after the reset to the root so they apply to the
		// node being shown.
		current = rootNode;
		collapseOverflow();
		refresh();
        getRoot().setDirectDispatch(true);
		super.onShowAll();
	}

	public final void onHideAll() {
        getRoot().setDirectDispatch(false);
		super.onHideAll();
        setVisible(false);
	}

    public final boolean onKeyDown(int keyCode, final int gameKeyCode) {
        // touch定位 停顿
        int index;
		if ((index = findItemAt(keyCode, gameKeyCode)) >= 0) {
			current.cursor = index;
		}
		root.reset();

		return true;
	}

	/**
	 * A press only moves the cursor; the item is chosen later through onKeyRepeat, which drags are
	 * also forwarded to.
	 */
	public final boolean onPointerPressed(int x, int y) {
		int index;
		if ((index = findItemAt(x, y)) >= 0) {
			current.cursor = index;
		}
		root.reset();

		return true;
	}	
	
	public final boolean onPointerDragged(final int x, final int y) {
		return onKeyRepeat(x, y);
	}
	
	public final boolean onKeyRepeat(int x, int y) {
		int item;

		// A hit on an item selects it at once, either opening its submenu or delivering it.
		if ((item = findItemAt(x, y)) >= 0) {
			selectItem(item);
			
			return true;
		}

		// 普通菜单处理软键，弹出菜单单击项外则关闭菜单
		if (menuStyle == 0) {
			if (okButton.containsPoint(x, y)) {
				selectItem(current.cursor);
				return true;
			} else if (cancelButton.containsPoint(x, y)) {
				// Back steps up one level, and at the top level it closes the menu with a cancel.
				if (current.parent != null) {
					current = current.parent;
					redraw();
				} else {
					active = false;
					selectItem(-1);
				}
				return true;
			}
		} else {
			// In pop-up style, a tap outside every item dismisses the menu.
			selectItem(-1);
		}

		return true;
	}

	public final void touchUpdate() {
		if (root != null) {
			// For 300000 ms (five minutes) after the menu was shown, each update calls
			// GameApp.markStart.
			if ((GameApp.startMillis - lastActivity) < 300000L) {
				GameApp.markStart();
			}
		}

		super.touchUpdate();
	}

	public final void paintSelf(final Graphics gfx) {
		if (!active) return;

		int x, y, w, h;
		final IntRect rect = bounds2;
		// The clip is saved here and restored after drawing, so the caller's clip survives.
		int clipX = gfx.getClipX();
		int clipY = gfx.getClipY();
		int clipW = gfx.getClipWidth();
		int clipH = gfx.getClipHeight();

        final int rowH = getRowHeight();
        if (screenStyle == 0 || GameApp.skin == null) {
			screenStyle = 0;

			// 默认色
            int bgColor = GameApp.highlightColor;
            int lineColor = 0x000000;               // 黑
            int grayColor = 0xA0A0A0;               // 灰
            int darkColor = 0x000000;               // 黑
            int selectedBgColor = 0x000000;         // 黑
            int selectedColor = GameApp.textColor;
            
			if (GameApp.skin != null) {
                lineColor = GameApp.skin.buttonBackground1;
                grayColor = GameApp.skin.buttonDisableFontColor;
                bgColor = GameApp.skin.listMenuBackground;
                darkColor = GameApp.skin.listMenuFontColor;
                selectedBgColor = GameApp.skin.listMenuFocusBgColor;
                selectedColor = GameApp.skin.listMenuFocusFontColor;
			}

			x = rect.left - 1;
			y = rect.top;
			w = rect.width + 1;
			h = rect.height;

			gfx.setFont(font);
			int rowHeight = MenuScreen.getRowHeight();

			gfx.setColor(bgColor);
			gfx.fillRect(x, y, w, h);
			gfx.setColor(lineColor);
			gfx.drawRect(x, y, w, h);

			final int top = GameApp.getFontHeight() / 4;
            // The loop walks pageSize slots from scrollTop. Disabled items use up a slot but not a
            // screen row, which matches how findItemAt counts rows.
            final Vector children = current.children;       // 菜单项清单
            int drawn = 0;                                  // 已画行数（隐藏项不占行）
			for (int index = 0; index < current.pageSize; index++) {
				// 定位
				final int offset = index + current.scrollTop;
				if (offset >= children.size()) {
					break;
				}

				final MenuNode item = (MenuNode)children.elementAt(offset);
                if (item.enabled) {
                    y = rect.top + top + drawn * rowHeight;
                    if (item.isSeparator()) {
                        gfx.setColor(grayColor);
                        gfx.drawLine(x, y + 1 + rowHeight / 2, x + w, y + 1 + rowHeight / 2);
                    } else {
                        // 定位框
                        if (current.cursor == offset) {// 背景
                            gfx.setColor(selectedBgColor);
                            final int size = GameApp.font.getHeight() + 2;
                            gfx.fillRoundRect(x + size / 4, y + rowHeight / 2 - size / 2, w - size / 2, size, size / 2, size / 2);
                            
                            gfx.setColor(selectedColor);
                        } else if (item.focusable) {
                            gfx.setColor(darkColor);
                        } else {
                            gfx.setColor(grayColor);
                        }

                        // 文字
                        int dx = x + font.charWidth('_') + 2;
                        String title = item.getTitle();
                        // Labels are numbered from 1, matching the digit keys in isKeyHeld, where
                        // key 1 selects index 0.
                        gfx.drawString((offset + 1) + ". " + title, dx,
                                            y + (rowHeight - font.getHeight()) / 2, Graphics.TOP
                                                    | Graphics.LEFT);
                        
                        // 快捷键
                        if (item.keyCode != Integer.MIN_VALUE && menuStyle == 0) {
                            // The device key name is shown in brackets, and "POUND" is shortened
                            // to "#".
                            String key = ((Canvas)root).getKeyName(item.keyCode);// 按键名
                            if (key.equals("POUND")) {
                                key = "#";
                            }
                            gfx.drawString("[" + key + "]", x + w - rowHeight - 2, y
                                                    + (rowHeight - font.getHeight()) / 2,
                                            Graphics.TOP | Graphics.RIGHT);
                        }
                    }

                    // 子菜单
                    if (item.hasChildren() && menuStyle == 0) {
                        // Draws a right-pointing arrowhead for items with a submenu. The 1.732
                        // factor (√3) makes it close to equilateral.
                        gfx.fillTriangle(x + w - rowHeight, y + rowHeight / 4 + 2,
                                        x + w - rowHeight, y + rowHeight - rowHeight / 4 - 2, x + w
                                                - rowHeight
                                                + (int)((rowHeight / 4 - 2) * 1.732), y
                                                + (rowHeight / 2));
                    }

                    drawn++;
                }
            }
		} else {
			paintMenu(gfx, current);
		}
		
		// 剪切返回
		gfx.setClip(clipX, clipY, clipW, clipH);

		// Pop-ups have no bottom bar or soft buttons.
		if (menuStyle != 0) {
			return;
		}

		int bgColor1 = GameApp.highlightColor;
		int bgColor2 = 0x000000;// 黑
		int color1 = GameApp.textColor;
		if (GameApp.skin != null) {
			bgColor1 = GameApp.skin.buttonBackground0;
			bgColor2 = GameApp.skin.buttonBackground1;
		}

		// 架子
		final int HEIGHT = okButton.bounds.height + 1;
		y = ((Displayable)root).getHeight() - HEIGHT;
		w = ((Displayable)root).getWidth();

		gfx.setColor(bgColor1);
		gfx.drawLine(1, y, w - 2, y);
		gfx.setColor(bgColor2);
		gfx.fillRect(1, y, w - 2, HEIGHT);

		x = w / 2;
		y += 1;
		
		String text;
		// Without a hint, the bar shows the current date and time.
		if ((text = hint) == null) {
			text = Utils.formatDateFlags(GameApp.startMillis, false, true, true, false);
		} else {
			text = "[ " + text + " ]";
		}
		gfx.setColor(color1);
		gfx.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);

        // 功能按钮
        okButton.paintSelf(gfx);
        cancelButton.paintSelf(gfx);
	}
    
    // touch 横版顶层 菜单
	private void paintMenu(final Graphics gfx, final MenuNode item) {
		int x, y;
		Image image;
		final int ascent = GameApp.font.getHeight();
		final int bgColor = GameApp.skin.mainMenuBackground;// 背景
		final int stringColor = GameApp.skin.buttonFontColor;// 文字
		final int iconW = GameApp.skin.iconWidth;
		final int iconH = GameApp.skin.iconHeight;
		
		final int screenW = ((Displayable)root).getWidth();// 画幅
		final int screenH = ((Displayable)root).getHeight();

		final int HEIGHT = okButton.bounds.height + 1;// 底栏高度
		
		final int bgColor2[] = new int[3];

		bgColor2[0] = ((bgColor >> 16) & 0xff);
		bgColor2[1] = ((bgColor >> 8) & 0xff);
		bgColor2[2] = (bgColor & 0xff);
		
		// 清理
		gfx.setColor(bgColor);
		gfx.fillRect(0, 0, screenW, screenH);
		gfx.setFont(font);

		// A grid row holds the label, the icon and 10 px of padding, and a column holds one icon
		// plus 10 px. With 3 or more rows, the columns are capped at 3.
		rowHeight = ascent + iconH + 10 + 0;
		rows = (screenH - HEIGHT) / rowHeight;
		columns = screenW / (iconW + 10);
		columnWidth = screenW / columns;

		if (rows >= 3 && columns > 3) {
			columns = 3;
			columnWidth = screenW / columns;
		}

		// 高度不足三行时只画图标，标题显示在底栏
		boolean simple = false;
		// When fewer than 3 labelled rows fit, labels are dropped and the focused title goes to
		// the bottom-bar hint instead.
		if (rows < 3) {
			simple = true;
			rowHeight = iconH + 10 + 0;
			rows = (screenH - HEIGHT) / rowHeight;
		}

		if (rows > 3) {
			rows = 3;
		}

		// Spreads the rows over the free height. For example, 295 px over 3 rows gives 98 px each,
		// and 240 px over 3 columns gives 80 px each, for a pageSize of 9.
		rowHeight = (screenH - HEIGHT) / rows;

		final Vector children = item.children;
		current.pageSize = columns * rows;

		for (int row = 0, offset = current.scrollTop + 0; row < rows; row++) {// 行，页
			for (int column = 0; column < columns; column++) {// 列
				y = 0 + row * rowHeight + ((rowHeight - iconH - ((simple)?0:(HEIGHT + 5))) / 2);
				x = column * columnWidth;

				// Each cell takes the next enabled non-separator child and then breaks, so hidden
				// items use up no cell. findItemAt repeats this same walk.
				while (offset < children.size()) {
					final MenuNode child = (MenuNode)children.elementAt(offset);
					if (!child.enabled || child.isSeparator()) {
						offset++;
						continue;
					}

					// 定位
					if (current.cursor == offset && (image = GameApp.getImage(GameApp.skin.focusImage)) != null) {
						gfx.drawImage(image, x + (columnWidth - image.getWidth()) / 2, y - (image.getHeight() - iconH) / 2, Graphics.TOP | Graphics.LEFT);
					}

					// 小图标
					if (child.iconName != null && !child.iconName.equals("")) {
						image = GameApp.getImage(GameApp.skin.imagePath + child.iconName);
						if (image != null) {
							gfx.drawImage(image, x + (columnWidth - image.getWidth()) / 2, y + 5, Graphics.TOP | Graphics.LEFT);
						}
					}

					// 标题
					if (current.cursor == offset) {
						gfx.setColor(0xFF0000);
					} else if (child.focusable) {
						gfx.setColor(stringColor);
					} else {
						gfx.setColor(160, 160, 160);
					}

					String title = child.getTitle();

					if (!simple) {
						gfx.drawString(title, x + columnWidth / 2, y + iconH + 10, Graphics.HCENTER | Graphics.TOP);
						hint = null;
					} else if (current.cursor == offset) {
						hint = title;
					}

					offset++;
					break;
				}
			}
		}
	}

	/**
	 * Two label paddings plus the font height, plus 2/3 of the font height when the app is busy,
	 * or 2 px otherwise.
	 */
	public static int getRowHeight() {// 计算行高
		return ImageLabel.labelPadY * 2 + GameApp.font.getHeight() + (GameApp.isBusy() ? GameApp.font.getHeight() * 2 / 3 : 2);
	}

	private int findItemAt(int x, int y) {
		final int rowHeight = getRowHeight();// 行高

		// 满屏菜单
		if (screenStyle != 0 && GameApp.skin != null) {
			int offset, index;
			final Vector children = current.children;

			// Mirrors the cell walk in paintMenu and uses its last rowHeight and columnWidth. All
			// bounds are strict, so points on cell edges match nothing.
			for (int row = 0, origin = current.scrollTop + 0; row < rows; row++) {// 行/菜单项
				for (int column = 0; column < columns; column++) {// 列
					offset = row * this.rowHeight;
					index = column * this.columnWidth;

					while (origin < children.size()) {
						final MenuNode child = (MenuNode)children.elementAt(origin);
						if (!child.enabled || child.isSeparator()) {
							origin++;
							continue;
						}

						if (x > index && x < index + columnWidth && y > offset
								&& y < offset + this.rowHeight) {
							return origin;
						}

						origin++;
						break;
					}
				}
			}

			return -1;
		}

		// 简单菜单
		if (y > bounds2.top && y < bounds2.top + bounds2.height && x > bounds2.left
				&& x < bounds2.left + bounds2.width) {

			// Converts y into a visible row, then counts enabled items from scrollTop to find
			// which child sits on that row. For example, with [A, disabled B, C], row 1 gives
			// index 2.
			int row = (y - bounds2.top - 2) / rowHeight;

			MenuScreen menu = this;
			if (menu.current.getChildCount() <= row) {
				return -1;
			}

			// 定位 菜单项
			int index2 = -1;
			for (int index = menu.current.scrollTop; index < menu.current.getChildCount()
					&& index < menu.current.scrollTop + menu.current.pageSize; index++) {
				final MenuNode child = (MenuNode)menu.current.children.elementAt(index);
				if (child.enabled) {
					index2++;
				}

				if (row == index2) {
					// A row showing a separator or an unfocusable item returns -1 rather than its
					// index.
					if (child.focusable && !child.isSeparator()) {
						return index;
					}

					return -1;
				}
			}
		}

		return -1;
	}

	private void collapseOverflow() {
		// For example, with maxItems 5 and 8 children, "more" is inserted at index 4 and the
		// original items 4 to 7 move under it, leaving 5 entries.
		if (current.getChildCount() > maxItems) {
			final MenuNode child = current.insertChild(maxItems - 1, new MenuNode(-1, " 更多 "));
			child.iconName = "more.png";

			while (current.getChildCount() > maxItems) {
				child.addChild(current.getChild(maxItems));
				current.children.removeElementAt(maxItems);
			}
		}
	}

    /*
     * 选择菜单项，-1 表示关闭菜单
     * */
	private void selectItem(int index) {
		((UiCanvas)GameApp.canvas).setQueueEvents(true);
		root.reset();

		// 项存在
		if (current.getChildCount() > index && index >= 0) {
			// 有子菜单
			if (current.getChild(index).hasChildren()) {
				// This link is what back navigation follows.
				current.getChild(index).parent = current;
				current = current.getChild(index);
				
				// A freshly entered submenu gets the same overflow folding and layout as the root.
				collapseOverflow();
				layout(anchor);
				root.reset();

			} else {
				// The menu is marked inactive before the handler runs, so the handler sees it as
				// closed.
				active = false;// 关闭

                if (index < current.children.size()) {
                    current.cursor = index;
                    if (current.cursor - current.scrollTop >= current.pageSize) {
                        current.scrollTop++;
                    }
                }
                
				MessageInfo message;
				// The item's own sender takes precedence over the screen's sender.
				if ((message = current.getChild(index)).sender != null) {
					message.sender.handle(message);
				} else {
					sender.handle(message);
				}
				
				requestClose();
			}
		} else if (index == -1) {
			// A null message tells the screen's sender that the menu was cancelled.
			if (sender != null) {
				sender.handle(null);
			}

			getRoot().setDirectDispatch(false);
			requestClose();
		}
	}

	private void redraw() {
		layout(anchor);
		root.reset();
	}

	public final boolean isKeyHeld(int keyCode) {
		root.reset();
		// 项向下
		if (keyCode == KeyMap.downKey) {
			// Pressing down once per column moves a full grid row, and it stops early if the
			// cursor wraps back to 0.
			for (int column = 0; column < columns; column++) {
				current.moveCursorDown();
				
				if (current.cursor == 0) {
					return true;
				}
			}
		} else if (keyCode == KeyMap.upKey) {// 项向上
			for (int column = 0; column < columns; column++) {
				// At the first item, a single step wraps to the last item and stops there.
				if (current.cursor == 0) {
					current.moveCursorUp();
					return true;
				}
				
				current.moveCursorUp();
			}
		} else if (keyCode == KeyMap.leftKey) {
			// In a one-column list, left acts as back; in the grid it moves one item.
			if (columns == 1) {
				isKeyHeld(KeyMap.rightMenuKey);
			} else {
				current.moveCursorUp();
			}
		} else if (keyCode == KeyMap.rightKey) {
			if (columns == 1) {
				// Right opens only items that have a submenu; it never delivers a leaf.
				if (((MenuNode)current.children.elementAt(current.cursor)).hasChildren()) {
					selectItem(current.cursor);
				}
			} else {
				current.moveCursorDown();
			}
		} else if (keyCode == KeyMap.rightMenuKey) {// 返回
			if (current.parent != null) {
				current = current.parent;
				redraw();
			} else {
				active = false;
				selectItem(-1);
			}
		} else if (keyCode == KeyMap.leftMenuKey || keyCode == KeyMap.enterKey) {// 选择 enter
			selectItem(current.cursor);
		} else if (keyCode == KeyMap.num0Key) {
			// Key 0 selects the tenth item, and keys 1–9 select items 0–8.
			selectItem(9);
		} else if (keyCode == KeyMap.num1Key) {
			selectItem(0);
		} else if (keyCode == KeyMap.num2Key) {
			selectItem(1);
		} else if (keyCode == KeyMap.num3Key) {
			selectItem(2);
		} else if (keyCode == KeyMap.num4Key) {
			selectItem(3);
		} else if (keyCode == KeyMap.num5Key) {
			selectItem(4);
		} else if (keyCode == KeyMap.num6Key) {
			selectItem(5);
		} else if (keyCode == KeyMap.num7Key) {
			selectItem(6);
		} else if (keyCode == KeyMap.num8Key) {
			selectItem(7);
		} else if (keyCode == KeyMap.num9Key) {
			selectItem(8);
		}

		return true;
	}

}
