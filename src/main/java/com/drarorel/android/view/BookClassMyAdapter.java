/*
 * Backs a list of book classes in which each row either shows a checkable title or, while
 * renaming, an edit field. addClass temporarily replaces the shown list with one holding a single
 * blank class. endAddClass must follow to append that class to the saved full list and show the
 * full list again. MainView reads the editing flags and in_edit_position, and getView uses them to
 * choose each row's layout. Its delete buttons call back into MainView.
 */
package com.drarorel.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.drarorel.android.cnkireader.BookClassObject;
import com.drarorel.android.cnkireader.MainView;
import com.drarorel.android.cnkireader.R;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class BookClassMyAdapter extends BaseAdapter {
	private int right_margin = 0;
	private LayoutInflater mInflater;
	private MainView mainView;
	public boolean editing = false;
	public boolean text_editing = false;
	public int in_edit_position = -1;

	/**
	 * bookclass is the list shown. mBookClassBack keeps the full list while an add is in progress,
	 * and otherwise refers to the same list.
	 */
	List<BookClassObject> bookclass;
	List<BookClassObject> mBookClassBack;


	public BookClassMyAdapter(Context context, List<BookClassObject> classes) {
		mInflater = LayoutInflater.from(context);
		bookclass=classes;
		mBookClassBack=classes;
		// The context must be a MainView or this cast throws.
		mainView = (MainView) context;
	}

	public void initial(List<BookClassObject> classes) {
		bookclass=classes;
		mBookClassBack=classes;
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
	public Object getItem(int position) {
		return bookclass.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public boolean addClass() {
		// Swaps in a fresh list so the view shows only the new blank row at position 0, which
		// becomes the edit row.
		bookclass = new ArrayList<BookClassObject>();
		editing = true;
		text_editing = true;
		addNewClass(bookclass, "");
		in_edit_position = bookclass.size() - 1;
		return true;
	}

	public BookClassObject addNewClass(List<BookClassObject> listAllClass, String sName) {
		BookClassObject cl = new BookClassObject();
		try {
			SecureRandom r = SecureRandom.getInstance("SHA1PRNG");
			cl.uid = r.nextInt();
			cl.name = sName;
			listAllClass.add(cl);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return cl;
	}

	public boolean endAddClass() {
		// Index 0 is the only item in the temporary list built by addClass. After it is appended,
		// in_edit_position points at its new last position in the full list.
		mBookClassBack.add(bookclass.get(0));
		bookclass=mBookClassBack;
		in_edit_position = bookclass.size() - 1;
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookClassObject item = bookclass.get(position);
		if (text_editing && in_edit_position == position) {
			if (convertView == null
					|| convertView.getId() != R.id.book_class_row1) {
				convertView = mInflater.inflate(
						R.layout.bookclasslist_row1, null);
			}
			EditText e = (EditText) convertView.findViewById(R.id.edit_class_title);
			// The name is appended to whatever text the field already holds.
			e.getEditableText().append(item.name);
		} else {
			ViewHolder holder;

			if (convertView != null
					&& convertView.getId() == R.id.book_class_row) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.bookclass_row_mystyle1,
						null);
				holder = new ViewHolder();
				holder.text = (CheckedTextView) convertView
						.findViewById(R.id.class_title);
				

				convertView.setTag(holder);
			}
			RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.class_row_layout1);
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
			if (right_margin == 0) {
				right_margin=lp.rightMargin;
			}
			// Delete buttons show only in edit mode, never while renaming, and never for positions
			// 0 and 1.
			if (editing && (position > 1)&&!text_editing) {
				convertView.findViewById(R.id.class_btn2).setVisibility(
						View.VISIBLE);
				Button button = (Button) convertView
						.findViewById(R.id.btn_delete);
				// The row position travels in the tag so that the click passes it to removeClass.
				button.setTag(position);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mainView.removeClass((Integer) v.getTag());
					}
				});
			} else {
				convertView.findViewById(R.id.class_btn2).setVisibility(
						View.GONE);
				convertView.findViewById(R.id.class_title).setVisibility(
						View.VISIBLE);
				
			}
			convertView.requestLayout();
			// A checked item shows its mark unless it is the row being edited.
			if (item.checked && in_edit_position != position) {
				holder.text.setChecked(true);
				holder.text.setCheckMarkDrawable(R.drawable.check1);
			} else {
				holder.text.setChecked(false);
				holder.text.setCheckMarkDrawable(0);
			}

			holder.text.setText(item.name);
		}
		return convertView;
	}

	private class ViewHolder {
		CheckedTextView text;

	}
}
