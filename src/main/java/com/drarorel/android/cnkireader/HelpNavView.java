/*
 * Draws one filled dot per help page, red for the current page and grey for the rest, spread
 * across a 150-pixel strip centred horizontally near the top. setCurPage changes the red dot and
 * redraws.
 */
package com.drarorel.android.cnkireader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class HelpNavView extends View {
	private int mCurPage = 0;
	private int mPageCount = 0;
	private int mNavWidth = 150;
	Paint paint;
	RectF oval = new RectF();

	public HelpNavView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public HelpNavView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public HelpNavView(Context context) {
		super(context);
		initView();
	}

	public void initView() {
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		int y = h / 18;
		int x = (w - mNavWidth) / 2 + 5;
		paint.setStyle(Paint.Style.FILL);
		// With 8 pages the spacing is 150 / 8 = 18 and each dot has radius 5; mPageCount must be
		// above zero before drawing.
		int d = mNavWidth / mPageCount;
		for(int i=0; i<mPageCount; i++)
		{
			oval.set(x - 5, y - 5, x + 5, y + 5);
			if (i != mCurPage) {
				paint.setColor(Color.GRAY);
			} else {
				paint.setColor(Color.RED);
			}
			canvas.drawArc(oval, 0, 360, true, paint);
			x += d;
		}
	}

	public void setPageCount(int count)
	{
		mPageCount = count;
	}

	public void setCurPage(int page) {
		mCurPage = page;
		// invalidate schedules onDraw, so the red dot moves at once.
		this.invalidate();
	}
}
