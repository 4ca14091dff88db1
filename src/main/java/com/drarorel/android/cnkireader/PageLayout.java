/*
 * Holds the total layout size and content rectangle for a page view, and turns a PageBox into the
 * LayoutObject for one full page; the four layout methods taking a PageRender have empty bodies in
 * this class.
 */
package com.drarorel.android.cnkireader;

import android.graphics.Rect;

import java.util.List;

public class PageLayout {
    
    Rect contentRect;
    
    public Size szTotal;
    
    public PageLayout(){
        szTotal = new Size(0,0);
        contentRect = new Rect();
    }
    
    public void layoutPages(PageRender view){
        
    }
    
    public void calcViewPage(PageRender view, int yPos, int yOrg){
        
    }
    
    public void getViewPages(PageRender view, Rect rcClip, List<LayoutObject> vobjs){
        
    }
    
    public void turnToPage(PageRender view, int nPage, int x, int y){
        
    }
    
    /**
     * The LayoutObject of one whole page at its PageBox: ptViewOrg1 is the page's position in the
     * layout, ptViewOrg the origin of its rcBox.
     */
    protected static LayoutObject pageObject(PageBox pxRect, int page){
        LayoutObject lop = new LayoutObject();
        lop.type = 1;
        lop.page = page;
        lop.ptViewOrg1.y = pxRect.top;
        lop.ptViewOrg1.x = pxRect.left;
        lop.ptViewOrg.y = pxRect.rcBox.top;
        lop.ptViewOrg.x = pxRect.rcBox.left;
        // box is sized from rcBox at the origin, while width and height come from the content
        // bounds, so they can differ: rcBox 0..600 with left 10 and right 590 gives box width 600
        // but width 580.
        lop.box.set(0,0,pxRect.width(),pxRect.height());
        lop.width = pxRect.right - pxRect.left;
        lop.height = pxRect.bottom - pxRect.top;
        lop.scale = pxRect.scale;
        return lop;
    }
    
    public Rect getContentRect(){
        // The same Rect instance is returned, so changes made by the caller show up in this
        // layout.
        return contentRect;
    }
    
    public static float mulDiv(float number, float numerator, float denominator) {
        // Multiplies before dividing, in float: mulDiv(300, 2, 3) is 200; a zero denominator gives
        // infinity or NaN rather than an exception.
        return number * numerator / denominator;
    }
    
    /**
     * An inner, non-static class, so each Size needs an enclosing PageLayout instance to be
     * created.
     */
    public class Size {  
        public int width;
        public int height;
        
        public Size(int cx, int cy) {  
            this.width = cx;
            this.height = cy;
        }  
    }

}
