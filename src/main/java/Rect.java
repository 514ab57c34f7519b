/*
 * Holds an integer axis-aligned rectangle and answers point, segment and rectangle overlap tests
 * used when clipping map geometry to a tile or view. Every constructor and set() pass through
 * normalize(), so width and height are non-negative afterwards, though direct writes to the public
 * fields bypass that. Containment is half-open, the segment tests use closed bounds, and
 * intersects compares centres using integer halving.
 */
import java.io.DataInputStream;

final public class Rect {
	public int x;
	public int y;
	public int width;
	public int height;
	
	public Rect() {
            
	}
	
	public Rect(int _x, int _y, int _width, int _height) {
		x = _x;
		y = _y;
		width = _width;
		height = _height;
		normalize();
	}

	public Rect(double _x, double _y, double _width, double _height) {
		// Casts truncate toward zero, so -1.5 becomes -1.
		x = (int) _x;
		y = (int) _y;
		width = (int) _width;
		height = (int) _height;
		normalize();
	}

	public String toString() {
		return "["+x+","+y+","+(x+width)+","+(y+height)+"]";
	}

	/**
	 * Example: x 10 with width -4 becomes x 6 with width 4, covering the same span.
	 */
	private void normalize() {
		if(width < 0) {
			x += width;
			width = -width;
		}
		if(height < 0) {
			y += height;
			height = -height;
		}
	}
	
	/**
	 * Left and top edges count as inside; right and bottom edges count as outside.
	 */
	public final boolean contains(int _x, int _y) {
        return _x < this.x + this.width && _x >= this.x && _y < this.y +
            this.height && _y >= this.y;
    }
	
	public final void set(int _x, int _y, int _width, int _height) {
        x = _x;
        y = _y;
        width = _width;
        height = _height;
        normalize();
    }
	
	public final boolean segmentTouchesRect(int x1, int y1, int x2, int y2) {
	    // Either endpoint on or inside the closed rectangle decides at once.
	    if(x1 >= this.x && x1 <= this.x + this.width && y1 >= this.y && y1 <= this.y + this.height ||
	    		x2 >= this.x && x2 <= this.x + this.width && y2 >= this.y && y2 <= this.y + this.height)
	    	return true;
	    
	    // Both endpoints beyond the same side means there is no contact.
	    if(x1 < this.x && x2 < this.x || x1 > this.x + this.width && x2 > this.x + this.width
	    || y1 < this.y && y2 < this.y || y1 > this.y + this.height && y2 > this.y + this.height)
	    	return false;
	    
	    if(x1 >= this.x && x1 <= this.x + this.width && x2 >= this.x && x2 <= this.x + this.width) {
			if(y1 > y2) {
				if(y1 >= this.y && y2 <= this.y + this.height)
				    	return true;
			}
			else {
				if(y2 >= this.y && y1 <= this.y + this.height)
			    	return true;
			}
	    }
	    
	    if(y1 >= this.y && y1 <= this.y + this.height && y2 >= this.y && y2 <= this.y + this.height) {
			if(x1 > x2) {
				if(x1 >= this.x && x2 <= this.x + this.width)
				    	return true;
			}
			else {
				if(x2 >= this.x && x1 <= this.x + this.width)
			    	return true;
			}
	    }
	    
	    float d;  	
	    
	    // The remaining tests find where the segment's line crosses the top, bottom and left
	    // edges. Float division means a horizontal or vertical segment yields infinity or NaN,
	    // which fails every comparison instead of throwing.
	    d = ((float)this.y - y1)/(y2-y1)*(x2-x1)+x1;
    	if(d >= this.x && d <= this.x + this.width)
    		return true;
    	
    	d = ((float)(this.y + this.height) - y1) * (x2-x1)/(y2-y1)+x1;
    	if(d >= this.x && d <= this.x + this.width)
    		return true;
    	
    	d = ((float)this.x - x1) * (y2-y1)/(x2-x1)+y1;
    	if(d >= this.y && d <= this.y + this.height)
    		return true;
    	
	    return false;
	}

	public final boolean lineIntersectsRect(int x1, int y1, int x2, int y2) {
	    // A segment with an endpoint inside counts at once; otherwise its bounding box, built
	    // through normalize, must overlap the rectangle.
	    if(!this.contains(x2, y2) && !this.contains(x1, y1)) {
	    	if(!this.intersects(new Rect(x1,y1,x2-x1,y2-y1)))
	    		return false;
	    	// Once the boxes overlap, an axis-parallel segment is accepted without further checks.
	    	if(x2 != x1 && y2 != y1) {
		    	float d;
		    	
		    	// Each edge test keeps a crossing only if it lies within both the edge and the
		    	// segment's own span.
		    	d = ((float)this.y - y1)/(y2-y1)*(x2-x1)+x1;
		    	if(d >= this.x && d <= this.x + this.width && (x1 <= x2 ? d >= x1 && d <= x2 : d >= x2 && d <= x1))
		    		return true;
		    	
		    	d = ((float)(this.y + this.height) - y1) * (x2-x1)/(y2-y1)+x1;
		    	if(d >= this.x && d <= this.x + this.width && (x1 <= x2 ? d >= x1 && d <= x2 : d >= x2 && d <= x1))
		    		return true;
		    	
		    	d = ((float)this.x - x1) * (y2-y1)/(x2-x1)+y1;
		    	if(d >= this.y && d <= this.y + this.height && (y1 <= y2 ? d >= y1 && d <= y2 : d >= y2 && d <= y1)) {
		    		
		    		return true;
		    	}
		    	
		    	d = ((float)(this.x + this.width) - x1) * (y2-y1)/(x2-x1)+y1;
		    	if(d >= this.y && d <= this.y + this.height && (y1 <= y2 ? d >= y1 && d <= y2 : d >= y2 && d <= y1))
		    		return true;
	    	}
	    	else
	    		return true;
	    } else
	    	return true;
	    
	    return false;
	}

	public final boolean intersects(Rect Rect) {				
		// Example: (0,0,256,256) against (250,10,20,10): the x centres 128 and 260 differ by 132 <
		// 138, and the y centres 128 and 15 differ by 113 < 133, so the result is true. Strict <
		// means rectangles that share only an edge do not intersect.
		if(Math.abs((x+width/2)-(Rect.x+Rect.width/2)) < (width+Rect.width)/2
		&& Math.abs((y+height/2)-(Rect.y+Rect.height/2)) < (height+Rect.height)/2)
			return true;
		return false;
	}
	
	static public Rect read(DataInputStream in) {
		try {
			// Java evaluates arguments left to right, so the stream must hold x, y, width and
			// height in that order.
			return new Rect(in.readInt(), in.readInt(),in.readInt(),in.readInt());
		} catch(Exception e) {
			// Any read failure yields null, so callers must check the result before use.
			e.printStackTrace();
			return null;
		}
	}
	
}
