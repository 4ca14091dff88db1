/*
 * Draws an underline note: after the base drawing, each stored rectangle is converted with
 * PointtoDP at the given scale and shifted by the page origin. A 2-pixel line in the note's colour
 * is then stroked along its bottom edge.
 */
package com.drarorel.android.cnkireader;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

public class UnderlineObject extends NoteObject {

	public UnderlineObject(int type, int color) {
		super(type, color);
	}
	
	@Override
	public void draw(Canvas canvas, Paint paint, Point ptOffset, float scale){
        super.draw(canvas, paint, ptOffset, scale);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		for(int i=0; i<rects.size(); ++i){
			Rect rt = rects.get(i);
			rt = PointtoDP(rt, scale);
			rt.offset(ptOffset.x, ptOffset.y);
			canvas.drawLine(rt.left, rt.bottom, rt.right, rt.bottom, paint);
		}
	}
}
