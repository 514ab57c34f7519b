/*
 * Shifts map pixel positions by grid offsets, taken either from one fixed offset or from per-tile
 * offset grids loaded on demand. adjustPosition keeps currentTile matched to the position's tile
 * and parks the previous tile in a six-entry cache. refinePosition inverts that mapping by
 * iteration. All of this state is static and shared by every caller.
 */
package unnamed;

public final class GeoLocator {

	public static ObjectCache tileCache;
	public static OffsetGrid currentTile=null;
	public static PixelPoint offset;

	static 
	{
		tileCache=new ObjectCache(6);
		offset=null;
	}

	public static void setTracking(boolean on)
	{
		if (currentTile!=null) currentTile.setTracking(on);
	}

	public static boolean refinePosition(PixelPoint pos,byte scale,boolean isWide)
	{
		PixelPoint org=new PixelPoint(pos.pixelX,pos.pixelY);
		PixelPoint tp=new PixelPoint(pos.pixelX,pos.pixelY);

		// Searches for the source point org whose adjusted position equals pos. Each round adjusts
		// a copy, shifts org by the residual, and stops within one pixel or after five rounds.
		// With a constant +10 offset, org 100 gives 110, so org becomes 90, and 90 then gives 100.
		for(int i=0;i<5;++i)
		{
			tp.pixelX=org.pixelX;
			tp.pixelY=org.pixelY;
			if (!adjustPosition(tp,scale,isWide)) return false;

			if (Math.abs(tp.pixelX-pos.pixelX)<1 && Math.abs(tp.pixelY-pos.pixelY)<1) break;

			org.pixelX+=pos.pixelX-tp.pixelX;
			org.pixelY+=pos.pixelY-tp.pixelY;
		}

		pos.pixelX=org.pixelX;
		pos.pixelY=org.pixelY;

		return true;
	}

	public static PixelPoint getPosition(PixelPoint pos,byte scale)
	{
		if (offset!=null) return new PixelPoint(offset.pixelX,offset.pixelY);
		if (currentTile!=null && currentTile.isLoaded())
			return currentTile.getOffset(pos);
		return new PixelPoint(0,0);
	}

	public static boolean adjustPosition(PixelPoint pos,byte scale,boolean isWide)
	{
		if (offset!=null)
		{
			pos.pixelX+=offset.pixelX;
			pos.pixelY+=offset.pixelY;
			return true;
		}

		if (currentTile==null)
			currentTile=new OffsetGrid(pos.pixelX,pos.pixelY,scale);

		int tid=OffsetGrid.tileIdOf(pos.pixelX,pos.pixelY,scale);
		if (currentTile.tileId!=tid)
		{
			Integer tidInt=new Integer(tid);

			OffsetGrid grid=(OffsetGrid)tileCache.get(tidInt);
			tileCache.put(new Integer(currentTile.tileId),currentTile);
			if (grid==null) currentTile=new OffsetGrid(pos.pixelX,pos.pixelY,scale);
			else currentTile=grid;
		}

		// If the load fails, or the tile is still not loaded afterwards, this returns false
		// without applying an offset.
		if (!currentTile.isLoaded())
		{
			if (!currentTile.load(pos.pixelX,pos.pixelY,scale,true,isWide)) return false;
			if (!currentTile.isLoaded()) return false;
			currentTile.applyOffset(pos);
		}
		else currentTile.applyOffset(pos);

		return true;
	}

}
