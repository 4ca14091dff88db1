/*
 * Runs the shelf screen and holds app-wide values in static fields that other activities read.
 * onCreate loads settings and screen dimensions, reads the book history plist and merges in
 * document files found on disk. It then wires up the class list, the list and thumbnail views, the
 * search field and the edit buttons. Every change to mAllBooks is followed by saveHistory and
 * showBooks, which filters mAllBooks into mBooks, the list both adapters display. Downloads and
 * online opening run on worker threads and hand their results back to the UI thread through
 * handler.
 */
package com.drarorel.android.cnkireader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.Xml;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.drarorel.android.userdata.UserData;
import com.drarorel.android.util.FileInformation;
import com.drarorel.android.view.BookClassMyAdapter;
import com.drarorel.android.view.GeneralPopupWindowListAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * The shelf: the launcher activity. It holds the settings and screen values the other parts read,
 * lists the documents, their classes and the search, and opens a document in PageRender.
 * Book map keys besides the shared ones: "ClassId" (class uid, 0 unclassified), "LastReadPage",
 * "LastPageMode", and "DownloadPercent" (present only while the file downloads).
 */
public class MainView extends Activity {
	private static final String PREFS = "settings";
	private static final int REQUEST_SETUP = 1;
	private static final int REQUEST_READER = 2;
	private static final int REQUEST_PICK_FILE = 3;
	/**
	 * Index-aligned with the icon resources loaded in onCreate, and getFileIcon relies on that
	 * order, so an extension and its icon must be added together.
	 */
	private static final String[] FILE_TYPES = {".caj", ".kdh", ".nh", ".pdf"};

	// settings (SetupActivity edits them)
	public static String mRootDir;
	/**
	 * Extra folders that scanBooks searches. They are stored in preferences as one newline-joined
	 * string.
	 */
	public static List<String> mDocumentPaths = new ArrayList<String>();
	public static boolean mBlockIntoStandby;
	public static boolean mSaveViewStatus;
	public static int mPageLayout;
	public static String mZh_cn_font;
	public static String mZh_tw_font;
	public static String mKo_kr_font;
	public static String mJa_jp_font;
	public static String mLatestPath;

	// server addresses; read from the resources unless already set
	public static String mUpdateUrl;
	public static String mUploadUrl;
	public static String mDownloadUrl;

	public static DisplayMetrics mdm;
	public static float mScaleDensity;
	public static boolean mSmallScreen;
	public static int mTapBoxWidth;
	public static int resize_box_width;
	public static int text_select_anchor_width;
	public static int text_select_anchor_hittest_width;
	public static int mThumbnailWidth;
	public static int mThumbnailHeight;
	public static int mThumbnailHSpace;
	public static int mThumbnailCellView = R.layout.thumbnail_cell160;

	/**
	 * Static reference to this activity's handler, set in onCreate.
	 */
	public static Handler mHandler;
	public static String mClientId;
	public static Location mLocation;
	/**
	 * Null until the first onCreate loads it. scanBooks calls getFileIcon, so scanning must come
	 * after the icons are loaded.
	 */
	private static Bitmap[] mFileIcons;

	private UserData mUserData;
	/**
	 * Every known book as a map with string keys. saveHistory persists all of it except the
	 * Selected and DownloadPercent keys.
	 */
	private List<Map<String, Object>> mAllBooks = new ArrayList<Map<String, Object>>();
	/**
	 * The filtered subset both adapters display. showBooks rebuilds it in place, so the adapters
	 * keep holding the same list object.
	 */
	private List<Map<String, Object>> mBooks = new ArrayList<Map<String, Object>>();
	/**
	 * -1 shows every class; any other value shows only books whose ClassId equals this uid.
	 */
	private int mClassUid = -1;
	private BookClassMyAdapter mClassAdapter;
	private BookListAdapter mListAdapter;
	private BookThumbnailListAdapter mThumbnailAdapter;
	private ThumbnailCache mThumbnailCache = new ThumbnailCache();
	private ListView mClassList;
	private GridView mListView;
	private ThumbnailListView mThumbnailView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mainview);
		// Settings come first because loadHistory and UserData below need mRootDir.
		loadSettings();
		Resources res = getResources();
		if (mUpdateUrl == null)
			mUpdateUrl = getString(R.string.update_url);
		if (mUploadUrl == null)
			mUploadUrl = getString(R.string.upload_url);
		if (mDownloadUrl == null)
			mDownloadUrl = getString(R.string.download_url);
		mdm = res.getDisplayMetrics();
		mScaleDensity = mdm.scaledDensity;
		// True for small and normal screens, false for large and bigger.
		mSmallScreen = (res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				< Configuration.SCREENLAYOUT_SIZE_LARGE;
		mTapBoxWidth = res.getDimensionPixelSize(R.dimen.tap_box_width);
		resize_box_width = res.getDimensionPixelSize(R.dimen.resize_box_width);
		text_select_anchor_width = res.getDimensionPixelSize(R.dimen.text_select_anchor_width);
		text_select_anchor_hittest_width = res.getDimensionPixelSize(R.dimen.text_select_anchor_hittest_width);
		mThumbnailWidth = res.getDimensionPixelSize(R.dimen.thumbnail_view_cell_width);
		mThumbnailHeight = res.getDimensionPixelSize(R.dimen.thumbnail_view_cell_height);
		mThumbnailHSpace = res.getDimensionPixelSize(R.dimen.thumbnail_view_cell_h_space);
		int[] icons = {R.drawable.ic_caj, R.drawable.ic_kdh, R.drawable.ic_nh, R.drawable.ic_pdf};
		mFileIcons = new Bitmap[icons.length];
		for (int i = 0; i < icons.length; i++)
			mFileIcons[i] = BitmapFactory.decodeResource(res, icons[i]);
		AnnotationObject.icon = BitmapFactory.decodeResource(res, R.drawable.annotation);
		Bookmark.icon = BitmapFactory.decodeResource(res, R.drawable.bookmark);
		try {
			mLocation = ((LocationManager) getSystemService(LOCATION_SERVICE))
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			// no location permission: the portal goes without it
		}
		// Engine callbacks are forwarded to the reader's handler as READER_MESSAGE with the
		// message number and wParam; lParam is dropped. Nothing is sent while no reader handler is
		// set.
		ReaderExLib.SetReaderMessageObj(new ReaderMessageObj(new ReaderMessageObj.ReaderMessageListener() {
			public void onReaderMessage(int nMessage, int wParam, int lParam) {
				Handler h = PageRender.mHandler;
				if (h != null)
					h.obtainMessage(PageRender.READER_MESSAGE, nMessage, wParam).sendToTarget();
			}
		}));
		mHandler = handler;

		// Order matters. History fills mAllBooks, UserData gets that same list, and classes are
		// read and written straight back. Class 0 is checked as the default, which assumes at
		// least one class. scanBooks then prunes and extends the list before httpPostUpdate is
		// called.
		loadHistory();
		mUserData = new UserData(this, mAllBooks, mClientId,
				mRootDir + "/Library/profile/userdata.plist", mRootDir);
		mUserData.readBookClass();
		mUserData.saveBookClass();
		mUserData.getBookClass().get(0).checked = true;
		scanBooks();
		mUserData.httpPostUpdate(mUploadUrl);

		mClassAdapter = new BookClassMyAdapter(this, mUserData.getBookClass());
		mClassList = (ListView) findViewById(R.id.listView1);
		mClassList.setAdapter(mClassAdapter);
		mClassList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks are ignored while a class title is being typed.
				if (mClassAdapter.text_editing)
					return;
				for (BookClassObject c : mUserData.getBookClass())
					c.checked = false;
				BookClassObject c = mUserData.getBookClass().get(position);
				c.checked = true;
				mClassUid = c.uid;
				mClassAdapter.notifyDataSetChanged();
				showBooks();
			}
		});

		AdapterView.OnItemClickListener bookClick = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignores positions past the end of the current filtered list.
				if (position >= mBooks.size())
					return;
				Map<String, Object> book = mBooks.get(position);
				if (mListAdapter.editing) {
					// In edit mode a click toggles Selected, and an absent key counts as false.
					book.put("Selected", !Boolean.TRUE.equals(book.get("Selected")));
					showBooks();
				} else if (isDownloadComplete(book)) {
					openBook(book);
				}
			}
		};
		mListAdapter = new BookListAdapter(this, mBooks);
		mListView = (GridView) findViewById(R.id.recent_file_list);
		// Landscape shows the list in two columns.
		boolean twoColumn = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		mListView.setNumColumns(twoColumn ? 2 : 1);
		mListAdapter.setTwoColumn(twoColumn);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(bookClick);

		mThumbnailAdapter = new BookThumbnailListAdapter(this, mBooks, mThumbnailCache);
		mThumbnailView = new ThumbnailListView(this);
		mThumbnailView.setAdapter(mThumbnailAdapter);
		mThumbnailView.setOnItemClickListener(bookClick);
		// Over-scrolling the thumbnail grid rescans the folders and refreshes the shelf.
		OverScrollListener overScroll = new OverScrollListener();
		overScroll.setCallback(new Callback() {
			public void invoke() {
				scanBooks();
				showBooks();
			}
		});
		mThumbnailView.setOverScrollListener(overScroll);
		mThumbnailView.setVisibility(View.GONE);
		((FrameLayout) findViewById(R.id.bookview)).addView(mThumbnailView);
		showBooks();

		((EditText) findViewById(R.id.edit_search)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// Every edit refilters at once. The text is stored in UserData, where showBooks reads
			// it.
			public void afterTextChanged(Editable s) {
				mUserData.setSearchContent(s.toString());
				showBooks();
			}
		});

		findViewById(R.id.segment_book_list_show_type).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggles between the thumbnail grid and the list; exactly one of them is visible.
				boolean thumbnails = mThumbnailView.getVisibility() != View.VISIBLE;
				mThumbnailView.setVisibility(thumbnails ? View.VISIBLE : View.GONE);
				mListView.setVisibility(thumbnails ? View.GONE : View.VISIBLE);
				((Button) v).setText(thumbnails ? R.string.text_showas_list : R.string.text_showas_thumbnail);
			}
		});

		findViewById(R.id.button_edit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean editing = !mListAdapter.editing;
				mListAdapter.editing = editing;
				mThumbnailAdapter.editing = editing;
				// Leaving edit mode clears every selection, including books currently filtered out
				// of view.
				if (!editing)
					for (Map<String, Object> book : mAllBooks)
						book.remove("Selected");
				findViewById(R.id.navbar_bottom).setVisibility(editing ? View.VISIBLE : View.GONE);
				((Button) v).setText(editing ? R.string.text_complete : R.string.text_edit);
				showBooks();
			}
		});

		findViewById(R.id.delete_book).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(MainView.this)
						.setMessage(R.string.text_delete_confirm)
						.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Deletes the file, each entry in the book's profile folder, and
								// then the folder. The results of delete are not checked, and the
								// book leaves the shelf either way.
								for (Map<String, Object> book : selectedBooks()) {
									new File(book.get("Path").toString()).delete();
									File profile = new File(mRootDir + "/Library/BookProfile/" + book.get("FileMD5"));
									String[] names = profile.list();
									for (int i = 0; names != null && i < names.length; i++)
										new File(profile, names[i]).delete();
									profile.delete();
									mAllBooks.remove(book);
								}
								saveHistory();
								showBooks();
							}
						})
						.setNegativeButton(R.string.alert_dialog_cancel, null)
						.show();
			}
		});

		findViewById(R.id.move_book).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				List<Pair<String, Object>> classes = new ArrayList<Pair<String, Object>>();
				List<BookClassObject> all = mUserData.getBookClass();
				// Starts at 1, so the entry at position 0 is never offered as a target class.
				for (int i = 1; i < all.size(); i++)
					classes.add(new Pair<String, Object>(all.get(i).name, all.get(i).uid));
				final GeneralPopupWindowListAdapter adapter = new GeneralPopupWindowListAdapter(MainView.this, classes);
				new AlertDialog.Builder(MainView.this)
						.setAdapter(adapter, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								for (Map<String, Object> book : selectedBooks()) {
									// The chosen row's item id is stored as the book's ClassId.
									book.put("ClassId", (int) adapter.getItemId(which));
									book.remove("Selected");
								}
								saveHistory();
								showBooks();
							}
						})
						.show();
			}
		});

		findViewById(R.id.new_book_class_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The first press starts a new class row. The second press, while its title is
				// being typed, either names the row at position 0 and saves the classes, or, if
				// the title is empty, rebuilds the adapter from UserData's classes.
				if (!mClassAdapter.text_editing) {
					mClassAdapter.addClass();
				} else {
					EditText e = (EditText) mClassList.findViewById(R.id.edit_class_title);
					String name = e == null ? "" : e.getText().toString().trim();
					if (name.length() > 0) {
						((BookClassObject) mClassAdapter.getItem(0)).name = name;
						mClassAdapter.endAddClass();
						mUserData.saveBookClass();
					} else {
						mClassAdapter.initial(mUserData.getBookClass());
					}
					mClassAdapter.endEdit();
				}
				mClassAdapter.notifyDataSetChanged();
			}
		});

		findViewById(R.id.edit_book_class_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!mClassAdapter.text_editing) {
					mClassAdapter.editing = !mClassAdapter.editing;
					mClassAdapter.notifyDataSetChanged();
				}
			}
		});

		findViewById(R.id.btn_setup).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(MainView.this, SetupActivity.class), REQUEST_SETUP);
			}
		});

		findViewById(R.id.button_online_bookstore).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainView.this, WebViewActivity.class));
			}
		});

		findViewById(R.id.open).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainView.this, MyFileManager.class);
				intent.putExtra("SelectFile", true);
				intent.putExtra("LatestPath", mLatestPath);
				startActivityForResult(intent, REQUEST_PICK_FILE);
			}
		});
	}

	@Override
	protected void onDestroy() {
		mThumbnailCache.close();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from setup, whatever its result code, saves the static settings and rescans,
		// because the document folders may have changed.
		if (requestCode == REQUEST_SETUP) {
			saveSettings();
			scanBooks();
			showBooks();
		} else if (requestCode == REQUEST_READER && resultCode == RESULT_FIRST_USER) {
			Map<String, Object> book = findBook(data.getStringExtra("Path"));
			if (book != null) {
				book.put("Latest Read Time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
				book.put("fileOpenTimes", getInt(book, "fileOpenTimes", 0) + 1);
				book.put("ReadDuration", getInt(book, "ReadDuration", 0) + data.getIntExtra("ReadDuration", 0));
				book.put("LastReadPage", data.getIntExtra("LastReadPage", 0));
				book.put("LastPageMode", data.getIntExtra("LastPageMode", -1));
				saveHistory();
				showBooks();
			}
		} else if (requestCode == REQUEST_PICK_FILE && resultCode == RESULT_FIRST_USER && data.getStringExtra("PathName") != null) {
			String path = data.getStringExtra("PathName");
			Map<String, Object> book = findBook(path);
			if (book == null) {
				book = newBook(new File(path));
				mAllBooks.add(book);
				saveHistory();
				showBooks();
			}
			openBook(book);
		}
	}

	private void loadSettings() {
		SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
		// External app storage when it is available, otherwise internal storage. This is only the
		// default; a stored RootDir takes precedence.
		File root = getExternalFilesDir(null);
		if (root == null)
			root = getFilesDir();
		mRootDir = sp.getString("RootDir", root.getPath());
		mDocumentPaths.clear();
		String paths = sp.getString("DocumentPaths", "");
		// Splitting an empty string would give one empty path, so an empty value means no folders.
		if (paths.length() > 0)
			mDocumentPaths.addAll(Arrays.asList(paths.split("\n")));
		mBlockIntoStandby = sp.getBoolean("BlockIntoStandby", false);
		mSaveViewStatus = sp.getBoolean("SaveViewStatus", false);
		mPageLayout = sp.getInt("PageLayout", 1);
		mZh_cn_font = sp.getString("zh_cn_font", null);
		mZh_tw_font = sp.getString("zh_tw_font", null);
		mKo_kr_font = sp.getString("ko_kr_font", null);
		mJa_jp_font = sp.getString("ja_jp_font", null);
		mClientId = sp.getString("ClientId", null);
		// The client id is generated once and stored, so it stays the same across launches.
		if (mClientId == null) {
			mClientId = UUID.randomUUID().toString();
			sp.edit().putString("ClientId", mClientId).commit();
		}
		// the same charsets SetupActivity gives each language
		if (mZh_cn_font != null)
			ReaderExLib.SetBaseFontEx(mZh_cn_font, 134);
		if (mZh_tw_font != null)
			ReaderExLib.SetBaseFontEx(mZh_tw_font, 136);
		if (mKo_kr_font != null)
			ReaderExLib.SetBaseFontEx(mKo_kr_font, 129);
		if (mJa_jp_font != null)
			ReaderExLib.SetBaseFontEx(mJa_jp_font, 128);
	}

	/**
	 * Writes back what loadSettings reads, except ClientId, which loadSettings stores itself.
	 */
	private void saveSettings() {
		getSharedPreferences(PREFS, MODE_PRIVATE).edit()
				.putString("RootDir", mRootDir)
				.putString("DocumentPaths", TextUtils.join("\n", mDocumentPaths))
				.putBoolean("BlockIntoStandby", mBlockIntoStandby)
				.putBoolean("SaveViewStatus", mSaveViewStatus)
				.putInt("PageLayout", mPageLayout)
				.putString("zh_cn_font", mZh_cn_font)
				.putString("zh_tw_font", mZh_tw_font)
				.putString("ko_kr_font", mKo_kr_font)
				.putString("ja_jp_font", mJa_jp_font)
				.commit();
	}

	/**
	 * Fetches the update document; null when it cannot be had.
	 */
	public static UpdateInfo checkUpdate(Context context) {
		try {
			// Makes a blocking network request, so it must not be called on the UI thread.
			HttpURLConnection c = (HttpURLConnection) new URL(mUpdateUrl).openConnection();
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			return UpdateInfo.fromXML(context, out.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The icon of a document type the reader opens, or null for any other file.
	 */
	public static Bitmap getFileIcon(String path) {
		// The match is case-insensitive, so Report.PDF matches .pdf.
		String lower = path.toLowerCase();
		for (int i = 0; i < FILE_TYPES.length; i++)
			if (lower.endsWith(FILE_TYPES[i]))
				return mFileIcons[i];
		return null;
	}

	/**
	 * A download is complete when the key is absent, not when its value is 100; postDownload
	 * removes the key at 100.
	 */
	public static boolean isDownloadComplete(Map<String, Object> book) {
		return book.get("DownloadPercent") == null;
	}

	/**
	 * Returns 100 when the key is absent.
	 */
	public static int getDownloadPercent(Map<String, Object> book) {
		return getInt(book, "DownloadPercent", 100);
	}

	/**
	 * Removes the class at that position of the class list; its books become unclassified.
	 */
	public void removeClass(int position) {
		// Books of the removed class get ClassId 0. If the removed class was checked, the entry at
		// position 0 is checked instead and the filter is reset to show all books.
		BookClassObject c = mUserData.getBookClass().remove(position);
		for (Map<String, Object> book : mAllBooks)
			if (getInt(book, "ClassId", 0) == c.uid)
				book.put("ClassId", 0);
		if (c.checked) {
			mUserData.getBookClass().get(0).checked = true;
			mClassUid = -1;
		}
		mUserData.saveBookClass();
		saveHistory();
		mClassAdapter.notifyDataSetChanged();
		showBooks();
	}

	/**
	 * Values loaded from history are Strings and newly set ones are Integers, so both go through
	 * toString and parseInt. A non-numeric value throws NumberFormatException.
	 */
	private static int getInt(Map<String, Object> book, String key, int def) {
		Object o = book.get(key);
		return o == null ? def : Integer.parseInt(o.toString());
	}

	/**
	 * FileMD5 is UserData.MD5 of the path, not of the file's contents, and it names the book's
	 * profile folder. Summary is set only when the file exists; during a download the book is
	 * created before its file.
	 */
	private static Map<String, Object> newBook(File file) {
		Map<String, Object> book = new HashMap<String, Object>();
		book.put("Name", file.getName());
		book.put("Path", file.getPath());
		book.put("Latest Read Time", "");
		book.put("FileMD5", UserData.MD5(file.getPath()));
		if (file.exists())
			book.put("Summary", FileInformation.getFileSummary(file.getPath(), 32));
		return book;
	}

	/**
	 * Paths are compared as plain strings, so the same file written another way counts as a
	 * different book.
	 */
	private Map<String, Object> findBook(String path) {
		for (Map<String, Object> book : mAllBooks)
			if (book.get("Path").equals(path))
				return book;
		return null;
	}

	private List<Map<String, Object>> selectedBooks() {
		List<Map<String, Object>> selected = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> book : mAllBooks)
			if (Boolean.TRUE.equals(book.get("Selected")))
				selected.add(book);
		return selected;
	}

	/**
	 * Keeps the books whose file is still there (or still downloading) and adds the documents
	 * found in <root>/Documents and the document folders.
	 */
	private void scanBooks() {
		List<Map<String, Object>> books = new ArrayList<Map<String, Object>>();
		// A book that is still downloading is kept even though its file does not exist yet.
		for (Map<String, Object> book : mAllBooks)
			if (!isDownloadComplete(book) || new File(book.get("Path").toString()).exists())
				books.add(book);
		mAllBooks.clear();
		mAllBooks.addAll(books);
		List<String> dirs = new ArrayList<String>();
		dirs.add(mRootDir + "/Documents");
		dirs.addAll(mDocumentPaths);
		for (String dir : dirs) {
			File[] files = new File(dir).listFiles();
			if (files == null)
				continue;
			// Sorting gives new books a stable order within each folder.
			Arrays.sort(files);
			// Adds only regular files with a known extension that are not already on the shelf.
			// Subfolders are not searched.
			for (File file : files)
				if (file.isFile() && getFileIcon(file.getPath()) != null && findBook(file.getPath()) == null)
					mAllBooks.add(newBook(file));
		}
	}

	/**
	 * Shows the books of the checked class whose name holds the search text.
	 */
	private void showBooks() {
		mBooks.clear();
		String search = mUserData.getSearchContent();
		// A null search is treated as empty, and an empty string is contained in every name.
		search = search == null ? "" : search.toLowerCase();
		for (Map<String, Object> book : mAllBooks)
			if ((mClassUid == -1 || getInt(book, "ClassId", 0) == mClassUid)
					&& book.get("Name").toString().toLowerCase().contains(search))
				mBooks.add(book);
		// The null check covers calls made before the adapters exist.
		if (mListAdapter != null) {
			mListAdapter.notifyDataSetChanged();
			mThumbnailAdapter.notifyDataSetChanged();
		}
	}

	private File historyFile() {
		return new File(mRootDir + "/Library/profile/history.plist");
	}

	/**
	 * A missing or unparsable file leaves the shelf list empty. Every value comes back as a
	 * String.
	 */
	private void loadHistory() {
		mAllBooks.clear();
		File file = historyFile();
		if (!file.exists())
			return;
		try {
			NodeList books = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
					.getElementsByTagName("book");
			for (int i = 0; i < books.getLength(); i++) {
				Map<String, Object> book = new HashMap<String, Object>();
				// Each item child becomes one map entry, with its key attribute as the key and its
				// text as the value.
				NodeList items = ((Element) books.item(i)).getElementsByTagName("item");
				for (int j = 0; j < items.getLength(); j++) {
					Element item = (Element) items.item(j);
					book.put(item.getAttribute("key"), item.getTextContent());
				}
				mAllBooks.add(book);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites the whole file from mAllBooks each time. Values are written with toString, which is
	 * why numbers come back as Strings.
	 */
	private void saveHistory() {
		File file = historyFile();
		file.getParentFile().mkdirs();
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "plist");
			serializer.startTag("", "array");
			for (Map<String, Object> book : mAllBooks) {
				serializer.startTag("", "book");
				for (Map.Entry<String, Object> e : book.entrySet()) {
					// Selected and DownloadPercent are never stored. A book saved while its
					// download is running therefore looks complete after a reload, and the next
					// scanBooks drops it if its file never arrived.
					if (e.getValue() == null || e.getKey().equals("Selected") || e.getKey().equals("DownloadPercent"))
						continue;
					serializer.startTag("", "item");
					serializer.attribute("", "key", e.getKey());
					serializer.text(e.getValue().toString());
					serializer.endTag("", "item");
				}
				serializer.endTag("", "book");
			}
			serializer.endTag("", "array");
			serializer.endTag("", "plist");
			serializer.endDocument();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void openBook(Map<String, Object> book) {
		// The error object created here travels with the handle in the CAJObject that the reader
		// receives.
		int error = ReaderExLib.CreateErrorObject();
		int handle = ReaderExLib.OpenEx(book.get("Path").toString(), error);
		startReader(book, new CAJObject(handle, error), false);
	}

	private void startReader(Map<String, Object> book, CAJObject caj, boolean online) {
		// A document that failed to open is closed again and reported, and no reader starts.
		if (!caj.isOpened()) {
			Toast.makeText(this, R.string.text_open_file_failed, Toast.LENGTH_SHORT).show();
			caj.close();
			return;
		}
		String md5 = book.get("FileMD5").toString();
		if (!online)
			saveThumbnail(caj.getFileHandle(), new File(mRootDir + "/Library/BookProfile/" + md5 + "/thumbnail.png"));
		Intent intent = new Intent(this, PageRender.class);
		intent.putExtra("FileHandle", caj);
		intent.putExtra("FileMD5", md5);
		intent.putExtra("Name", book.get("Name").toString());
		intent.putExtra("Path", book.get("Path").toString());
		intent.putExtra("LastReadPage", mSaveViewStatus ? getInt(book, "LastReadPage", 0) : 0);
		intent.putExtra("LastPageMode", mSaveViewStatus ? getInt(book, "LastPageMode", -1) : -1);
		intent.putExtra("IsOnline", online);
		intent.putExtra("Complete", online);
		startActivityForResult(intent, REQUEST_READER);
	}

	/**
	 * The first time a book is opened its page 1 becomes its thumbnail.
	 */
	private void saveThumbnail(int handle, File file) {
		// Only the first open of a book creates a thumbnail; an existing file is never redrawn.
		if (file.exists())
			return;
		int[] size = ReaderExLib.GetPageSize(handle, 1);
		if (size == null || size[0] <= 0 || size[1] <= 0)
			return;
		int width = mThumbnailWidth;
		// Height keeps page 1's aspect ratio. For example, width 160 and a size of 6000 × 8000
		// give 160 × 8000 / 6000 = 213. The long cast keeps the product from overflowing int.
		int height = (int) ((long) width * size[1] / size[0]);
		int dpi = mdm.densityDpi;
		PixmapObject pixmap = ReaderExLib.DrawPageSlice(handle, 1, 0, 0,
				(int) (100.0 * width * 7200 / size[0] / dpi), 0, 0, width, height, 0, 0, dpi);
		if (pixmap == null || pixmap.getBitmap() == null)
			return;
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			pixmap.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The engine opens the download address directly on a worker thread. The reader is then
	 * started on the UI thread with a book map that is never added to mAllBooks, so no history is
	 * kept for it.
	 */
	private void openOnline(final String fileSign) {
		final String url = mDownloadUrl + Uri.encode(fileSign);
		new Thread() {
			public void run() {
				final int error = ReaderExLib.CreateErrorObject();
				final int handle = ReaderExLib.OpenEx(url, error);
				handler.post(new Runnable() {
					public void run() {
						Map<String, Object> book = new HashMap<String, Object>();
						book.put("Name", fileSign);
						book.put("Path", url);
						book.put("FileMD5", UserData.MD5(url));
						startReader(book, new CAJObject(handle, error), true);
					}
				});
			}
		}.start();
	}

	/**
	 * Downloads the document of that FileSign into <root>/Documents; its book shows the percent
	 * meanwhile. The web page hears 1 once the download started, 0 when it could not.
	 */
	private void download(final String fileSign) {
		new Thread() {
			public void run() {
				Map<String, Object> book = null;
				File part = null;
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(mDownloadUrl + Uri.encode(fileSign)).openConnection();
					if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
						throw new IOException("HTTP " + c.getResponseCode());
					// The default name is the FileSign plus .pdf. A filename in
					// Content-Disposition replaces it, with quotes removed and only its last path
					// segment kept.
					String name = fileSign + ".pdf";
					String disposition = c.getHeaderField("Content-Disposition");
					if (disposition != null && disposition.contains("filename="))
						name = new File(disposition.substring(disposition.indexOf("filename=") + 9)
								.replace("\"", "").trim()).getName();
					File file = new File(mRootDir + "/Documents", name);
					file.getParentFile().mkdirs();
					// Data is written to a .part file that is renamed on success. scanBooks skips
					// that unknown extension, so it never picks up a half-written document.
					part = new File(file.getPath() + ".part");
					InputStream in = c.getInputStream();
					OutputStream out = new FileOutputStream(part);
					book = newBook(file);
					book.put("FileSign", fileSign);
					// Once the stream is open, the book appears at the top with 0 percent and the
					// web page is told the download started.
					postDownload(book, 0);
					answerWebView(1);
					long total = c.getContentLength(), done = 0;
					int percent = 0, n;
					byte[] buf = new byte[8192];
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
						done += n;
						// A percent is posted only when its integer value changes and before the
						// last byte, so it stays between 1 and 99. For example, 8192 of 819200
						// bytes is 1. Without a Content-Length, total is not positive and the book
						// stays at 0 until it finishes.
						if (total > 0 && done * 100 / total != percent && done < total) {
							percent = (int) (done * 100 / total);
							postDownload(book, percent);
						}
					}
					out.close();
					in.close();
					if (!part.renameTo(file))
						throw new IOException("rename " + part);
					postDownload(book, 100);
				} catch (IOException e) {
					e.printStackTrace();
					if (part != null)
						part.delete();
					// Before the book exists, the web page is told 0. After that it has already
					// been told 1, so the book is only taken off the shelf.
					if (book == null)
						answerWebView(0);
					else
						postDownload(book, -1);
				}
			}
		}.start();
	}

	/**
	 * On the UI thread: 0 puts the book on the shelf, 1..99 shows the percent, 100 ends the
	 * download, -1 takes the book off again.
	 */
	private void postDownload(final Map<String, Object> book, final int percent) {
		handler.post(new Runnable() {
			public void run() {
				if (percent < 0) {
					mAllBooks.remove(book);
				} else if (percent == 100) {
					book.remove("DownloadPercent");
					// Only completion writes the history, so the finished book is stored once its
					// file is in place.
					saveHistory();
				} else {
					// At 0, any existing entry with the same path is replaced, and the new book
					// goes to the top of the shelf.
					if (percent == 0) {
						mAllBooks.remove(findBook(book.get("Path").toString()));
						mAllBooks.add(0, book);
					}
					book.put("DownloadPercent", percent);
				}
				showBooks();
			}
		});
	}

	/**
	 * The answer is dropped when no web view handler is registered.
	 */
	private static void answerWebView(int started) {
		Handler h = WebViewActivity.mHandler;
		if (h != null)
			h.obtainMessage(WebViewActivity.OPEN_URL_DONE, started, 0).sendToTarget();
	}

	/**
	 * 3 download a document, 4 open it online (data "Url", "FileSign"), 8 a reader closed: obj is
	 * its CAJObject.
	 */
	private Handler handler = new Handler() {
		// The handler was created on the UI thread with that thread's looper. Downloads and online
		// opening therefore start from there, and postDownload's work runs there too.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				download(msg.getData().getString("FileSign"));
				break;
			case 4:
				openOnline(msg.getData().getString("FileSign"));
				break;
			// Closes the engine document of a reader that has ended.
			case 8:
				((CAJObject) msg.obj).close();
				break;
			}
		}
	};
}
