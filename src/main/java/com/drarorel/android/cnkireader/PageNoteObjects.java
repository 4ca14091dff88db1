/*
 * Keeps the note objects of one page in insertion order, drawing them in that order and finding
 * them by point or by type.
 */
package com.drarorel.android.cnkireader;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class PageNoteObjects {
    List<NoteObject>  objects;
    int page;
    
    public PageNoteObjects(int pageno){
        objects = new ArrayList<NoteObject>();
        page = pageno;
    }
    
    public void addObject(NoteObject obj){
        objects.add(obj);
    }
    
    public void removeObject(NoteObject obj){
        // Removes only the first element equal to obj; nothing happens if it is absent.
        objects.remove(obj);
    }
    
    public void draw(Canvas canvas, Paint paint, Point ptOffset, float scale){
        // Objects added later are drawn over earlier ones.
        for(int i=0;i < objects.size(); i++){
            NoteObject obj = objects.get(i);
            obj.draw(canvas, paint, ptOffset, scale);
        }
    }
    
    public NoteObject hitTest(Point point){
        // Returns the earliest-added object that reports a hit, which is the one drawn underneath
        // when several overlap.
        for(int i=0;i < objects.size(); i++){
            NoteObject obj = objects.get(i);
            if(obj.hitTest(point)) return obj;
        }
        
        return null;
    }
    
    public NoteObject getObject(int type, int from){
        // A from equal to the size passes this check but finds nothing; a negative from makes get
        // throw.
        if(objects.size() < from) return null;
        
        for(int i=from; i < objects.size(); i++){
            NoteObject obj = objects.get(i);
            if(obj.type == type) return obj;
        }
        
        return null;
    }
}
