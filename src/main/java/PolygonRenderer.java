import javax.microedition.lcdui.Graphics;

/**
 * Fills each PolygonFeature with a scanline edge list inside a 256x256 tile, y flipped.
 */
final public class PolygonRenderer implements LayerRenderer {
	
	public void render(Feature[] features, Rect src, int zoom, Graphics dest) {
		
		System.currentTimeMillis();
		Rect dst = new Rect(0,0,256,256);

		dest.setColor(191, 60, 202);
		for (int i = 0; i < features.length; i++) {
			PolygonFeature f = (PolygonFeature) features[i];
			
			System.currentTimeMillis();
			

     int[] lods;
     if(f.lodLevels != null){
         // LOD present, get array corresponding to zoom level
         int lod;
         // Level index is 17 - zoom; unlike routes, a polygon without that many levels is not
         // drawn.
         if((lod = 17 - zoom) < 0) {
             lod = 0;
         } else if(f.lodLevels.length <= lod) {
             continue;
         }
         int[] lodIndices = f.lodLevels[lod];
         // Level entries are vertex indices, expanded to interleaved x, y pairs: indices {0, 3}
         // give x0, y0, x3, y3.
         lods = new int[lodIndices.length << 1];
         
         for(int k=0; k<lodIndices.length; k++) {
             lods[k << 1] = f.points[lodIndices[k] << 1];
             lods[(k << 1) + 1] = f.points[(lodIndices[k] << 1) + 1];
         }
     } else {
         // No LOD, use the full geometry
         lods = f.points;
     }
			
			int[] coords;
			if(lods == null)
				coords = null;
			else if(lods.length<=6)
				coords = lods;
			else {
				BoundsClipper border = new BoundsClipper(src.x, src.y, src.x +
					src.width, src.y + src.height);

				coords = border.clip(lods);
			}
			
			System.currentTimeMillis();
			
			if (coords != null) {
				int color = f.color;
				
				// A stored colour of 0xff is drawn as 0x6e9bc7.
				if(color == 0xff) {
					color = 0x6e9bc7;
				}
				
				System.currentTimeMillis();
				
				// More than three vertices are filled; two or three draw only the line between the
				// first two.
				if(coords.length>6) {
					
				int pc = coords.length/2;
				int[][] p = new int[pc][2];
				for(int m = 0; m < p.length; m++) {
					int x = fix(((coords[m*2] - src.x) * 256) / src.width);
					int y = fix(((coords[m*2+1] - src.y) * 256) / src.height);
					
					p[m][0] = x;
					p[m][1] = 256 - y;
				}

EdgeTable edgeTable = new EdgeTable();

dest.setColor(color);

int numVertex = p.length;
int yStart = 0;
int yEnd = 0;

int ymin, ymax;
ymax = ymin = p[0][1];
for (int v = 1; v < numVertex; v++)
{
    if (p[v][1] < ymin)
    {
        ymin = p[v][1];
    }

    else if (p[v][1] > ymax)
    {
        ymax = p[v][1];
    }
}

// Skip the polygon if it is degenerated (ymax == ymin)
if (ymin >= ymax)
{
    continue;
}

// Add edges to the edge table
Node[] nodes = new Node[numVertex];
int numNodes = 0;

for (int v = 0; v < numVertex; v++)
{
    // Horizontal edges are not added
    int next = v + 1;
    if (next == numVertex)
        next = 0;
    
    if (p[v][1] == p[next][1])
    {
        continue;
    }

    Node node = new Node(edgeTable);
    
    // vertex with the larger y value
    int side = (p[v][1] > p[next][1]) ? v : next;
    node.start = p[side][1]; 
    // switch to the vertex with the smaller y value
    if (side == next)
    {
        side = v;
    }

    else
    {
        side = next;
    }

    node.weight = node.count = p[side][0]; //x value
    node.end = p[side][1]; // ymin value of the edge

    //note deltx can be +ve or -ive
    if (p[v][1] != p[next][1])
    {
    	node.score =  (float)(p[v][0] - p[next][0]) / (float)(p[v][1] -
            p[next][1]);
    }

    node.next = null; // do not link here

    nodes[v] = node;
    
    numNodes++;
}

// Horizontal edges left gaps in nodes; this packs the rest.
Node[] edges = new Node[numNodes];
int cnt = 0;
for (int v = 0; v < nodes.length; v++)
{
    if(nodes[v] != null)
        edges[cnt++] = nodes[v];
}

// sort edges by their lower y, then by x
for (int e = 0; e < edges.length; e++) {
    boolean sorted = true;

    for (int j = 0; j < edges.length - e - 1; j++) {
      if( (edges[j].end>edges[j + 1].end) ||(edges[j].end==edges[j + 1].end && edges[j].weight>edges[j + 1].weight) ) {
        Node node = edges[j];
        edges[j] = edges[j + 1];
        edges[j + 1] = node;
        sorted = false;
      }
    }

    if (sorted)
      break;
  }

// head of the active edge list
Node xChainStart = new Node(edgeTable);

int yNext = 0; // next edge to add
for (int row = ymin; row <= ymax; row++)
{
    Node xChainLast = null;
    
    // sort the active list on x value
    Node p1 = xChainStart;
    // Active x values move by their slopes each row, so the list is re-sorted before filling.
    while (p1.next != null && p1.next.next != null) {
        Node p2 = p1;
        boolean sorted = true;
        while (p2.next.next != null) {
            if (p2.next.weight > p2.next.next.weight) {
                sorted = false;
                Node p3 = p2.next;
                p2.next = p2.next.next;
                p3.next = p2.next.next;
                p2.next.next = p3;
            }
            p2 = p2.next;
        }
        if (sorted) {
            break;
        }
        p1 = p1.next;
    }

    // add the edges starting at this row to the active list, ordered by x
    for (int j = yNext; j < edges.length; j++) {
  		// Edges are sorted by end, so the first one not yet reached ends the scan.
  		if(edges[j].end <= row) {
  			edges[j].next = null;
   			edges[j].weight = edges[j].count;
  			p1 = xChainStart;
  			while(p1.next != null && p1.next.weight < edges[j].weight) {
  				p1 = p1.next;
  			}
  			edges[j].next = p1.next;
  			p1.next = edges[j];
			yNext++;
  		}
  		else {
  			break;
  		}
  	}

    // horizontal pair fill
    p1 = xChainStart;
    // Fills between the 1st and 2nd, 3rd and 4th active edges, and so on, in x order.
    while (p1.next != null && p1.next.next != null) {
        dest.drawLine((int)p1.next.weight, row, (int)(p1.next.next.weight), row);
        p1 = p1.next.next; // next pair
    }

    // remove edges that end here
    // adjust x for next use
    p1 = xChainStart;
    while (p1.next != null) {
        // An edge with start at most row + 1 is dropped after this row, so it is never filled on
        // its own start row.
        if (p1.next.start < row+2) {
            xChainLast = p1.next;
            p1.next = p1.next.next;            
            continue;
        }
        p1.next.weight += p1.next.score; // shift pointer
        p1 = p1.next;
    }
}

				} else if(coords.length>=4) {
					int x0 = fix(((coords[0] - src.x) * 256) / src.width);
					int y0 = 256 - fix(((coords[1] - src.y) * 256) / src.height);
					int x1 = fix(((coords[2] - src.x) * 256) / src.width);
					int y1 = 256 - fix(((coords[3] - src.y) * 256) / src.height);
					dest.setColor(color);
					dest.drawLine(x0,y0,x1,y1);
				}
				
	System.currentTimeMillis();

			}
		}
	}
	
	final int fix(int a) { return a; }
}
