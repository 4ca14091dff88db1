/*
 * Plain width and height pair whose clone copies both ints, so a clone shares no state with its
 * source; the catch branch cannot run since the class implements Cloneable.
 */
package com.drarorel.android.cnkireader;

public class PageSize implements Cloneable  {

    public int cx; // Width

    public int cy; // Height

    public PageSize(int x, int y) {
        this.cx = x;
        this.cy = y;
    }

	public PageSize(){
		cx = 0;
		cy = 0;
	}
	
    @Override
    public PageSize clone() {
        PageSize o = null;
        try {
            o = (PageSize) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
}
