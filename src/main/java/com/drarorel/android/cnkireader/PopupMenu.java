/*
 * Builds a vertical menu of text items from layout resources and shows it in a focusable
 * PopupWindow at a given spot. The constructors and add fill one LinearLayout, putting a separator
 * view between neighbouring items, and show wraps that layout in a new window. A tap on an item
 * dismisses the window and reports the item's id to the listener, so show must have run before any
 * item can be tapped.
 */
package com.drarorel.android.cnkireader;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

public class PopupMenu {
	
	private static final String TAG = "PopupMenu";
	
	private Context mContext;
	private View mAnchor;
	private LinearLayout mRootView;
	private PopupWindow mPopup;
	private LayoutInflater mInflater;
	
	/**
	 * Zero means not measured yet; either size getter measures the root and fills both fields.
	 */
	private int mRootViewHeight = 0;
	private int mRootViewWidth = 0;
	
	private int mAnimationStyle = 0;
	
	private OnPopupItemClickListener mPopupItemClickListener;
	
	public PopupMenu(Context context, View anchor, List<String> titles) {
		this.mContext = context;
		this.mAnchor = anchor;
		mInflater = LayoutInflater.from(context);
		
		mRootView = (LinearLayout) mInflater.inflate(R.layout.popupmenu, null);
		
		// Each item's id is its index in titles, so ids run 0, 1, 2 and a listener can index the
		// same list directly.
		for (int i = 0; i < titles.size(); ++i) {
			if (i != 0) {
				View sepLine = mInflater.inflate(R.layout.popupmenuitem_line, null);
				mRootView.addView(sepLine);
			}
			TextView item = (TextView) mInflater.inflate(R.layout.popupmenuitem, null);
			item.setText(titles.get(i));
			item.setId(i);
			item.setOnClickListener(tv_click_listener);
			mRootView.addView(item);
		}
	}
	
	/**
	 * ids is read at the same index as titles and must be at least as long.
	 */
	public PopupMenu(Context context, View anchor, String[] titles, int[] ids) {
		this.mContext = context;
		this.mAnchor = anchor;
		mInflater = LayoutInflater.from(context);
		
		mRootView = (LinearLayout) mInflater.inflate(R.layout.popupmenu, null);
		
		for (int i = 0; i < titles.length; ++i) {
			if (i != 0) {
				View sepLine = mInflater.inflate(R.layout.popupmenuitem_line, null);
				mRootView.addView(sepLine);
			}
			TextView item = (TextView) mInflater.inflate(R.layout.popupmenuitem, null);
			item.setText(titles[i]);
			item.setId(ids[i]);
			item.setOnClickListener(tv_click_listener);
			mRootView.addView(item);
		}
	}
	
	public void setAnimationStyle(int animationStyle) {
		this.mAnimationStyle = animationStyle;
	}
	
	public int getRootViewHeight() {
		if (mRootViewHeight == 0) {
			// Measured with the root as it is now; once the sizes are non-zero, items added later
			// leave them unchanged.
			mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mRootViewHeight = mRootView.getMeasuredHeight();
			mRootViewWidth = mRootView.getMeasuredWidth();
		}
		return mRootViewHeight;
	}
	
	public int getRootViewWidth() {
		if (mRootViewWidth == 0) {
			mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mRootViewHeight = mRootView.getMeasuredHeight();
			mRootViewWidth = mRootView.getMeasuredWidth();
		}
		return mRootViewWidth;
	}
	
	public void add(String[] titles, int[] ids) {
		for (int i = 0; i < titles.length; ++i) {
			// Checks the child count instead of the loop index, so items appended to a non-empty
			// menu are still separated from the existing ones.
			if (mRootView.getChildCount() != 0) {
				View sepLine = mInflater.inflate(R.layout.popupmenuitem_line, null);
				mRootView.addView(sepLine);
			}
			TextView item = (TextView)mInflater.inflate(R.layout.popupmenuitem, null);
			item.setText(titles[i]);
			item.setId(ids[i]);
			item.setOnClickListener(tv_click_listener);
			mRootView.addView(item);
		}
	}
	
	View.OnClickListener tv_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// mPopup is the window from the latest show call; the listener's boolean result is not
			// used.
			mPopup.dismiss();
			
			if (mPopupItemClickListener != null) {
				mPopupItemClickListener.onPopupItemClick(v.getId());
			}
		}
	};
	
	public void show(int gravity, int x, int y) {
		// A new window is made on each call, with the same root view as its content.
		mPopup = new PopupWindow(mContext);
		mPopup.setContentView(mRootView);
		mPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		
		if (mAnimationStyle != 0) {
			mPopup.setAnimationStyle(mAnimationStyle);
		}
		
		// An empty drawable gives the window a background, which PopupWindow needs on older
		// Android releases before outside touches dismiss it.
		BitmapDrawable background = new BitmapDrawable();
		mPopup.setBackgroundDrawable(background);
		// important factor, otherwise, other views are still clickable
		mPopup.setFocusable(true);
		
		mPopup.setTouchable(true);
		// on touch outside dismiss PopupWindow
		mPopup.setOutsideTouchable(true);
		
		// update applies the settings above before the window is placed over the anchor's window.
		mPopup.update();
		mPopup.showAtLocation(mAnchor, gravity, x, y);
	}
	
	public void setOnPopupItemClickListener(OnPopupItemClickListener listener) {
		this.mPopupItemClickListener = listener;
	}
	
	public interface OnPopupItemClickListener {
		public boolean onPopupItemClick(int id);
	}
	
}
