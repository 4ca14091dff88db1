/*
 * Holds a cached page bitmap with its page, scale, path and priority; save recycles it and clears
 * Image and Path.
 */
package com.drarorel.android.cnkireader;

import android.graphics.Bitmap;

public class ImageCacheObject {
	public static final int PRIORITY_HIGH = 1;
	public static final int PRIORITY_NORMAL = 0;

	public Bitmap Image;
	public int Page;
	public float Scale;
	public String Path;
	public int mPriority;

	public void save() {
		if (Image != null) {
			Image.recycle();
			Image = null;
			Path = null;
		}
	}
}
