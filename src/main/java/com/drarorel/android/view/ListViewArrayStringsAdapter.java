/*
 * Shows the first nItemCount strings of an array as rows. The row at the position given to
 * setSpecialItem is drawn in blue and the rest in white.
 */
package com.drarorel.android.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarorel.android.cnkireader.R;

public class ListViewArrayStringsAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private int mItemCount;
	private String[] mItems;
	/**
	 * -1 matches no row, so by default every row is white.
	 */
	private int mSpecialItemPosition = -1;

	public ListViewArrayStringsAdapter(Context context,String[] topics,int nItemCount) {
		mInflater = LayoutInflater.from(context);
		mItems = topics;
		mItemCount = nItemCount;
		mContext = context;
	}

	@Override
	public int getCount() {
		// The count comes from the constructor rather than the array, so it must not exceed
		// topics.length or getView will index past the end.
		return mItemCount;
	}

	@Override
	public String getItem(int position) {
		return mItems[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tx;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.page_num_text2, null);
			tx = (TextView) convertView.findViewById(R.id.text_num2);
			convertView.setTag(tx);
		} else {
			tx = (TextView) convertView.getTag();
		}
		// The colour is set on every call because recycled views keep the previous row's colour.
		if (position == mSpecialItemPosition) {
			specialItem(tx);
		}else{
			normalItem(tx);
		}
		tx.setText(mItems[position]);
		return convertView;
	}

	public void setSpecialItem(int num) {
		// Takes effect on the rows' next getView, typically after notifyDataSetChanged.
		mSpecialItemPosition = num;
	}

	private boolean specialItem(TextView tx) {
		tx.setTextColor(Color.BLUE);
		return true;
	}

	private boolean normalItem(TextView tx) {
		tx.setTextColor(Color.WHITE);
		return true;
	}
}
