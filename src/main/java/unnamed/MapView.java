/*
 * Keeps a grid of MapTile cells covering the view and gives each cell a tile key and loader as the
 * map moves. onDrag sizes the grid from the view size and the owner's tile dimensions, while input
 * and show events only set dirty. onDestroy turns a dirty flag into one updateTiles pass and a
 * repaint. updateTiles positions each visible cell, reuses any loader already holding the wanted
 * key, schedules downloads for the rest through the shared ResourceCache, and releases loaders
 * that no cell claimed. loadVisibleTiles and updateTiles share the updating flag as a re-entry
 * guard.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapView extends Widget {

	/**
	 * Set by any event that may change what is shown; onDestroy clears it and rebuilds the tiles,
	 * so a burst of events costs one update.
	 */
	public boolean dirty = true;

	public final void onShow() {
		dirty = true;
	}

	public final void onPress(int x, int y) {
		dirty = true;
	}

	public final void onRelease(int x, int y) {
		dirty = true;
	}

	public final void refresh() {

	}

	public MapTile[][] tiles = null;
	public int rows = 0;
	public int cols = 0;

	// Packs column (20 bits), row (20 bits) and zoom (8 bits) into one key.
	private static long tileKey(int column, int row, int zoom) {
		// For example, column 3, row 5 and zoom 2 give 3 + 5242880 + 2199023255552 =
		// 2199028498435; bits beyond 20, 20 and 8 are masked off.
		long key = column & 1048575L;
		key += (row & 1048575L) << 20;
		key += (zoom & 255L) << 40;
		return key;
	}

	private String tileUrl(int column, int row, int zoom) {
		String baseUrl = owner.getTileServerUrl();

		if (!baseUrl.equals("http://") && !baseUrl.equals("")) {
			String tileUrl = baseUrl + tileKey(column, row, zoom);
			return tileUrl;
		}

		return "";
	}

	public final Behavior createView() {
		return null;
	}

	/**
	 * Forwards the key to every cell; the null check covers calls made before onDrag has built the
	 * grid.
	 */
	public final void onKey(int code) {
		if (tiles != null) {
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					tiles[row][col].onKey(code);
				}
			}
		}
		dirty = true;
	}

	public Rect viewport = new Rect();

	public final void onDrag(int newWidth, int newHeight) {
		viewport.width = newWidth;
		viewport.height = newHeight;
		try {
			// One extra column and row cover tiles cut by the edges while scrolling; for example,
			// a 240x320 view with 256-pixel tiles gives ceil(0.94)+1 = 2 columns and ceil(1.25)+1
			// = 3 rows.
			cols = (int) Math.ceil(newWidth / (float) owner.getTileWidth()) + 1;
			rows = (int) Math.ceil(newHeight / (float) owner.getTileHeight()) + 1;

			// Rebuilding replaces every cell, so the old grid's keys and loaders are dropped; all
			// cells share the one viewport Rect, which is updated in place.
			tiles = new MapTile[rows][cols];

			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < cols; c++) {
					tiles[r][c] = new MapTile();
					tiles[r][c].tileWidth = owner.getTileWidth();
					tiles[r][c].tileHeight = owner.getTileHeight();
					tiles[r][c].viewport = viewport;
				}
			}
			int index = owner.getZoomLevel();
			if (index != -1) {
				dirty = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			new StringBuffer("MapView_base setViewSize:")
					.append(e.getMessage()).toString();
		}
	}

	/**
	 * Only the pass for this widget's own layer paints; cells draw in row-major order.
	 */
	public final void paint(Graphics g, boolean myLayer) {
		if (myLayer) {
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < cols; c++) {
					tiles[r][c].paint(g);
				}
			}
		}
	}

	/**
	 * Runs the pending tile update only when an event has set dirty, clearing the flag first so
	 * the repaint it requests does not start another pass.
	 */
	public final void onDestroy() {
		if (dirty) {
			dirty = false;
			updateTiles();
			((GameView) AppController.canvas).requestRepaint();
		}
	}

	/**
	 * Re-entry guard shared by loadVisibleTiles and updateTiles; each clears it in finally,
	 * including on the early return when tiles is null.
	 */
	public boolean updating = false;

	public final void loadVisibleTiles() {
		try {
			if (updating) {
				return;
			}

			updating = true;

			if (tiles == null) {
				return;
			}

			PixelPoint screenTopLeft = new PixelPoint(0, 0);
			PixelPoint tileTopLeft = new PixelPoint(0, 0);

			this.owner.getTileOrigin(screenTopLeft, tileTopLeft);

			int row0 = tileTopLeft.pixelY;
			int col0 = tileTopLeft.pixelX;

			int x0 = screenTopLeft.pixelX;
			int y0 = screenTopLeft.pixelY;

			int size = this.owner.getTileWidth();

			Vector downloaderTasks = new Vector();

			Rect rectAnchor = new Rect(0, 0, size, size);

			ResourceCache cacheManager = ImageCacheUtil.getCacheManager();

			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < cols; c++) {
					MapTile tile = tiles[r][c];
					// Cell positions step right by the tile size per column and up per row, since
					// y falls as r grows.
					rectAnchor.x = x0 + c * size;
					rectAnchor.y = y0 - r * size;

					if (!rectAnchor.contains(viewport.centerX(), viewport
							.centerY())) {
						continue;
					}

					long key;
					String url;

					key = tileKey(col0 + c, row0 + r, this.owner.getZoomLevel());
					// Any cached copy of the key is discarded first, so the tile is fetched again.
					cacheManager.discard(key);
					tile.setKey(key);
					url = tileUrl(col0 + c, row0 + r, this.owner.getZoomLevel());
					downloaderTasks.addElement(new DownloadTask(tile.loader,
							key, url));

					// only the first tile of each row that holds the view centre
					break;
				}
			}

			if (cacheManager != null) {
				cacheManager.schedule(downloaderTasks);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.updating = false;
		}
	}

	/**
	 * Gathers every cell's loader into an array of rows*cols slots; cells without a loader leave
	 * null slots at the end, which callers skip.
	 */
	private ImageLoader[] collectTiles() {
		ImageLoader[] tiles2 = new ImageLoader[rows * cols];

		int i = 0;

		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				MapTile tile = tiles[r][c];
				if (tile != null && tile.loader != null) {
					tiles2[i++] = tile.loader;
				}
			}
		}

		return tiles2;
	}

	private void updateTiles() {
		try {
			if (updating) {
				return;
			}

			updating = true;

			if (tiles == null) {
				return;
			}

			PixelPoint screenTopLeft = new PixelPoint(0, 0);
			PixelPoint tileTopLeft = new PixelPoint(0, 0);

			this.owner.getTileOrigin(screenTopLeft, tileTopLeft);
			int row0 = tileTopLeft.pixelY;
			int col0 = tileTopLeft.pixelX;

			int x0 = screenTopLeft.pixelX;
			int y0 = screenTopLeft.pixelY;

			int size = this.owner.getTileWidth();

			Vector downloaderTasks = new Vector();

			ImageLoader[] tiles2 = collectTiles();

			// The tile count per side at this zoom bounds the valid indices; cells past the last
			// row or column are hidden rather than requested.
			int maxTilesOnLevel = this.owner.getTilesPerSide();

			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < cols; c++) {
					MapTile tile = tiles[r][c];

					int screenX = x0 + c * size;
					int screenY = y0 - r * size;

					// A cell is visible when its indices lie on the level and its square overlaps
					// the view inset by 6 pixels, with twice the centre taken as the view's far
					// edge.
					if ((row0 + r <= maxTilesOnLevel - 1)
							&& (col0 + c <= maxTilesOnLevel - 1)
							&& (screenX < this.viewport.centerX() * 2 - 6)
							&& (screenY + size > 6)
							&& (screenX + size > 6)
							&& (screenY < this.viewport.centerY() * 2 - 6)) {
						long key = tileKey(col0 + c, row0 + r,
								this.owner.getZoomLevel());

						// For a changed key, a loader already holding that key is moved to this
						// cell and taken out of the pool; only when none exists is a download
						// scheduled.
						if (key != tile.getKey()) {
							boolean found = false;

							for (int i = 0; i < tiles2.length; i++) {
								if (tiles2[i] != null) {
									if (tiles2[i].taskId == key) {
										tile.loader = tiles2[i];
										tiles2[i] = null;
										found = true;
										break;
									}
								}
							}

							if (!found) {
								String url;
								tile.setKey(key);
								url = tileUrl(col0 + c, row0 + r,
										this.owner.getZoomLevel());
								downloaderTasks.addElement(new DownloadTask(
										tile.loader, key, url));
							}

						} else {
							// An unchanged key keeps its loader; removing matching loaders from
							// the pool keeps them from being reset below.
							for (int i = 0; i < tiles2.length; i++) {
								if (tiles2[i] != null) {
									if (tiles2[i].taskId == key) {
										tiles2[i] = null;
									}
								}
							}
						}

						tile.visible = true;
						tile.setPosition(screenX, screenY);
					} else {
						// Hidden cells get key -1, so when they come back into view the key
						// differs and a loader is found or fetched again.
						tile.visible = false;
						tile.setKey(-1L);
					}
				}
			}

			ResourceCache cacheManager = ImageCacheUtil.getCacheManager();

			if (cacheManager != null) {
				boolean releaseCache = false;
				// Loaders left in the pool belong to no visible cell: unfinished ones are passed
				// to retryLoad, each is reset, and memory is then reclaimed through
				// AppController.requestGc on RIM platforms and System.gc elsewhere.
				for (int i = 0; i < tiles2.length; i++) {
					if (tiles2[i] != null) {
						if (!tiles2[i].ready) {
							cacheManager.retryLoad(tiles2[i].taskId);
						}
						tiles2[i].reset();
						releaseCache = true;
					}
				}

				if (downloaderTasks.size() > 0) {
					cacheManager.schedule(downloaderTasks);
				}

				if (releaseCache) {
					if (AppController.getPlatform().startsWith("RIM")) {
						AppController.requestGc();
					} else {
						System.gc();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.updating = false;
		}
	}

}
