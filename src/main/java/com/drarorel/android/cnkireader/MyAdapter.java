/*
 * Binds the file picker's rows from two parallel lists: items gives each row's label and paths its
 * file path at the same index, so both must have the same length and order. getView chooses the
 * label (fixed strings for the two back rows), a folder or file icon, and whether a check box
 * shows. The check box writes straight into the selectedPaths set passed in, so the caller sees
 * each change without asking the adapter.
 */
package com.drarorel.android.cnkireader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Rows of MyFileManager: icon, name, and in folder mode a check that puts the folder in or out of
 * selectedPaths. "b1" and "b2" are the rows back to the root and up one level.
 */
public class MyAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<String> items;
	/**
	 * Same index as items; a back row's entry is read too, but only for its check state.
	 */
	private List<String> paths;
	/**
	 * Held by reference: the check boxes add and remove paths here, and the caller reads the
	 * result.
	 */
	private Set<String> selectedPaths;
	/**
	 * When true, checking a folder drops every earlier choice, so the set holds at most one path.
	 */
	private boolean selectOne;
	/**
	 * When true, no row ever shows a check box.
	 */
	private boolean selectFile;

	public MyAdapter(Context context, List<String> items, List<String> paths,
			Set<String> selectedPaths, boolean selectOne, boolean selectFile) {
		mInflater = LayoutInflater.from(context);
		this.items = items;
		this.paths = paths;
		this.selectedPaths = selectedPaths;
		this.selectOne = selectOne;
		this.selectFile = selectFile;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is, so every view in it is set again below; nothing may be
		// left from its previous position.
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.file_row, null);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		TextView text = (TextView) convertView.findViewById(R.id.filename);
		CheckBox check = (CheckBox) convertView.findViewById(R.id.check);

		String item = items.get(position);
		final String path = paths.get(position);
		boolean back = item.equals("b1") || item.equals("b2");
		// Back rows count as folders without touching the disk, so their path may be anything.
		boolean dir = back || new File(path).isDirectory();
		if (item.equals("b1"))
			text.setText(R.string.text_return_to_root);
		else if (item.equals("b2"))
			text.setText(R.string.text_return_to_up);
		else
			text.setText(item);
		if (dir)
			icon.setImageResource(R.drawable.folder);
		else
			icon.setImageBitmap(MainView.getFileIcon(path));

		if (selectFile || back) {
			check.setVisibility(View.GONE);
			// Clears the listener a recycled row may still carry from a folder row, so a hidden
			// box cannot change the set.
			check.setOnClickListener(null);
		} else {
			check.setVisibility(View.VISIBLE);
			check.setChecked(selectedPaths.contains(path));
			check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (((CheckBox) v).isChecked()) {
						// Example with selectOne: "/a" is in the set, the user checks "/b"; clear
						// then add leaves only "/b".
						if (selectOne)
							selectedPaths.clear();
						selectedPaths.add(path);
					} else {
						selectedPaths.remove(path);
					}
					// Redraws every row so, in selectOne mode, the box of the folder just dropped
					// shows unchecked.
					notifyDataSetChanged();
				}
			});
		}
		return convertView;
	}
}
