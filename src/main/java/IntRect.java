/**
 * Integer rectangle kept as left, top, width and height, where the constructors taking sizes and
 * the setters that change them turn a negative size into a positive one by moving the origin.
 * contains treats the right and bottom edges as outside, while intersects, includePoint and
 * intersectsLine work on closed edges. intersection first rejects by comparing centres, then
 * builds the overlap from whichever corner of one rectangle lies inside the other, with a separate
 * case when the two form a cross.
 */
public final class IntRect {
	public int height;
	public int width;
	public int left;
	public int top;

	public IntRect() {
		height = 0;
		width = 0;
		top = 0;
		left = 0;
	}

	public final int centerX() {
		return left + width / 2;
	}

	public final int centerY() {
		return top + height / 2;
	}

	/**
	 * Copies the fields as they are, without normalizing.
	 */
	public IntRect(IntRect rect) {
		left = rect.left;
		top = rect.top;
		width = rect.width;
		height = rect.height;
	}

	public IntRect(int x, int y, int w, int h) {
		left = x;
		top = y;
		width = w;
		height = h;
		normalize();
	}

	public IntRect(double x, double y, double w, double h) {
		left = (int) x;
		top = (int) y;
		width = (int) w;
		height = (int) h;
		normalize();
	}

	public final IntRect copy() {
		return new IntRect(left, top, width, height);
	}

	public final String toString() {
		return new StringBuffer( "[" ).append( left ).append( "," ).append( top ).append( "," ).append( width ).append( "," ).append( height ).append( "]" ).toString();
	}

	/**
	 * Moves half the width-height difference between the axes, which swaps width and height about
	 * the same centre: 100x40 at (0,0) gives delta 30 and becomes 40x100 at (30,-30).
	 */
	public final void makeSquare() {
		int delta = ( width - height ) / 2;
		left += delta;
		top -= delta;
		width -= delta * 2;
		height += delta * 2;
	}

	/**
	 * Moves the origin by a negative size, so left 10 with width -4 becomes left 6 with width 4.
	 */
	private void normalize() {
		if( width < 0 ) {
			left += width;
			width = -width;
		}
		if( height < 0 ) {
			top += height;
			height = -height;
		}
	}

	public final boolean contains( int point_x, int point_y ) {
		return point_x < left + width && point_x >= left && point_y < top + height && point_y >= top;
	}

	public final void setSize( int w, int h ) {
		width = w;
		height = h;
		normalize();
	}

	public final void setPosition( int left2, int top2 ) {
		left = left2;
		top = top2;
	}

	public final void setBounds( int left2, int top2, int w, int h ) {
		left = left2;
		top = top2;
		width = w;
		height = h;
		normalize();
	}

	/**
	 * Grows the rectangle to reach the point without normalizing: (10,10,5,5) with (3,20) gives
	 * delta_x -7, so left 3 and width 12, then delta_y 10 exceeds 5, so height becomes 10.
	 */
	public final void includePoint( int point_x, int point_y ) {
		int delta_x = point_x - left;
		if( delta_x < 0 ) {
			width -= delta_x;
			left += delta_x;
		} else if( delta_x > width ) {
			width = delta_x;
		}
		int delta_y = point_y - top;
		if( delta_y < 0 ) {
			height -= delta_y;
			top += delta_y;
			return;
		}
		if( delta_y > height ) {
			height = delta_y;
		}
	}

	/**
	 * Takes in the two opposite corners; the far one lands on the new right and bottom edges.
	 */
	public final void includeRect( IntRect includeRect ) {
		includePoint( includeRect.left, includeRect.top );
		includePoint( includeRect.left + includeRect.width, includeRect.top + includeRect.height );
	}

	/**
	 * True when either endpoint is inside; otherwise the segment's box must meet this one,
	 * axis-parallel segments then count as hits, and any other segment must cross an edge at a
	 * point lying within both the edge and the segment's own range.
	 */
	public final boolean intersectsLine( int x1, int y1, int x2, int y2 ) {
		if( !contains( x2, y2 ) && !contains( x1, y1 ) ) {
			IntRect line = new IntRect( x1, y1, x2 - x1, y2 - y1 );
			if( !intersects( line ) ) {
				return false;
			}
			if( x2 == x1 || y2 == y1 ) {
				return true;
			}
			float top_crossing_x = ( ( float )top - y1 ) / ( y2 - y1 ) * ( x2 - x1 ) + x1;
			if( top_crossing_x >= left && top_crossing_x <= left + width && ( x1 <= x2 ? top_crossing_x >= x1 && top_crossing_x <= x2 : top_crossing_x >= x2 && top_crossing_x <= x1 ) ) {
				return true;
			}
			float bottom_crossing_x = ( ( float )( top + height ) - y1 ) * ( x2 - x1 ) / ( y2 - y1 ) + x1;
			if( bottom_crossing_x >= left && bottom_crossing_x <= left + width && ( x1 <= x2 ? bottom_crossing_x >= x1 && bottom_crossing_x <= x2 : bottom_crossing_x >= x2 && bottom_crossing_x <= x1 ) ) {
				return true;
			}
			float left_crossing_y = ( ( float )left - x1 ) * ( y2 - y1 ) / ( x2 - x1 ) + y1;
			if( left_crossing_y >= top && left_crossing_y <= top + height && ( y1 <= y2 ? left_crossing_y >= y1 && left_crossing_y <= y2 : left_crossing_y >= y2 && left_crossing_y <= y1 ) ) {
				return true;
			}
			float right_crossing_y = ( ( float )( left + width ) - x1 ) * ( y2 - y1 ) / ( x2 - x1 ) + y1;
			if( right_crossing_y >= top && right_crossing_y <= top + height && ( y1 <= y2 ? right_crossing_y >= y1 && right_crossing_y <= y2 : right_crossing_y >= y2 && right_crossing_y <= y1 ) ) {
				return true;
			}
			return false;
		}
		return true;
	}

	public final boolean intersects( IntRect r2 ) {
		// Compares centre distance with half the summed sizes using integer division, so touching
		// edges count: (0,0,10,10) and (10,0,10,10) have centres 5 and 15, and 10 <= 10 gives
		// true.
		return Math.abs( left + width / 2 - ( r2.left + r2.width / 2 ) ) <= ( width + r2.width ) / 2 && Math.abs( top + height / 2 - ( r2.top + r2.height / 2 ) ) <= ( height + r2.height ) / 2;
	}

	/**
	 * Tries the corners of r2 inside r1 in the order top-left, bottom-right, top-right,
	 * bottom-left and clips r2 against r1 from the first one found; the result is null when none
	 * is inside.
	 */
	private static IntRect overlapPart( IntRect r1, IntRect r2 ) {
		IntRect overlapPart = null;
		if( r1.contains( r2.left, r2.top ) ) {
			int left_overlap = r1.left + r1.width - r2.left;
			int top_overlap = r1.top + r1.height - r2.top;
			// For r1 (0,0,10,10) and r2 (6,7,10,10): left_overlap 4 and top_overlap 3 give
			// (6,7,4,3).
			overlapPart = new IntRect( r2.left, r2.top, r2.width < left_overlap ? r2.width : left_overlap, r2.height < top_overlap ? r2.height : top_overlap );
		} else if( r1.contains( r2.left + r2.width, r2.top + r2.height ) ) {
			int left_overlap2 = r2.left + r2.width - r1.left;
			if( left_overlap2 > r2.width ) {
				left_overlap2 = r2.width;
			}
			int top_overlap2 = r2.top + r2.height - r1.top;
			if( top_overlap2 > r2.height ) {
				top_overlap2 = r2.height;
			}
			overlapPart = new IntRect( ( r2.left + r2.width ) - left_overlap2, ( r2.top + r2.height ) - top_overlap2, left_overlap2, top_overlap2 );
		} else if( r1.contains( r2.left + r2.width, r2.top ) ) {
			int left_overlap3 = r2.left + r2.width - r1.left;
			if( left_overlap3 > r2.width ) {
				left_overlap3 = r2.width;
			}
			int top_overlap3 = r1.top + r1.height - r2.top;
			if( top_overlap3 > r2.height ) {
				top_overlap3 = r2.height;
			}
			overlapPart = new IntRect( ( r2.left + r2.width ) - left_overlap3, r2.top, left_overlap3, top_overlap3 );
		} else if( r1.contains( r2.left, r2.top + r2.height ) ) {
			int left_overlap4 = r1.left + r1.width - r2.left;
			if( left_overlap4 > r2.width ) {
				left_overlap4 = r2.width;
			}
			int top_overlap4 = r2.top + r2.height - r1.top;
			if( top_overlap4 > r2.height ) {
				top_overlap4 = r2.height;
			}
			overlapPart = new IntRect( r2.left, ( r2.top + r2.height ) - top_overlap4, left_overlap4, top_overlap4 );
		}
		return overlapPart;
	}

	public final boolean isEmpty() {
		return width <= 0 || height <= 0;
	}

	public final IntRect intersection( IntRect r2 ) {
		if( !intersects( r2 ) ) {
			return null;
		}
		// Corners of r2 in this are tried first, then corners of this in r2.
		IntRect overlapPart = overlapPart( this, r2 );
		if( overlapPart == null ) {
			overlapPart = overlapPart( r2, this );
		}
		if( overlapPart == null ) {
			// no corner inside the other rect: check for a cross-shaped overlap
			IntRect bigger = r2;
			IntRect smaller = this;
			// The wider rectangle counts as bigger; a cross overlap needs it to span the smaller
			// one horizontally while lying inside it vertically.
			if( width > r2.width ) {
				bigger = this;
				smaller = r2;
			}
			if( bigger.top >= smaller.top && bigger.top + bigger.height <= smaller.top + smaller.height && bigger.left <= smaller.left && bigger.left + bigger.width >= smaller.left + smaller.width ) {
				overlapPart = new IntRect( smaller.left, bigger.top, smaller.width, bigger.height > smaller.height ? smaller.height : bigger.height );
			}
		}
		return overlapPart;
	}
}
