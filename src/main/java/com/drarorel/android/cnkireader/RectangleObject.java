/*
 * A rectangle note that can be selected, read from and written to XML, and drawn on a page. load
 * and save share one format: LineStyle, Width, LineType and FillColor attributes followed by two
 * PT children holding opposite corners. The rectangle is kept as the first entry of rects in
 * unscaled units; draw scales and offsets it for the canvas and then adds the select and resize
 * box.
 */
package com.drarorel.android.cnkireader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class RectangleObject extends NoteObject {
    public int fillColor;
    public int lineStyle;
    public int lineType;
    public int lineWidth;
    
    int x1,y1,x2,y2;
    
    public RectangleObject(int type, int color){
        super(type,color);
        
        // Defaults kept whenever the XML leaves out the matching attribute.
        fillColor = Color.WHITE;
        lineStyle = 0;
        lineType = 0;
        lineWidth = 100;
        canSelect = true;
    }
    
    @Override
    public void setCenterPoint(int x, int y) {
        // Adds a square 12800 units on a side around the point: (10000, 10000) gives (3600, 3600,
        // 16400, 16400).
        rects.add(new Rect(x - 6400, y - 6400, x + 6400, y + 6400));
    }
    
    @Override
    public void load(Node noteNode) {
        // Shared properties are read first; the attributes below are specific to rectangles.
        loadProperty(noteNode);

        // get Line style, width, type, linecolor, fillcolor, points
        NamedNodeMap noteObjAttrs = noteNode.getAttributes();

        Node currentNode;
        currentNode = noteObjAttrs.getNamedItem("LineStyle");
        if (currentNode != null) {
            // A non-numeric value throws NumberFormatException out of load.
            lineStyle = Integer.parseInt(currentNode.getNodeValue());
        }

        currentNode = noteObjAttrs.getNamedItem("Width");
        if (currentNode != null) {
            lineWidth = Integer.parseInt(currentNode.getNodeValue());
        }

        currentNode = noteObjAttrs.getNamedItem("FillColor");
        if (currentNode != null) {
            fillColor = Integer.parseInt(currentNode.getNodeValue());
        }
        
        currentNode = noteObjAttrs.getNamedItem("LineType");
        if (currentNode != null) {
            lineType = Integer.parseInt(currentNode.getNodeValue());
        }

        NodeList children = noteNode.getChildNodes();
        if (children != null) {
            // Only the first two children are read, in order, as the two corners; a child with
            // another name leaves that corner at its previous value.
            currentNode = children.item(0);
            if (currentNode.getNodeName().equals("PT")) {
                noteObjAttrs = currentNode.getAttributes();
                x1 = Integer.parseInt(noteObjAttrs.getNamedItem("x")
                        .getNodeValue());
                y1 = Integer.parseInt(noteObjAttrs.getNamedItem("y")
                        .getNodeValue());
            }
            currentNode = children.item(1);
            if (currentNode.getNodeName().equals("PT")) {
                noteObjAttrs = currentNode.getAttributes();
                x2 = Integer.parseInt(noteObjAttrs.getNamedItem("x")
                        .getNodeValue());
                y2 = Integer.parseInt(noteObjAttrs.getNamedItem("y")
                        .getNodeValue());
            }
            // Corners are stored as read, so left may exceed right until draw sorts them.
            rects.add(new Rect(x1, y1, x2, y2));
        }
    }

    @Override
    public void save(XmlSerializer serializer) {
        saveProperty(serializer);

        try {
            serializer.attribute("", "LineStyle", Integer.toString(lineStyle));
            serializer.attribute("", "Width", Integer.toString(lineWidth));
            serializer.attribute("", "LineType", Integer.toString(lineType));
            serializer.attribute("", "FillColor", Integer.toString(fillColor));
            
            // Only the first rectangle is written, as its left-top and right-bottom corners,
            // matching what load reads back.
            Rect rect = rects.get(0);
            
            serializer.startTag("", "PT");
            serializer.attribute("", "x", Integer.toString(rect.left));
            serializer.attribute("", "y", Integer.toString(rect.top));
            serializer.endTag("", "PT");
            
            serializer.startTag("", "PT");
            serializer.attribute("", "x", Integer.toString(rect.right));
            serializer.attribute("", "y", Integer.toString(rect.bottom));
            serializer.endTag("", "PT");
            

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void draw(Canvas canvas, Paint paint, Point ptOffset, float scale) {
        
        super.draw(canvas, paint, ptOffset, scale);
        
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // The line width goes through the same unit conversion as the rectangle, so it grows and
        // shrinks with the scale.
        paint.setStrokeWidth(PointtoDP(lineWidth, scale));

        Rect rect = rects.get(0);
        // scale
        rect = PointtoDP(rect, scale);
        // offset
        rect.offset(ptOffset.x, ptOffset.y);
        // Sorting after scaling and offsetting lets swapped corners draw correctly: left 500 and
        // right 100 become left 100 and right 500.
        rect.sort();
        canvas.drawRect(rect, paint);

        // draw select box
        drawSelectResizeBox(canvas, paint, rect);
        
    }
}
