/*
 * A text selection drawn as highlight rectangles with a round drag anchor at each end. The first
 * rectangle in rects gives the top-left end and the last gives the bottom-right end, so the point
 * getters, anchorHitTest and draw all need at least one rectangle. anchorHitTest checks taps
 * against zones beside the corners where draw places the anchors.
 */
package com.drarorel.android.cnkireader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class SelectedTextObject extends NoteObject {
    
    public SelectedTextObject() {
        super(11, Color.argb(255, 0, 179, 255));
    }

    public Point getTopLeftPoint() {
        return new Point(rects.get(0).left, rects.get(0).top);
    }

    public Point getBottomRightPoint() {
        return new Point(rects.get(rects.size() - 1).right,
                rects.get(rects.size() - 1).bottom);
    }
    
    public int anchorHitTest(int x, int y, float scale){
        
        // Coordinates are scaled but not offset, so x and y must be page-relative in the same
        // scaled units.
        Rect rct = PointtoDP(rects.get(0), scale);// top-left
        Rect hittestRect = new Rect();
        // The top-left zone is a square of side text_select_anchor_hittest_width ending at the
        // rectangle's corner: width 40 and corner (100, 200) give x 60..99 and y 160..199, since
        // Rect.contains excludes the right and bottom edges.
        hittestRect.top = rct.top - MainView.text_select_anchor_hittest_width;
        hittestRect.bottom = rct.top;
        hittestRect.left = rct.left - MainView.text_select_anchor_hittest_width;
        hittestRect.right = rct.left;

        if (hittestRect.contains(x, y)) {
            return 0;
        } else {
            // check bottom-right
            if (rects.size() > 1) {
                rct =  PointtoDP(rects.get(rects.size() - 1), scale);
            }
            hittestRect.bottom = rct.bottom
                    + MainView.text_select_anchor_hittest_width;
            hittestRect.top = rct.bottom;
            hittestRect.right = rct.right
                    + MainView.text_select_anchor_hittest_width;
            hittestRect.left = rct.right;

            if (hittestRect.contains(x, y)) {
                return 1;
            } else {
                // -1 means neither anchor was hit; 0 and 1 name the top-left and bottom-right
                // anchors.
                return -1;
            }
        }
    }

    @Override
    public void draw(Canvas canvas, Paint paint, Point ptOffset, float scale) {
        
        super.draw(canvas, paint, ptOffset, scale);

        // draw background
        paint.setColor(this.color);
        paint.setStyle(Paint.Style.FILL);
        // Multiply blending darkens the page beneath instead of covering it, so the selected text
        // stays readable.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        for (int i = 0; i < rects.size(); ++i) {
            Rect rect = rects.get(i);
            rect = PointtoDP(rect, scale);
            rect.offset(ptOffset.x, ptOffset.y);
            canvas.drawRect(rect, paint);
        }
        
        // The mode is cleared so that later drawing with this shared paint is not blended.
        paint.setXfermode(null);

        // draw anchor
        Rect rct = PointtoDP(rects.get(0), scale);// top-left
        rct.offset(ptOffset.x, ptOffset.y);
        paint.setColor(Color.argb(255, 0, 128, 255));
        int half_width = MainView.text_select_anchor_width/2;
        // The anchor sits 3 px left of the selection and one radius above its top, with a fill
        // radius 2 px smaller than the border drawn next.
        canvas.drawCircle(rct.left - 3, rct.top - half_width, half_width - 2, paint);

        // draw anchor border
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
       
        canvas.drawCircle(rct.left - 3, rct.top - half_width, half_width, paint);

        paint.setStrokeWidth(2);
        // A 2 px stem joins the anchor to the selection's left edge.
        canvas.drawLine(rct.left-3, rct.top, rct.left-3, rct.bottom, paint);

        if (rects.size() > 1) {
            rct = PointtoDP(rects.get(rects.size() - 1), scale);
            rct.offset(ptOffset.x, ptOffset.y);
        }
        // draw anchor
        paint.setStyle(Paint.Style.FILL);
        // Mirrors the first anchor: 3 px right of the last rectangle and one radius below its
        // bottom.
        canvas.drawCircle(rct.right + 3, rct.bottom + half_width, half_width - 2, paint);

        // draw anchor border
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        canvas.drawCircle(rct.right + 3, rct.bottom + half_width, half_width, paint);
        
        paint.setStrokeWidth(2);
        // The paint is left in stroke style with width 2 for whoever draws with it next.
        canvas.drawLine(rct.right + 3, rct.top, rct.right + 3, rct.bottom, paint);
    }
}
