/*
 * A settings screen that reads and writes shared static fields on MainView: the root folder, the
 * document folder list, two toggles, the default page layout and one base font for each of four
 * charsets. Folder choices go out to MyFileManager through startActivityForResult and come back in
 * onActivityResult, which updates MainView and redraws the rows with setDirs. Font rows open a
 * popup of the faces ReaderExLib reports for a charset, and a pick is pushed back through
 * ReaderExLib.SetBaseFontEx. The update check runs on a worker thread that stores mUpdateInfo and
 * then messages the handler, which swaps the progress dialog for a result dialog built in
 * onCreateDialog.
 */
package com.drarorel.android.cnkireader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.List;

public class SetupActivity extends Activity {
	/**
	 * Ids for the managed dialogs built in onCreateDialog. The framework calls onCreateDialog only
	 * the first time an id is shown, and later showDialog calls reuse that dialog.
	 */
	private final static int REMOVE_DIR_DIALOG_KEY = 0;
	private final static int ABOUT_DIALOG_KEY = 1;
	private final static int DEVICE_INFO_DIALOG_KEY = 2;
	private final static int CHECK_UPDATE_DIALOG_KEY = 3;
	private final static int NEW_VERSION_DIALOG_KEY = 4;
	private final static int NO_VERSION_DIALOG_KEY = 5;
	/**
	 * Message code for the handler, separate from the dialog ids even though it shares the value 0
	 * with REMOVE_DIR_DIALOG_KEY.
	 */
	private final static int HAS_A_NEW_VERSION = 0;
	
	/**
	 * Holds the face names of whichever charset was loaded last; onCreate and each font-row click
	 * reassign it, and popup item indexes refer to it.
	 */
	java.util.List<String> faceList;
	private static String TAG = "SetupActivity";
	Context mContext;
	FontList fontList;
	/**
	 * Set by a long-click on a folder row just before the remove dialog opens; the dialog's OK
	 * button reads both fields at click time.
	 */
	private String curSelectedItem;
	private View curSelectedView;
	PopupWindow popup;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.setup_view);
        
		mContext = getApplicationContext();
        
		final TextView dir = (TextView) findViewById(R.id.tv_root_dir);
		// Shows the current root folder, which onActivityResult replaces when request code 1
		// returns.
		dir.setText(MainView.mRootDir);

		// Builds the folder rows before the listeners below are attached.
		setDirs();
		Button button = (Button) findViewById(R.id.btn_add_dir);
		button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetupActivity.this, MyFileManager.class);
				// The current list goes in as the preselection, so the picker's result is the
				// whole new list and not an addition to it.
				String[] spaths = MainView.mDocumentPaths.toArray(new String[0]);
				intent.putExtra("SelectedPaths", spaths);
				intent.putExtra("SelectOne", false);
				SetupActivity.this.startActivityForResult(intent, 0);
			}
		});

        button = (Button) findViewById(R.id.btn_select_dir);
        button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SetupActivity.this, MyFileManager.class);
				// Single-choice picker seeded with the current root; request code 1 routes the
				// answer to the root-folder branch of onActivityResult.
				String[] spaths = {MainView.mRootDir};
				intent.putExtra("SelectedPaths", spaths);
				intent.putExtra("SelectOne", true);
				SetupActivity.this.startActivityForResult(intent, 1);
			}
		});
        
        TextView tv = (TextView) findViewById(R.id.tv_about);
        tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(ABOUT_DIALOG_KEY);
			}
		});
        
        tv = (TextView) findViewById(R.id.tv_help);
        tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent  = new Intent(SetupActivity.this, HelpActivity.class);
				// No result is handled for request code 5; the call only opens the help screen.
				SetupActivity.this.startActivityForResult(intent, 5);
			}
		});

        TextView tv_m = (TextView) findViewById(R.id.tv_comment);
        tv_m.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse("http://feedback.example/feedback/feedback.aspx?appkey=APP_KEY_PLACEHOLDER");
				intent.setData(uri);
				// Targets one specific browser activity where the device has it; otherwise the
				// system chooses a handler.
				intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
				if (getPackageManager().resolveActivity(intent, 0) == null)
					intent.setComponent(null);
				// Request code 3 has no branch in onActivityResult.
				SetupActivity.this.startActivityForResult(intent, 3);
			}
		});
        
        tv = (TextView) findViewById(R.id.tv_device_info);
        tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DEVICE_INFO_DIALOG_KEY);
			}
		});
        
        tv = (TextView) findViewById(R.id.tv_check_update);
        tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				checkUpdate();
			}
		});
        
        
        ToggleButton tb = (ToggleButton) findViewById(R.id.tb_block_into_standby);
        // Each toggle writes straight into its MainView field on every change; this screen saves
        // nothing itself.
        tb.setChecked(MainView.mBlockIntoStandby);
        tb.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				MainView.mBlockIntoStandby = isChecked;
				
			}

		});
        
        tb = (ToggleButton) findViewById(R.id.tb_save_view_status);
        tb.setChecked(MainView.mSaveViewStatus);
        tb.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				MainView.mSaveViewStatus = isChecked;
				
			}

		});

        MySpinner sp = (MySpinner) findViewById(R.id.sp_default_pagemode);
        sp.setSelection(MainView.mPageLayout);
        sp.setOnItemSelectedListener(new MySpinner.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The spinner position is stored as the page layout value, so the entry order in
				// the spinner must match the values MainView expects.
				MainView.mPageLayout = position;		
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
        	
        });
        
        // Loaded once here and reused by default_font_click for every popup.
        fontList = ReaderExLib.GetFontList();
        
        // Charset codes: 134 simplified Chinese, 136 traditional Chinese, 129 Korean, 128 Japanese
        RelativeLayout view = (RelativeLayout) findViewById(R.id.rl_zh_cn);
        faceList =fontList.getFontList(134);
        if(view != null)
        	view.setOnClickListener(default_font_click);
        final TextView tv_zh_cn = (TextView) findViewById(R.id.tv_zh_cn);
        tv_zh_cn.setText(MainView.mZh_cn_font);
        // Red marks a stored font that is not among the faces listed for that charset; choosing
        // one from the popup turns the text black.
        if(!faceList.contains(MainView.mZh_cn_font))
        	tv_zh_cn.setTextColor(Color.RED);
        
        view = (RelativeLayout) findViewById(R.id.rl_zh_tw);
        faceList =fontList.getFontList(136);
        if(view != null)
        	view.setOnClickListener(default_font_click);
        final TextView tv_zh_tw = (TextView) findViewById(R.id.tv_zh_tw);
        tv_zh_tw.setText(MainView.mZh_tw_font);
        if(!faceList.contains(MainView.mZh_tw_font))
        	tv_zh_tw.setTextColor(Color.RED);

		view = (RelativeLayout) findViewById(R.id.rl_ko_kr);
        faceList =fontList.getFontList(129);
        if(view != null)
        	view.setOnClickListener(default_font_click);
        final TextView tv_ko_kr = (TextView) findViewById(R.id.tv_ko_kr);
        tv_ko_kr.setText(MainView.mKo_kr_font);
        if(!faceList.contains(MainView.mKo_kr_font))
        	tv_ko_kr.setTextColor(Color.RED);

		view = (RelativeLayout) findViewById(R.id.rl_ja_jp);
        faceList =fontList.getFontList(128);
        if(view != null)
        	view.setOnClickListener(default_font_click);
        final TextView tv_ja_jp = (TextView) findViewById(R.id.tv_ja_jp);
        tv_ja_jp.setText(MainView.mJa_jp_font);
        if(!faceList.contains(MainView.mJa_jp_font))
        	tv_ja_jp.setTextColor(Color.RED);

    }
	
	/**
	 * Kept in a field so the popup callback can tell which of the four rows opened it.
	 */
	int mCurId;
	View.OnClickListener default_font_click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The clicked row's layout id is the key for both the charset lookup here and the
			// branch in the popup callback.
			mCurId = v.getId();
			Log.d(TAG," "+mCurId);
			
			int charset = -1;
			switch(mCurId) {
			case R.id.rl_zh_cn:
				charset = 134;
				break;
			case R.id.rl_zh_tw:
				charset = 136;
				break;
			case R.id.rl_ko_kr:
				charset = 129;
				break;
			case R.id.rl_ja_jp:
				charset = 128;
				break;
			}
			
			// A view that is not one of the four font rows leaves the charset at -1, and nothing
			// happens.
			if(charset == -1)		return;
			faceList =fontList.getFontList(charset);
			// An empty face list for the charset means no popup is shown.
			if (faceList.size()==0) return;

			int [] location = new int[2];
			// Window coordinates: location[1] is the row's top edge, used below to place the
			// popup.
			v.getLocationInWindow(location);

			PopupMenu popup = new PopupMenu(getApplicationContext(), v, faceList);
			popup.setOnPopupItemClickListener(new PopupMenu.OnPopupItemClickListener() {
				@Override
				public boolean onPopupItemClick(int id) {
					// id is an index into faceList, which at this point holds the list loaded for
					// this click.
					String face = faceList.get(id);
					switch(mCurId) {
					case R.id.rl_zh_cn:
						MainView.mZh_cn_font = face;
						// Records the choice in MainView and also sends it to the native library
						// right away, so the face is applied without a restart.
						ReaderExLib.SetBaseFontEx(face, 134);
						{
						TextView v = (TextView) SetupActivity.this.findViewById(R.id.tv_zh_cn);
						v.setText(face);
						v.setTextColor(Color.BLACK);
						}
						break;
					case R.id.rl_zh_tw:
						MainView.mZh_tw_font = face;
						ReaderExLib.SetBaseFontEx(face, 136);
						{
						TextView v = (TextView) SetupActivity.this.findViewById(R.id.tv_zh_tw);
						v.setText(face);
						v.setTextColor(Color.BLACK);
						}
						break;
					case R.id.rl_ko_kr:
						MainView.mKo_kr_font = face;
						ReaderExLib.SetBaseFontEx(face, 129);
						{
						TextView v = (TextView) SetupActivity.this.findViewById(R.id.tv_ko_kr);
						v.setText(face);
						v.setTextColor(Color.BLACK);
						}
						break;
					case R.id.rl_ja_jp:
						MainView.mJa_jp_font = face;
						ReaderExLib.SetBaseFontEx(face, 128);
						{
						TextView v = (TextView) SetupActivity.this.findViewById(R.id.tv_ja_jp);
						v.setText(face);
						v.setTextColor(Color.BLACK);
						}
						break;
					}
					return false;
				}
			});

			popup.setAnimationStyle(R.style.Animations_GrowFromTop);
			// The popup's x is the row's width and its y is the row's bottom edge; for a row whose
			// top is at 300 with a height of 48, the popup opens at y 348.
			popup.show(Gravity.LEFT | Gravity.TOP, v.getMeasuredWidth(), location[1]+v.getMeasuredHeight());
		}
	};
	
	/**
	 * Written by the update thread before it sends its message, then read on the main thread by
	 * the new-version dialog and its download button.
	 */
	UpdateInfo mUpdateInfo = null;
	/**
	 * Checks for a new version in the background and reports the result to the handler.
	 */
	public void checkUpdate()
    {
    	// The progress dialog is shown before the thread starts, so the handler's dismissDialog
    	// always finds it open.
    	showDialog(CHECK_UPDATE_DIALOG_KEY);
    	Thread checkThread = new Thread(){
    		public void run() {
    	    	// Network or lookup work stays off the main thread; only the Handler message
    	    	// touches the UI.
    	    	mUpdateInfo = MainView.checkUpdate(getApplicationContext());
    	    	Message msg = handler.obtainMessage(HAS_A_NEW_VERSION);
    	    	// A null result counts the same as no new version, so arg1 is 1 only when an
    	    	// UpdateInfo exists and reports a newer version.
    	    	if(mUpdateInfo == null || !mUpdateInfo.hasNewVersion())
    				msg.arg1 = 0;//no
    			else
    				msg.arg1 = 1;//yes
    	    	handler.sendMessage(msg);
    		}
    	};
    	checkThread.start();
    }
    
    /**
     * Built during the activity's construction, so it is bound to the main thread's looper and
     * handleMessage can change dialogs.
     */
    private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case HAS_A_NEW_VERSION:
					dismissDialog(CHECK_UPDATE_DIALOG_KEY);
					if(msg.arg1 == 1)
						showDialog(NEW_VERSION_DIALOG_KEY);
					else
						showDialog(NO_VERSION_DIALOG_KEY);
					break;
			}
		}
    };

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case REMOVE_DIR_DIALOG_KEY:{
		    dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.text_remove_doc_dir)
			.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							LinearLayout layout = (LinearLayout) findViewById(R.id.dirs);
							layout.removeView(curSelectedView);
							// Removes by the row's text, which setDirs set to the path itself, so
							// the view and the list entry stay in step.
							MainView.mDocumentPaths.remove(curSelectedItem);
						}
					})
			.setNegativeButton(R.string.alert_dialog_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
			.create();
			break;
			}
		case ABOUT_DIALOG_KEY:{
			LayoutInflater factory = LayoutInflater.from(this);  
			View aboutView = factory.inflate(R.layout.about_dialog_view, null);
			TextView tv1 = (TextView) aboutView.findViewById(R.id.textView1);
			tv1.setText("CAJViewer for Android");
			// The plain title is set first, so a failed package lookup still leaves a title
			// without a version.
			try {
				PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				tv1.setText("CAJViewer for Android (" + pi.versionName + ")");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			dialog = new AlertDialog.Builder(this)
			.setView(aboutView)
			.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
			.create();
			break;
			}
		case DEVICE_INFO_DIALOG_KEY:{
			LayoutInflater factory = LayoutInflater.from(this);  
			View rowView = factory.inflate(R.layout.dir_row, null);
			// The copy button below rebuilds the same text when clicked, so it reflects
			// MainView.mdm at that moment and not when the dialog was first built.
			String str = "DisplayMetrics:\n density="+MainView.mdm.density+
					"\n width="+MainView.mdm.widthPixels+
					"\n height="+MainView.mdm.heightPixels+
					"\n scaledDensity="+MainView.mdm.scaledDensity+
					"\n xdpi="+MainView.mdm.xdpi+
					"\n ydpi="+MainView.mdm.ydpi+
					"\n densityDpi="+MainView.mdm.densityDpi;
			TextView v = (TextView) rowView.findViewById(R.id.text1);
			v.setText(str);
			v.setBackgroundColor(Color.BLACK);
		    dialog = new AlertDialog.Builder(this)
			.setView(rowView)
			.setNegativeButton(R.string.text_copy,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String str = "DisplayMetrics:\n density="+MainView.mdm.density+
									"\n width="+MainView.mdm.widthPixels+
									"\n height="+MainView.mdm.heightPixels+
									"\n scaledDensity="+MainView.mdm.scaledDensity+
									"\n xdpi="+MainView.mdm.xdpi+
									"\n ydpi="+MainView.mdm.ydpi+
									"\n densityDpi="+MainView.mdm.densityDpi;
	
							@SuppressWarnings("deprecation")
							ClipboardManager ClipMan =(ClipboardManager) SetupActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
							// Uses the text-only ClipboardManager from android.text, which takes a
							// plain string.
							ClipMan.setText(str);
						}
					})
			.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
			.create();
			break;
			}
		case CHECK_UPDATE_DIALOG_KEY:{
			ProgressDialog progDialog = new ProgressDialog(this);
			progDialog.setMessage(getResources().getString(R.string.text_check_update_msg));
			progDialog.setIndeterminate(true);
			// Cannot be cancelled by the user; it stays up until the handler dismisses it when the
			// check returns.
			progDialog.setCancelable(false);
			dialog = progDialog;
			break;
			}
		case NEW_VERSION_DIALOG_KEY:{
			String msg = getResources().getString(R.string.text_new_version);
			// Only reached when arg1 was 1, which requires a non-null mUpdateInfo.
			String ver = mUpdateInfo.mVersionName;
			String info = mUpdateInfo.mVersionInfo;
		    dialog = new AlertDialog.Builder(this)
			.setMessage(msg + ver + "\r\n" + info)
			.setPositiveButton(R.string.text_goto_update,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// Opens the download address with whatever app handles ACTION_VIEW for
							// that URI.
							Uri uri = Uri.parse(mUpdateInfo.mDownloadUrl);
							intent.setData(uri);
							SetupActivity.this.startActivityForResult(intent, 3);
						}
					})
			.setNegativeButton(R.string.text_later,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
			.create();
			break;
			}
		case NO_VERSION_DIALOG_KEY:{
			String info = getResources().getString(R.string.text_no_new_version);
		    dialog = new AlertDialog.Builder(this)
			.setMessage(info)
			.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
			.create();
			break;
			}
		default:
			break;
		}
		return dialog;
	}
	protected void setDirs() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.dirs);
		// Clearing first lets this run again after a folder change without adding duplicate rows.
		layout.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		View rowView = inflater.inflate(R.layout.dir_row, null);
		rowView.setBackgroundColor(Color.WHITE);
		TextView textView = (TextView) rowView.findViewById(R.id.text1);
		textView.setTextColor(Color.BLACK);
		// The first row is always the root's Documents folder; it gets no long-click listener, so
		// it cannot be removed from here.
		textView.setText(MainView.mRootDir + "/Documents");
		layout.addView(rowView);

		for (int i = 0; i < MainView.mDocumentPaths.size(); i++) {
			rowView = inflater.inflate(R.layout.dir_row, null);
			rowView.setBackgroundColor(Color.WHITE);
			textView = (TextView) rowView.findViewById(R.id.text1);
			textView.setText(MainView.mDocumentPaths.get(i));
			textView.setTextColor(Color.BLACK);
			// Each list row opens the remove dialog on a long press and returns true to consume
			// the event.
			textView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					TextView textView = (TextView) v;
					curSelectedItem = textView.getText().toString();
					curSelectedView = v;
					Log.d(TAG, curSelectedItem);
					showDialog(REMOVE_DIR_DIALOG_KEY);
					return true;
				}
			});
			layout.addView(rowView);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the multi-select folder picker started above. Only RESULT_FIRST_USER
		// counts as a confirmed selection; any other code, such as a cancel, leaves the list
		// alone.
		if(requestCode == 0 && resultCode == RESULT_FIRST_USER){
			// The same extra key carries the list out to the picker and back.
			String[] spaths = data.getStringArrayExtra("SelectedPaths");
			if(spaths != null){
				// Clear then addAll replaces the whole list with the picker's selection; an empty
				// array leaves no extra folders.
				MainView.mDocumentPaths.clear();
				MainView.mDocumentPaths.addAll(Arrays.asList(spaths));
				setDirs();
			}
		}
		// Request code 1 is the single-choice root picker; only the first returned path becomes
		// the new root.
		if(requestCode == 1 && resultCode == RESULT_FIRST_USER){
			String[] spaths = data.getStringArrayExtra("SelectedPaths");
			if(spaths != null){
				final TextView dir = (TextView) findViewById(R.id.tv_root_dir);
				dir.setText(spaths[0]);
				// Only MainView.mRootDir and the label are updated; the Documents row built by
				// setDirs keeps the old root until setDirs runs again.
				MainView.mRootDir = spaths[0];
				Log.d(TAG, " " + spaths[0]);
			}
		}
	}
}
