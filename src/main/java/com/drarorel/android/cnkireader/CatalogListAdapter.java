/*
 * Feeds a flat list of CatalogElement rows to a list view and reuses row views. Nesting is shown
 * only through the title's left padding, which is Level times the per-level indent in pixels.
 */
package com.drarorel.android.cnkireader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The catalog tab's rows: each title indented by its Level, with its page number.
 */
public class CatalogListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<CatalogElement> mItems;
	private int mIndent;

	public CatalogListAdapter(Context context, List<CatalogElement> items) {
		mInflater = LayoutInflater.from(context);
		mItems = items;
		// 16 dp per level.
		mIndent = (int) (16 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row still has the previous row's padding and text, so both are set again
			// on every call below.
			convertView = mInflater.inflate(R.layout.cataloglist_row, null);
		}
		CatalogElement item = mItems.get(position);
		TextView title = (TextView) convertView.findViewById(R.id.title);
		// For example, Level 2 on a screen with density 2.0 gives 2 × 32 = 64 px of left padding.
		// The top, right and bottom padding are left as they were.
		title.setPadding(mIndent * item.Level, title.getPaddingTop(),
				title.getPaddingRight(), title.getPaddingBottom());
		title.setText(item.Title);
		TextView page = (TextView) convertView.findViewById(R.id.text);
		page.setText(Integer.toString(item.Page));
		return convertView;
	}
}
