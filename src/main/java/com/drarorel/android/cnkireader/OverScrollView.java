/*
 * Grid view that may be pulled past its ends by up to 200 density-independent pixels. Each
 * overScrollBy call made by a touch reports to the listener the scroll position the pull would
 * reach; the same listener also receives the grid's scroll-state changes, so it can act once a
 * pull comes to rest.
 */
package com.drarorel.android.cnkireader;

import android.content.Context;
import android.widget.GridView;

/**
 * A grid that may be pulled past its ends. While the user pulls, it tells its OverScrollListener
 * how far (in pixels) the grid stands past its end.
 */
public class OverScrollView extends GridView {
	private int mMaxOverScroll;
	/**
	 * Package-visible so the listener can be called directly, as the shelf's test does.
	 */
	OverScrollListener mListener;

	public OverScrollView(Context context) {
		super(context);
		// 200 dp in pixels: 400 at a density of 2.
		mMaxOverScroll = (int) (200 * context.getResources().getDisplayMetrics().density);
	}

	public void setOverScrollListener(OverScrollListener listener) {
		mListener = listener;
		// The listener is also the grid's OnScrollListener, so it learns when the pull ends.
		setOnScrollListener(listener);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
			int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
			boolean isTouchEvent) {
		// Only the user's pull counts; the spring back that follows would report it shrinking.
		if (isTouchEvent && mListener != null)
			mListener.setScrolledValue(scrollY + deltaY);
		// The vertical limit passed in is replaced, so the pull always stops at the 200 dp cap.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
				maxOverScrollX, mMaxOverScroll, isTouchEvent);
	}
}
