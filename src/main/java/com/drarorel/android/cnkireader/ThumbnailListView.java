/*
 * Shows thumbnails in fixed-width grid columns, drawn over a bookshelf image that repeats down the
 * view.
 */
package com.drarorel.android.cnkireader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;

public class ThumbnailListView extends OverScrollView {
	private static final String TAG = "ThumbnailListView";
	private Drawable mShelfBackgroundDrawable = getResources().getDrawable(R.drawable.bookshelf);
	private int mShelfHeight;

	public ThumbnailListView(Context context) {
		super(context);
		// The column count adapts to the width (AUTO_FIT), and spare width goes into the spacing
		// rather than the columns.
		setOverScrollMode(OVER_SCROLL_ALWAYS);
		setColumnWidth(MainView.mThumbnailWidth);
		setNumColumns(GridView.AUTO_FIT);
		setStretchMode(GridView.STRETCH_SPACING);
		setHorizontalSpacing(MainView.mThumbnailHSpace);
		mShelfHeight = MainView.mThumbnailHeight;
		initBounceListView();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Shelves are tiled down from the first child's top, which goes negative as the grid
		// scrolls, so the shelves move with the rows. With a shelf height of 200, the first child
		// at -50 and a view 700 tall, shelves are drawn at -50, 150, 350 and 550. An empty grid
		// starts them at 0.
		int top = 0;
		int count = getChildCount();
		if (count > 0) {
			View child = getChildAt(0);
			top = child.getTop();
		} 
		int height = getHeight();
		int i = top;
		while(i < height){
			mShelfBackgroundDrawable.setBounds(0, i, canvas.getWidth(), i + mShelfHeight);
			mShelfBackgroundDrawable.draw(canvas);
			i += mShelfHeight;
		}
		// Children are drawn after the shelves so the thumbnails appear on top.
		super.dispatchDraw(canvas);
	}
	private void initBounceListView() {
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		// set density
		final float density = dm.density;
	}
}
