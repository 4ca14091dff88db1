/*
 * Bookmark note stored as one 3200-unit square whose top-left corner is the saved PT point. load
 * builds the square from x and y, save writes its left and top back, and draw scales it through
 * PointtoDP, shifts it by the anchor and stretches the shared static icon into it. Loading x =
 * 500, y = 700 gives the rect 500, 700, 3700, 3900, which saves back as 500, 700.
 */
package com.drarorel.android.cnkireader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class Bookmark extends NoteObject {
	static public Bitmap icon = null;

    public Bookmark(int type, int color) {
		super(type, color);
	}

	@Override
	public void load(Node note) {
        NodeList list;
        loadProperty(note);
		list = note.getChildNodes();
		if (list != null) {
			Node pt = list.item(0);
			// Only a first child named PT produces the square.
			if (pt.getNodeName().equals("PT")) {
				NamedNodeMap attrs = pt.getAttributes();
				int x = Integer.parseInt(attrs.getNamedItem("x").getNodeValue());
				int y = Integer.parseInt(attrs.getNamedItem("y").getNodeValue());
				Rect rc = new Rect();
                rc.set(x, y, x + 3200, y + 3200);
				rects.add(rc);
			}
		}
	}

	@Override
	public void save(XmlSerializer s) {
		saveProperty(s);
		try {
			s.startTag("", "PT");
			s.attribute("", "x", Integer.toString(rects.get(0).left));
			s.attribute("", "y", Integer.toString(rects.get(0).top));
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
	}

}
