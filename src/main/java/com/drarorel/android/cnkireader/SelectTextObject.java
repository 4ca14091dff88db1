package com.drarorel.android.cnkireader;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * Carries one found or selected text run: its page, the found text and the rectangles that cover
 * it on that page.
 */
public class SelectTextObject {
    public int Page;
    public int Found;
    public String FoundText;
    
    ArrayList<Rect> Rects;
    
    public SelectTextObject(){
        Rects = new ArrayList<Rect>();
    }
    
    public void AddRect(int left, int top, int right, int bottom){
        Rects.add(new Rect(left,top,right,bottom));
    }
}
