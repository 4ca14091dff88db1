/*
 * Slide animation that also hides a second view the moment the slide ends. getTransformation is
 * called for every frame; on the first frame that reports the end, the held view is made invisible
 * and the reference is dropped, so later calls do nothing more.
 */
package com.drarorel.android.cnkireader;

import android.view.View;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

/**
 * A TranslateAnimation that holds a view (the page sliding out while this one slides in) and hides
 * it when the slide ends, so it does not show again at its own place before it is removed. A null
 * view makes it a plain TranslateAnimation.
 */
public class MyTranslateAnimation extends TranslateAnimation {
	private View mView;

	public MyTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta,
			float toYDelta, View view) {
		super(fromXDelta, toXDelta, fromYDelta, toYDelta);
		mView = view;
	}

	@Override
	public boolean getTransformation(long currentTime, Transformation outTransformation) {
		// Becomes false once the animation has run its full time.
		boolean more = super.getTransformation(currentTime, outTransformation);
		if (!more && mView != null) {
			mView.setVisibility(View.INVISIBLE);
			// Dropping the reference makes the hide happen only once and frees the view.
			mView = null;
		}
		return more;
	}
}
