/*
 * Mutable record of a uid, name and checked flag, read by the class list adapter.
 */
package com.drarorel.android.cnkireader;

public class BookClassObject {
	public int uid = 0;
	public String name;
	public boolean checked = false;
}
