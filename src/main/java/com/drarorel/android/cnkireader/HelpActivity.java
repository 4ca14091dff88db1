/*
 * Shows eight help pages in a ViewPager with a row of page dots. The pages are inflated once in
 * onCreate and kept in mListViews, and the adapter hands those same View objects to the pager.
 * Each page's picture is decoded only when the pager asks for that page and is recycled when the
 * page is dropped. Page changes move the red dot in HelpNavView, and the button on the last page
 * closes the activity.
 */
package com.drarorel.android.cnkireader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends Activity {
	private static final String TAG = "HelpActivity";

	private ViewPager awesomePager;
	private AwesomePagerAdapter awesomeAdapter;
	private HelpNavView navView;
	
	private List<View> mListViews; 
	private LayoutInflater mInflater; 
	BitmapFactory.Options mOptions = new BitmapFactory.Options();
	/**
	 * getId picks mIds1 or mIds2 by screen size. Both arrays need one entry per page, as does
	 * mBitmaps, which is indexed by pager position.
	 */
	int mIds1[] = new int[] {
			R.drawable.help_m1, R.drawable.help_m2, R.drawable.help_m3, 
			R.drawable.help_m4, R.drawable.help_m5, R.drawable.help_m6,
			R.drawable.help_m7, R.drawable.help_m8
			};
	int mIds2[] = new int[] {
			R.drawable.help_s1, R.drawable.help_s2, R.drawable.help_s3, 
			R.drawable.help_s4, R.drawable.help_s5, R.drawable.help_s6,
			R.drawable.help_s7, R.drawable.help_s8
			};
	/**
	 * Holds the decoded picture for each page the pager currently keeps; null means it is not
	 * decoded yet or was already recycled.
	 */
	Bitmap[] mBitmaps = new Bitmap[8];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpview);

		awesomeAdapter = new AwesomePagerAdapter();

		awesomePager = (ViewPager) findViewById(R.id.help_pager);
		awesomePager.setAdapter(awesomeAdapter);
		awesomePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				navView.setCurPage(position);
				Log.d(TAG, "onPageSelected=" + position);
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}
		});
		
		mListViews = new ArrayList<View>(); 
		mInflater = getLayoutInflater(); 
		mListViews.add(mInflater.inflate(R.layout.help_page1, null));
		mListViews.add(mInflater.inflate(R.layout.help_page2, null));
		mListViews.add(mInflater.inflate(R.layout.help_page3, null));
		mListViews.add(mInflater.inflate(R.layout.help_page4, null));
		mListViews.add(mInflater.inflate(R.layout.help_page5, null));
		mListViews.add(mInflater.inflate(R.layout.help_page6, null));
		mListViews.add(mInflater.inflate(R.layout.help_page7, null));
		
		View v = mInflater.inflate(R.layout.help_page8, null);
		Button btn = (Button) v.findViewById(R.id.btn_start);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HelpActivity.this.finish();
			}
		});
		mListViews.add(v);
		
		// inPurgeable lets the system reclaim the decoded pixels under memory pressure. It still
		// applies because the options are read only at decode time, after onCreate.
		mOptions.inPurgeable = true;
		navView = (HelpNavView) findViewById(R.id.helpNavView1);
		// The count matches the eight inflated pages, and it must be set before the first draw
		// because HelpNavView divides by it.
		navView.setPageCount(8);
		navView.setCurPage(0);
	}
	
	public void onLowMemory() {
		Log.e(TAG, "onLowMemory");
		super.onLowMemory();
	}
	
	private class AwesomePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mListViews.size();
		}

		int getId(int position)
		{
			if(MainView.mSmallScreen)
				return mIds2[position];
			else 
				return mIds1[position];
		}
		@Override
		public Object instantiateItem(View collection, int position) {
			View v = mListViews.get(position);
			ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
			// Decodes only on first use or after destroyItem cleared the slot, so a page the pager
			// still holds reuses its bitmap.
			if (mBitmaps[position] == null) {
				mBitmaps[position] = BitmapFactory.decodeResource(getResources(), getId(position),
						mOptions);
			}
			iv.setImageBitmap(mBitmaps[position]);
			((ViewPager) collection).addView(v, 0);
			return v;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			View v = mListViews.get(position);
			((ViewPager) collection).removeView(v);
			ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
			// The ImageView is emptied before recycle so it never draws a recycled bitmap;
			// clearing the slot makes instantiateItem decode the picture again.
			iv.setImageBitmap(null);
			mBitmaps[position].recycle();
			mBitmaps[position] = null;
			Log.d(TAG, "destroyItem");
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity works because instantiateItem returns the page View itself as the key.
			return view == object;
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null saves nothing, so restoreState has nothing to restore.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}
}
