/*
 * Adapter that draws a list of class entries in one of three modes chosen by its public flags: a
 * plain checked row, an editing row with a delete button, or a rename row holding an EditText for
 * in_edit_position. Normal rows and the rename row use different layouts, so getView only reuses a
 * recycled view whose root id matches the layout it needs. The context passed in must be a
 * MainView, because delete clicks call its removeClass with the row's position.
 */
package com.drarorel.android.cnkireader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.List;

public class BookClassListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    List<BookClassObject> 	        bookclass;
	private int right_margin = 0;
	/**
	 * editing shows delete buttons; text_editing together with in_edit_position (-1 for none)
	 * switches that one row into rename mode.
	 */
	public boolean editing = false;
	public boolean text_editing = false;
	public int in_edit_position = -1;
	private MainView mainView;
	
	public BookClassListAdapter(Context context, List<BookClassObject> classes) {
	    mInflater = LayoutInflater.from(context);
        bookclass = classes;
        mainView = (MainView)context;
	}
	
	/**
	 * Returns all three edit fields to their idle values; rows only change once getView is called
	 * for them again.
	 */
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
      
    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
    	ViewHolder holder;
    	BookClassObject item = bookclass.get(position); 
    	if (text_editing == true && in_edit_position == position)  {
    		if (convertView != null && convertView.getId() == R.id.book_class_row1)
    			;
    		else
    			convertView = mInflater.inflate(R.layout.bookclasslist_row1, null);
    		EditText edit = (EditText)convertView.findViewById(R.id.edit_class_title);
    		// A recycled edit row that is already this class's keeps the text being typed.
    		if (convertView.getTag() != item)
    			edit.setText(item.name);
    		// The edit row's tag holds the class object itself, while normal rows keep a
    		// ViewHolder as their tag.
    		convertView.setTag(item);
    	}    	
    	else {
	        if (convertView != null && convertView.getId() == R.id.book_class_row) {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        else {	        	
	            convertView = mInflater.inflate(R.layout.bookclasslist_row, null);
	            holder = new ViewHolder();
	            holder.text = (CheckedTextView) convertView.findViewById(R.id.class_title);
	            convertView.setTag(holder);
	        }
	        RelativeLayout row = (RelativeLayout) convertView.findViewById(R.id.class_row_layout1);
	        MarginLayoutParams params = (MarginLayoutParams)row.getLayoutParams();
	        // The first row's right margin is captured once, while right_margin is still 0.
	        if (right_margin == 0)
	        	right_margin = params.rightMargin;

	        // The first two positions never get a delete button, and no row shows one while a row
	        // is being renamed.
	        if (editing == true && position > 1 && text_editing == false) {
	        	convertView.findViewById(R.id.class_btn2).setVisibility(View.VISIBLE);
            	Button btn = (Button)convertView.findViewById(R.id.btn_delete);
            	// The position is kept on the button's tag so the click handler knows which entry
            	// to remove.
            	btn.setTag(position);
            	btn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						mainView.removeClass((Integer) view.getTag());
					}
					
				});
	        }
	        else {
	        	convertView.findViewById(R.id.class_btn2).setVisibility(View.GONE);
	        	convertView.findViewById(R.id.class_title).setVisibility(View.VISIBLE);
	        }
	        convertView.requestLayout();
            // A checked class loses its check mark while it is the row being edited.
            if (item.checked == true && in_edit_position != position) {
            	holder.text.setChecked(true);
            	holder.text.setCheckMarkDrawable(R.drawable.check1);
            }
            else {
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
