/*
 * Grid adapter showing each book as a cover thumbnail with its title, an optional download
 * progress bar and a selection checkbox. Covers are read through the shared ThumbnailCache from
 * the book's profile folder, found by its FileMD5 entry, with a stock cover when there is none.
 * The cache is handed this adapter's handler, and a message with what 0 reaches
 * notifyDataSetChanged so the grid rebinds its cells.
 */
package com.drarorel.android.cnkireader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Map;

public class BookThumbnailListAdapter extends BookListBaseAdapter {

    public ThumbnailCache mBitmaps;

    public BookThumbnailListAdapter(Context context, 
            List<Map<String, Object>> data,
            ThumbnailCache bitmaps) {
        mInflater = LayoutInflater.from(context);
        super.books = data;
        mBitmaps = bitmaps;
        // The handler field initializer runs before this constructor body, so the cache receives a
        // non-null handler.
        mBitmaps.handler = handler;
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {              
            // Cells are inflated from the layout id held in MainView.mThumbnailCellView; recycled
            // cells keep whatever layout they were built with.
            convertView = mInflater.inflate(MainView.mThumbnailCellView, null);  
            holder = new ViewHolder();  
            holder.text = (TextView) convertView.findViewById(R.id.book_title);  
            holder.thumbnail = (ImageView)convertView.findViewById(R.id.iv_thumbnail);
            holder.checkbox = (ImageView) convertView.findViewById(R.id.item_check);
            holder.progress = (ProgressBar)convertView.findViewById(R.id.download_percent);
            convertView.setTag(holder);  
        } 
        else {  
            holder = (ViewHolder) convertView.getTag();  
        }  

        Map<String, Object> data = books.get(position);
        holder.text.setText(data.get("Name").toString());
        if (data.get("FileMD5") != null) {
            String md5 = data.get("FileMD5").toString();
            // Example path: mRootDir + /Library/BookProfile/<md5>/thumbnail.png. With no FileMD5
            // entry or no such file, the stock cover is shown.
            File thumbnail = new File(MainView.mRootDir+"/Library/BookProfile/"+md5+"/thumbnail.png");
            if (thumbnail.exists()) {
                holder.thumbnail.setImageBitmap(mBitmaps.getBitmap(thumbnail.getAbsolutePath(), position));
            } else {
                holder.thumbnail.setImageResource(R.drawable.bookcover);
            }
        } else {
            holder.thumbnail.setImageResource(R.drawable.bookcover);
        }
        // Progress is set only while the download is unfinished, and finished books hide the bar.
        if (!MainView.isDownloadComplete(data)) {
            holder.progress.setVisibility(View.VISIBLE);
            holder.progress.setProgress(MainView.getDownloadPercent(data));
        }
        else
            holder.progress.setVisibility(View.GONE);
        if (editing == true) {
            Boolean b = (Boolean) data.get("Selected");
            holder.checkbox.setVisibility(View.VISIBLE);
            LayoutParams params = holder.checkbox.getLayoutParams();
            params.width = LayoutParams.WRAP_CONTENT;
            if (b != null && b == true)
                holder.checkbox.setImageResource(R.drawable.checkbox_on);
            else
                holder.checkbox.setImageResource(R.drawable.checkbox_off);
        }
        else {
            holder.checkbox.setVisibility(View.INVISIBLE);
            LayoutParams params = holder.checkbox.getLayoutParams();
            // Zero width keeps the hidden checkbox from reserving space in the cell.
            params.width = 0;
        }
        return convertView;
    }

    private class ViewHolder {  
        TextView text;
        ImageView thumbnail;
        ImageView checkbox;
        ProgressBar progress;
    }  

    /**
     * Created without a Looper argument, the handler binds to the thread that builds the adapter,
     * so notifyDataSetChanged runs on that thread.
     */
    public Handler handler = new Handler() {
        @Override  
        public void handleMessage(Message msg) {  
            switch(msg.what) {  
                // Any other message code is ignored.
                case 0:  
                    notifyDataSetChanged();  
                    break;  
            }   
        }  
    };

    @Override
    public void setTwoColumn(boolean b) {
        
    }
}
