/*
 * Shared model of a page note: its type number, colour, page, description and rectangles in page
 * units, plus selection state. createNoteObject maps a type number to its subclass with a default
 * colour, and loadProperty or load then fill it from an Item element; saveProperty and save write
 * the same attributes back. Unit conversion, hit tests on the first rectangle's eight handles,
 * moving and resizing, and drawing of the selection frame live here. Subclasses override draw and
 * call this one first; the notes placed at a point also override setCenterPoint.
 */
package com.drarorel.android.cnkireader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * Base of every note on a page. Positions are page units (1/7200 inch); pixels = units * scale /
 * 7200, where scale is the page's scaleF. A note is saved as one Item element of note.xml whose
 * attributes Type, Page, Color and Text are written by saveProperty; text notes add one Rect
 * child per text rect.
 */
public abstract class NoteObject {
	// Index = note type; the name is the Type attribute in note.xml.
	private static final String[] TYPE_NAMES = { "Bookmark", "Highlight",
			"Strikethrough", "Underline", "Line", "Annotation", null, null, null,
			"Rectangle", "Ellipse" };

	/**
	 * Index into TYPE_NAMES when saving, so it must name a non-null entry there.
	 */
	public int type;
	/**
	 * An ARGB colour int, saved and read back as a decimal number.
	 */
	public int color;
	public int page;
	/**
	 * Page units; the first rect is the one the resize handles act on.
	 */
	public ArrayList<Rect> rects;
	/**
	 * Starts as "" so saveProperty writes an empty Text attribute rather than leaving it out.
	 */
	public String desc = "";
	/**
	 * False here; only a subclass that sets it can be picked for moving or resizing.
	 */
	protected boolean canSelect = false;
	protected boolean isSelected = false;

	public NoteObject(int type, int color) {
		this.type = type;
		this.color = color;
		rects = new ArrayList<Rect>();
	}

	public static NoteObject createNoteObject(int type) {
		// Each colour is only a default: loadProperty replaces it when the Item has a Color
		// attribute.
		switch (type) {
		case 0:
			return new Bookmark(type, Color.RED);
		case 1:
			return new HighlightObject(type, Color.YELLOW);
		case 2:
			return new StrikethroughObject(type, Color.RED);
		case 3:
			return new UnderlineObject(type, Color.BLUE);
		case 4:
			return new LineObject(type, Color.RED);
		case 5:
			return new AnnotationObject(type, Color.YELLOW);
		case 9:
			return new RectangleObject(type, Color.RED);
		case 10:
			return new EllipseObject(type, Color.RED);
		case 11:
			return new SelectedTextObject();
		default:
			// Unknown numbers, including 6 to 8, give null, so callers must check the result.
			return null;
		}
	}

	/**
	 * The type number of a Type attribute as saveProperty writes it, or -1 for an unknown name.
	 */
	public static int getNoteType(String name) {
		// The null entries are skipped, so 6 to 8 are never returned; a null name also gives -1.
		for (int i = 0; i < TYPE_NAMES.length; i++) {
			if (TYPE_NAMES[i] != null && TYPE_NAMES[i].equals(name))
				return i;
		}
		return -1;
	}

	public static int PointtoDP(int v, float scale) {
		// Example: 3600 units at scale 144 give 3600 * 144 / 7200 = 72 pixels; the int cast drops
		// any fraction.
		return (int) PageLayout.mulDiv(v, scale, 7200);
	}

	public static Rect PointtoDP(Rect r, float scale) {
		return new Rect(PointtoDP(r.left, scale), PointtoDP(r.top, scale),
				PointtoDP(r.right, scale), PointtoDP(r.bottom, scale));
	}

	public static int DPtoPoint(int v, float scale) {
		// The inverse: 72 pixels at scale 144 give 3600 units. Because both ways drop fractions, a
		// round trip can lose a unit.
		return (int) PageLayout.mulDiv(v, 7200, scale);
	}

	public static Point DPtoPoint(Point pt, float scale) {
		return new Point(DPtoPoint(pt.x, scale), DPtoPoint(pt.y, scale));
	}

	/**
	 * Reads Page, Color and Text of an Item; a missing attribute keeps its value. The type was
	 * already given by createNoteObject.
	 */
	public void loadProperty(Node node) {
		// A value that is not a whole number makes parseInt throw, and it is not caught here.
		NamedNodeMap attrs = node.getAttributes();
		Node n = attrs.getNamedItem("Page");
		if (n != null)
			page = Integer.parseInt(n.getNodeValue());
		n = attrs.getNamedItem("Color");
		if (n != null)
			color = Integer.parseInt(n.getNodeValue());
		n = attrs.getNamedItem("Text");
		if (n != null)
			desc = n.getNodeValue();
	}

	public void saveProperty(XmlSerializer s) {
		try {
			// Attributes only; the Item tag itself is opened and closed by the caller.
			s.attribute("", "Type", TYPE_NAMES[type]);
			s.attribute("", "Page", Integer.toString(page));
			s.attribute("", "Color", Integer.toString(color));
			if (desc != null)
				s.attribute("", "Text", desc);
		} catch (IllegalArgumentException e) {
			// Every failure is only printed, so the caller's element may be left with some
			// attributes missing.
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Text notes (highlight, strikethrough, underline): one Rect child per rect.
	 */
	public void load(Node node) {
		// Attributes are read first; rects found below are appended after any already in the list.
		loadProperty(node);
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			// Other child nodes, text included, are skipped; a Rect must carry all four
			// attributes.
			if (child.getNodeName().equals("Rect")) {
				NamedNodeMap attrs = child.getAttributes();
				rects.add(new Rect(
						Integer.parseInt(attrs.getNamedItem("left").getNodeValue()),
						Integer.parseInt(attrs.getNamedItem("top").getNodeValue()),
						Integer.parseInt(attrs.getNamedItem("right").getNodeValue()),
						Integer.parseInt(attrs.getNamedItem("bottom").getNodeValue())));
			}
		}
	}

	public void save(XmlSerializer s) {
		// Attributes must be written before any child tag, so saveProperty comes first.
		saveProperty(s);
		try {
			for (int i = 0; i < rects.size(); i++) {
				Rect r = rects.get(i);
				s.startTag("", "Rect");
				s.attribute("", "left", Integer.toString(r.left));
				s.attribute("", "top", Integer.toString(r.top));
				s.attribute("", "right", Integer.toString(r.right));
				s.attribute("", "bottom", Integer.toString(r.bottom));
				s.endTag("", "Rect");
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing here. The notes placed at a point (annotation, line, rectangle, ellipse)
	 * override it.
	 */
	public void setCenterPoint(int x, int y) {
	}

	/**
	 * The union of the rects in page units, as stored (a resized rect may be inverted until
	 * sort). A new Rect, free to change.
	 */
	public Rect bounds() {
		// No rects: an empty Rect at 0,0.
		if (rects.isEmpty())
			return new Rect();
		// A copy, so union never changes the stored first rect.
		Rect r = new Rect(rects.get(0));
		for (int i = 1; i < rects.size(); i++)
			r.union(rects.get(i));
		return r;
	}

	/**
	 * pt is in page units; true when a rect (corners in any order) holds it.
	 */
	public boolean hitTest(Point pt) {
		for (int i = 0; i < rects.size(); i++) {
			// Sorting a copy accepts an inverted rect without changing the stored one.
			Rect r = new Rect(rects.get(i));
			r.sort();
			if (r.contains(pt.x, pt.y))
				return true;
		}
		return false;
	}

	/**
	 * x and y are pixels relative to the page content. Handles of the first rect, each a square of
	 * MainView.resize_box_width: 0 left-top, 1 top middle, 2 right-top, 3 right middle,
	 * 4 right-bottom, 5 bottom middle, 6 left-bottom, 7 left middle; 8 inside; -1 a miss.
	 */
	public int resizeBoxHitTest(int x, int y, float scale) {
		if (rects.isEmpty())
			return -1;
		// Only the first rect has handles.
		Rect rc = PointtoDP(rects.get(0), scale);
		// hx and hy are indexed by handle number. Example: first rect (100,100)-(200,150) in
		// pixels and a width of 10; the point (203,127) lies within 5 pixels of (200,125), so the
		// result is 3.
		int[] hx = { rc.left, rc.centerX(), rc.right, rc.right, rc.right, rc.centerX(), rc.left, rc.left };
		int[] hy = { rc.top, rc.top, rc.top, rc.centerY(), rc.bottom, rc.bottom, rc.bottom, rc.centerY() };
		int w = MainView.resize_box_width / 2;
		// Handles are checked before the inside, so a handle square that overlaps the rect wins
		// over 8.
		for (int i = 0; i < 8; i++) {
			if (new Rect(hx[i] - w, hy[i] - w, hx[i] + w, hy[i] + w).contains(x, y))
				return i;
		}
		// Sorted only after the handles, which keep the unsorted corners as drawn.
		rc.sort();
		return rc.contains(x, y) ? 8 : -1;
	}

	/**
	 * p as resizeBoxHitTest returns it: a handle moves its edges of the first rect, 8 moves every
	 * rect; offsets are page units.
	 */
	public void moveOrResize(int p, int offsetX, int offsetY) {
		// A move shifts every rect, not only the first.
		if (p == 8) {
			for (int i = 0; i < rects.size(); i++)
				rects.get(i).offset(offsetX, offsetY);
			return;
		}
		// -1 and other unknown codes change nothing; so does a note with no rects.
		if (p < 0 || p > 7 || rects.isEmpty())
			return;
		Rect r = rects.get(0);
		// Corner handles move two edges, middle handles one. Example: p 4 with offsets (10, -5)
		// moves right by 10 and bottom by -5. The rect may turn inverted; sort puts it right.
		if (p == 0 || p == 6 || p == 7)
			r.left += offsetX;
		if (p == 2 || p == 3 || p == 4)
			r.right += offsetX;
		if (p == 0 || p == 1 || p == 2)
			r.top += offsetY;
		if (p == 4 || p == 5 || p == 6)
			r.bottom += offsetY;
	}

	/**
	 * Puts every rect's corners in order after a resize turned one over.
	 */
	public void sort() {
		for (int i = 0; i < rects.size(); i++)
			rects.get(i).sort();
	}

	/**
	 * rect is the drawn box in view pixels; a dashed frame and the eight handles, only while
	 * selected.
	 */
	public void drawSelectResizeBox(Canvas canvas, Paint paint, Rect rect) {
		if (!isSelected)
			return;
		// These settings stay on the caller's paint afterwards; only the path effect is reset.
		paint.setColor(Color.BLUE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		// Dashes of 10 on, 5 off, 8 on and 5 off, starting at phase 0.
		paint.setPathEffect(new DashPathEffect(new float[] { 10, 5, 8, 5 }, 0));
		canvas.drawRect(rect, paint);
		paint.setPathEffect(null);
		// All eight squares go into one path, drawn with a single call.
		Path path = new Path();
		addResizeBox(path, rect.left, rect.top, 0);
		addResizeBox(path, rect.centerX(), rect.top, 0);
		addResizeBox(path, rect.right, rect.top, 0);
		addResizeBox(path, rect.right, rect.centerY(), 0);
		addResizeBox(path, rect.right, rect.bottom, 0);
		addResizeBox(path, rect.centerX(), rect.bottom, 0);
		addResizeBox(path, rect.left, rect.bottom, 0);
		addResizeBox(path, rect.left, rect.centerY(), 0);
		canvas.drawPath(path, paint);
	}

	/**
	 * Adds a handle square of MainView.resize_box_width centred on (x, y); dir 0 clockwise, else
	 * counter-clockwise.
	 */
	public void addResizeBox(Path path, int x, int y, int dir) {
		int w = MainView.resize_box_width / 2;
		// Centred on (x, y) with sides of resize_box_width; an odd width loses one pixel to the
		// halving.
		path.addRect(x - w, y - w, x + w, y + w,
				dir == 0 ? Path.Direction.CW : Path.Direction.CCW);
	}

	public void setSelected(boolean selected) {
		isSelected = selected;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public boolean canSelect() {
		return canSelect;
	}

	/**
	 * ptOffset is the page's origin in the view, scale its scaleF. Each kind draws itself after
	 * calling this.
	 */
	public void draw(Canvas canvas, Paint paint, Point ptOffset, float scale) {
	}
}
