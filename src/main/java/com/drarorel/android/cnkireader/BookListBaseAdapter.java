/*
 * Shared base for the book adapters; the book maps, the inflater and the editing flag are public
 * so callers can set them.
 */
package com.drarorel.android.cnkireader;

import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;
import java.util.Map;

abstract public class BookListBaseAdapter extends BaseAdapter {

    public  List<Map<String, Object>> books;  
    public  LayoutInflater mInflater;
    public boolean editing = false;
    abstract public void setTwoColumn(boolean b);
}
