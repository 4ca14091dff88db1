/*
 * Keeps a straight-line annotation as two endpoints, (x1, y1) and (x2, y2), plus style, type and
 * width. load and save round-trip the attributes and the endpoints as two PT child tags. hitTest
 * and bounds build rectangles around the endpoints. resizeBoxHitTest maps a touch to a handle code
 * that moveOrResize then applies, and draw scales and offsets the endpoints to stroke the line and
 * its handles.
 */
package com.drarorel.android.cnkireader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class LineObject extends NoteObject {
	public LineObject(int type, int color) {
		super(type, color);
		canSelect = true;
	}

	public int lineStyle = 0;
	public int lineType = 0;
	public int lineWidth = 100;

	public void setCenterPoint(int x, int y) {
		x1 = x - 6400;
		y1 = y;
		x2 = x + 6400;
		y2 = y;
	}

	int x1, y1, x2, y2;
	
	//判断点是否在对象上
	public boolean hitTest(Point pt) {
		Rect r = new Rect();

		// Vertical and horizontal lines get a 4000-wide band along the segment; a line from (0, 0)
		// to (0, 10000) is hit anywhere in (-2000, 0)-(2000, 10000).
		if (x1 == x2) {
			r.left = x1 - 2000;
			r.top = Math.min(y1, y2);
			r.right = x1 + 2000;
			r.bottom = Math.max(y1, y2);
		} else if (y1 == y2) {
			r.top = y1 - 2000;
			r.left = Math.min(x1, x2);
			r.bottom = y1 + 2000;
			r.right = Math.max(x1, x2);
		} else {
			r.left = Math.min(x1, x2);
			r.right = Math.max(x1, x2);
			r.top = Math.min(y1, y2);
			r.bottom = Math.max(y1, y2);
			// 宽高至少扩大到 4000
			if (r.width() < 4000) {
				// A box 1000 wide gives d = 2000 - 500 = 1500 and grows to 4000; because of
				// integer halving, an odd width such as 999 ends at 4001.
				int d = 2000 - r.width() / 2;
				r.left -= d;
				r.right += d;
			}
			if (r.height() < 4000) {
				int d = 2000 - r.height() / 2;
				r.top -= d;
				r.bottom += d;
			}
		}

		return r.contains(pt.x, pt.y);
	}

	public Rect bounds() {
		Rect r = new Rect();
		// Same shape as hitTest, but straight lines get a 2000-wide band and slanted lines get
		// their bounding box with no padding.
		if (x1 == x2) {
			r.left = x1 - 1000;
			r.top = Math.min(y1, y2);
			r.right = x1 + 1000;
			r.bottom = Math.max(y1, y2);
		} else if (y1 == y2) {
			r.top = y1 - 1000;
			r.left = Math.min(x1, x2);
			r.bottom = y1 + 1000;
			r.right = Math.max(x1, x2);
		} else {
			r.left = Math.min(x1, x2);
			r.right = Math.max(x1, x2);
			r.top = Math.min(y1, y2);
			r.bottom = Math.max(y1, y2);
		}
		return r;
	}

	public void load(Node node) {
		loadProperty(node);
		NamedNodeMap attrs = node.getAttributes();

		Node nNode = attrs.getNamedItem("LineStyle");
		if (nNode != null) {
			lineStyle = Integer.parseInt(nNode.getNodeValue());
		}

		nNode = attrs.getNamedItem("Width");
		if (nNode != null) {
			lineWidth = Integer.parseInt(nNode.getNodeValue());
		}

		nNode = attrs.getNamedItem("LineType");
		if (nNode != null) {
			lineType = Integer.parseInt(nNode.getNodeValue());
		}

		NodeList nl = node.getChildNodes();
		if (nl != null) {
			// Unlike EllipseObject, this keeps the endpoints in fields and adds nothing to rects.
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
		}
	}

	public void save(XmlSerializer xmlSerializer) {
		saveProperty(xmlSerializer);

		try {
			xmlSerializer.attribute("", "LineStyle", Integer.toString(lineStyle));
			xmlSerializer.attribute("", "Width", Integer.toString(lineWidth));
			xmlSerializer.attribute("", "LineType", Integer.toString(lineType));
			// The attributes go before the first PT start tag because XmlSerializer attaches
			// attributes only to the most recently opened tag.
			xmlSerializer.startTag("", "PT");
			xmlSerializer.attribute("", "x", Integer.toString(x1));
			xmlSerializer.attribute("", "y", Integer.toString(y1));
			xmlSerializer.endTag("", "PT");
			xmlSerializer.startTag("", "PT");
			xmlSerializer.attribute("", "x", Integer.toString(x2));
			xmlSerializer.attribute("", "y", Integer.toString(y2));
			xmlSerializer.endTag("", "PT");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void sort() {
	}

	// 0: start point, 1: end point, 8: whole line
	public void moveOrResize(int p, int offsetX, int offsetY) {
		// Any code other than 0, 1 or 8, such as the -1 from resizeBoxHitTest, leaves the line
		// unchanged.
		switch (p) {
		case 0:
			x1 = x1 + offsetX;
			y1 = y1 + offsetY;
			break;
		case 1:
			x2 = x2 + offsetX;
			y2 = y2 + offsetY;
			break;
		case 8:
			x1 += offsetX;
			x2 += offsetX;
			y1 += offsetY;
			y2 += offsetY;
			break;
		}
	}

	public int resizeBoxHitTest(int x, int y, float scale) {
		// x and y must be in the scaled PointtoDP space with no ptOffset added, since the handles
		// are placed there; each handle is a resize_box_width square around its endpoint.
		int w = MainView.resize_box_width / 2;
		int hx = PointtoDP(x1, scale);
		int hy = PointtoDP(y1, scale);
		Rect r = new Rect();
		r.set(hx - w, hy - w, hx + w, hy + w);
		// The start handle is tested first, so it wins when one box covers both endpoints.
		if (r.contains(x, y)) {
			return 0;
		}
		hx = PointtoDP(x2, scale);
		hy = PointtoDP(y2, scale);
		r.set(hx - w, hy - w, hx + w, hy + w);
		if (r.contains(x, y)) {
			return 1;
		}

		// The touch is converted back with DPtoPoint so hitTest can compare it with the stored
		// endpoints.
		if(hitTest(new Point(DPtoPoint(x, scale), DPtoPoint(y, scale)))) {
			return 8;
		}

		return -1;
	}

	public void draw(Canvas canvas, Paint paint, Point ptOffset, float scale) {
		super.draw(canvas, paint, ptOffset, scale);
		// 画轮廓
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(PointtoDP(lineWidth, scale));
		int sx = PointtoDP(x1, scale) + ptOffset.x;
		int sy = PointtoDP(y1, scale) + ptOffset.y;
		int ex = PointtoDP(x2, scale) + ptOffset.x;
		int ey = PointtoDP(y2, scale) + ptOffset.y;
		canvas.drawLine(sx, sy, ex, ey, paint);
		
		if(isSelected)
		{
			paint.setColor(Color.BLUE);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
			
			Path path = new Path();
			// Both handles are drawn on the shifted endpoints with a 1-pixel blue stroke.
			addResizeBox(path, sx, sy, 0);
			addResizeBox(path, ex, ey, 0);
			canvas.drawPath(path, paint);
		}
	}
}
