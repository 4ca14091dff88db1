/*
 * Turns horizontal flings into swipeLeft or swipeRight calls on the listener given to the
 * constructor. A fling counts only if it drifts at most 250 pixels vertically and covers more than
 * 120 pixels horizontally at over 200 pixels per second.
 */
package com.drarorel.android.cnkireader;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGesture extends GestureDetector.SimpleOnGestureListener {
    
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    
    OnSwipeGestureListener mListener;
    
    public SwipeGesture(OnSwipeGestureListener listener) {
    	mListener = listener;
      }
    
    @Override
    public boolean onDown(MotionEvent e) {
      return true;
    }
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {	
	      try {
    	    	// Example: a fling from x 500 to x 300 with velocityX -900 passes both 200 > 120
    	    	// and 900 > 200, so swipeLeft is called.
    	    	float diff_y = e1.getY()-e2.getY();
	            if (Math.abs(diff_y) > SWIPE_MAX_OFF_PATH)
	                return false;
    	        // right to left swipe
	            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE 
	                && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {  
	            	mListener.swipeLeft();
	            }else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE 
	                		&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) { 
	                	mListener.swipeRight();
	            }
	    } catch (Exception e) {
	    	e.printStackTrace();
        }        
        // false is returned even after a swipe has been reported.
        return false;
    }
    public static interface OnSwipeGestureListener{
		public void swipeLeft();

		public void swipeRight();
    }
}
