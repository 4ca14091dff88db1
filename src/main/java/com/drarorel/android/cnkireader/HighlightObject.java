/*
 * Draws a highlight note: after the base drawing, each stored rect is converted with PointtoDP at
 * the current scale, shifted by the view offset and filled.
 */
package com.drarorel.android.cnkireader;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * Note type 1: a translucent fill of the note's colour over each text rect.
 */
public class HighlightObject extends NoteObject {

	public HighlightObject(int type, int color) {
		super(type, color);
	}
	
	@Override
	public void draw(Canvas canvas, Paint paint, Point ptOffset, float scale){
        super.draw(canvas, paint, ptOffset, scale);
		// Keeps the note's RGB but forces the alpha to 0x80, about half opacity, whatever alpha
		// the colour carried.
		paint.setColor((color & 0x00FFFFFF) | 0x80000000);
		paint.setStyle(Paint.Style.FILL);
		for(int i=0; i<rects.size(); ++i){
			Rect rt = rects.get(i);
			rt = PointtoDP(rt, scale);
			rt.offset(ptOffset.x, ptOffset.y);
			canvas.drawRect(rt, paint);
		}
	}
}
