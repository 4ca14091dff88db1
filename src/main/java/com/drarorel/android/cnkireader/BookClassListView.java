/*
 * Activity showing the classview layout with no title bar; requestWindowFeature has to run before
 * setContentView, as it does here.
 */
package com.drarorel.android.cnkireader;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Window;

public class BookClassListView extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.classview);
	}
}
