/*
 * Shows a popup menu over a tree of TreeNode items, drawn either as a numbered list or as an icon
 * grid of the current node's children. Key input (setState) and pointer input (hitTest through the
 * isOver/isDragging methods) move the highlight, enter submenus with a slide animation, climb back
 * through the parent links, or send a leaf to its layer or to the listener and then remove the
 * widget. The layout methods fill bounds and set the static TreeNode.VISIBLE_ROWS, which the
 * drawing, hit testing and row lookup all read. Hot keys are kept in a static vector that is saved
 * as a pipe-separated string. pause opens the menu, resume closes it, and reset steps the open or
 * slide animation.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Behavior extends ViewGroup
{
	/**
	 * 0 selects the full-screen style with a title row, a path line, a key label column and the
	 * OK/back bar. Any other value selects a popup sized to its items at the anchor, with none of
	 * those parts.
	 */
	public int bottomBar = 0;
	/**
	 * Nonzero asks for the icon grid when a skin is loaded. When it is 1, contains claims the
	 * whole screen. draw sets it back to 0 if the grid does not fit.
	 */
	public int compact = 0;
	public TreeNode root = null;
	public TreeNode current = null;
	public boolean visible = false;
	public Rect bounds = new Rect(0, 0, 0, 0);
	/**
	 * In full style this is the bottom-left point that the menu grows upward from. In popup style
	 * it is the top-left corner before the menu is clamped to the screen.
	 */
	public PixelPoint anchor = new PixelPoint(0, 0);
	/**
	 * While this is non-null, draw uses its current pose instead of bounds. reset advances it and
	 * drops it when it finishes.
	 */
	public FrameInterpolator animation = null;
	public IconButton okButton = new IconButton(-1);
	public IconButton backButton = new IconButton(-1);
	/**
	 * Shared by all instances and filled on the first getHotKey call. saveHotKeys needs it to
	 * exist already.
	 */
	public static Vector hotKeys = null;
	public Font font = AppController.font;
	/**
	 * drawGrid computes this grid geometry, and hitTest and the up/down steps in setState reuse
	 * it. setOpen resets it to a single-column list.
	 */
	public int cols = 1, rows = 1, cellWidth = 0, cellHeight = 0, y0 = 0;
	/**
	 * Text for the centre of the bottom bar. null shows the clock instead.
	 */
	public String pageLabel = null;
	public boolean isPlaying() {
		return true;
	}

	/**
	 * Leaves current unset and the buttons unlabeled. setOpen later sets current to root.
	 */
	public Behavior(TreeNode rootNode) {
		root = rootNode;
		applyFont();
	}

	public Behavior() {
		root = new TreeNode(0, "Root", null);
		current = root;
		initButtons();
		applyFont();
	}

	public Behavior(ActionListener itemListener, TreeNode rootNode) {
		listener = itemListener;
		root = rootNode;
		current = rootNode;
		initButtons();
		applyFont();
	}

	private void applyFont() {
		okButton.font = font;
		backButton.font = font;
	}

	/**
	 * A compact value of exactly 1 makes every point count as inside, so all pointer events reach
	 * this menu.
	 */
	public final boolean contains(int pointX, int pointY) {
		if (!visible) {
			return false;
		} else if (compact == 1) {
			return true;
		} else if (bounds.contains(pointX, pointY)) {
			return true;
		}
		return false;
	}

	public final TreeNode getItem(int key) {
		return root.findByKey(key);
	}

	public final void openHotKeySettings() {
		HotKeySettingForm settings = new HotKeySettingForm(this);
		Vector all = new Vector();
		root.collectSelectable(all);
		settings.populateKeys(all);
		AppController.pushScreen(settings);
	}

	/**
	 * Rebuilds hotKeys from every selectable node whose key is not Integer.MIN_VALUE, which marks
	 * no key, and persists them as "id|key|" pairs. For example, node 5 with key 35 adds "5|35|".
	 */
	public final void saveHotKeys() {
		String ss = "";
		Vector all = new Vector();
		root.collectSelectable(all);
		hotKeys.removeAllElements();
		for (int index = 0; index < all.size(); index++) {
			TreeNode command = (TreeNode) all.elementAt(index);
			if (command.key != Integer.MIN_VALUE) {
				hotKeys.addElement(new PixelPoint(command.id, command.key));
				ss += command.id + "|" + command.key + "|";
			}
		}
		StoreData.putString("HOT_KEY_DATA", ss);
	}

	/**
	 * The first call loads the stored string, and each two consecutive fields become one
	 * PixelPoint. Lookup is linear: it returns pixelY of the first entry whose pixelX equals
	 * keyCode, or Integer.MIN_VALUE when none matches.
	 */
	public static int getHotKey(int keyCode) {
		if (hotKeys == null) {
			hotKeys = new Vector();
			String ss = StoreData.getString("HOT_KEY_DATA");
			if (ss != null) {
				Vector parts = CommonUtils.splitEscaped('|', ss);
				for (int index = 0; index < parts.size() / 2; index++) {
					int key = Integer.parseInt((String) parts.elementAt(index * 2));
					int id = Integer.parseInt((String) parts.elementAt(index * 2 + 1));
					hotKeys.addElement(new PixelPoint(key, id));
				}
			}
		}

		for (int index = 0; index < hotKeys.size(); index++) {
			PixelPoint entry = (PixelPoint) hotKeys.elementAt(index);
			if (entry.pixelX == keyCode) {
				return entry.pixelY;
			}
		}
		return Integer.MIN_VALUE;
	}


	private void initButtons() {
		okButton.setLabel(" 确定 ", 0xffffff, 0xb400, 0, 2);
		backButton.setLabel(" 返回 ", 0xffffff, 0xb400, 0, 0);
	}

	public final void setAnchor(PixelPoint where) {
		anchor = where;
		layoutAt(where);
	}

	public final void relayout() {
		layoutAt(anchor);
	}


	/**
	 * Both callers pass anchor, so where and anchor are the same point here.
	 */
	private void layoutAt(PixelPoint where) {
		if (bottomBar == 0) {
			// Rows are the children plus one for the title and one for the button bar, plus 2
			// pixels, capped at the screen height. For example, 5 children with a 20-pixel font
			// give 7*20+2=142 and VISIBLE_ROWS 142/20-2=5. Width and x stay unchanged.
			int h = (current.getChildCount() + 2) * font.getHeight() + 2;
			if (h > AppController.getScreenHeight())
				h = AppController.getScreenHeight();
			bounds.height = h;
			bounds.y = anchor.pixelY - h;
			TreeNode.VISIBLE_ROWS = bounds.height / font.getHeight() - 2;
		} else {
			// Width is the widest "i. text" line plus 10. The box is pushed left or up when it
			// would cross the screen edge, so on a 240-wide screen a 100-wide box anchored at x
			// 200 lands at x 140.
			int height = current.getChildCount() * font.getHeight() + 2;
			int width = 0;
			for (int i = 0; i < current.getChildCount(); i++) {
				int l = font.stringWidth(i + ". " + current.getChild(i).getDisplayText()) +
						10;
				if (l > width)
					width = l;
			}
			bounds.width = width;
			bounds.height = height;
			if (where.pixelX + width < screen.getWidth())
				bounds.x = where.pixelX;
			else
				bounds.x = screen.getWidth() - width;
			if (where.pixelY + height < screen.getHeight())
				bounds.y = where.pixelY;
			else
				bounds.y = screen.getHeight() - height;
			TreeNode.VISIBLE_ROWS = current.getChildCount();
		}
	}

	/**
	 * Places the OK button at the bottom-left corner and the back button at the bottom-right, then
	 * recomputes VISIBLE_ROWS the same way layoutAt does.
	 */
	public final void setBounds(int x, int y, int width, int height) {
		bounds.setBounds(x, y, width, height);
		okButton.layout(bounds.x, bounds.y + bounds.height);
		backButton.layout(bounds.x + bounds.width, bounds.y + bounds.height);
		if (bottomBar == 0) {
			TreeNode.VISIBLE_ROWS = bounds.height / font.getHeight() - 2;
		} else {
			TreeNode.VISIBLE_ROWS = current.getChildCount();
		}
	}

	public final void setEnabled(int id, boolean enabled) {
		root.setEnabledByTag(id, enabled);
	}

	public final void setItemText(int id, String label) {
		root.setTextByTag(id, label);
	}

	public final void setMarked(int id, boolean marked) {
		root.setMarkedByTag(id, marked);
	}

	public final void draw(Graphics g) {
		if (!visible) {
			return;
		}
		Rect bounds1 = bounds;
		if (animation != null) {
			bounds1 = animation.currentPose();
		}
		// Counts how many icons fit across the screen and down the screen minus one text row.
		if (compact != 0 && AppController.skin != null) {
			int x = 0;
			int y = 0;
			int itemSize = AppController.skin.iconWidth;
			int gap = 0;
			int fontHeight = font.getHeight();
			int screenWidth = screen.getWidth();
			int gridHeight = screen.getHeight() - fontHeight;
			int gridCols = (screenWidth - (x)) / (itemSize + gap);
			int gridRows = (gridHeight - (y)) / (itemSize + gap);
			// the grid needs room for at least 3x3 icons, otherwise fall back to the list
			if (gridCols >= 3 && gridRows >= 3) {
				drawGrid(g, current);
			} else {
				// Stays 0 afterwards, because setOpen never restores it, so later hit tests also
				// use the list geometry.
				compact = 0;
				drawMenu(g, current, bounds1);
			}
		} else {
			drawMenu(g, current, bounds1);
		}
		// The bar is one button label tall plus 1, at the screen bottom, with a divider line above
		// it and centred text.
		if (bottomBar == 0) {
			if (AppController.skin != null) {
				int lineColor = AppController.skin.lineColor;
				int bg = AppController.skin.frameColor;
				int bh = okButton.labelHeight + 1;
				int sy = screen.getHeight() - bh;
				int sw = screen.getWidth();
				g.setColor(lineColor);
				g.drawLine(0, sy, sw, sy);
				g.setColor(bg);
				g.fillRect(0, sy + 1, sw, bh - 1);
				String pager = "";
				if (pageLabel == null) {
					// Formats the time as H:MM at a fixed GMT+8 offset with minutes zero-padded,
					// for example 9:05.
					java.util.Date date = new java.util.Date(System.currentTimeMillis());
					java.util.Calendar calendar = java.util.Calendar.getInstance();
					calendar.setTime(date);
					calendar.setTimeZone(java.util.TimeZone.getTimeZone("GMT+8:00"));
					int hour = calendar.get(java.util.Calendar.HOUR_OF_DAY);
					int min = calendar.get(java.util.Calendar.MINUTE);
					String time = "" + hour;
					time += ":" + (min < 10 ? "0" : "") + min;
					pager = time;
				} else {
					pager = "[ " + pageLabel + " ]";
				}
				g.setColor(AppController.skin.textColor);
				g.drawString(pager, sw / 2, sy + 1, Graphics.HCENTER | Graphics.TOP);
			}
			okButton.draw(g);
			backButton.draw(g);
		}
	}

	/**
	 * The fallback colours are used only when no skin is loaded. The frame gets doubled vertical
	 * edges. The rows come from cmd's children, but the scroll offset and selection come from
	 * current, which is always the node passed in.
	 */
	private void drawMenu(Graphics g, TreeNode cmd, Rect rect) {
		int frameColor = 0xb400, bg = 0xb400, t = 0xffffff;
		int b2 = 0xa0a0a0, bg2 = 0xb400, bg3 = 0xb0dcffdc;
		int t2 = 0xffffff, fg = 0x0;
		if (AppController.skin != null) {
			frameColor = AppController.skin.frameColor;
			t = AppController.skin.textColor;
			b2 = AppController.skin.disabledColor;
			bg3 = AppController.skin.menuBackground;
			bg = AppController.skin.titleBackground;
			fg = AppController.skin.itemColor;
			bg2 = AppController.skin.highlightColor;
			t2 = AppController.skin.highlightTextColor;
		}
		int pixelX, pixelY, W, H, w;
		pixelX = rect.x - 1;
		pixelY = rect.y;
		W = rect.width + 1;
		H = rect.height;
		g.setFont(font);
		w = font.getHeight();
		g.setColor(bg3);
		g.fillRect(pixelX, pixelY, W, H);
		g.setColor(frameColor);
		g.drawRect(pixelX, pixelY, W, H);
		g.drawLine(pixelX + 1, pixelY, pixelX + 1, pixelY + H);
		g.drawLine(pixelX + W - 1, pixelY, pixelX + W - 1, pixelY + H);
		int y = 1;
		// The title row is one font height tall and shows the path from the root to current, built
		// by walking parent links upward and prepending each level.
		if (bottomBar == 0) {
			y += w;
			g.setColor(128, 128, 128);
			g.drawRect(pixelX, pixelY, W, w);
			g.setColor(bg);
			g.fillRect(pixelX + 1, pixelY + 1, W - 1, w - 1);
			g.setColor(t);
			TreeNode node = current;
			String pathStr = "";
			while (node.parent != null) {
				pathStr = " -> " + node.getDisplayText() + pathStr;
				node = node.parent;
			}
			g.drawString(" 菜单 " + pathStr, pixelX + 4, pixelY + 1,
					Graphics.LEFT | Graphics.TOP);
		}
		Vector siblings = cmd.children;
		int row = 0;
		// Each slot takes the next child from scrollOffset on. Hidden children use up a slot but
		// not a drawn row, so fewer than VISIBLE_ROWS lines can appear.
		for (int i = 0; i < TreeNode.VISIBLE_ROWS; i++) {
			int itemIndex = i + current.scrollOffset;
			if (itemIndex >= siblings.size()) {
				break;
			}
			TreeNode item = (TreeNode) siblings.elementAt(itemIndex);
			if (!item.visible) {
				continue;
			}
			int y2 = pixelY + y + row * w;
			if (item.isSeparator()) {
				g.setColor(b2);
				g.drawLine(pixelX, y2 + 1 + w / 2, pixelX + W, y2 + 1 + w / 2);
			} else {
				if (current.selectedIndex == itemIndex) {
					g.setColor(bg2);
					g.fillRoundRect(pixelX + 4, y2 + 1, W - 6, font.getHeight() - 1, 15, 15);
					g.setColor(t2);
				} else if (item.enabled) {
					g.setColor(fg);
				} else {
					g.setColor(b2);
				}
				int x2 = pixelX + 8;
				String itemLabel = item.getDisplayText();
				// The prefix is the absolute child index, which is the same index the number keys
				// in setState activate.
				g.drawString(itemIndex + ". " + itemLabel, x2, y2 + 1, Graphics.LEFT | Graphics.TOP);
				// Hot keys are shown only in full style, right-aligned just left of the submenu
				// arrow. The key name "POUND" is shortened to "#".
				if (item.key != Integer.MIN_VALUE && bottomBar == 0) {
					String keyLabel = ((Canvas) screen).getKeyName(item.key);
					if (keyLabel.equals("POUND")) {
						keyLabel = "#";
					}
					String itemText = "[" + keyLabel + "]";
					g.drawString(itemText, pixelX + W - w - 2, y2 + 1, Graphics.RIGHT | Graphics.TOP);
				}
			}
			if (item.hasChildren() && bottomBar == 0) {
				// arrow marking a submenu
				int pivotX = pixelX + W - w;
				int prongX = pixelX + W - w * 3 / 10 - 5;
				int startY = y2 + 3;
				int prongY = y2 + w / 2;
				int endY = y2 + w - 3;
				g.fillTriangle(pivotX, startY, pivotX, endY, prongX, prongY);
			}
			row++;
		}
	}

	/**
	 * Clears the whole screen. The cell height starts as one label plus one icon, the rows must
	 * fit above a one-text-row bar, and columns are capped at 3 when at least 3 rows fit. For
	 * example, a 240x320 screen, 48-pixel icons and a 16-pixel font give 4 rows and 5 columns,
	 * then 3 columns of 80 pixels, 3 rows of 304/3=101, and VISIBLE_ROWS 9.
	 */
	private void drawGrid(Graphics g, TreeNode menu) {
		int bg = AppController.skin.gridBackground;
		int t = AppController.skin.textColor;
		int w = AppController.skin.iconWidth;
		int h = AppController.skin.iconHeight;
		int screenWidth = screen.getWidth();
		int screenHeight = screen.getHeight();
		int fontHeight = font.getHeight();
		int[] rgb = new int[3];
		rgb[0] = bg >> 16 & 0xff;
		rgb[1] = bg >> 8 & 0xff;
		rgb[2] = bg & 0xff;
		g.setColor(bg);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setFont(font);
		cellHeight = font.getHeight() + h;
		int h1 = screenHeight - fontHeight;
		rows = h1 / cellHeight;
		cols = screenWidth / w;
		cellWidth = screenWidth / cols;
		if (rows >= 3 && cols > 3) {
			cols = 3;
			cellWidth = screenWidth / cols;
		}
		// without room for labels only icons are shown; the selected label goes to the bottom bar
		boolean oneLine = false;
		// When fewer than 3 labelled rows fit, the cells hold icons only and the selected label
		// moves to the bottom bar.
		if (rows < 3) {
			oneLine = true;
			cellHeight = h;
			rows = h1 / cellHeight;
		}
		if (rows > 3) {
			rows = 3;
		}
		cellHeight = h1 / rows;
		Vector siblings = menu.children;
		TreeNode.VISIBLE_ROWS = cols * rows;
		int i = current.scrollOffset;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				// Centres the icon, plus its label when one is shown, vertically inside the cell.
				int y = y0 + cellHeight * row + (cellHeight - h - (oneLine ? 0 : fontHeight)) / 2;
				int x = cellWidth * col;
				// Skips hidden items and separators, then puts the first remaining item into this
				// cell and breaks out to the next cell.
				while (i < siblings.size()) {
					TreeNode item = (TreeNode) siblings.elementAt(i);
					if (!item.visible || item.isSeparator()) {
						i++;
						continue;
					}
					if (current.selectedIndex == i) {
						String bimage = AppController.skin.selectionImage;
						Image bimg = AppController.loadImage(bimage);
						g.drawImage(bimg, x + (cellWidth - bimg.getWidth()) / 2,
								y - (bimg.getHeight() - h) / 2,
								Graphics.LEFT | Graphics.TOP);
					}
					// The item's label is used as an image file name under the skin's image path.
					if (item.label != null && !item.label.equals("")) {
						String imageName = item.label;
						String path = AppController.skin.imagePath;
						path += imageName;
						Image img = AppController.loadImage(path);
						g.drawImage(img, x + (cellWidth - img.getWidth()) / 2, y, Graphics.LEFT | Graphics.TOP);
					}
					if (current.selectedIndex == i) {
						g.setColor(0xff0000);
					} else if (item.enabled) {
						g.setColor(t);
					} else {
						g.setColor(0xa0, 0xa0, 0xa0);
					}
					String itemLabel = item.getDisplayText();
					// The child index is drawn at the icon's bottom-right, matching the number
					// keys.
					g.drawString(i + "", x + cellWidth - (cellWidth - w) / 2, y + h, Graphics.RIGHT | Graphics.BOTTOM);
					if (oneLine == false) {
						g.drawString(itemLabel, x + cellWidth / 2,
								y + h,
								Graphics.HCENTER | Graphics.TOP);
						pageLabel = null;
					} else {
						if (current.selectedIndex == i) {
							pageLabel = itemLabel;
						}
					}
					i++;
					break;
				}
			}
		}
	}

	/**
	 * The grid branch walks items in the same order as drawGrid but ignores y0 and the vertical
	 * centring, and uses strict bounds. The list branch turns y into a row, minus one for the
	 * title row. For example, with top 100 and a 20-pixel font, y 147 gives (147-100-2)/20=2 and
	 * then row 1. It returns -1 outside the menu.
	 */
	private int hitTest(int x, int y) {
		if (compact != 0 && AppController.skin != null) {
			Vector siblings = current.children;
			int i = current.scrollOffset;
			for (int j = 0; j < rows; j++) {
				for (int k = 0; k < cols; k++) {
					int y2 = cellHeight * j;
					int x2 = cellWidth * k;
					while (i < siblings.size()) {
						TreeNode menuListing = (TreeNode) siblings.elementAt(i);
						if (!menuListing.visible || menuListing.isSeparator()) {
							i++;
							continue;
						}
						if (x > x2 && x < x2 + cellWidth && y > y2 && y < y2 + cellHeight) {
							return i;
						}
						i++;
						break;
					}
				}
			}
		} else if (y > bounds.y && y < bounds.y + bounds.height &&
				x > bounds.x && x < bounds.x + bounds.width) {
			int hitRow = (y - bounds.y - 2) / font.getHeight();
			if (bottomBar == 0) {
				hitRow--;
			}
			return itemAtRow(hitRow);
		}
		return -1;
	}

	/**
	 * Counts only visible items within the visible window. It returns the child index when that
	 * item is enabled and not a separator, and -1 otherwise.
	 */
	private int itemAtRow(int displayRow) {
		if (current.getChildCount() > displayRow) {
			int displayRowIndex = -1;
			for (int i = current.scrollOffset; i < current.getChildCount() &&
					i < current.scrollOffset + TreeNode.VISIBLE_ROWS; i++) {
				TreeNode item = (TreeNode) current.children.elementAt(i);
				if (item.visible) {
					displayRowIndex++;
				}
				if (displayRow == displayRowIndex) {
					if (item.enabled && !item.isSeparator()) {
						return i;
					} else {
						return -1;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Indices outside the children and other than -1 do nothing, so number key 7 in a five-item
	 * menu is ignored. -1 means cancel: the listener receives null.
	 */
	private void activateItem(int selectedIndex) {
		screen.requestRepaint();
		if (current.getChildCount() > selectedIndex && selectedIndex >= 0) {
			if (!current.getChild(selectedIndex).enabled || current.getChild(selectedIndex).isSeparator()) {
				return;
			}
			if (current.getChild(selectedIndex).hasChildren()) {
				// Setting parent here is what the back key and back button follow to climb one
				// level.
				current.getChild(selectedIndex).parent = current;
				current = current.getChild(selectedIndex);
				slideFromRight();

			} else {
				visible = false;
				current.setSelectedIndex(selectedIndex);
				TreeNode selected = current.getChild(selectedIndex);
				if (selected.layer != null) {
					// A leaf with its own layer goes there instead of to the menu's listener.
					selected.layer.onCommand(selected);
				} else {
					listener.onCommand(selected);
				}

				screen.removeWidget(this);
			}
		} else if (selectedIndex == -1) {
			if (listener != null) {
				listener.onCommand(null);
			}
			screen.removeWidget(this);
		}
	}

	/**
	 * Lays out the new level first so the animation can run from one box width to the right into
	 * the final bounds. ANIMATE_EFFECT defaults to 1, which enables it.
	 */
	private void slideFromRight() {
		layoutAt(anchor);
		if (StoreData.getIntOrDefault("ANIMATE_EFFECT", 1) == 1) {

			animation = new FrameInterpolator(new Rect(bounds.x + bounds.width + 1, bounds.y,
					bounds.width, bounds.height), bounds.copy(), 0.25);
		}
		screen.requestRepaint();
	}

	private void slideFromLeft() {
		layoutAt(anchor);
		if (StoreData.getIntOrDefault("ANIMATE_EFFECT", 1) == 1) {
			animation = new FrameInterpolator(new Rect(bounds.x - bounds.width + 1, bounds.y,
					bounds.width, bounds.height), bounds.copy(), 0.25);
		}
		screen.requestRepaint();
	}

	public final void setState(int state) {
		screen.requestRepaint();
		// Down takes cols steps, which is one grid row, and stops early once the selection reaches
		// index 0.
		if (state == KeyCodes.downKey) {
			for (int i0 = 0; i0 < cols; i0++) {
				current.selectNext();
				if (current.selectedIndex == 0)
					break;
			}
		} else if (state == KeyCodes.upKey) {
			// Up takes cols steps. At index 0 it takes one more step back and stops.
			for (int i0 = 0; i0 < cols; i0++) {
				if (current.selectedIndex == 0) {
					current.selectPrevious();
					break;
				}
				current.selectPrevious();
			}
		} else if (state == KeyCodes.leftKey) {
			// With one column, left acts as back and right only enters submenus. In the grid they
			// move one cell.
			if (cols == 1) {
				//go back, i.e backkey pressed
				setState(KeyCodes.rightMenuKey);
			} else {
				current.selectPrevious();
			}
		} else if (state == KeyCodes.rightKey) {
			if (cols == 1) {
				if (current.getSelected().hasChildren()) {
					activateItem(current.selectedIndex);
				}
			} else {
				current.selectNext();
			}

		} else if (state == KeyCodes.rightMenuKey) {
			if (current.parent != null) {
				current = current.parent;
				slideFromLeft();
			} else {
				visible = false;
				activateItem(-1);
			}
		} else if (state == KeyCodes.enterKey || state == KeyCodes.leftMenuKey) {
			activateItem(current.selectedIndex);
		} else if (state == KeyCodes.num0Key) {
			activateItem(0);
		} else if (state == KeyCodes.num1Key) {
			activateItem(1);
		} else if (state == KeyCodes.num2Key) {
			activateItem(2);
		} else if (state == KeyCodes.num3Key) {
			activateItem(3);
		} else if (state == KeyCodes.num4Key) {
			activateItem(4);
		} else if (state == KeyCodes.num5Key) {
			activateItem(5);
		} else if (state == KeyCodes.num6Key) {
			activateItem(6);
		} else if (state == KeyCodes.num7Key) {
			activateItem(7);
		} else if (state == KeyCodes.num8Key) {
			activateItem(8);
		} else if (state == KeyCodes.num9Key) {
			activateItem(9);
		}
	}

	/**
	 * Only moves the highlight to the item under the pointer. It returns true either way.
	 */
	public final boolean isOverBottom(int pointX, int pointY) {

		int selectedIndex = hitTest(pointX, pointY);
		if (selectedIndex >= 0) {
			current.selectedIndex = selectedIndex;
		}
		screen.requestRepaint();
		return true;
	}

	public final boolean isOverLeft(int pointX, int pointY) {
		int selectedIndex = hitTest(pointX, pointY);
		if (selectedIndex >= 0) {
			current.selectedIndex = selectedIndex;
		}
		screen.requestRepaint();
		return true;
	}

	/**
	 * Forwards to isDragging.
	 */
	public final boolean isOverTop(int pointX, int pointY) {
		return isDragging(pointX, pointY);
	}

	/**
	 * Activates the tapped item. In full style a tap on OK or back acts like the keys. In popup
	 * style a tap on no item removes the widget without notifying the listener.
	 */
	public final boolean isDragging(int pointX, int pointY) {
		int selectedIndex = hitTest(pointX, pointY);
		if (selectedIndex >= 0) {
			activateItem(selectedIndex);
		} else if (bottomBar == 0) {
			if (okButton.contains(pointX, pointY)) {
				activateItem(current.selectedIndex);
			} else if (backButton.contains(pointX, pointY)) {
				if (current.parent != null) {
					current = current.parent;
					slideFromLeft();
				} else {
					visible = false;
					activateItem(-1);
				}
			}
		} else {
			screen.removeWidget(this);
		}
		return true;
	}

	public final void reset() {
		if (animation == null) {
			return;
		}
		// advance returning false ends the animation.
		if (!animation.advance()) {
			animation = null;
		}
		if (screen != null) {
			screen.requestRepaint();
		}
	}

	/**
	 * Both opening and closing return to the root. Opening resets the grid state and button
	 * colours, and in full style it re-anchors at the bottom edge of bounds so the height is
	 * recomputed upward, then grows the menu from a zero-height strip.
	 */
	private void setOpen(boolean visible) {
		if (visible) {
			cols = 1;
			rows = 1;
			cellWidth = 0;
			cellHeight = 0;
			y0 = 0;
			pageLabel = null;
			int t = 0xffffff, bg = 0xb400, b = 0;
			if (AppController.skin != null) {
				bg = -1;
				t = AppController.skin.textColor;
				b = -1;
			}
			okButton.setTextColors(t, bg, b);
			backButton.setTextColors(t, bg, b);
		}
		current = root;
		if (visible && bottomBar == 0) {
			setAnchor(new PixelPoint(bounds.x, bounds.y + bounds.height));
			if (StoreData.getIntOrDefault("ANIMATE_EFFECT", 1) == 1) {
				animation = new FrameInterpolator(new Rect(bounds.x, bounds.y + bounds.height,
						bounds.width, 0), bounds.copy(), 0.25);
			}
		}
		this.visible = visible;
	}

	/**
	 * Opens the menu before the superclass pause runs.
	 */
	public final void pause() {
		setOpen(true);
		super.pause();
	}


	/**
	 * Closes the menu.
	 */
	public final void resume() {
		setOpen(false);
	}
}
