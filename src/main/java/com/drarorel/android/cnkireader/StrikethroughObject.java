/*
 * Strikethrough note: draws a 2-pixel line in the note's colour across the vertical middle of each
 * stored text rect, converted from page units at the given scale and then shifted by the page's
 * origin.
 */
package com.drarorel.android.cnkireader;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * Note type 2: a line through the middle of each text rect.
 */
public class StrikethroughObject extends NoteObject {

	public StrikethroughObject(int type, int color) {
		super(type, color);
	}
	
	@Override
	public void draw(Canvas canvas, Paint paint, Point ptOffset, float scale){
        // The base draw does nothing, so the paint settings below decide the whole result.
        super.draw(canvas, paint, ptOffset, scale);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		for(int i=0; i<rects.size(); ++i){
			Rect rt = rects.get(i);
			// PointtoDP returns a new Rect, so the offset below leaves the stored rect unchanged.
			rt = PointtoDP(rt, scale);
			rt.offset(ptOffset.x, ptOffset.y);
			canvas.drawLine(rt.left, rt.centerY(), rt.right, rt.centerY(), paint);
		}
	}
}
