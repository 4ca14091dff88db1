/*
 * Plain holder of layout values: box, two view origins, size, scale, page and type.
 */
package com.drarorel.android.cnkireader;

import android.graphics.Point;
import android.graphics.Rect;

public class LayoutObject {
	public Rect box = new Rect();
	public Point ptViewOrg = new Point();
	public Point ptViewOrg1 = new Point();
	public int width;
	public int height;
	public float scale;

	int page;
	int type;
}
