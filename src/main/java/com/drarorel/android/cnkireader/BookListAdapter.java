/*
 * List adapter for book rows built from maps keyed "Name", "Latest Read Time", "Path" and
 * optionally "Selected", with the icon and download state taken from MainView helpers. In
 * two-column mode an odd count is padded by one blank cell so the last row is full, and getItem
 * returns null for that cell. Row backgrounds alternate between two drawables, laid out as a
 * checkerboard when two columns are shown.
 */
package com.drarorel.android.cnkireader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class BookListAdapter extends BookListBaseAdapter {
    private boolean twocolumn = false;
    
    public BookListAdapter(Context context, List<Map<String, Object>> data) {  
        mInflater = LayoutInflater.from(context);  
        super.books = data;  
    }
    
    @Override
    public void setTwoColumn(boolean b){
        this.twocolumn = b;
    }
    
    @Override  
    public int getCount() {  
        // Example: 5 books in two columns report 6 positions, and position 5 is the empty padding
        // cell.
        if (twocolumn && books.size() % 2 != 0)
            return books.size() + 1;
        return books.size();
    }  
  
    @Override  
    public Object getItem(int position) {  
        if (position >= books.size())
            return null;
        return books.get(position);  
    }  
  
    @Override  
    public long getItemId(int position) {  
        return position;  
    }  
      
    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
        ViewHolder holder;  
        // The padding cell always gets a fresh row, since a recycled one still shows its book.
        if (convertView == null || position >= books.size()) {  
              
            convertView = mInflater.inflate(R.layout.booklist_row, null);  
              
            holder = new ViewHolder();  
            holder.text = (TextView) convertView.findViewById(R.id.book_title);  
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.recent_read = (TextView) convertView.findViewById(R.id.date_time);
            holder.checkbox = (ImageView) convertView.findViewById(R.id.item_check);
            holder.percent = (TextView) convertView.findViewById(R.id.download_percent);
              
            convertView.setTag(holder);  
              
        } else {  
            holder = (ViewHolder) convertView.getTag();  
        }  
          
        // The padding position comes back as a bare inflated row with nothing filled in.
        if (position < books.size()) {
            Map<String, Object> data = books.get(position);
            // Name, Latest Read Time and Path are read with toString, so each must be present in
            // the map.
            holder.text.setText(data.get("Name").toString());
            holder.recent_read.setText(data.get("Latest Read Time").toString());
            holder.icon.setImageBitmap(MainView.getFileIcon(data.get("Path").toString()));
            // The percentage label appears only while the download is unfinished, and it is hidden
            // again on recycled rows.
            if (!MainView.isDownloadComplete(data)) {
                holder.percent.setVisibility(View.VISIBLE);
                holder.percent.setText((Integer.toString(MainView.getDownloadPercent(data)))+"%");
            }
            else
                holder.percent.setVisibility(View.GONE);
            if (editing == true) {
                Boolean b = (Boolean) data.get("Selected");
                holder.checkbox.setVisibility(View.VISIBLE);
                // Width switches between wrap-content and 0, so the hidden checkbox also gives up
                // its space instead of just turning invisible.
                LayoutParams params = holder.checkbox.getLayoutParams();
                params.width = LayoutParams.WRAP_CONTENT;
                // A missing Selected entry counts as unselected.
                if (b != null && b == true)
                    holder.checkbox.setImageResource(R.drawable.checkbox_on);
                else
                    holder.checkbox.setImageResource(R.drawable.checkbox_off);
            }
            else {
                holder.checkbox.setVisibility(View.INVISIBLE);
                LayoutParams params = holder.checkbox.getLayoutParams();
                params.width = 0;
            }
            // row background
            int backgroundId;
            // In two columns the row is position / 2, and odd positions take the opposite
            // drawable, which gives a checkerboard: positions 0 and 3 get booklist_row_style,
            // while 1 and 2 get booklist_row_style1. With one column the drawable simply
            // alternates by position.
            if (twocolumn)
                if (position % 2 == 0)
                	if (position / 2 % 2 == 0)
            			backgroundId = R.drawable.booklist_row_style;
            		else
            			backgroundId = R.drawable.booklist_row_style1;
                else
                    if (position / 2 % 2 != 0) 
                		backgroundId = R.drawable.booklist_row_style;
                	else
                		backgroundId = R.drawable.booklist_row_style1;
            else
                if (position % 2 == 0)
                    backgroundId = R.drawable.booklist_row_style;
                else
                    backgroundId = R.drawable.booklist_row_style1;
            convertView.setBackgroundResource(backgroundId);
        }
        return convertView;
    }  

          
    private class ViewHolder {  
        TextView text;
        ImageView icon;
        TextView recent_read;
        ImageView checkbox;
        TextView percent;
    }  

}
