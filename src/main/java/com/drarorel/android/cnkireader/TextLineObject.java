/*
 * Holds one text line: its characters' left x positions, a shared character width xSize, a top
 * yMax and a height ySize. It tests points against the line's bounding rectangle and returns that
 * rectangle.
 */
package com.drarorel.android.cnkireader;

import android.graphics.Rect;

public class TextLineObject {
	public String text;
	public int chars;
	public int ySize;
	public int yMax;
	public int[] xLeft;
	public int xSize;
	
	public TextLineObject(int c, int ysize, int ymax, int[] xleft, int xs, String txt){
		chars = c;
		ySize = ysize;
		yMax = ymax;
		// A null xleft gives a zero-filled array of length c.
		if(xleft == null)
    		xLeft = new int[c];
		else
			xLeft = xleft;
    	xSize = xs;
    	text = txt;
	}
	
	public boolean hitTest(int x, int y){
		Rect rc = new Rect(0,0,0,0);
		if(chars > 0){
			// The rectangle runs from the first character's left edge to the last character's left
			// edge plus xSize. A line with no characters is never hit.
			rc.set(xLeft[0], yMax, xLeft[chars-1]+xSize, yMax+ySize);
			return rc.contains(x, y);
		}
		return false;
	}
	
	public Rect getLineRect(){
		return new Rect(xLeft[0], yMax, xLeft[chars-1]+xSize, yMax+ySize);
	}

	public Rect getLineRect(float scale){
		// Each edge is scaled on its own through mulDiv with 7200 and truncated to int.
		int x_left = (int)PageLayout.mulDiv(xLeft[0] , scale, 7200.0f);
		int y_top = (int)PageLayout.mulDiv(yMax , scale, 7200.0f);
		int x_right = (int)PageLayout.mulDiv(xLeft[chars-1]+xSize , scale, 7200.0f);
		int y_bottom = (int)PageLayout.mulDiv(yMax+ySize , scale, 7200.0f);
		return new Rect(x_left, y_top, x_right, y_bottom);
	}	
}
