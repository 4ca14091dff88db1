/*
 * Draws one page of a laid-out document inside a view padded by 5 pixels on every side, showing an
 * animated loading frame until the page bitmap is available. layoutView positions the view and
 * starts a Timer that advances the frame index and posts a message to the handler, which
 * invalidates the view. setViewPages supplies the page object and computes the page and spinner
 * rectangles. onDraw asks the MyView for the page image; once it is non-null, it stops the timer
 * and draws the bitmap with its note objects and selected text on top. close stops the timer when
 * the view is discarded.
 */
package com.drarorel.android.cnkireader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class TiledView extends View{
	Paint paint = new Paint();
	LayoutObject topPageObj = null;
	LayoutObject secondPageObj = null;
	
	Rect pageRect = new Rect();
	Rect loadingRect = new Rect();
	
	int mLoadingIndex = 0;
	/**
	 * Shared by all instances: the first two-argument constructor decodes the twelve frames once,
	 * and mLoadingIndex always indexes into them.
	 */
	static Bitmap [] mLoading = null;
	
	PageRender.MyView myview;
	
	public TiledView(Context context) {
		super(context);
	}

	public TiledView(Context context, PageRender.MyView view) {
		super(context);
		
		myview = view;

		this.setBackgroundResource(R.drawable.view_frame);
		
		paint.setAntiAlias(true);
		
		// Later instances reuse the frames already decoded by an earlier one.
		if(mLoading == null){
			mLoading = new Bitmap[12];
			
			mLoading[0] = BitmapFactory.decodeResource(getResources(), R.drawable.blue_loading0);	
			mLoading[1] = BitmapFactory.decodeResource(getResources(), R.drawable.blue_loading1);
			mLoading[2] = BitmapFactory.decodeResource(getResources(), R.drawable.blue_loading2);
			mLoading[3] = BitmapFactory.decodeResource(getResources(), R.drawable.blue_loading3);
			mLoading[4] = BitmapFactory.decodeResource(getResources(), R.drawable.blue_loading4);
			mLoading[5] = BitmapFactory.decodeResource(getResources(), R.drawable.blue_loading5);
			mLoading[6] = BitmapFactory.decodeResource(getResources(), R.drawable.blue_loading6);
			mLoading[7] = BitmapFactory.decodeResource(getResources(), R.drawable.blue_loading7);
			mLoading[8] = BitmapFactory.decodeResource(getResources(), R.drawable.blue_loading8);
			mLoading[9] = BitmapFactory.decodeResource(getResources(), R.drawable.blue_loading9);
			mLoading[10] = BitmapFactory.decodeResource(getResources(), R.drawable.blue_loading10);
			mLoading[11] = BitmapFactory.decodeResource(getResources(), R.drawable.blue_loading11);
			
		}
	}
	public void close(){
		if(mUpdateTimer != null){
			mUpdateTimer.cancel();
			mUpdateTimer = null;
		}
	}
	public LayoutObject getTopPageObject(){
		return topPageObj;
	}
	public int getTopPage(){
		// Requires a top page from setViewPages; before that topPageObj is null.
		return topPageObj.page;
	}
	public void layoutView(int l, int t, int r, int b){
		mLoadingIndex = 0;
		// Growing the bounds by 5 on each side matches the 5-pixel shift applied in setViewPages
		// and the inset white fill in onDraw.
		layout(l-5, t-5, r+5, b+5);
		this.setVisibility(View.VISIBLE);
		// At most one timer runs; it stays until onDraw sees a ready image or close is called. The
		// first frame change comes 1000 ms after layout, then one every 200 ms, so a full cycle of
		// 12 frames takes 2400 ms.
		if(mUpdateTimer == null){
			mUpdateTimer = new Timer();
			// advances the loading animation frame until the page image is ready
			mUpdateTimer.schedule(new TimerTask(){
				@Override
				public void run(){
					// never 12, not even for a moment, since onDraw may read it meanwhile
					mLoadingIndex = (mLoadingIndex + 1) % 12;
					
					Message msg = handler.obtainMessage();
					msg.what = 0;
					handler.sendMessage(msg);
				}
			}, 1000, 200);
		}
	}
	
	public void setViewPages(LayoutObject l1, LayoutObject l2){
		topPageObj = l1;
		secondPageObj = l2;
		
		if(topPageObj != null){
			// Shifts the caller's LayoutObject origin in place, so passing the same object twice
			// moves it by 10. Example: origin (0,0), width 100, height 150 gives pageRect
			// (5,5,105,155), centre (55,80), and a 32-pixel loadingRect (39,64,71,96).
			topPageObj.ptViewOrg.x += 5;
			topPageObj.ptViewOrg.y += 5;
			pageRect.set(topPageObj.ptViewOrg.x, topPageObj.ptViewOrg.y, 
					topPageObj.width + topPageObj.ptViewOrg.x, topPageObj.height + topPageObj.ptViewOrg.y);

		    loadingRect.set(pageRect);
			loadingRect.set(pageRect.centerX() - 16, pageRect.centerY() - 16, 
					pageRect.centerX() + 16, pageRect.centerY() + 16);
		}
	}
	
	Timer mUpdateTimer = null;
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(topPageObj == null)
			return;

		// A null result means the image is not ready yet, which selects the loading branch below.
		Bitmap bm = myview.getPageImage(topPageObj.page, topPageObj.scale, 1);
		
		if(bm != null ){
			// Once the image exists, the animation stops, and later redraws come only from
			// ordinary invalidation.
			if(mUpdateTimer != null){
				mUpdateTimer.cancel();
				mUpdateTimer = null;
			}
			canvas.drawBitmap(bm, null, pageRect, paint);
			
			PageNoteObjects nobjs = myview.getPageObjects(topPageObj.page, false);
			if(nobjs != null)
				nobjs.draw(canvas, paint, topPageObj.ptViewOrg, topPageObj.scale*myview.getDeviceDPI());
            NoteObject ntobj = myview.getSelectTextObject(topPageObj.page);
            if(ntobj != null)
                ntobj.draw(canvas, paint, topPageObj.ptViewOrg, topPageObj.scale*myview.getDeviceDPI());
		}else{		
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			// Fills the area inside the 5-pixel margin, then draws the current frame centred on
			// the page.
			canvas.drawRect(5, 5, this.getWidth() - 5, this.getHeight() - 5, paint);
			canvas.drawBitmap(mLoading[mLoadingIndex], null, loadingRect, paint);
		}
	}
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			// The timer task only ever sends what 0.
			case 0: 	
				invalidate();
				break;
			}
			super.handleMessage(msg);
		}
	};
}
