/*
 * Pairs a drawing rectangle, rcBox, with separate content bounds and scale factors for one page;
 * sizes and corner points come from rcBox, while contains tests the content bounds.
 */
package com.drarorel.android.cnkireader;

import android.graphics.Point;
import android.graphics.Rect;

public class PageBox implements Cloneable {
    public Rect rcBox;
    
    public float scale;

    public float scaleF;

    public int  top;
    public int  left;
    public int  right;
    public int  bottom;
    
    public PageBox(){
        rcBox = new Rect();
    }

    int width() { // returns drawing width
        return rcBox.right - rcBox.left;
    }

    int height() { // returns drawing height
        return rcBox.bottom - rcBox.top;
    }

    Point TopLeft() {
        return new Point(rcBox.left, rcBox.top);
    }

    Point BottomRight() {
        return new Point(rcBox.right, rcBox.bottom);
    }

    /**
     * left and top act as offsets added to the rcBox origin: left 20 with rcBox.left 100 gives
     * 120.
     */
    int contentLeft() { // returns actual content Left
        return left + rcBox.left;
    }

    int contentTop() { // returns actual content Top
        return top + rcBox.top;
    }

    public void setRect(float x1, float y1, float x2, float y2) {
        // The casts truncate toward zero, so 10.9 becomes 10 and -0.5 becomes 0.
        rcBox.set((int) x1, (int) y1, (int) x2, (int) y2);
    }

    public boolean contains(int x, int y) {

        // Inclusive on all four edges, and measured against the content fields, not rcBox.
        if (x >= left && x <= right && y >= top && y <= bottom) {
            return true;
        }

        return false;
    }

    @Override
    public PageBox clone() {
        PageBox o = null;
        try {
            o = (PageBox) super.clone();
            // A fresh Rect keeps the clone from sharing rcBox with the original; the other fields
            // are primitives copied by super.clone.
            o.rcBox = new Rect(rcBox);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
}
