/*
 * Spinner that only adds the constructor used when it is inflated from XML; all of its behaviour
 * is Spinner's.
 */
package com.drarorel.android.cnkireader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The settings screen's spinner (default page mode); its OnItemSelectedListener is AdapterView's.
 */
public class MySpinner extends Spinner {
	public MySpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
