/*
 * Vertical scroller that gives pageView the first look at each touch. When pageView.touchEvent
 * takes the event, the scroller does not see it, and a touch that was already running in the
 * scroller gets one synthetic cancel, with mCancelSent making sure it is sent only once per touch.
 * Every scroll change makes the page view lay out its tiles again.
 */
package com.drarorel.android.cnkireader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The reader's vertical scroller. Each touch goes first to the page view's touchEvent; while that
 * takes the touch (a text selection or a note being moved) nothing scrolls. A scroll lays out the
 * page tiles again, so the visible pages follow it.
 */
public class MyScrollView extends ScrollView {
	public PageRender.MyView pageView;
	// Set once the scrolling and the page's gestures were cancelled for the touch the page took.
	private boolean mCancelSent = false;

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The page view sees every event, the down included, before the scroller does.
		boolean taken = pageView != null && pageView.touchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// A touch taken from its down never reached the scroller, so it starts as if the
			// cancel were already sent.
			mCancelSent = taken;
		}
		if (!taken) {
			// Not taken: normal scrolling and child handling.
			return super.dispatchTouchEvent(ev);
		}
		// A touch whose down went on to the scroller and the page (a move or resize drag) gets one
		// cancel there, so it neither scrolls nor ends as a long press.
		if (!mCancelSent) {
			// A copy of the current event with its action changed, so the cancel has the same
			// position and time.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			// The copy came from obtain, so it is returned to the pool here.
			cancel.recycle();
			mCancelSent = true;
		}
		// The touch counts as handled, so this view keeps receiving the rest of it.
		return true;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (pageView != null) {
			// Runs for every scroll step, including fling steps, so tiles follow the position at
			// each frame.
			pageView.layoutTiledView();
		}
	}
}
