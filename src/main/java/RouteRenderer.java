/*
 * Draws route features as polylines on a 256 by 256 tile. For each feature, ListPoints finds runs
 * of consecutive segments that touch the source area. Each run is then walked vertex by vertex,
 * over either the full point list or the level index array chosen from the zoom. Only vertices
 * that move more than 5 units from the last kept one are joined. Segments whose index span
 * contains an entry of f.values are skipped without breaking the walk.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final public class RouteRenderer implements LayerRenderer {

	public void render(Feature[] features, Rect src, int zoom, Graphics dest) {
		System.currentTimeMillis();
		
		Rect dst = new Rect(0,0,256,256);

		dest.setColor(191, 60, 202);
        
		for (int i = 0; i < features.length; i++) {
			// Every entry must be a GroupedFeature; points hold x,y pairs, so vertex n sits at
			// indices 2n and 2n+1.
			GroupedFeature f = (GroupedFeature) features[i];
			
         int[] lods = null;
         if(f.groups != null) {
             int lod;
             // Example: zoom 15 picks level 2, zoom 18 clamps to level 0, and zoom 10 with two
             // levels clamps to level 1.
             if((lod = 17 - zoom) < 0) {
                 lod = 0;
             } else if(f.groups.length <= lod) {
                 lod = f.groups.length - 1;
             }
             lods = f.groups[lod];
         }
         
			PointList pl = ListPoints(f,src);
			Vector points = pl.points;
			
			System.currentTimeMillis();
			
			for(int j=0; j < points.size(); j++) {
				System.currentTimeMillis();
				Point p = (Point)points.elementAt(j);
				
				// points closer than this to the last drawn one are skipped
				int max = 5;
				int min = -5;
				
				int from = p.xCoord;
				
				System.currentTimeMillis();				
				System.currentTimeMillis();
				
				// Here p.xCoord and p.yCoord serve as the run's first and last vertex index; y
				// stays unflipped until drawing subtracts it from 256.
				int x0, center1 = f.points[p.xCoord << 1]; 
				x0 = ((center1 - src.x) << 8)/src.width;
				center1 = f.points[(p.xCoord << 1) + 1];
				int y0 = ((center1 - src.y) << 8)/src.height;
				
				if(lods == null) {
					for(int k = (p.xCoord << 1) + 2; k <= p.yCoord << 1; k+=2) {
						int nfrom = k >> 1;
						
						int x1 = ((f.points[k] - src.x) << 8)/src.width;
						int y1 = ((f.points[k+1] - src.y) << 8)/src.height;
						
						// Example: with the last kept vertex at (10,10), a next vertex at (13,12)
						// is skipped and the following vertex is still measured from (10,10); the
						// run's last vertex is always joined.
						if(nfrom >= p.yCoord || x1-x0 < min || x1-x0 > max || y1-y0 < min || y1-y0 > max) {
							boolean show = true;
							if(f.values != null) {
								for(int t=0; t<f.values.length; t++) {
									// Hidden when any index in f.values falls in (from, nfrom]; the
									// start still advances so drawing resumes after it.
									if(f.values[t] > from && f.values[t] <= nfrom) {
										show = false;
										break;
									}
								}
							}
							
							if(show && dst.lineIntersectsRect(x0, y0, x1, y1)) {
								dest.drawLine(x0, 256-y0, x1, 256-y1);
							}
							
							// The start advances even when the segment is hidden or off the tile,
							// so the next segment begins where this one ended.
							from = nfrom;
							x0 = x1;
							y0 = y1;
						}
					}
				} else {
					for(int k = 1; k < lods.length; k++) {
						int x2, y2;
						int m;
						// Only level indices past the run start count; the loop stops once one
						// reaches p.yCoord.
						if((m=lods[k]) >= p.xCoord+1) {
							
							x2 = ((f.points[m << 1] - src.x) << 8)/src.width;
							y2 = ((f.points[(m << 1) + 1] - src.y) << 8)/src.height;
							
							if(m >= p.yCoord || x2-x0 < min || x2-x0 > max || y2-y0 < min || y2-y0 > max) {
								// Off-tile segments still move the start point, because both
								// branches update it.
								if(dst.segmentTouchesRect(x0, y0, x2, y2)) {
									boolean visible = true;
									if(f.values != null) {
										for(int t=0; t<f.values.length; t++) {
											if(f.values[t] > from && f.values[t] <= lods[k]) {
												visible = false;
												break;
											}
										}
									}
									
									if(visible) {
										dest.drawLine(x0, 256-y0, x2, 256-y2);
									}
									x0 = x2;
									y0 = y2;
									from = lods[k];
								} else {
									x0 = x2;
									y0 = y2;
									from = lods[k];
								}
							}

							if(lods[k]>=p.yCoord)
								break;
						}
					}
				}
				System.currentTimeMillis();
				
			}
			System.currentTimeMillis();
		}
	}

	// collects the runs of consecutive segments that touch the given area
	final PointList ListPoints(GroupedFeature f, Rect src) {
		PointList pl = new PointList();
		
		// A value of -1 marks that no run is open.
		int first = -1;
		
		for(int i=0; i<f.points.length/2-1; i++) {
			boolean inside = src.lineIntersectsRect(f.points[i << 1], f.points[(i << 1) + 1], f.points[(i << 1) + 2], f.points[(i << 1) + 3]);
			if(first == -1) {
				if(inside)
					first = i;
			}	else
				if(!inside) {
					// A run ends at vertex i, the shared vertex where the first non-touching
					// segment begins.
					pl.addPoint(first,i);
					first = -1;
				}
				
			// At the last segment, an open run is closed at the final vertex; for example, five
			// vertices with segments 2 and 3 touching give the run (2,4). Fewer than two vertices
			// yield an empty list.
			if((i == f.points.length/2-2) && first >= 0) {
				pl.addPoint(first,i+1);
				first = -1;
			}
		}
		
		return pl;
	}
}
