/*
 * Keeps an ellipse annotation as one bounding Rect in the inherited rects list, plus fill colour,
 * line style, line type and width. load reads the attributes and two PT child corners from a DOM
 * node and appends their Rect. save writes the same attributes and the first Rect's corners back
 * as two PT tags, so the two round-trip. draw scales the first Rect, shifts it by the view offset
 * and strokes the ellipse inside it, adding resize handles when the ellipse is selected.
 */
package com.drarorel.android.cnkireader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class EllipseObject extends NoteObject {
	public EllipseObject(int type, int color) {
		super(type, color);
		canSelect = true;
	}

	public int fillColor = Color.WHITE;
	public int lineStyle = 0;
	public int lineType = 0;
	public int lineWidth = 100;
	/**
	 * Adds a 12800 by 12800 square centred on (x, y); for (0, 0) the Rect is (-6400, -6400, 6400,
	 * 6400).
	 */
	public void setCenterPoint(int x, int y) {
		Rect rect = new Rect();
		rect.set(x - 6400, y - 6400, x + 6400, y + 6400);
		rects.add(rect);
	}

	int x1, y1, x2, y2;
	public void load(Node node)
	{
		
		loadProperty(node);
		
		NamedNodeMap attrs = node.getAttributes();
		
		Node nNode = attrs.getNamedItem("LineStyle");
		if(nNode != null)
		{
			lineStyle = Integer.parseInt(nNode.getNodeValue());
		}
		
		nNode = attrs.getNamedItem("Width");
		if(nNode != null)
		{
			lineWidth = Integer.parseInt(nNode.getNodeValue());
		}
		
		nNode = attrs.getNamedItem("FillColor");
		if(nNode != null)
		{
			fillColor = Integer.parseInt(nNode.getNodeValue());
		}
		
		nNode = attrs.getNamedItem("LineType");
		if(nNode != null)
		{
			lineType = Integer.parseInt(nNode.getNodeValue());
		}
		NodeList nl = node.getChildNodes();
		if (nl != null) {
			nNode = nl.item(0);
			if (nNode.getNodeName().equals("PT")) {
				attrs = nNode.getAttributes();
				x1 = Integer.parseInt(attrs.getNamedItem("x").getNodeValue());
				y1 = Integer.parseInt(attrs.getNamedItem("y").getNodeValue());
			}
			nNode = nl.item(1);
			if (nNode.getNodeName().equals("PT")) {
				attrs = nNode.getAttributes();
				x2 = Integer.parseInt(attrs.getNamedItem("x").getNodeValue());
				y2 = Integer.parseInt(attrs.getNamedItem("y").getNodeValue());
			}

			// Corners are kept as read, so x1 may exceed x2; draw sorts its scaled copy before
			// using it.
			rects.add(new Rect(x1, y1, x2, y2));
		}
	}
	
	public void save(XmlSerializer xmlSerializer)
	{
		saveProperty(xmlSerializer);
		try {
			// All attributes must be written before the first PT start tag, because XmlSerializer
			// attaches attributes only to the tag that is still open.
			xmlSerializer.attribute("","LineStyle",Integer.toString(lineStyle));
			xmlSerializer.attribute("","Width",Integer.toString(lineWidth));
			xmlSerializer.attribute("","LineType",Integer.toString(lineType));
			xmlSerializer.attribute("","FillColor",Integer.toString(fillColor));
			Rect rect = rects.get(0);
			
			xmlSerializer.startTag("", "PT");
			xmlSerializer.attribute("","x", Integer.toString(rect.left));
			xmlSerializer.attribute("","y", Integer.toString(rect.top));
			xmlSerializer.endTag("","PT");
			xmlSerializer.startTag("", "PT");
			xmlSerializer.attribute("","x", Integer.toString(rect.right));
			xmlSerializer.attribute("","y", Integer.toString(rect.bottom));
			xmlSerializer.endTag("","PT");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void draw(Canvas canvas, Paint paint, Point ptOffset, float scale) {
		super.draw(canvas, paint, ptOffset, scale);
		// 画轮廓
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(PointtoDP(lineWidth, scale));
		RectF ellipseR = new RectF(PointtoDP(rects.get(0), scale));
		ellipseR.offset(ptOffset.x, ptOffset.y);
		// Orders the edges whatever corner order load kept, so the Rect rounded for
		// drawSelectResizeBox has left at most right and top at most bottom.
		ellipseR.sort();
		// Sweeping 0 to 360 degrees with useCenter false strokes the whole ellipse with no radius
		// lines.
		canvas.drawArc(ellipseR, 0, 360, false, paint);
		
		if(isSelected)
		{
			Rect r = new Rect();
			ellipseR.round(r);
			drawSelectResizeBox(canvas, paint, r);
		}
	}
}
