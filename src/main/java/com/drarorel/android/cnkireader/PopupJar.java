/*
 * Wraps a PopupWindow that places itself next to an anchor given as a view or as a rectangle in
 * screen coordinates. setRootView must come before show, which measures the content within the
 * screen's width and the larger free height beside the anchor, then chooses above or below,
 * centres the popup horizontally on the anchor, and keeps it on the screen. The grow animation
 * starts from the side that faces the anchor. The window is created in the constructor with focus
 * and outside-touch dismissal turned on.
 */
package com.drarorel.android.cnkireader;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.PopupWindow;

/**
 * A popup placed next to a toolbar button or a screen rectangle: above it when it fits there,
 * otherwise on the side with more room, centred on it and kept on the screen. mWindow exists from
 * the start, so callers may change its settings before show.
 */
public class PopupJar {
	private Context mContext;
	private View mRootView;
	public PopupWindow mWindow;

	public PopupJar(Context context) {
		mContext = context;
		mWindow = new PopupWindow(context);
		// As in PopupMenu: the background lets outside touches dismiss the window, and the focus
		// keeps the views below from taking the touch.
		mWindow.setBackgroundDrawable(new BitmapDrawable());
		mWindow.setFocusable(true);
		mWindow.setTouchable(true);
		mWindow.setOutsideTouchable(true);
	}

	public void setRootView(View root) {
		mRootView = root;
		// The content is kept here too, since show must measure it.
		mWindow.setContentView(root);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	/**
	 * Shows the popup beside the anchor view, a toolbar button.
	 */
	public void show(View anchor, View parent) {
		int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		// The anchor's on-screen bounds become the rectangle for the other show.
		show(parent, new Rect(loc[0], loc[1], loc[0] + anchor.getWidth(), loc[1] + anchor.getHeight()));
	}

	/**
	 * anchorRect is in screen coordinates. The content is measured within the larger free side,
	 * so a list gets at most the room there is.
	 */
	public void show(View parent, Rect anchorRect) {
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		// An anchor partly off screen yields zero room on that side, never a negative height.
		int roomAbove = Math.max(anchorRect.top, 0);
		int roomBelow = Math.max(dm.heightPixels - anchorRect.bottom, 0);
		// AT_MOST lets the content be smaller than the screen but not larger than the bigger free
		// side.
		mRootView.measure(MeasureSpec.makeMeasureSpec(dm.widthPixels, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(Math.max(roomAbove, roomBelow), MeasureSpec.AT_MOST));
		int w = mRootView.getMeasuredWidth();
		int h = mRootView.getMeasuredHeight();
		// Example: anchor from 300 to 350 on a 1000-pixel screen, content 400 high; 400 does not
		// fit in the 300 above, and 650 below is more, so the popup goes below. Since the height
		// is capped at the larger side, choosing above always leaves room for it.
		boolean above = h <= roomAbove || roomAbove >= roomBelow;

		// The right clamp comes first and the left one last, so content as wide as the screen
		// starts at 0.
		int x = anchorRect.centerX() - w / 2;
		if (x + w > dm.widthPixels) {
			x = dm.widthPixels - w;
		}
		if (x < 0) {
			x = 0;
		}
		// Above: the bottom of the popup meets the anchor's top; below: its top meets the anchor's
		// bottom.
		int y = above ? anchorRect.top - h : anchorRect.bottom;

		mWindow.setWidth(w);
		mWindow.setHeight(h);
		mWindow.setAnimationStyle(above ? R.style.Animations_GrowFromBottom
				: R.style.Animations_GrowFromTop);
		// LEFT and TOP gravity make x and y offsets from the screen's top-left corner.
		mWindow.showAtLocation(parent, Gravity.LEFT | Gravity.TOP, x, y);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
