package com.drarorel.android.cnkireader;

import android.graphics.Rect;

/**
 * One line of text. xLeft holds each character's left x. The line box runs from the first
 * character's left edge to the last one's left edge plus xSize.
 */
public class TextLineObject {
	public String text;
	public int chars;
	public int ySize;
	public int yMax;
	public int[] xLeft;
	public int xSize;
	
	public TextLineObject(int c, int y, int ymax, int[] x, int xs, String txt){
		chars = c;
		ySize = y;
		yMax = ymax;
		// A null x gives a zero-filled array of length c.
		if(x == null)
    		xLeft = new int[c];
		else
			xLeft = x;
    	xSize = xs;
    	text = txt;
	}
	
	public boolean hitTest(int X, int Y){
		Rect rc = new Rect(0,0,0,0);
		if(chars > 0){
			rc.set(xLeft[0], yMax, xLeft[chars-1]+xSize, yMax+ySize);
			return rc.contains(X, Y);
		}
		return false;
	}
	
	public Rect getLineRect(){
		// Needs chars > 0, or xLeft[0] is out of range.
		Rect rc = new Rect(xLeft[0], yMax, xLeft[chars-1]+xSize, yMax+ySize);
		return rc;
	}

	public Rect getLineRect(float mScale){
		int x_left = (int)PageLayout.mulDiv(xLeft[0] , mScale, 7200.0f);
		int y_left = (int)PageLayout.mulDiv(yMax , mScale, 7200.0f);
		int x_right = (int)PageLayout.mulDiv(xLeft[chars-1]+xSize , mScale, 7200.0f);
		int y_right = (int)PageLayout.mulDiv(yMax+ySize , mScale, 7200.0f);
		Rect rc = new Rect(x_left, y_left, x_right, y_right);
		return rc;
	}	
}
