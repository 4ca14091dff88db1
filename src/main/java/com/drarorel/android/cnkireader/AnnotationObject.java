/*
 * Icon note pinned to one page point. setCenterPoint or load puts a 4800-unit square centred on
 * that point into rects, and save writes the square's centre back out as a PT element. draw scales
 * the square through PointtoDP, shifts it by the anchor and stretches the static icon into it. A
 * round trip keeps the point: x = 1000 gives left -1400 and right 3400, and centerX returns 1000.
 * The static icon is shared by every instance and must be set before draw runs.
 */
package com.drarorel.android.cnkireader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * Note that shows an icon at a point on the page. Like the line, rectangle and ellipse, it sets
 * canSelect.
 */
public class AnnotationObject extends NoteObject {
	static public Bitmap icon = null;

	public AnnotationObject(int type, int color) {
		super(type, color);
		canSelect = true;
	}

    @Override
	public void setCenterPoint(int x, int y) {

		Rect rc = new Rect();
		rc.set(x - 2400, y - 2400, x + 2400, y + 2400);
		rects.add(rc);
	}

	@Override
	public int resizeBoxHitTest(int x, int y, float zoom) {
        Rect rc;
		rc = PointtoDP(rects.get(0), zoom);
		// The whole icon square is one hit zone, reported as 8; -1 means a miss.
		if (rc.contains(x, y))
			return 8;
		else
			return -1;
	}

    @Override
	public void load(Node note) {
        NodeList list;
        loadProperty(note);
		list = note.getChildNodes();
		if (list != null) {
			Node pt = list.item(0);
			// Only a first child named PT is read; any other first child adds no square.
			if (pt.getNodeName().equals("PT")) {
				NamedNodeMap attrs = pt.getAttributes();
				int x = Integer.parseInt(attrs.getNamedItem("x").getNodeValue());
				int y = Integer.parseInt(attrs.getNamedItem("y").getNodeValue());
				Rect rc = new Rect();
				rc.set(x - 2400, y - 2400, x + 2400, y + 2400);
				rects.add(rc);
			}
		}
	}

	@Override
	public void save(XmlSerializer s) {
		saveProperty(s);
		try {
			s.startTag("", "PT");
			s.attribute("", "x", Integer.toString(rects.get(0).centerX()));
			s.attribute("", "y", Integer.toString(rects.get(0).centerY()));
			s.endTag("", "PT");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void draw(Canvas canvas, Paint paint, Point ptAnchor, float zoom) {
		super.draw(canvas, paint, ptAnchor, zoom);
		Rect rc = PointtoDP(rects.get(0), zoom);
		rc.offset(ptAnchor.x, ptAnchor.y);
		canvas.drawBitmap(icon, null, rc, paint);
		if (isSelected == true) {
			paint.setColor(Color.BLUE);
			paint.setStyle(Style.STROKE);
			paint.setPathEffect(new DashPathEffect(new float[] { 10, 5, 8, 5 }, 0));
			paint.setStrokeWidth(1);
			// Growing the rect by 10 pixels on each side keeps the dashed outline clear of the
			// icon.
			rc.inset(-10, -10);
			canvas.drawRect(rc, paint);
			// The path effect is cleared because the caller's paint is reused for later drawing,
			// which would otherwise come out dashed.
			paint.setPathEffect(null);
		}
	}

}
