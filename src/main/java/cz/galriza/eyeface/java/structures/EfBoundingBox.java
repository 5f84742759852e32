/*
 * Holds a quadrilateral as four separately stored corners, each a column and a row, so a box built
 * from four points need not stay axis-aligned. The constructors fill all eight fields from
 * nothing, an image size, an origin plus size, two corners, or four corners. getXCoords,
 * getYCoords and toString then read the corners in one fixed clockwise order: top-left, top-right,
 * bottom-right, bottom-left.
 */
package cz.galriza.eyeface.java.structures;

import java.awt.Point;

public class EfBoundingBox
{
	public int top_left_col ;	
	public int top_left_row ;
	public int top_right_col;
	public int top_right_row;
	public int bot_left_col ;
	public int bot_left_row ;
	public int bot_right_col;
	public int bot_right_row;
	
	/**
	 * Puts every corner at 0, a degenerate box at the origin.
	 */
	public EfBoundingBox()
	{
		top_left_col  = 0 ;
		top_left_row  = 0 ;
		top_right_col = 0 ;
		top_right_row = 0 ;
		bot_left_col  = 0 ;
		bot_left_row  = 0 ;
		bot_right_col = 0 ;
		bot_right_row = 0 ;
	}
	
	/** Create bounding box for image with specified size (width, height) */
	public EfBoundingBox(int width, int height)
	{
		// Coordinates are inclusive, so the far edge is the size minus one: 640 by 480 gives
		// columns 0 to 639 and rows 0 to 479.
		top_left_col  = 0       ;
		top_left_row  = 0       ;
		top_right_col = width-1 ;
		top_right_row = 0       ;
		bot_left_col  = 0       ;
		bot_left_row  = height-1;
		bot_right_col = width-1 ;
		bot_right_row = height-1;
	}
	
	/** Create bounding box from left-top corner coordinates and box size (x, y, width, height) */
	public EfBoundingBox(int x, int y, int width, int height)
	{
		top_left_col  = x           ;
		top_left_row  = y           ;
		// Same inclusive rule: x=10, y=20, width=5, height=3 puts the right corners at column 14
		// and the bottom corners at row 22.
		top_right_col = top_left_col + width-1;
		top_right_row = y           ;
		bot_left_col  = x           ;
		bot_left_row  = top_left_row + height-1;
		bot_right_col = bot_left_col + width-1;
		bot_right_row = top_right_row + height-1;
	}
	
	/** Create bounding box from left-top corner coordinates and bottom-right corner coordinates */
	/** Actual width and height when used from/with x,y coordinates are width-1, height-1 */
	public EfBoundingBox(Point pTopLeft, Point pBottomRight)
	{
		top_left_col  = pTopLeft.x    ;
		top_left_row  = pTopLeft.y    ;
		top_right_col = pBottomRight.x;
		top_right_row = pTopLeft.y    ;
		bot_left_col  = pTopLeft.x    ;
		bot_left_row  = pBottomRight.y;
		bot_right_col = pBottomRight.x;
		bot_right_row = pBottomRight.y;
	}

	public EfBoundingBox(Point pTopLeft, Point pTopRight, Point pBottomRight, Point pBottomLeft)
	{
		top_left_col  = pTopLeft.x    ;
		top_left_row  = pTopLeft.y    ;
		top_right_col = pTopRight.x   ;
		top_right_row = pTopRight.y   ;
		bot_left_col  = pBottomLeft.x ;
		bot_left_row  = pBottomLeft.y ;
		bot_right_col = pBottomRight.x;
		bot_right_row = pBottomRight.y;
	}

	public int[] getXCoords()
	{
		// Parallel to getYCoords: index i of both arrays is the same corner, in the same clockwise
		// order that toString prints.
		return new int[] {top_left_col, top_right_col, bot_right_col, bot_left_col};
	}
	
	public int[] getYCoords()
	{
		return new int[] {top_left_row, top_right_row, bot_right_row, bot_left_row};
	}
	
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		s.append("[" + top_left_col  + ";" + top_left_row  + "]," );
		s.append("[" + top_right_col + ";" + top_right_row + "]," );
		s.append("[" + bot_right_col + ";" + bot_right_row + "]," );
		s.append("[" + bot_left_col  + ";" + bot_left_row  + "]");
		return s.toString();
	}
}
