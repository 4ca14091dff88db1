/*
 * Adapts a list of label/value pairs for a popup list. Each row shows the pair's first element,
 * and the second element serves as the row id.
 */
package com.drarorel.android.view;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarorel.android.cnkireader.MainView;
import com.drarorel.android.cnkireader.R;

import java.util.List;

public class GeneralPopupWindowListAdapter extends BaseAdapter {
	private int right_margin = 0;
	private LayoutInflater mInflater;
	private MainView mainView;
	public boolean editing = false;
	public boolean text_editing = false;
	public int in_edit_position = -1;
	
	/**
	 * Each pair's first element is shown. Its second element must be an Integer, because getItemId
	 * casts it.
	 */
	List<Pair<String,Object>> bookclass;

	public GeneralPopupWindowListAdapter(Context context,
			List<Pair<String,Object>> items) {
		mInflater = LayoutInflater.from(context);
		bookclass = items;
		
	}



	public void endEdit() {
		in_edit_position = -1;
		editing = false;
		text_editing = false;
	}

	@Override
	public int getCount() {
		return bookclass.size();
	}

	@Override
	public String getItem(int position) {
		return bookclass.get(position).first;
	}

	@Override
	public long getItemId(int position) {
		// Throws ClassCastException if the pair's second element is not an Integer.
		return (Integer)bookclass.get(position).second;
	}




	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView holder;
			// A new row stores its TextView as the tag, so a recycled view can find it without
			// another lookup.
			if (convertView == null) {
			convertView = mInflater.inflate(R.layout.general_popup_window_row, null);
			holder = (TextView)convertView.findViewById(R.id.general_popup_window_row_content);
			convertView.setTag(holder);
		}else{
			holder=(TextView)convertView.getTag();
		}
		holder.setText(bookclass.get(position).first);
		return convertView;
	}
}
