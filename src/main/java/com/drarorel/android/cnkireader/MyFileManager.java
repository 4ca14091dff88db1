/*
 * Lets the user browse folders from a starting path and either pick a file or mark folders, then
 * returns the choice to the caller. getFileDir rebuilds the parallel items and paths lists for one
 * folder. When the folder is not the root, it puts a root row and a parent row first. It passes
 * the lists and the shared selectedPaths set to MyAdapter. finish is overridden so that Back
 * climbs one folder, and the screen closes only at the root or after OK or the back button sets
 * mCanFinish.
 */
package com.drarorel.android.cnkireader;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Folder or file picker. It returns RESULT_FIRST_USER, with "SelectedPaths" from OK or
 * "PathName" when a file is picked.
 */
public class MyFileManager extends ListActivity {

	private static final String TAG = "MyFileManager";
	private TextView mPath;
	private List<String> items = null;
	private List<String> paths = null;

	private String rootPath = "/";
	private HashSet<String> selectedPaths = new HashSet<String>();
	private boolean mCanFinish = false;
	private boolean mSelectOne = false;
	private boolean mSelectFile = false;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.fileselect);
		mPath = (TextView) findViewById(R.id.mPath);
		Bundle bundle = getIntent().getExtras();

		// Folders chosen earlier arrive as SelectedPaths and seed the set that the list marks and
		// OK returns.
		String[] spaths = bundle.getStringArray("SelectedPaths");
		if(spaths!= null)
			selectedPaths.addAll(Arrays.asList(spaths));
		mSelectOne = bundle.getBoolean("SelectOne", false);
		mSelectFile = bundle.getBoolean("SelectFile", false);
		String latest = bundle.getString("LatestPath");

		Button button = (Button) findViewById(R.id.btn_ok);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getIntent().putExtra("SelectedPaths",
						selectedPaths.toArray(new String[0]));
				setResult(RESULT_FIRST_USER, getIntent());
				// mCanFinish must be set before finish, or the override would move up a folder
				// instead of closing.
				mCanFinish = true;
				finish();
			}
		});
		if (mSelectFile) {
			button.setVisibility(View.GONE);
		}
		button = (Button) findViewById(R.id.btn_back);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCanFinish = true;
				finish();
			}
		});

		if (latest != null && latest.length() > 0) {
			getFileDir(latest);
		} else {
			getFileDir(rootPath);
		}
	}

	private void getFileDir(String filePath) {
		mPath.setText(filePath);

		items = new ArrayList<String>();
		paths = new ArrayList<String>();
		File f = new File(filePath);
		File[] files = f.listFiles();

		// Away from the root, rows 0 and 1 lead to the root and the parent; finish relies on row 1
		// being the parent.
		if (!filePath.equals(rootPath)) {
			items.add("b1");
			paths.add(rootPath);
			items.add("b2");
			paths.add(f.getParent());
		}
		// listFiles returns null when the path is not a readable directory; only the rows above
		// are listed then.
		if (files == null) {
			files = new File[0];
		}
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory() && file.canRead()) {
				items.add(file.getName());
				paths.add(file.getPath());
			}
			// Files are listed only in file mode, and only when MainView.getFileIcon gives an icon
			// for the path.
			if (mSelectFile
					&& file.isFile()
					&& file.canRead()
					&& MainView.getFileIcon(file.getPath()) != null) {
				items.add(file.getName());
				paths.add(file.getPath());
			}
		}

		setListAdapter(new MyAdapter(this, items, paths, selectedPaths,
				mSelectOne, mSelectFile));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = new File(paths.get(position));
		Log.d(TAG, file.getAbsolutePath());
		if (file.isDirectory()) {
			if (mSelectFile) {
				MainView.mLatestPath = file.getPath();
			}
			getFileDir(paths.get(position));
		} else if (mSelectFile) {
			Intent intent = getIntent();
			intent.putExtra("PathName", file.getPath());
			setResult(RESULT_FIRST_USER, intent);
			// super.finish skips the override, so picking a file closes the screen at once.
			super.finish();
		}
	}

	@Override
	public void finish() {
		if (mCanFinish || mPath.getText().equals(rootPath)) {
			super.finish();
		} else {
			// Row 1 holds the parent folder here, because rows 0 and 1 are added whenever the
			// shown path is not the root.
			getFileDir(paths.get(1));
		}
	}
}
