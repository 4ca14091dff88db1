/*
 * Fires a callback when a list fling comes to rest after the list has been pulled past its end by
 * more than 100, the pull amount being fed in from outside through setScrolledValue.
 */
package com.drarorel.android.cnkireader;

import android.util.Log;
import android.widget.AbsListView;

public class OverScrollListener implements AbsListView.OnScrollListener
{
	private int scrolledValue;
	private int previousScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	private Callback callback;
	
	public void setScrolledValue(int value){
		// Stored as a magnitude, so pulls of -150 and 150 both count as 150 against the threshold.
		scrolledValue = Math.abs(value);
	}
	
	public void setCallback(Callback value){
		callback = value;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		Log.e("overscrolling", String.format("new scroll state = %d", scrollState));
		
		// Only a FLING to IDLE change counts; a drag released without a fling (TOUCH_SCROLL to
		// IDLE) neither fires nor clears the value.
		if(previousScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
		{
			Log.i("overscrolling",
					String.format("scrolledValue = %d, callback = %s",
							scrolledValue, (callback != null)));
			if(scrolledValue > 100)
			{
				// scroll state changed from SCROLL_STATE_FLING to SCROLL_STATE_IDLE - perform callback only if ListView is over scrolled
				if(callback != null)
					callback.invoke();
			}
			
			// Cleared after every fling that ends, whether or not the callback ran, so each new
			// pull must be reported again.
			scrolledValue = 0;
		}
		
		previousScrollState = scrollState;
	}
}
