/*
 * Root layout of the reader that observes every touch before its children do and still passes it
 * on unchanged. A scale detector, made in init, forwards each pinch step to pageView.onScale. A
 * swipe detector is built the first time an event arrives after mListener is set, and it wraps
 * that listener in a SwipeGesture. Both pageView and mListener are public fields the owner fills
 * after inflation; until then, pinches and swipes are ignored.
 */
package com.drarorel.android.cnkireader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.LinearLayout;

/**
 * The reader's root layout. It watches every touch on its way to the pages: horizontal flings go
 * through SwipeGesture to mListener, and a pinch zooms the page view by its scale factor.
 */
public class MyLinearLayout extends LinearLayout {
	/**
	 * May stay null; a pinch then does nothing.
	 */
	public PageRender.MyView pageView;
	public SwipeGesture.OnSwipeGestureListener mListener;
	private GestureDetector mSwipeDetector;
	private ScaleGestureDetector mScaleDetector;

	public MyLinearLayout(Context context) {
		super(context);
		init(context);
	}

	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Only the scale detector can be made here: the swipe detector needs mListener, which is still
	 * null.
	 */
	private void init(Context context) {
		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						if (pageView != null) {
							pageView.onScale(detector.getScaleFactor());
						}
						// Returning true makes the detector treat this step as used, so the next
						// factor is measured from this step and not from the pinch's start.
						return true;
					}
				});
	}

	/**
	 * Sees every event, even while a scroll view below keeps the touch to itself.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mScaleDetector.onTouchEvent(ev);
		// mListener is set after the layout is inflated.
		if (mSwipeDetector == null && mListener != null) {
			mSwipeDetector = new GestureDetector(getContext(), new SwipeGesture(mListener));
		}
		if (mSwipeDetector != null) {
			mSwipeDetector.onTouchEvent(ev);
		}
		// The detectors only watch; children still get every event, and this return value is
		// theirs.
		return super.dispatchTouchEvent(ev);
	}
}
