/*
 * List adapter for notes: each row shows an icon chosen by the note's type number, the note's desc
 * text and its page number. The list is held by reference, so changes to it appear after the list
 * view is told its data changed.
 */
package com.drarorel.android.cnkireader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * The notes tab's rows: an icon for the note type, the note's text and its page.
 */
public class NoteListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<NoteObject> mNotes;

	public NoteListAdapter(Context context, List<NoteObject> notes) {
		mInflater = LayoutInflater.from(context);
		// Not copied: the caller's list is the one shown.
		mNotes = notes;
	}

	@Override
	public int getCount() {
		return mNotes.size();
	}

	@Override
	public Object getItem(int position) {
		return mNotes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when a note is removed above.
		return position;
	}

	/**
	 * Type numbers as NoteObject.createNoteObject takes them; 0 for a type without an icon.
	 */
	static int iconForType(int type) {
		// Type 11, the selected-text object, has no case and so falls to 0, as do 6 to 8.
		switch (type) {
		case 0:
			return R.drawable.bookmark_32;
		case 1:
			return R.drawable.highlight_32;
		case 2:
			return R.drawable.strikethrough_32;
		case 3:
			return R.drawable.underline_32;
		case 4:
			return R.drawable.line_32;
		case 5:
			return R.drawable.annotation_32;
		case 9:
			return R.drawable.rectangle_32;
		case 10:
			return R.drawable.ellipse_32;
		default:
			return 0;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row gets its icon and both texts set again, so nothing is left from the note
		// it showed before.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.notelist_row, null);
		}
		NoteObject note = mNotes.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		icon.setImageResource(iconForType(note.type));
		TextView desc = (TextView) convertView.findViewById(R.id.note_desc);
		desc.setText(note.desc);
		TextView page = (TextView) convertView.findViewById(R.id.page);
		// note.page is shown as stored, with no offset added.
		page.setText(Integer.toString(note.page));
		return convertView;
	}
}
