/*
 * Shows an opened document as a scrollable canvas of TiledView children, renders page bitmaps on a
 * background thread, and keeps the user's notes and bookmarks in an XML file in the book's profile
 * folder. onCreate reads the intent: the document handle, the notes, the last page and the layout
 * mode. It then builds MyView, whose constructor sizes every page and starts the render thread.
 * After that, each scroll or measure pass asks pageLayout for the visible pages, gives them reused
 * TiledView children and queues their bitmaps by priority. The render thread takes jobs from
 * imageQueue, draws them under _readerexLock, stores them in imageCache and posts a refresh to the
 * UI thread. Touches, long presses and toolbar popups create, select, move and edit NoteObject
 * entries, which live both in the flat noteObjects list and in the per-page pageObjects map.
 */
package com.drarorel.android.cnkireader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.drarorel.android.view.ListViewArrayStringsAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Reader activity that shows a document's pages through ReaderExLib, in continuous or single-page
 * layout, with notes, bookmarks, a catalog and toolbars. setResultData returns the results to the
 * caller.
 */
public class PageRender extends Activity implements TabHost.OnTabChangeListener {
	protected String TAG = "PageRender";
	protected MyView myview;
	protected MyScrollView scrollView;
	protected HorizontalScrollView horiScrollView;
	protected TextView page_num = null;
	protected TextView doc_title = null;

	public TabHost mTabHost;

	/**
	 * Handle from the CAJObject passed in the intent; every ReaderExLib call takes it, and it
	 * stays 0 when the intent carries no such object.
	 */
	private int FileHandle = 0;
	private CAJObject mCaj = null;
	/**
	 * Catalog tree flattened in depth-first order with a Level per entry, filled by readCatalog
	 * and indexed by list position in the catalog popup.
	 */
	private List<CatalogElement> catalogElements = new ArrayList<CatalogElement>();
	/**
	 * Every note in one list, in the order the note list popup shows and saveNoteList writes; each
	 * entry also sits in pageObjects under its page, and every add and delete below updates both.
	 */
	private List<NoteObject> noteObjects = new ArrayList<NoteObject>();
	private SparseArray<PageNoteObjects> pageObjects = new SparseArray<PageNoteObjects>();

	/**
	 * Keeps the default 5 only when getFileInfo finds no document; MyView's constructor sizes
	 * pageRects and pageSizes from it, so it must be set before MyView is built.
	 */
	public int mPageCount = 5;
	public int mMaxPageWidth = 0;
	public int mMaxPageHeight = 0;
	/**
	 * Root-mean-square page width and height, computed in MaxWidth beside the maxima.
	 */
	public int mRMSPageWidth;
	public int mRMSPageHeight;
	/**
	 * 1-based page numbers; mTopPage..mLastPage is the visible range that pageInView, refreshNote
	 * and layoutTiledView read, and mCurPage is where page turns and the page counter start from.
	 */
	public int mCurPage = 1;
	public int mTopPage = 1;
	public int mLastPage = 1; 

	/**
	 * Both hold one entry per page at index page - 1; pageSizes is in the document's page units,
	 * and pageRects carries each page's laid-out box with its own scale and scaleF.
	 */
	public List<PageBox> pageRects = new ArrayList<PageBox>();
	public List<PageSize> pageSizes = new ArrayList<PageSize>();
	public PageSize PageMarge = new PageSize(20, 20);

	/**
	 * Screen density in dpi; setScale multiplies it into mScaleF and getPageCGImage uses it to
	 * turn page units into pixels.
	 */
	public int deviceDPI;

	/**
	 * Set while a finger drags one end of a text selection; ACTION_MOVE then reselects text, and
	 * canSwipe refuses page swipes.
	 */
	private boolean inTextSelectProcess = false;
	/**
	 * Handle index that resizeBoxHitTest returned for the selected shape on the last ACTION_DOWN,
	 * or -1 when the press missed every handle and no move or resize is under way.
	 */
	private int resizeBoxHit = -1;
	/**
	 * mScale is the zoom factor, 1.0 for 100%, and mScaleF is mScale times deviceDPI; see
	 * setScale.
	 */
	protected float mScale = 1.0f;
	protected float mScaleF = 1.0f;

	public enum SCALE_MODE {
		NUMBER, REALSIZE, FITWIDTH, FITWIDTH2, FITPAGE, AUTOFITWIDTH, AUTOFITPAGE, AUTOFIT
	};

	/**
	 * Zoom rule; the zoom steps and pinch switch it to NUMBER, and a double tap cycles it between
	 * FITWIDTH and FITWIDTH2.
	 */
	public SCALE_MODE ScaleMode = SCALE_MODE.FITWIDTH;
	public int scaleMode;

	public final static int PLM_SINGLE = 0;
	public final static int PLM_CONTINUOUS = 1;
	/**
	 * PLM_CONTINUOUS stacks all pages in one scroll area; PLM_SINGLE shows one page in cajViews[0]
	 * and turns pages with a slide. It always changes together with pageLayout.
	 */
	public int layoutMode = PLM_CONTINUOUS;

	private PageLayout pageLayout;

	private boolean mDoublePage = false;

	/**
	 * True while both toolbar popups are shown; page_num and doc_title are non-null only while it
	 * is true.
	 */
	private boolean toolbar_is_visible = false;

	/**
	 * Static copy of readerHandler, set in onCreate and set back to null in onDestroy.
	 */
	public static Handler mHandler;
	private PopupWindow topToolbarPopupWindow;
	private PopupWindow bottomToolbarPopupWindow;
	private PopupJar page_num_popup;
	private TextView tabWidgetTextViewCatalog;
	private TextView tabWidgetTextViewNote;

	private int windowHeight;
	private int windowWidth;
	private boolean note_changed = false;
	/**
	 * Page to reopen at, from the LastReadPage extra; onSizeChanged turns to it at the first size
	 * change and then sets it to 0, so it is used once.
	 */
	private int mLastReadPage = 0;
	/**
	 * Layout mode from the LastPageMode extra, or -1 when it is absent, in which case
	 * MainView.mPageLayout decides.
	 */
	private int mLastPageMode = -1;
	/**
	 * Read by reflection in onCreate; stays 0 when that lookup fails.
	 */
	private int statusBarHeight;
	
	/**
	 * Time the reader opened, used for ReadDuration in setResultData.
	 */
	private long mStartTime;
	
	/**
	 * mOnlineFile marks a document that may still be downloading; until mDownloadComplete is set,
	 * readCatalog waits, and pageAvailable asks the library page by page. mReadCatalog stays true
	 * until the catalog has been read once.
	 */
	private boolean mOnlineFile;
	private boolean mDownloadComplete = false;
	private boolean mReadCatalog = true;

	/**
	 * Created only when MainView.mBlockIntoStandby is set; onResume acquires it and onPause
	 * releases it, so the screen stays on while reading.
	 */
	PowerManager.WakeLock mWakeLock;

	/**
	 * curSelectedObject is the shape under move and resize handles, selectedTextObject the current
	 * text selection, and curHitObject the note that the last note toolbar or editor acts on.
	 */
	NoteObject curSelectedObject;
	SelectedTextObject selectedTextObject;
	NoteObject curHitObject;
	/**
	 * Page under the last ACTION_DOWN, or 0 when the press was outside every visible page; later
	 * move and up events and the add-note toolbar use it.
	 */
	private int curHitPage;
	/**
	 * Screen position of the last touch, so a drag moves the selected shape by the change since
	 * the previous event.
	 */
	float mLastTouchX;
	float mLastTouchY;
	/**
	 * Text lines of one page, cached by pageTextLineHitTest so that repeated presses on the same
	 * page do not ask the library again.
	 */
	PageTextObject curPageText;

	/**
	 * what code for readerHandler; arg1 carries the event code and arg2 the page.
	 */
	public static final int READER_MESSAGE = 0;

	/**
	 * Created as a field of the activity, so it runs ReaderMessage on the activity's thread, where
	 * views may be changed.
	 */
	private Handler readerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case PageRender.READER_MESSAGE:
				PageRender.this.ReaderMessage(msg.arg1, msg.arg2);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Order matters: getFileInfo must set FileHandle and mPageCount before new MyView sizes the
	 * pages, and pageLayout must exist before the view is measured. When LastPageMode is -1, a
	 * MainView.mPageLayout of 1 means continuous; any other value of either setting gives
	 * single-page layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
		mHandler = readerHandler;
        setContentView(R.layout.page_render);
		mStartTime = System.currentTimeMillis();
		getFileInfo();
		if (MainView.mBlockIntoStandby) {
			mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
					.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
							"PageRender");
		}

		Display d = getWindowManager().getDefaultDisplay();
		deviceDPI = MainView.mdm.densityDpi;
		// Reads the platform's internal status_bar_height dimension id by reflection; any failure
		// only logs and leaves statusBarHeight at 0.
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = getResources().getDimensionPixelSize(x);
		} catch (Exception e1) {
			Log.d(TAG, "get status bar height fail");
			e1.printStackTrace();
		}

		// Cached display size; onClick, the scroll limits, the toolbar width and onMeasure's
		// minimum content size all use it, and onConfigurationChanged refreshes it.
		windowHeight = d.getHeight();
		windowWidth = d.getWidth();
		
		mLastPageMode = getIntent().getIntExtra("LastPageMode", -1);
		if (mLastPageMode == -1) {
			if (MainView.mPageLayout == 1) {  //continuous
				pageLayout = new ContinuousPageLayout();
				layoutMode = PLM_CONTINUOUS;
			} else {
				pageLayout = new SinglePageLayout();
				layoutMode = PLM_SINGLE;
			}
		} else if (mLastPageMode == PLM_CONTINUOUS){
			this.pageLayout = new ContinuousPageLayout();
			this.layoutMode = PLM_CONTINUOUS;
		} else {
			this.pageLayout = new SinglePageLayout();
			this.layoutMode = PLM_SINGLE;
		}
		ScaleMode = SCALE_MODE.FITWIDTH;

		MyLinearLayout mylayout = (MyLinearLayout) findViewById(R.id.render_parent);
		LinearLayout render = (LinearLayout) findViewById(R.id.render);

		// Horizontal swipes on the outer layout go to SwipeCallback, which turns pages only when
		// canSwipe allows.
		mylayout.mListener = new SwipeCallback();

		// MyView is the page canvas; its onMeasure sets its size from the page layout, and
		// scrollView and horiScrollView supply its vertical and horizontal scroll offsets.
		myview = new MyView(this);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		render.addView(myview, p);

		scrollView = (MyScrollView) findViewById(R.id.render_scrollview);
		scrollView.setSmoothScrollingEnabled(true);
		scrollView.pageView = myview;

		horiScrollView = (HorizontalScrollView) findViewById(R.id.render_horiscrollview);
		horiScrollView.setSmoothScrollingEnabled(true);

		mylayout.pageView = myview;
		
		mLastReadPage = getIntent().getIntExtra("LastReadPage", 0);
	}

	/**
	 * For code 5 the page's reported size replaces its placeholder in pageSizes and the layout is
	 * remeasured, but the page is redrawn only if it lies in mTopPage..mLastPage. Code 8 only
	 * records the finished download, which lets readCatalog read the catalog on its next call.
	 */
	public void ReaderMessage(int msg, int page) {
		Log.d(TAG, "ReaderMessage" );
		// page size has been calculated
		if (msg == 5) {
			PageSize size = new PageSize();
			int[] pageSize = ReaderExLib.GetPageSize(FileHandle, page);
			size.cx = pageSize[0];
			size.cy = pageSize[1];
			pageSizes.set(page - 1, size);
			myview.recalcLayout();
			if (pageInView(page)) {
				myview.updateView(page);
			}
		}
		// download job completed
		if (msg == 8) {
			mDownloadComplete = true;
		}
	}

	public boolean isDoublePage() {
		return mDoublePage;
	}

	/**
	 * Flattens a catalog tree into catalogElements in depth-first order: each node, then its whole
	 * Child subtree at level + 1, then each Sibling in turn with its own subtree at the same
	 * level. Recursion follows only Child links, and siblings are walked in a loop, so stack depth
	 * grows with nesting, not with list length. Example: A with child A1, followed by sibling B,
	 * gives A(0), A1(1), B(0).
	 */
	private void getCatalogList(CatalogItem items, int level) {
		CatalogElement item = new CatalogElement();
		item.Level = level;
		item.Page = items.Page;
		item.x = items.x;
		item.y = items.y;
		// A missing title becomes an empty string.
		if (items.Title != null) {
			item.Title = new String(items.Title);
		} else {
			item.Title = new String();
		}
		catalogElements.add(item);
		if (items.Child != null) {
			getCatalogList(items.Child, level + 1);
		}
		// Starts from the node itself; the loop steps to its Sibling before adding, so the node is
		// not added twice.
		CatalogItem sibling = items;
		while (sibling.Sibling != null) {
			sibling = sibling.Sibling;
			CatalogElement item1 = new CatalogElement();
			item1.Level = level;
			item1.Page = sibling.Page;
			item1.x = sibling.x;
			item1.y = sibling.y;
			item1.Title = sibling.Title != null ? new String(sibling.Title) : new String();
			catalogElements.add(item1);
			if (sibling.Child != null) {
				getCatalogList(sibling.Child, level + 1);
			}
		}
	}

	/**
	 * Loads note.xml from the profile folder named by the FileMD5 extra. The root must hold a
	 * Note-Package whose first child is NoteItems; each child of NoteItems becomes a NoteObject of
	 * the class its Type attribute names and is added to noteObjects and to its page's
	 * PageNoteObjects. Parse and I/O errors are only printed.
	 */
	private void getNoteList() {
		String md5 = getIntent().getStringExtra("FileMD5");
		File path = new File(MainView.mRootDir + "/Library/BookProfile/" + md5);
		File file = new File(path, "note.xml");
		File fileBackup = new File(path, "note.bak.xml");
		// File.length() is 0 both for an empty and for a missing file, so either case falls back
		// to the backup that saveNoteList leaves when it rotates files.
		if (file.length() == 0 && fileBackup.exists()) {
			fileBackup.renameTo(file);
		}
		if (file.exists()) {
			Log.d("CNKI", file.getAbsolutePath() + " exists");
			try {
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
						.newInstance();
				// Coalescing merges text and CDATA into single nodes, so each note's text reads
				// back as one value.
				docBuilderFactory.setCoalescing(true);
				docBuilderFactory.setIgnoringElementContentWhitespace(true);
				DocumentBuilder docBuilder = docBuilderFactory
						.newDocumentBuilder();
				Document doc = docBuilder.parse(file);

				NodeList list = doc.getDocumentElement()
						.getElementsByTagName("Note-Package").item(0)
						.getChildNodes();
				if (list != null) {
					Node node = list.item(0);
					if (node.getNodeName().equals("NoteItems")) {
						NodeList children = node.getChildNodes();
						for (int j = 0; j < children.getLength(); j++) {
							node = children.item(j);
							NamedNodeMap m = node.getAttributes();
							int type = NoteObject.getNoteType(m
									.getNamedItem("Type").getNodeValue());
							NoteObject note = NoteObject
									.createNoteObject(type);
							note.load(node);
							noteObjects.add(note);

							PageNoteObjects pageObj = getPageObjects(
									note.page, true);
							pageObj.addObject(note);
						}

					}

				}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Log.d("CNKI", file.getAbsolutePath() + "not exists");
		}
	}

	/**
	 * Orders notes by ascending page. Collections.sort is stable, so notes on one page keep their
	 * insertion order.
	 */
	private class SortNotes implements Comparator<NoteObject> {
		public int compareByPage(NoteObject obj1, NoteObject obj2) {
			return obj1.page - obj2.page;
		}

		@Override
		public int compare(NoteObject obj1, NoteObject obj2) {
			return compareByPage(obj1, obj2);
		}
	};

	/**
	 * Called before the note list popup opens, so the list reads in page order; it reorders
	 * noteObjects itself, which also sets the order that saveNoteList writes.
	 */
	protected void sortNoteList() {
		Collections.sort(noteObjects, new SortNotes());
	}

	/**
	 * Marks the notes dirty; only then does saveNoteList rewrite note.xml.
	 */
	public void setNoteModify() {
		note_changed = true;
	}

	/**
	 * Writes only when note_changed is set. The old note.xml is first renamed to note.bak.xml,
	 * replacing any older backup, so if the new file ends up empty, getNoteList falls back to the
	 * backup. The nesting Package, Note-Package, NoteItems, Item matches what getNoteList reads
	 * back, and each note writes its own fields inside its Item.
	 */
	private void saveNoteList() {
		if (note_changed) {
			String md5 = getIntent().getExtras().getString("FileMD5");
			File path = new File(MainView.mRootDir
					+ "/Library/BookProfile/" + md5);
			path.mkdirs();
			File file = new File(path, "note.xml");
			if (file.exists()) {
				File fileBackup = new File(path, "note.bak.xml");
				if (fileBackup.exists()) {
					fileBackup.delete();
				}
				file.renameTo(fileBackup);
			}
			// try-with-resources closes the stream even when serializing throws.
			try (OutputStream output = new FileOutputStream(file)) {
				XmlSerializer serializer = Xml.newSerializer();
				OutputStreamWriter writer = new OutputStreamWriter(output);
				serializer.setOutput(writer);

				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "Package");
				serializer.startTag("", "Note-Package");
				serializer.startTag("", "NoteItems");
				serializer.attribute("", "Unit", "PointsM");
				serializer.attribute("", "IsImport", "False");
				serializer.attribute("", "ReadOnly", "False");
				serializer.attribute("", "TextEncode1", "Unicode");
				serializer.attribute("", "Author", "Default");

				for (int i = 0; i < noteObjects.size(); i++) {
					serializer.startTag("", "Item");
					noteObjects.get(i).save(serializer);
					serializer.endTag("", "Item");
				}

				serializer.endTag("", "NoteItems");
				serializer.endTag("", "Note-Package");
				serializer.endTag("", "Package");
				serializer.endDocument();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Repaints a note's area only when its page is visible: the bounds go from page units to
	 * pixels with the page's scaleF, grow by 32 px on each side to include drawing just outside
	 * them, and shift by t_offset.
	 */
	private void refreshNote(NoteObject obj) {
		if (obj.page >= mTopPage && obj.page <= mLastPage) {
			Rect rect = NoteObject.PointtoDP(obj.bounds(), getScaleF(obj.page));
			rect.inset(-32, -32);
			rect.offset(t_offset, t_offset);
			myview.updateView(obj.page, rect);
		}
	}

	/**
	 * Same as refreshNote for a rect already in pixels; it works on a copy, so the caller's Rect
	 * is not changed.
	 */
	private void refreshRect(int page, Rect rect) {
		if (page >= mTopPage && page <= mLastPage) {
			Rect rect1 = new Rect(rect);
			rect1.inset(-32, -32);
			rect1.offset(t_offset, t_offset);
			myview.updateView(page, rect1);
		}
	}

	/**
	 * Adds a type 0 note to the current page, with a fixed 3200 by 3200 rect at the page origin
	 * and the localized bookmark label; btn_bookmark_ocl finds it again by looking up the object
	 * at (0, 0).
	 */
	private void addBookmark() {
		PageNoteObjects objects = getPageObjects(mCurPage, true);
		Bookmark bm = (Bookmark) NoteObject
				.createNoteObject(0);
		bm.desc = getApplicationContext().getResources().getString(
				R.string.text_bookmark);
		objects.addObject(bm);
		noteObjects.add(bm);
		bm.rects.add(new Rect(0, 0, 3200, 3200));
		bm.page = mCurPage;
		refreshNote(bm);
		setNoteModify();
	}

	/**
	 * Creates a shape note centered on a point given in page pixels, converted with DPtoPoint and
	 * the page's scaleF. It is left selected, so the next press on one of its handles can move or
	 * resize it; any earlier selection is dropped first.
	 */
	private void addSelectableNote(int page, int x, int y, int type,
			String desc) {
		cancelSelectedNote();
		PageNoteObjects objects = getPageObjects(page, true);
		NoteObject obj = NoteObject.createNoteObject(type);
		obj.desc = desc;
		objects.addObject(obj);
		noteObjects.add(obj);
		obj.setCenterPoint(NoteObject.DPtoPoint(x, getScaleF(page)),
				NoteObject.DPtoPoint(y, getScaleF(page)));
		obj.page = page;
		obj.setSelected(true);
		curSelectedObject = obj;
		refreshNote(obj);
		setNoteModify();
	}

	/**
	 * Creates a type 5 note at the pressed point and makes it curHitObject rather than the
	 * selection, because the add-annotation button opens editNote on curHitObject right after.
	 */
	private void addAnnotation(int page, int x, int y) {
		cancelSelectedNote();
		PageNoteObjects objects = getPageObjects(page, true);
		NoteObject obj = NoteObject.createNoteObject(5);
		
		obj.desc = getApplicationContext().getResources().getString(R.string.text_annotation);
		objects.addObject(obj);
		noteObjects.add(obj);
		
		obj.setCenterPoint(NoteObject.DPtoPoint(x, getScaleF(page)), NoteObject.DPtoPoint(y, getScaleF(page)));
		obj.page = page;
		curHitObject = obj;
		refreshNote(obj);
		setNoteModify();
	}
	
	/**
	 * Turns the current text selection into a note of the given type, taking its page, rect list
	 * and text. Requires a non-null selectedTextObject; the rect list is handed over, not copied,
	 * and the selection is cleared.
	 */
	public void addNoteObject(int type) {
		PageNoteObjects objects = getPageObjects(selectedTextObject.page, true);
		NoteObject obj = NoteObject.createNoteObject(type);
		objects.addObject(obj);
		noteObjects.add(obj);
		obj.page = selectedTextObject.page;
		obj.rects = selectedTextObject.rects;
		obj.desc = selectedTextObject.desc;
		selectedTextObject = null;
		refreshNote(obj);
		setNoteModify();
	}

	/**
	 * Removes a note from both indexes and repaints its old area. The page's PageNoteObjects must
	 * already exist, since the lookup does not create it.
	 */
	private void deleteNote(NoteObject obj) {
		PageNoteObjects objects = getPageObjects(obj.page, false);
		objects.removeObject(obj);
		noteObjects.remove(obj);
		refreshNote(obj);
		setNoteModify();
	}

	/**
	 * Deselects the shape, repaints it and resets resizeBoxHit, so no drag continues on it.
	 */
	private void cancelSelectedNote() {
		if (curSelectedObject != null) {
			curSelectedObject.setSelected(false);
			refreshNote(curSelectedObject);
			curSelectedObject = null;
			resizeBoxHit = -1;
		}
	}

	/**
	 * Acts only on a selectable note that is not already selected. The new note is flagged before
	 * cancelSelectedNote clears the old one, and then it becomes curSelectedObject.
	 */
	private void selectNote(NoteObject obj) {
		if (obj != null && obj.canSelect() && obj != curSelectedObject) {
			obj.setSelected(true);
			cancelSelectedNote();
			curSelectedObject = obj;
			refreshNote(obj);
		}
	}

	private void modifyNote(NoteObject obj) {
		refreshNote(obj);
		setNoteModify();
	}

	/**
	 * Looks up a page's notes; with create true an empty PageNoteObjects is made and stored on
	 * first use, otherwise a page without notes gives null.
	 */
	public PageNoteObjects getPageObjects(int page, boolean create) {
		PageNoteObjects objects = pageObjects.get(page);
		if (objects == null && create) {
			objects = new PageNoteObjects(page);
			pageObjects.put(page, objects);
		}
		return objects;
	}

	/**
	 * Reads the catalog only for a local file or a finished download, and then only once, since
	 * mReadCatalog is cleared; for an unfinished online file the flag stays set, and the next
	 * catalog opening tries again.
	 */
	private void readCatalog() {
		if (!mOnlineFile || mDownloadComplete) {
			mReadCatalog = false;
			byte[] catalogxml = ReaderExLib.GetCatalogXML(FileHandle);
			if (catalogxml != null) {
				CatalogItem items = CatalogItem.fromXML(catalogxml);
				if (items != null) {
					getCatalogList(items, 0);
				}
			}
		}
	}

	/**
	 * The FileHandle extra carries a serialized CAJObject. Without it FileHandle stays 0,
	 * mPageCount keeps its default and no notes are loaded.
	 */
	private void getFileInfo() {
		getIntent().getIntExtra("FileHandle", 0);
		mCaj = (CAJObject) getIntent().getSerializableExtra("FileHandle");
		if (mCaj != null) {
			FileHandle = mCaj.getFileHandle();
			mPageCount = ReaderExLib.GetPageCount(FileHandle);
			mOnlineFile = getIntent().getBooleanExtra("IsOnline", false);
			mDownloadComplete = getIntent().getBooleanExtra("Complete", false);
			getNoteList();
		}
	}

	/**
	 * After a configuration change, refreshes the cached display size, rebuilds a visible toolbar
	 * at the new width and remeasures the pages.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged");
		Display d1 = getWindowManager().getDefaultDisplay();
		windowHeight = d1.getHeight();
		windowWidth = d1.getWidth();
		myview.relayoutToolbar();
		myview.recalcLayout();
	}

	/**
	 * Order: restore the saved brightness mode, stop the render thread and close the popups, save
	 * the notes, then drop the page views and clear the static handler.
	 */
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestory");
		if (mOldBrightness_Mode != -1) {
			startAutoBrightness(this);
		}
		myview.close();
		saveNoteList();
		myview.removeAllView();
		mHandler =  null;
		super.onDestroy();
	}

	/**
	 * Checks the same flag as onResume and onCreate, so the wake lock is released only when it was
	 * created.
	 */
	@Override
	protected void onPause() {
		if (MainView.mBlockIntoStandby) {
			mWakeLock.release();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (MainView.mBlockIntoStandby) {
			mWakeLock.acquire();
		}
		super.onResume();
	}

	/**
	 * Writes the current page, layout mode and reading time into the launching intent and returns
	 * it with RESULT_FIRST_USER. The duration is in whole minutes, rounded down: 150000 ms gives
	 * 2.
	 */
	protected void setResultData() {
		Intent intent = getIntent();
		intent.putExtra("LastReadPage", mCurPage);
		intent.putExtra("LastPageMode", this.layoutMode);
		long nStopTime = System.currentTimeMillis();
		int n = (int) ((nStopTime - mStartTime)/(1000*60));
		intent.putExtra("ReadDuration", n);
		setResult(RESULT_FIRST_USER, intent);
	}

	/**
	 * Dismisses both toolbar popups, sets the result and finishes.
	 */
	View.OnClickListener btn_back_ocl = new View.OnClickListener() {
		public void onClick(View arg0) {
			topToolbarPopupWindow.dismiss();
			bottomToolbarPopupWindow.dismiss();
			setResultData();
			finish();
		}
	};

	/**
	 * Switches only to continuous layout; the old page views are discarded and the view is
	 * remeasured with the new layout.
	 */
	View.OnClickListener btn_page_mode2_ocl = new View.OnClickListener() {
		public void onClick(View arg0) {
			if (layoutMode != PLM_CONTINUOUS) {
				layoutMode = PLM_CONTINUOUS;
				pageLayout = new ContinuousPageLayout();
				myview.removeAllView();
				myview.recalcLayout();
			}
		}
	};

	/**
	 * Toggles between single and continuous layout and updates the button icon. Going back to
	 * continuous saves mCurPage in mCurPageConvertBak and sets IsSingleToContinuous, so
	 * onSizeChanged turns to that page once the remeasured size arrives.
	 */
	View.OnClickListener btn_page_mode1_ocl = new View.OnClickListener() {
		public void onClick(View arg0) {
			ImageButton v = (ImageButton) arg0;
			if (layoutMode != PLM_SINGLE) {
				layoutMode = PLM_SINGLE;
				pageLayout = new SinglePageLayout();

				v.setImageResource(R.drawable.single_page);
			} else {
				layoutMode = PLM_CONTINUOUS;
				pageLayout = new ContinuousPageLayout();

				v.setImageResource(R.drawable.con_page);
				myview.mCurPageConvertBak = mCurPage;
				myview.IsSingleToContinuous = true;
			}
			myview.removeAllView();
			myview.recalcLayout();
		}
	};

	/**
	 * Toggles a bookmark on the current page: deletes the note at (0, 0) if there is one,
	 * otherwise adds one. Creating the page entry first keeps the lookup from running on null.
	 */
	View.OnClickListener btn_bookmark_ocl = new View.OnClickListener() {
		public void onClick(View arg0) {
			PageNoteObjects objects = getPageObjects(mCurPage, true);
			NoteObject obj = objects.getObject(0, 0);
			if (obj == null) {
				addBookmark();
			} else {
				deleteNote(obj);
			}
		}
	};

	/**
	 * Builds a two-tab popup on each press: the flattened catalog, and the note list sorted by
	 * page. Tapping an entry jumps to its page and point, using the catalog entry's x and y or the
	 * note's top-left corner.
	 */
	View.OnClickListener btn_catalog_ocl = new View.OnClickListener() {
		public void onClick(View arg0) {
			Context ctx = getApplicationContext();
			LayoutInflater factory = LayoutInflater.from(ctx);
			View v = factory.inflate(R.layout.catalogview, null);
			mTabHost = (TabHost) v.findViewById(R.id.tabhost);
			mTabHost.setup(); // 初始化TabHost容器

			View tabContent;
			View tabContent1;
			TextView tv;
			factory = LayoutInflater.from(getApplicationContext());
			tabContent = factory.inflate(R.layout.pagerender_tab, null);
			tv = (TextView) tabContent.findViewById(R.id.tabName);
			tv.setText(getText(R.string.text_catalog));
			tv.setTextColor(Color.BLACK);
			tabWidgetTextViewCatalog = tv;
			tabContent1 = factory.inflate(R.layout.pagerender_tab, null);
			tv = (TextView) tabContent1.findViewById(R.id.tabName);
			tv.setText(getText(R.string.text_note));
			tv.setTextColor(Color.WHITE);
			tabWidgetTextViewNote = tv;

			mTabHost.addTab(mTabHost.newTabSpec("tab_catalog")
					.setIndicator(tabContent).setContent(R.id.catalog));

			mTabHost.addTab(mTabHost.newTabSpec("tab_note")
					.setIndicator(tabContent1).setContent(R.id.note_list));

			ListView lv = (ListView) v.findViewById(R.id.catalog);
			if (mReadCatalog) {
				readCatalog();
			}
			lv.setAdapter(new CatalogListAdapter(getApplicationContext(),
					catalogElements));
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					CatalogElement elem = catalogElements.get(arg2);
					myview.TurnToPage(elem.Page, elem.x, elem.y);
				}
			});
			ListView lv1 = (ListView) v.findViewById(R.id.note_list);
			sortNoteList();
			lv1.setAdapter(new NoteListAdapter(getApplicationContext(),
					noteObjects));
			lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					NoteObject elem = noteObjects.get(arg2);
					Rect bounds = elem.bounds();
					myview.TurnToPage(elem.page, bounds.left, bounds.top);
				}
			});
			mTabHost.setCurrentTab(0);
			mTabHost.setOnTabChangedListener(pagerender_TabHost_tabListener);
			// The popup width is half the window, clamped to 400..500 px, so a width of 1080 gives
			// 500 and 720 gives 400; its height is the window height minus three toolbar heights.
			int[] iLoc2 = new int[2];
			arg0.getLocationOnScreen(iLoc2);
			int h = topToolbarPopupWindow.getHeight() ;
			int w = windowWidth / 2;
			if (w < 400) {
				w = 400;
			}
			if (w > 500) {
				w = 500;
			}
			
			PopupJar popWin = new PopupJar(getApplicationContext());
			factory = LayoutInflater.from(getApplicationContext());
			tabContent = factory.inflate(R.layout.pagerender_popup_view,
					null);
			LinearLayout ll = (LinearLayout) tabContent
					.findViewById(R.id.popup_in_view);
			ll.addView(v, w, windowHeight - h * 3);

			popWin.setRootView(tabContent);
			popWin.show(arg0, findViewById(R.id.render_parent));
		}
	};
	/**
	 * Shows the active tab with black text and the other with white.
	 */
	private TabHost.OnTabChangeListener pagerender_TabHost_tabListener = new TabHost.OnTabChangeListener() {
		public void onTabChanged(String tabId) {
			if (tabId.equals("tab_catalog")) {
				tabWidgetTextViewCatalog.setTextColor(Color.BLACK);
				tabWidgetTextViewNote.setTextColor(Color.WHITE);
			}
			if (tabId.equals("tab_note")) {
				tabWidgetTextViewCatalog.setTextColor(Color.WHITE);
				tabWidgetTextViewNote.setTextColor(Color.BLACK);
			}

		}
	};

	public void onTabChanged(String tabId) {

	}

	/**
	 * Opens a list of page numbers 1..mPageCount with the current page marked; picking one
	 * dismisses the popup and turns to that page's top-left.
	 */
	View.OnClickListener page_num_ocl = new View.OnClickListener() {
		public void onClick(View arg0) {
			ListView v = new ListView(getApplicationContext());

			String items[] = new String[mPageCount];
			for (int i = 0; i < mPageCount; i++) {
				items[i] = Integer.toString(i + 1);
			}
			ListViewArrayStringsAdapter adapter = new ListViewArrayStringsAdapter(
					getApplicationContext(), items, mPageCount);
			v.setAdapter(adapter);

			v.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					page_num_popup.dismiss();
					myview.TurnToPage(arg2 + 1, 0, 0);
				}
			});
			PopupJar popWin = new PopupJar(getApplicationContext());
			LayoutInflater factory = LayoutInflater
					.from(getApplicationContext());
			View tabContent = factory.inflate(R.layout.popup_view, null);
			LinearLayout ll = (LinearLayout) tabContent
					.findViewById(R.id.popup_in_view);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
					(int) getApplicationContext().getResources().getDimension(
							R.dimen.page_num_window_width),
					LinearLayout.LayoutParams.WRAP_CONTENT);
			v.setLayoutParams(p);
			ll.addView(v);

			// The first visible row is set back from the current page by the number of 40 ×
			// mScaleDensity px rows that fit in 40% of the screen height. Example: height 800 and
			// density 2 give 320 / 80 = 4, so page 10 selects position 6, which is page 7; near
			// the start the position is clamped to 0.
			Display d = getWindowManager().getDefaultDisplay();
			int listHeight = d.getHeight();
			int nPosition = mCurPage
					- (int) (listHeight * .4 / (MainView.mScaleDensity * 40));
			if (nPosition < 0) {
				nPosition = 0;
			}
			v.setSelection(nPosition);
			int n = v.getFirstVisiblePosition();
			v.getLastVisiblePosition();
			v.getChildAt(n);
			v.getSelectedView();

			// setSpecialItem takes the 0-based row of the current page.
			adapter.setSpecialItem(mCurPage - 1);
			adapter.notifyDataSetChanged();

			popWin.setRootView(tabContent);
			popWin.show(arg0, findViewById(R.id.render_parent));
			page_num_popup = popWin;
		}
	};
	View.OnClickListener btn_first_page_ocl = new View.OnClickListener() {
		public void onClick(View arg0) {
			firstPage();
		}
	};
	View.OnClickListener btn_next_page_ocl = new View.OnClickListener() {
		public void onClick(View arg0) {
			nextPage();
		}
	};
	View.OnClickListener btn_prev_page_ocl = new View.OnClickListener() {
		public void onClick(View arg0) {
			prevPage();
		}
	};
	View.OnClickListener btn_last_page_ocl = new View.OnClickListener() {
		public void onClick(View arg0) {
			lastPage();
		}
	};

	/**
	 * The page buttons and taps call these four; each does nothing at the document's edge, and -1,
	 * -1 asks TurnToPage for no target point.
	 */
	void firstPage() {
		if (mCurPage > 1) {
			myview.TurnToPage(1, -1, -1);
		}
	}

	void prevPage() {
		if (mCurPage - 1 >= 1) {
			myview.TurnToPage(mCurPage - 1, -1, -1);
		}
	}

	void nextPage() {
		if (mCurPage + 1 <= mPageCount) {
			myview.TurnToPage(mCurPage + 1, -1, -1);
		}
	}

	void lastPage() {
		if (mCurPage < mPageCount) {
			myview.TurnToPage(mPageCount, -1, -1);
		}
	}

	/**
	 * Example: mScale 1.2 at 240 dpi gives mScaleF 288.
	 */
	public void setScale(float scale) {
		mScale = scale;
		mScaleF = mScale * deviceDPI;
	}

	public float getScaleF() {
		return mScaleF;
	}

	/**
	 * Returns the page's own scaleF from pageRects, which can differ from the global mScaleF; a
	 * page outside 1..mPageCount gives 0.
	 */
	public float getScaleF(int page) {
		if (page >= 1 && page <= mPageCount) {
			PageBox box = pageRects.get(page - 1);
			return box.scaleF;
		} else {
			return 0.0f;
		}
	}

	/**
	 * Returns the page's zoom factor from pageRects, or 0 outside 1..mPageCount; render jobs read
	 * it again when they are dequeued.
	 */
	public float getPageScale(int page) {
		if (page >= 1 && page <= mPageCount) {
			PageBox box = pageRects.get(page - 1);
			return box.scale;
		} else {
			return 0.0f;
		}

	}

	/**
	 * Switches to numeric zoom in steps of 20%. zoomIn adds only while mScale is at most 600%,
	 * and zoomOut subtracts only while it is at least 25%.
	 */
	void zoomIn() {
		ScaleMode = SCALE_MODE.NUMBER;
		if (mScale <= 6.00f) {
			setScale(mScale + 0.20f);
			myview.recalcLayout();
		}
	}

	/**
	 * Like zoomIn, this switches to NUMBER even when the bound stops the step, and it remeasures
	 * only when the scale changed.
	 */
	void zoomOut() {
		ScaleMode = SCALE_MODE.NUMBER;
		if (mScale >= 0.25f) {
			setScale(mScale - 0.20f);
			myview.recalcLayout();
		}
	}

	/**
	 * Updates the counter only while the toolbar shows it; page_num is null otherwise.
	 */
	public void showPageNum() {
		if (page_num != null) {
			page_num.setText(mCurPage + "/" + mPageCount);
		}
	}

	public void showDocTitle() {
		if (doc_title != null ) {
			String name = getIntent().getExtras().getString("Name");
    		doc_title.setText(name);
		}
	}

	int getScrollY1() {
		return scrollView.getScrollY();
	}

	/**
	 * Largest vertical scroll: the content height minus the window height.
	 */
	int getScrollMaxY() {
		return myview.getMeasuredHeight() - windowHeight;
	}

	int getScrollMaxX() {
		return myview.getMeasuredWidth() - windowWidth;
	}

	int getScrollX1() {
		return horiScrollView.getScrollX();
	}

	/**
	 * Passes the same point to both scroll views; the vertical ScrollView moves only along y and
	 * the HorizontalScrollView only along x.
	 */
	void scrollTo1(int x, int y) {
		scrollView.smoothScrollTo(x, y);
		horiScrollView.smoothScrollTo(x, y);
	}

	/**
	 * Pixel shift added to every dirty rect in refreshNote and refreshRect.
	 */
	public int t_offset = 5;

	/**
	 * Holds one TiledView per visible page in cajViews, ordered by page, and owns the render
	 * queue, the bitmap cache and the thread that fills it. It also turns touches into text
	 * selection, note hits and shape drags, and shows the note popups.
	 */
	public class MyView extends FrameLayout implements GestureDetector.OnGestureListener {

		/**
		 * Rendered page bitmaps; the render thread adds to it, and the UI thread looks pages up
		 * and clears it.
		 */
		CacheQueue imageCache;

		private static final int REFRESH_VIEW = 0;
		private static final int CLEAR_IMAGE_CACHE = 1;

		public PageRender render;
		/**
		 * Reused list of layout objects for the visible pages, refilled on each layoutTiledView
		 * pass.
		 */
		List<LayoutObject> loa = new ArrayList<LayoutObject>();
		List<TiledView> cajViews = new ArrayList<TiledView>();
		private GestureDetector gestureScanner;

		/**
		 * Pending render jobs, guarded by _jobQueueLock and capped at 5, with priority 1 jobs at
		 * the front. curJob is the job being rendered, which the enqueue calls skip, so a page is
		 * not queued while it is being drawn.
		 */
		List<ImageCacheObject> imageQueue = new ArrayList<ImageCacheObject>();
		ImageCacheObject curJob;
		Lock _imageCacheLock = new ReentrantLock();
		Lock _jobQueueLock = new ReentrantLock();
		/**
		 * Serializes calls into ReaderExLib between the render thread and the UI thread's text
		 * lookups.
		 */
		Lock _readerexLock = new ReentrantLock();

		/**
		 * The single note popup that may be open; each new popup replaces it.
		 */
		PopupJar note_popup = null;
		/**
		 * Set by close to end the render thread's loop.
		 */
		public boolean stop_thread = false;
		/**
		 * This view's own monitors: a boxed 0 would be the cached Integer that every other boxed
		 * 0 shares, and a notify could wake another thread waiting on it instead.
		 */
		Object waitObj = new Object();
		Object waitObj1 = new Object();

		public MyView(android.content.Context context) {
			this(context, null);
		}

		public MyView(android.content.Context context,
				android.util.AttributeSet attrs) {
			this(context, attrs, android.R.attr.scrollViewStyle);
		}

		/**
		 * Builds one PageBox and one PageSize per page, so index page - 1 is valid in both lists
		 * afterwards. A page that is not yet available gets 60000 by 80000. A width that is 0,
		 * negative or above 600000 becomes 60000, and a height that is 0, negative or above 800000
		 * becomes 80000. These values stay until ReaderMessage reports the real size. The render
		 * thread starts last, because it reads pageSizes.
		 */
		public MyView(android.content.Context context,
				android.util.AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			render = (PageRender) context;
			imageCache = new CacheQueue(render);
			this.setLongClickable(true);
			gestureScanner = new GestureDetector(this);
			gestureScanner.setOnDoubleTapListener(doubleTapListener);
			for (int i = 0; i < mPageCount; i++) {
				PageBox box = new PageBox();
				pageRects.add(box);

				PageSize size = new PageSize();
				if (pageAvailable(i + 1,false)) {
					int[] pageSize = ReaderExLib.GetPageSize(FileHandle, i + 1);
					size.cx = pageSize[0];
					size.cy = pageSize[1];
					if (size.cx <= 0 || size.cx > 600000) {
						size.cx = 60000;
					}
					if (size.cy <= 0 || size.cy > 800000) {
						size.cy = 80000;
					}
				} else {
					size.cx = 60000;
					size.cy = 80000;
				}

				pageSizes.add(size);
			}
			MaxWidth();
			showPageNum();
			setBackgroundColor(android.graphics.Color.GRAY);
			jobThread.start();
		}

		public PageNoteObjects getPageObjects(int page, boolean create) {
			return render.getPageObjects(page, create);
		}

		/**
		 * Rebuilds a shown toolbar by hiding and showing it, since its popups were created at the
		 * old window width.
		 */
		public void relayoutToolbar() {
			if (toolbar_is_visible) {
				closeToolbar();
				showToolbar();
			}
		}

		/**
		 * Stops the render thread: sets stop_thread and wakes it, then wakes it again every 500 ms
		 * until it exits, because it may be busy rendering when the first notify arrives. After
		 * that it posts code 8, the CAJObject and the file path to MainView.mHandler.
		 */
		public void close() {
			if (note_popup != null) {
				note_popup.dismiss();
				note_popup = null;
			}
			closeToolbar();

			Log.d(TAG, "check job thread");
			stop_thread = true;
			synchronized (waitObj) {
				waitObj.notify();
			}
			while (jobThread.isAlive()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				synchronized (waitObj) {
					waitObj.notify();
				}
			}
			
			Message msg = MainView.mHandler.obtainMessage();
			msg.what = 8;
			msg.obj = PageRender.this.mCaj;
			
			Bundle data = new Bundle();
			data.putString("Path", PageRender.this.getIntent().getStringExtra("Path"));
			msg.setData(data);
		
			MainView.mHandler.sendMessage(msg);
			
			Log.d(TAG, "job thread is stop");
		}

		/**
		 * Loop of the render thread: take the next job, or wait on waitObj when there is none;
		 * render it; store a non-null bitmap in imageCache and post REFRESH_VIEW with its page to
		 * handler1, so that only that page's view is invalidated. stop_thread is checked again
		 * after taking a job and after rendering it, so the thread ends without caching the job if
		 * close has set it by then.
		 */
		Thread jobThread = new Thread() {
			public void run() {
				while (!stop_thread) {
					ImageCacheObject job = getNextJob();
					if (job == null) {
						synchronized (waitObj) {
							try {
								// Checked under the monitor: an enqueue's notify may have come
								// before this wait.
								if (imageQueue.isEmpty() && !stop_thread)
									waitObj.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						continue;
					}

					if (stop_thread)
						return;

					job.Image = MyView.this.getPageCGImage(job.Page, job.Scale);

					if (stop_thread)
						return;

					if (job.Image != null) {
						Log.d(TAG, "getPageCGImage " + job.Page + " true");
						_imageCacheLock.lock();
						imageCache.addObject(job);
						_imageCacheLock.unlock();
						Message msg = handler1.obtainMessage();
						msg.what = REFRESH_VIEW;
						msg.arg1 = job.Page;
						handler1.sendMessage(msg);
					} else {
						Log.d(TAG, "getPageCGImage " + job.Page + " false");
					}
				}
			}
		};

		/**
		 * Takes the first priority 1 job, otherwise the head of the queue, and removes it under
		 * _jobQueueLock. Its scale is reread from the page's PageBox at that moment, because the
		 * zoom may have changed since it was queued. curJob is cleared first and stays null when
		 * the queue is empty.
		 */
		public ImageCacheObject getNextJob() {
			ImageCacheObject job = null;
			curJob = null;
			_jobQueueLock.lock();
			for (int i = 0; i < imageQueue.size(); i++) {
				job = imageQueue.get(i);
				if (job.mPriority == 1) {
					job.Scale = getPageScale(job.Page);
					imageQueue.remove(i);
					curJob = job;
					break;
				} else {
					job = null;
				}
			}

			if (job == null && imageQueue.size() > 0) {
				job = imageQueue.get(0);
				job.Scale = getPageScale(job.Page);
				imageQueue.remove(0);
				curJob = job;
			}
			_jobQueueLock.unlock();

			return job;
		}

		/**
		 * Created on the thread that builds the view, so its messages run there; the render thread
		 * posts REFRESH_VIEW with a page in arg1, and CLEAR_IMAGE_CACHE after running out of
		 * memory.
		 */
		@SuppressLint("HandlerLeak")
		public final Handler handler1 = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				Log.d(TAG, "handle update Message=" + msg.what);

				if (msg.what == REFRESH_VIEW) {
					updateView(msg.arg1);
				}
				if (msg.what == CLEAR_IMAGE_CACHE) {
					clearImageCache();
				}
			}
		};

		/**
		 * Invalidates the whole TiledView that shows the page; page 0, or a page outside
		 * mTopPage..mLastPage, is ignored. Continuous mode finds the view by its top page.
		 */
		public void updateView(int page) {
			if (page == 0 || !pageInView(page))
				return;

			// 如果单页需要刷新，由于只有一个view显示单页，所以找到该view就刷新返回
			switch (layoutMode) {
			case PLM_CONTINUOUS:
				for (int i = 0; i < cajViews.size(); i++) {
					TiledView view = cajViews.get(i);
					LayoutObject obj = view.getTopPageObject();
					if (obj != null && obj.page == page) {
						Rect rect = new Rect(0, 0, view.getWidth(),
								view.getHeight());
						view.invalidate(rect);
						break;
					}
				}
				break;
			default: {
				TiledView view = cajViews.get(0);
				LayoutObject obj = view.getTopPageObject();
				if (obj != null && obj.page == page) {
					Rect rect = new Rect(0, 0, view.getWidth(),
							view.getHeight());
					view.invalidate(rect);
				}
			}
				break;
			}
		}

		/**
		 * Invalidates only dirtyRect of the page's view. Unlike updateView(int) it does not check
		 * visibility; refreshNote and refreshRect do that before calling.
		 */
		public void updateView(int page, Rect dirtyRect) {
			switch (layoutMode) {
			case PLM_CONTINUOUS:
				for (int i = 0; i < cajViews.size(); i++) {
					TiledView view = cajViews.get(i);
					LayoutObject obj = view.getTopPageObject();
					if (obj != null && obj.page == page) {
						view.invalidate(dirtyRect);
						break;
					}
				}
				break;
			default: {
				TiledView view = cajViews.get(0);
				LayoutObject obj = view.getTopPageObject();
				if (obj != null && obj.page == page) {
					view.invalidate(dirtyRect);
				}
			}
				break;
			}
		}

		/**
		 * Local files always count as available; for an online file the library decides page by
		 * page, and bound is passed through to it.
		 */
		private boolean pageAvailable(int page, boolean bound) {
			if (!mOnlineFile)
				return true;
			// 3 means the page is available
			if (ReaderExLib.PreparePage(FileHandle, page, bound) == 3) {
				return true;
			} else {
				return false;
			}
		}
		
		public int getDeviceDPI() {
			return deviceDPI;
		}

		/**
		 * Renders a whole page to a bitmap whose size in pixels is page units × scale × dpi /
		 * 7200. A page wider than 1500 px at that scale is rescaled to exactly 1500 px: at cx
		 * 60000, 240 dpi and scale 1 the width would be 2000, so scale becomes 18000 × 600 /
		 * (60000 × 240) = 0.75 and the width 1500. On OutOfMemoryError it returns null and asks
		 * handler1 to clear the cache.
		 */
		public Bitmap getPageCGImage(int page, float scale) {
			Bitmap bitmap = null;
			PageSize size = pageSizes.get(page - 1);

			int scaledWidth = (int) (size.cx * scale * getDeviceDPI() / 7200.0f);
			if (scaledWidth > 1500) {
				scale =  (float) (18000.0*600/ (size.cx * getDeviceDPI()));
				Log.d(TAG, "scale=" + scale);
			}
			try {

				_readerexLock.lock();
				PixmapObject pixmap = ReaderExLib.DrawPageSlice(FileHandle, page,
						0, 0, (int) (100 * scale), 0, 0, (int) (size.cx * scale
								* getDeviceDPI() / 7200),
						(int) (size.cy * scale * getDeviceDPI() / 7200), 0, 0,
						getDeviceDPI());
				if (pixmap != null) {
					bitmap = pixmap.getBitmap();
				}
			} catch (OutOfMemoryError e) {
				Log.d(TAG, "OutOfMemoryError");
				Message msg = handler1.obtainMessage();
				msg.what = CLEAR_IMAGE_CACHE;
				handler1.sendMessage(msg);
			}
			_readerexLock.unlock();

			return bitmap;
		}

		/**
		 * Queues one page without locking; only the range version calls it, and it holds
		 * _jobQueueLock. A page being rendered is skipped. A page already queued gets the new
		 * scale and priority and, for priority 1, moves to the front. A new priority 1 job goes
		 * first and any other job goes last. Past 5 jobs the sixth slot is dropped, so a
		 * low-priority job added to a full queue is the one removed.
		 */
		private void addToGetPageImageQueue1(int page, float scale, int priority) {

			if (curJob == null || curJob.Page != page) {
				ImageCacheObject value;
				for (int i = 0; i < imageQueue.size(); i++) {
					value = imageQueue.get(i);
					if (value != null && value.Page == page) {
						value.Scale = scale;
						value.mPriority = priority;
						if (priority == 1 && i != 0) {
							imageQueue.remove(i);
							imageQueue.add(0, value);
						}
						return;
					}
				}
				value = new ImageCacheObject();
				value.Scale = scale;
				value.Page = page;
				value.mPriority = priority;
				if (priority == 1) {
					imageQueue.add(0, value);
				} else {
					imageQueue.add(value);
				}
				if (imageQueue.size() > 5) {
					imageQueue.remove(5);
				}

			}

		}
		
		/**
		 * Clamps both ends to 1..mPageCount, queues each page in the range that has no cached
		 * bitmap and is available, then wakes the render thread. A descending range is walked
		 * downward. An ascending priority 1 range is walked from its end because each job is
		 * pushed to the front, which leaves the first page first: 3..5 inserts 5, 4, 3 and yields
		 * 3, 4, 5.
		 */
		public void addToGetPageImageQueue(int startpage,int endpage,int priority) {
			
			if (startpage < 1)
				startpage=1;
			if (startpage > mPageCount)
				startpage = mPageCount;
			
			if (endpage < 1)
				endpage = 1;
			if (endpage > mPageCount)
				endpage = mPageCount;
			
			_jobQueueLock.lock();
			if (startpage>endpage) {
				for(int i=startpage;i>=endpage;i--){
					ImageCacheObject value = imageCache.objectForPage(i);
					if ( value == null && pageAvailable(i,true)) {
						addToGetPageImageQueue1(i, getPageScale(i),priority);
					}
				}
			}
			else if (priority==1) {
				for(int i=endpage;i>=startpage;i--){
					ImageCacheObject value = imageCache.objectForPage(i);
					if ( value == null && pageAvailable(i,true)) {
						addToGetPageImageQueue1(i, getPageScale(i),priority);
					}
				}
			} else {
				for(int i=startpage;i<=endpage;i++){
					ImageCacheObject value = imageCache.objectForPage(i);
					if ( value == null && pageAvailable(i,true)) {
						addToGetPageImageQueue1(i, getPageScale(i),priority);
					}
				}
			}
			synchronized (waitObj) {
				waitObj.notify();
			}
			_jobQueueLock.unlock();   
		}

		/**
		 * Returns whatever bitmap is cached for the page, even one rendered at another scale, so
		 * something shows at once. A missing bitmap, or one whose scale differs by more than 0.15,
		 * queues a new render. Pages outside 1..mPageCount give null.
		 */
		public Bitmap getPageImage(int page, float scale, int priority) {
			if (page < 1 || page > mPageCount)
				return null;
			Bitmap image = null;
			ImageCacheObject value = imageCache.objectForPage(page);

			if (value != null) {

				image = value.Image;
				if (Math.abs(scale - value.Scale) > .15) {
					// With a float scale this resolves to the single-page overload, not the range
					// one.
					addToGetPageImageQueue(page, scale, priority);
				}
			} else {
				addToGetPageImageQueue(page, scale, priority);
			}

			return image;
		}

		/**
		 * Runs on the UI thread after an OutOfMemoryError and passes the visible range to
		 * CacheQueue.clear under _imageCacheLock.
		 */
		private void clearImageCache() {
			_imageCacheLock.lock();
			imageCache.clear(mTopPage, mLastPage);
			_imageCacheLock.unlock();
		}

		/**
		 * Like addToGetPageImageQueue1, but it takes the lock itself, skips pages that are not yet
		 * available, and wakes the render thread only when it added a new job.
		 */
		private void addToGetPageImageQueue(int page, float scale, int priority) {
			if ( !pageAvailable(page,true) ) {
				return;
			}

			_jobQueueLock.lock();

			if (curJob == null || curJob.Page != page) {
				ImageCacheObject value;
				for (int i = 0; i < imageQueue.size(); i++) {
					value = imageQueue.get(i);
					if (value != null && value.Page == page) {
						value.Scale = scale;
						value.mPriority = priority;
						if (priority == 1 && i != 0) {
							imageQueue.remove(i);
							imageQueue.add(0, value);
						}
						_jobQueueLock.unlock();
						return;
					}
				}
				Log.d(TAG, "addToGetPageImageQueue page=" + page + ",scale="
						+ scale);
				value = new ImageCacheObject();
				value.Scale = scale;
				value.Page = page;
				value.mPriority = priority;
				if (priority == 1) {
					imageQueue.add(0, value);
				} else {
					imageQueue.add(value);
				}
				if (imageQueue.size() > 5) {
					imageQueue.remove(5);
				}

				synchronized (waitObj) {
					waitObj.notify();
				}
			}

			_jobQueueLock.unlock();
		}

		/**
		 * In single mode, the view sliding out during a page turn; it stays a child until its
		 * animation ends, and a turn that starts before then removes it at once.
		 */
		TiledView oldView;

		protected void onLayout(boolean changed, int l, int t, int r, int b) {

			Log.d(TAG, "onLayout");

		}

		/**
		 * A target point other than -1 is turned from page units into pixels with the page's
		 * scaleF before pageLayout positions the page. In single mode with a view shown, the
		 * current view is taken out of cajViews and curViews is reset, so that the view at index 0
		 * after turnToPage holds the new page. The two views then slide over 1000 ms: a forward
		 * turn moves the old view left and brings the new one in from the right, and a backward
		 * turn does the reverse. Each distance is at least this view's width.
		 */
		public void TurnToPage(int page, int x, int y) {
			if (x != -1) {
				x = (int) (PageLayout.mulDiv(x, getScaleF(page), 7200));
				y = (int) (PageLayout.mulDiv(y, getScaleF(page), 7200));
			}
			if (layoutMode == PLM_SINGLE && cajViews.size() > 0) {
				if (oldView != null) {
					removeView(oldView);
					oldView = null;
				}
				oldView = cajViews.get(0);
				int oldPage = oldView.getTopPage();
				cajViews.remove(0);
				curViews = 0;
				pageLayout.turnToPage(render, page, x, y);
				TiledView newView = cajViews.get(0);
				int newPage = newView.getTopPage();
				int w1 = oldView.getTopPageObject().width;
				int w2 = newView.getTopPageObject().width;
				if (w1 < getMeasuredWidth()) {
					w1 = getMeasuredWidth();
				}
				if (w2 < getMeasuredWidth()) {
					w2 = getMeasuredWidth();
				}
				if (newPage > oldPage) {
					Animation a1 = new MyTranslateAnimation(0, -w1, 0, 0, null);
					a1.setDuration(1000);
					a1.setInterpolator(new LinearInterpolator());
					Animation a2 = new MyTranslateAnimation(w2, 0, 0, 0, oldView);
					a2.setDuration(1000);
					a2.setInterpolator(new LinearInterpolator());
					oldView.startAnimation(a1);
					a2.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation arg0) {
							removeView(oldView);
							oldView = null;
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationStart(Animation animation) {
						}
					});
					newView.startAnimation(a2);
				} else {
					Animation a1 = new TranslateAnimation(0, w1, 0, 0);
					a1.setDuration(1000);
					a1.setInterpolator(new LinearInterpolator());
					Animation a2 = new TranslateAnimation(-w2, 0, 0, 0);
					a2.setDuration(1000);
					a2.setInterpolator(new LinearInterpolator());
					oldView.startAnimation(a1);
					a2.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation arg0) {
							removeView(oldView);
							oldView = null;
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationStart(Animation animation) {
						}
					});
					newView.startAnimation(a2);
				}
			} else {
				pageLayout.turnToPage(render, page, x, y);
			}

			showPageNum();

		}

		public boolean IsSingleToContinuous = false;
		public boolean mIsSizeChanged = false;
		public int mCurPageConvertBak = 0;
		public int mSizeChangeBak = 0;
		/**
		 * Every scroll change reassigns views to the newly visible pages.
		 */
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			layoutTiledView();

		}

		/**
		 * At the first size change the layout exists, so the last-read page is restored here,
		 * once. After a switch from single to continuous it also turns back to the page saved by
		 * btn_page_mode1_ocl.
		 */
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);

			if ( mLastReadPage != 0 ) {
				pageLayout.turnToPage(render, mLastReadPage, -1, -1);
				mLastReadPage = 0;
			} 
			layoutTiledView();

			if (IsSingleToContinuous) {
				IsSingleToContinuous = false;
				TurnToPage(mCurPageConvertBak, 0, 0);
			}
		}

		private int oldWidthSize = 0, oldHeightSize = 0;

		/**
		 * Asks pageLayout for the total content size and measures to at least the window size. If
		 * the size did not change, onSizeChanged will not fire, so the views are reassigned here.
		 * When the height changes while scrolled, the offset keeps its proportion (500 of 2000
		 * becomes 1000 of 4000), and x scales by the width ratio.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);

			int oldPosY = getScrollY1();
			int oldPosX = getScrollX1();

			pageLayout.layoutPages(render);

			if (pageLayout.szTotal.width < windowWidth) {
				widthSize = windowWidth;
			} else {
				widthSize = pageLayout.szTotal.width;
			}
			if (pageLayout.szTotal.height < windowHeight) {
				heightSize = windowHeight;
			} else {
				heightSize = pageLayout.szTotal.height;
			}

			Log.d(TAG, "onMeasure " + widthSize + ","
					+ heightSize + ", scale " + mScale);
			setMeasuredDimension(widthSize, heightSize);
			if (oldWidthSize == widthSize && oldHeightSize == heightSize) {
				layoutTiledView();
			}
			if (oldPosY != 0 && heightSize != oldHeightSize) {
				double d1 = (double) oldPosY / (double) oldHeightSize;
				long ly = (long) (heightSize * d1);
				int y = (int) ly;
				int x = oldPosX * widthSize / oldWidthSize;
				setContentOffset(x, y);
			}
			oldWidthSize = widthSize;
			oldHeightSize = heightSize;
		}
		
		/**
		 * Visible range from the previous layoutTiledView pass; the top starts very large, so the
		 * first pass also prefetches above the view.
		 */
		private int mOldTopPage = 1000000;
		private int mOldLastPage = 0;
		
		/**
		 * Finds the visible pages for the current scroll, queues their bitmaps at priority 1 and
		 * gives each page a TiledView, reusing any view whose page and scale already match. Single
		 * mode reuses cajViews[0]. In continuous mode, if the first view shows an earlier page
		 * than needed, views rotate from the front to the back and are cleared until the front
		 * matches. If it shows a later page, views for the new earlier pages are inserted at the
		 * front. The rest are then filled in order, and views past curViews are hidden. When the
		 * range has grown at either end, two more pages beyond it are queued at priority 0: a top
		 * moving from 5 to 4 queues 3 and 2.
		 */
		protected void layoutTiledView() {
			int y = getScrollY1();   
			pageLayout.calcViewPage(render, y, y); 
			
			addToGetPageImageQueue(mTopPage, mLastPage, 1);
			
			showPageNum();

			loa.clear();
			pageLayout.getViewPages(render, null, loa);

			if (layoutMode == PLM_SINGLE) {
				if (loa.size() == 1) {
					LayoutObject obj = loa.get(0);
					TiledView view;
					if (cajViews.size() > 0) {
						view = cajViews.get(0);
					} else {
						view = getView();
					}
					LayoutObject obj1 = view.getTopPageObject();
					if( obj1 != null) {
						Log.d(TAG, "obj1.scale=" + obj1.scale + ",obj.scale="
							+ obj.scale);
					}
					if (obj1 == null || obj1.page != obj.page
							|| obj1.scale != obj.scale) {
						view.setViewPages(obj, null);
						view.layoutView(obj.ptViewOrg1.x, obj.ptViewOrg1.y,
								obj.ptViewOrg1.x + obj.width, obj.ptViewOrg1.y
										+ obj.height);
					}
				}
			} else {
				curViews = 0;

				LayoutObject obj = loa.get(0);
				if (cajViews.size() > 0) {
					TiledView view = cajViews.get(0);
					TiledView view1;
					LayoutObject obj1 = view.getTopPageObject();

					if (obj1.page < obj.page) {
						int n = 0;
						// Rotates at most once through the list: n counts the moved views, so a
						// list with no match stops after size steps.
						while (cajViews.size() > n) {
							view1 = cajViews.get(0);
							obj1 = view1.getTopPageObject();
							if (obj1 != null && obj1.page == obj.page) {
								break;
							}
							view1.setViewPages(null, null);
							
							cajViews.add(view1);
							cajViews.remove(0);
							n++;
						}

						for (int i = 0; i < loa.size(); i++) {
							view1 = getView();
							obj = loa.get(i);
							obj1 = view1.getTopPageObject();
							if (obj1 == null || obj1.page != obj.page
									|| obj1.scale != obj.scale) {
								view1.setViewPages(obj, null);
								view1.layoutView(obj.ptViewOrg1.x,
										obj.ptViewOrg1.y, obj.ptViewOrg1.x
												+ obj.width, obj.ptViewOrg1.y
												+ obj.height);
							}
						}
					} else if (obj1.page > obj.page) {
						for (int i = 0; i < loa.size(); i++) {
							LayoutObject obj2 = loa.get(i);

							// Only pages before the old first view need new views; they take
							// unused views from the back and go in ahead of it, and curViews
							// counts them so the fill loop below starts after them.
							if (obj1.page > obj2.page) {
								view1 = getUnusedView();

								view1.setViewPages(obj2, null);
								view1.layoutView(obj2.ptViewOrg1.x,
										obj2.ptViewOrg1.y, obj2.ptViewOrg1.x
												+ obj2.width, obj2.ptViewOrg1.y
												+ obj2.height);
								cajViews.add(curViews, view1);
								curViews++;
							} else if (obj1.page == obj2.page) {
								break;
							}
						}

						for (int i = curViews; i < loa.size(); i++) {
							view1 = getView();
							LayoutObject obj2 = loa.get(i);
							obj1 = view1.getTopPageObject();
							if (obj1 == null || obj1.page != obj2.page
									|| obj1.scale != obj2.scale) {
								view1.setViewPages(obj2, null);
								view1.layoutView(obj2.ptViewOrg1.x,
										obj2.ptViewOrg1.y, obj2.ptViewOrg1.x
												+ obj2.width, obj2.ptViewOrg1.y
												+ obj2.height);
							}
						}
					} else {
						for (int i = 0; i < loa.size(); i++) {
							view1 = getView();
							LayoutObject obj2 = loa.get(i);
							obj1 = view1.getTopPageObject();
							if (obj1 == null || obj1.page != obj2.page
									|| obj1.scale != obj2.scale) {
								view1.setViewPages(obj2, null);
								view1.layoutView(obj2.ptViewOrg1.x,
										obj2.ptViewOrg1.y, obj2.ptViewOrg1.x
												+ obj2.width, obj2.ptViewOrg1.y
												+ obj2.height);
							}
						}
					}
				} else {

					for (int i = 0; i < loa.size(); i++) {
						TiledView view = getView();
						LayoutObject obj2 = loa.get(i);
						LayoutObject obj1 = view.getTopPageObject();
						if (obj1 == null || obj1.page != obj2.page
								|| obj1.scale != obj2.scale) {
							view.setViewPages(obj2, null);
							view.layoutView(obj2.ptViewOrg1.x,
									obj2.ptViewOrg1.y, obj2.ptViewOrg1.x
											+ obj2.width, obj2.ptViewOrg1.y
											+ obj2.height);
						}
					}

				}
				removeUnusedView();
			}
			if ( mTopPage < mOldTopPage) {
				addToGetPageImageQueue(mTopPage - 1, mTopPage - 2,0);
			}
			if ( mLastPage > mOldLastPage) {
				addToGetPageImageQueue(mLastPage+1,mLastPage+2,0);
			}
			mOldTopPage = mTopPage;
			mOldLastPage = mLastPage;

		}

		/**
		 * Takes the last view with no page, searching from the end down to index 1, or creates and
		 * attaches a new one; index 0 is never taken.
		 */
		private TiledView getUnusedView() {
			TiledView view;
			for (int i = cajViews.size() - 1; i > 0; i--) {
				view = cajViews.get(i);
				if (view.getTopPageObject() == null) {
					cajViews.remove(i);
					return view;
				}
			}

			view = new TiledView(getApplicationContext(), this);
			addView(view);
			return view;
		}

		/**
		 * Closes and detaches every page view; called when the layout mode changes and on destroy.
		 */
		private void removeAllView() {
			TiledView view;
			for (int i = 0; i < cajViews.size(); i++) {
				view = cajViews.get(i);
				view.close();
				removeView(view);
			}
			cajViews.clear();
		}

		/**
		 * Hides and empties the views past curViews but keeps them in cajViews, so getView and
		 * getUnusedView can reuse them.
		 */
		private void removeUnusedView() {
			TiledView view;
			for (int i = curViews; i < cajViews.size(); i++) {
				view = cajViews.get(i);
				view.setVisibility(INVISIBLE);
				view.close();
				view.setViewPages(null, null);				
			}
		}

		/**
		 * Number of cajViews entries handed out in the current layoutTiledView pass.
		 */
		int curViews;

		/**
		 * Returns the next view by position and shows it, or creates one when the list is used up;
		 * the caller still checks whether its page matches.
		 */
		private TiledView getView() {
			if (cajViews.size() > curViews) {
				curViews++;
				TiledView view = cajViews.get(curViews - 1);
				view.setVisibility(VISIBLE);
				return view;
			} else {
				curViews++;
				TiledView view = new TiledView(getApplicationContext(), this);
				cajViews.add(view);
				addView(view);
				return view;
			}
		}

		/**
		 * Finds the largest page width and height and their root mean squares. Sizes are divided
		 * by 100 before squaring to keep the sums small: widths 60000 and 80000 give (360000 +
		 * 640000) / 2 = 500000, whose root 707.1 times 100 makes 70710.
		 */
		private void MaxWidth() {
			mMaxPageWidth = 0;
			mMaxPageHeight = 0;

			double w1 = 0.0;
			double h1 = 0.0;
			for (int i = 0; i < pageSizes.size(); i++) {
				int cx = pageSizes.get(i).cx;
				int cy = pageSizes.get(i).cy;
				w1 += (cx/100.0) * (cx/100.0);
				h1 += (cy/100.0) * (cy/100.0);
				if (mMaxPageWidth < cx) {
					mMaxPageWidth = cx;
				}
				if (mMaxPageHeight < cy) {
					mMaxPageHeight = cy;
				}
			}
			mRMSPageWidth = (int) (Math.sqrt(w1 / pageSizes.size()) * 100);
			mRMSPageHeight = (int) (Math.sqrt(h1 / pageSizes.size()) * 100);
		}

		public void recalcLayout() {
			requestLayout();
		}

		/**
		 * Tests only the visible pages against their boxes in content pixels; 0 means no page was
		 * hit.
		 */
		private int pageHitTest(int x, int y) {
			for (int i = mTopPage; i <= mLastPage; i++) {
				PageBox box = pageRects.get(i-1);
				if (box.contains(x, y)) {
					return i;
				}
			}
			return 0;
		}

		/**
		 * Fetches a page's text once and keeps it until a different page is pressed; a null answer
		 * becomes an empty PageTextObject, so the page is not asked again. The point goes from
		 * page pixels to page units with the page's scaleF before the hit test.
		 */
		private TextLineObject pageTextLineHitTest(int page, int x, int y) {
			if (curPageText == null || curPageText.page != page) {
				_readerexLock.lock();
				curPageText = ReaderExLib.GetTexInfo(FileHandle, page);
				_readerexLock.unlock();
				if (curPageText == null)
					curPageText = new PageTextObject(page);
			}

			return curPageText.hitTest((int) PageLayout.mulDiv(x, 7200, getScaleF(page)),
					(int) PageLayout.mulDiv(y, 7200, getScaleF(page)));
		}

		/**
		 * Drops the selection before repainting its area, so the repaint draws the page without
		 * it, and ends any anchor drag.
		 */
		private void clearTextSelect() {
			if (selectedTextObject != null) {
				SelectedTextObject obj = selectedTextObject;
				selectedTextObject = null;
				refreshNote(obj);
				inSelectedAnchor = -1;
			}
		}

		/**
		 * Dismissing a popup during an anchor drag also drops the selection; note_popup is cleared
		 * either way.
		 */
		PopupWindow.OnDismissListener note_popup_dismissListener = new PopupWindow.OnDismissListener() {

			public void onDismiss() {
				Log.d(TAG, "onDismiss");
				if (inSelectedAnchor != -1) {
					clearTextSelect();
				}
				note_popup = null;
			}
		};

		/**
		 * Opens the editor for curHitObject, anchored at its bounds on screen: page pixels are
		 * shifted by the page's content origin, less the scroll offset, plus the window top. Color
		 * changes are held in warna and applied, together with the text, only when Done is
		 * pressed.
		 */
		private void editNote() {
			PageBox box = pageRects.get(curHitObject.page - 1);
			Rect anchorRect = NoteObject.PointtoDP(curHitObject.bounds(),
					getScaleF(curHitObject.page));

			anchorRect.offset(-getScrollX1() + box.contentLeft(),
					-getScrollY1() + box.contentTop() + getWindowTop());
			note_edit = LayoutInflater.from(getApplicationContext()).inflate(
					R.layout.note_edit, null);
			EditText textView = (EditText) note_edit
					.findViewById(R.id.editText1);
			textView.setText(curHitObject.desc);
			Button btn_done = (Button) note_edit.findViewById(R.id.btn_done);
			btn_done.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {
					EditText textView = (EditText) note_edit
							.findViewById(R.id.editText1);
					curHitObject.desc = textView.getText().toString();
					curHitObject.color = warna;
					note_popup.dismiss();
					modifyNote(curHitObject);

				}
			});
			warna = curHitObject.color;
			// text color is the inverse of the note background
			int v_color = 0xFF000000 | (~warna & 0x00FFFFFF);
			// For yellow, 0xFFFFFF00, the text color is 0xFF0000FF, blue.
			textView.setTextColor(v_color);

			Button btn_set_color = (Button) note_edit
					.findViewById(R.id.btn_set_color);
			btn_set_color.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {
					AmbilWarnaDialog dialog = new AmbilWarnaDialog(
							render, warna,
							new AmbilWarnaDialog.OnAmbilWarnaListener() {
								@Override
								public void onOk(AmbilWarnaDialog dialog,
										int color) {
									warna = color;
									popup_layout2.setBackgroundColor(warna);

									EditText textView = (EditText) note_edit
											.findViewById(R.id.editText1);
									int v_color = 0xFF000000 | (~warna & 0x00FFFFFF);
									textView.setTextColor(v_color);
								}

								@Override
								public void onCancel(AmbilWarnaDialog dialog) {

								}
							});
					dialog.show();
				}
			});
			note_popup = new PopupJar(getApplicationContext());
			View tabContent = LayoutInflater.from(
					getApplicationContext()).inflate(R.layout.popup_view, null);
			popup_layout2 = (LinearLayout) tabContent
					.findViewById(R.id.popup_in_view);
			popup_layout2.setBackgroundColor(warna);
			popup_layout2.addView(note_edit, 300, 200);
			note_popup.setRootView(tabContent);
			note_popup.setOnDismissListener(note_popup_dismissListener);
			// Resizes the popup for the soft keyboard so the text field stays reachable.
			note_popup.mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			note_popup.show(render.findViewById(R.id.render_parent), anchorRect);
		}

		private void closeNoteToolbar() {
			if (note_popup != null) {
				note_popup.dismiss();
				note_popup = null;
			}
		}

		/**
		 * Acts on the text selection. Highlight, underline and strike-through create notes of
		 * types 1, 3 and 2 through addNoteObject, which uses up the selection; copy puts the
		 * selected text on the clipboard and keeps the selection.
		 */
		OnClickListener note_toolbar_clicklistener = new OnClickListener() {
			public void onClick(View view) {
				Log.d(TAG, "note_toolbar_clicklistener " + view.getId());
				switch (view.getId()) {
				case R.id.btn_highlight: { 
					addNoteObject(1);
				}
					break;
				case R.id.btn_underline:
					addNoteObject(3);
					break;
				case R.id.btn_strikethrough:
					addNoteObject(2);
					break;
				case R.id.btn_copy:
					ClipboardManager ClipMan = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipMan.setText(selectedTextObject.desc);
					break;
				default:
					break;
				}
				closeNoteToolbar();
			}
		};
		/**
		 * Closes the toolbar, then acts on curHitObject: delete it, copy its text, open the
		 * editor, or recolor it through a color dialog.
		 */
		OnClickListener note_toolbar1_clicklistener = new OnClickListener() {
			public void onClick(View view) {
				Log.d(TAG, "note_toolbar1_clicklistener " + view.getId());
				closeNoteToolbar();
				switch (view.getId()) {
				case R.id.btn_delete:
					deleteNote(curHitObject);
					curHitObject = null;
					break;
				case R.id.btn_copytext:
					ClipboardManager ClipMan = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipMan.setText(curHitObject.desc);
					break;
				case R.id.btn_edit:
					editNote();
					break;
				case R.id.btn_color:
					AmbilWarnaDialog dialog = new AmbilWarnaDialog(render,
							curHitObject.color, new AmbilWarnaDialog.OnAmbilWarnaListener() {
								@Override
								public void onOk(AmbilWarnaDialog dialog,
										int color) {
									curHitObject.color = color;
									modifyNote(curHitObject);
								}

								@Override
								public void onCancel(AmbilWarnaDialog dialog) {

								}
							});
					dialog.show();
					break;
				default:
					break;
				}
			}
		};
		/**
		 * Acts at the last long press: arm a text selection that starts with the next ACTION_DOWN,
		 * add an annotation and open its editor, or add a line, rectangle or ellipse shape of type
		 * 4, 9 or 10.
		 */
		OnClickListener note_toolbar2_clicklistener = new OnClickListener() {
			public void onClick(View view) {
				Log.d(TAG, "note_toolbar2_clicklistener " + view.getId()+((Button)view).getText());
				closeNoteToolbar();
				switch (view.getId()) {
				case R.id.btn_select_text:
					beginTextSelect = true;
					break;
				case R.id.btn_add_annotation:
					addAnnotation(curHitPage, lastLongPressX, lastLongPressY);
					editNote();
					break;
				case R.id.btn_add_line:
					addSelectableNote(
							curHitPage,
							lastLongPressX,
							lastLongPressY,
							4,
							getApplicationContext().getResources().getString(R.string.text_line));
					break;
				case R.id.btn_add_rectangle:
					addSelectableNote(
							curHitPage,
							lastLongPressX,
							lastLongPressY,
							9,
							getApplicationContext().getResources().getString(R.string.text_rectangle));
					break;
				case R.id.btn_add_ellipse:
					addSelectableNote(
							curHitPage,
							lastLongPressX,
							lastLongPressY,
							10,
							getApplicationContext().getResources().getString(R.string.text_ellipse));
					break;					
				default:
					break;
				}
			}
		};

		/**
		 * Wires the buttons of the text-selection toolbar; the next two methods do the same for
		 * the note toolbar and the add-note toolbar.
		 */
		private void setupNoteToolbar(View contentView) {
			ImageButton v = (ImageButton) contentView.findViewById(R.id.btn_highlight);
			v.setOnClickListener(note_toolbar_clicklistener);
			v = (ImageButton) contentView.findViewById(R.id.btn_underline);
			v.setOnClickListener(note_toolbar_clicklistener);
			v = (ImageButton) contentView.findViewById(R.id.btn_strikethrough);
			v.setOnClickListener(note_toolbar_clicklistener);
			v = (ImageButton) contentView.findViewById(R.id.btn_copy);
			v.setOnClickListener(note_toolbar_clicklistener);
		}

		private void setupNoteToolbar1(View contentView) {
			Button v = (Button) contentView.findViewById(R.id.btn_delete);
			v.setOnClickListener(note_toolbar1_clicklistener);
			v = (Button) contentView.findViewById(R.id.btn_edit);
			v.setOnClickListener(note_toolbar1_clicklistener);
			v = (Button) contentView.findViewById(R.id.btn_color);
			v.setOnClickListener(note_toolbar1_clicklistener);
			v = (Button) contentView.findViewById(R.id.btn_copytext);
			v.setOnClickListener(note_toolbar1_clicklistener);
		}

		
		private void setupNoteToolbar2(View contentView) {
			Button v = (Button) contentView.findViewById(R.id.btn_select_text);
			v.setOnClickListener(note_toolbar2_clicklistener);
			v = (Button) contentView.findViewById(R.id.btn_add_annotation);
			v.setOnClickListener(note_toolbar2_clicklistener);
			v = (Button) contentView.findViewById(R.id.btn_add_line);
			v.setOnClickListener(note_toolbar2_clicklistener);
			v = (Button) contentView.findViewById(R.id.btn_add_rectangle);
			v.setOnClickListener(note_toolbar2_clicklistener);
			v = (Button) contentView.findViewById(R.id.btn_add_ellipse);
			v.setOnClickListener(note_toolbar2_clicklistener);
		}
		
		/**
		 * Converts the page-pixel point to page units and asks the page's notes; a page without
		 * notes gives null.
		 */
		private NoteObject noteHitTest(int page, int x, int y) {
			PageNoteObjects objects = getPageObjects(page, false);
			if (objects != null) {
				return objects.hitTest(NoteObject.DPtoPoint(new Point(x, y),
						getScaleF(page)));
			} else {
				return null;
			}
		}

		PopupWindow.OnDismissListener text_note_popup_dismissListener = new PopupWindow.OnDismissListener() {

			public void onDismiss() {
				Log.d(TAG, "text_note_popup_dismissListener");
				if (inSelectedAnchor != -1) {
					clearTextSelect();
				}
				note_popup = null;
			}
		};
		private View note_edit;
		private LinearLayout popup_layout2;
		/**
		 * Color being edited in editNote; the color dialog updates it, and Done copies it into the
		 * note.
		 */
		private int warna=Color.YELLOW;

		/**
		 * If a note lies under the point, makes it curHitObject and shows its delete, edit, color
		 * and copy toolbar anchored at the note's screen bounds.
		 */
		private boolean pressInNoteObject(int page, int x, int y, PageBox box) {
			NoteObject obj = this.noteHitTest(page, x, y);
			if (obj != null) {
				closeNoteToolbar();
				curHitObject = obj;
				Rect anchorRect = NoteObject.PointtoDP(obj.bounds(),
						getScaleF(page));
				anchorRect.offset(-getScrollX1() + box.contentLeft(),
						-getScrollY1() + box.contentTop() + getWindowTop());

				View note_toolbar_view = LayoutInflater.from(
						getApplicationContext()).inflate(
						R.layout.note_toolbar1, null);
				setupNoteToolbar1(note_toolbar_view);

				note_popup = new PopupJar(getApplicationContext());
				View tabContent = LayoutInflater.from(
						getApplicationContext()).inflate(R.layout.popup_view,
						null);
				LinearLayout ll = (LinearLayout) tabContent
						.findViewById(R.id.popup_in_view);
				ll.setBackgroundColor(Color.argb(255, 128, 128, 128));
				ll.addView(note_toolbar_view);
				note_popup.setRootView(tabContent);
				note_popup.setOnDismissListener(note_popup_dismissListener);
				note_popup.show(render.findViewById(R.id.render_parent),
						anchorRect);
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Which end of the selection is being dragged: 0 or 1 from anchorHitTest, or -1 when none.
		 */
		int inSelectedAnchor = -1;

		private boolean hitInSelectedTextAnchor(int page, int x, int y,
				PageBox box) {
			if (selectedTextObject != null && selectedTextObject.page == page) {
				int i = selectedTextObject.anchorHitTest(x, y, getScaleF(page));
				if (i != -1) {
					inSelectedAnchor = i;
					return true;
				}
			}
			return false;
		}

		/**
		 * Shows the selection toolbar with a 20 px margin above and below the selection. The popup
		 * is neither focusable nor outside-touchable, so touches outside it still reach the page
		 * and the ends can be dragged while it is shown.
		 */
		private void showTextNoteToolbar(PageBox box) {
			Rect anchorRect = NoteObject.PointtoDP(
					selectedTextObject.bounds(), box.scaleF);
			anchorRect.top -= 20;
			anchorRect.bottom += 20;
			anchorRect.offset(-getScrollX1() + box.contentLeft(),
					-getScrollY1() + box.contentTop() + getWindowTop());

			View note_toolbar_view = LayoutInflater.from(
					getApplicationContext()).inflate(R.layout.note_toolbar,
					null);
			setupNoteToolbar(note_toolbar_view);
			note_popup = new PopupJar(getApplicationContext());
			View tabContent = LayoutInflater.from(
					getApplicationContext()).inflate(R.layout.popup_view, null);
			LinearLayout ll = (LinearLayout) tabContent
					.findViewById(R.id.popup_in_view);
			ll.setBackgroundColor(Color.argb(255, 128, 128, 128));
			ll.addView(note_toolbar_view);
			note_popup.setRootView(tabContent);
			note_popup.mWindow.setFocusable(false);
			note_popup.mWindow.setOutsideTouchable(false); 
			note_popup.show(render.findViewById(R.id.render_parent),
					anchorRect);
		}

		/**
		 * Shows the add-note toolbar at the pressed point, which is given in page pixels.
		 */
		private void showAddCommNoteToolbar(int page,int x,int y, PageBox box) {
			Rect anchorRect = new Rect(x,y,x,y);
			anchorRect.top -= 20;
			anchorRect.bottom += 20;
			anchorRect.offset(-getScrollX1() + box.contentLeft(),
					-getScrollY1() + box.contentTop() + getWindowTop());

			View note_toolbar_view = LayoutInflater.from(
					getApplicationContext()).inflate(R.layout.note_toolbar2,
					null);
			setupNoteToolbar2(note_toolbar_view);
			note_popup = new PopupJar(getApplicationContext());
			View tabContent = LayoutInflater.from(
					getApplicationContext()).inflate(R.layout.popup_view, null);
			LinearLayout ll = (LinearLayout) tabContent
					.findViewById(R.id.popup_in_view);
			ll.setBackgroundColor(Color.argb(255, 128, 128, 128));
			ll.addView(note_toolbar_view);
			note_popup.setRootView(tabContent);
			note_popup.show(render.findViewById(R.id.render_parent),
					anchorRect);
		}
		
		/**
		 * Selects the whole text line under the point and shows the selection toolbar.
		 */
		private boolean pressInTextLine(int page, int x, int y, PageBox box) {
			TextLineObject line = pageTextLineHitTest(page, x, y);
			if (line != null) {
				SelectedTextObject obj = new SelectedTextObject();
				obj.page = page;
				obj.rects.add(line.getLineRect());
				Log.d(TAG, line.text);
				obj.desc = line.text;
				clearTextSelect();
				selectedTextObject = obj;
				refreshNote(selectedTextObject);

				closeNoteToolbar();
				showTextNoteToolbar(box);
				return true;
			}
			return false;
		}
		private int lastLongPressX;
		private int lastLongPressY;
		/**
		 * A long press acts on the first match in this order: a note, then a text line, then empty
		 * page space, where it offers to add a note. The point is saved for the add-note toolbar's
		 * buttons.
		 */
		private void pageLongPress(int page, int x, int y, PageBox box) {
			lastLongPressX = x;
			lastLongPressY = y;
			if (pressInNoteObject(page, x, y, box)) {
				return;
			}
			if (pressInTextLine(page, x, y, box)) {
				return;
			}
			showAddCommNoteToolbar(page,x,y,box);
		
		}

		/**
		 * Fixed end of a text selection, in page units; ACTION_DOWN sets it, and selectText
		 * reselects from the moving finger to it.
		 */
		private int selectTextX2;
		private int selectTextY2;

		public NoteObject getSelectTextObject(int page) {
			if ( selectedTextObject!=null && selectedTextObject.page == page ) {
				return selectedTextObject;
			}
			return null;
		}

		/**
		 * Handles a confirmed single tap after clearing the selection; x1 and y1 are the tap
		 * relative to the scrolled viewport. The scroll is clamped to the content, and a tap that
		 * moves nothing toggles the toolbar. Example: height 1280, strip width 100 and scroll 500,
		 * a left tap gives 500 - 1180, below 0, so 0. In single mode the strips turn pages
		 * instead.
		 */
		public void onClick(float x, float y) {

			clearTextSelect();
			int xoff = getScrollX1();
			int yoff = getScrollY1();
			int x1 = (int)(x-xoff);
			int y1 = (int)(y-yoff);
			
			Log.d(TAG, "onClick x1=" + x1 + " y1=" + y1);
			if (layoutMode == PLM_CONTINUOUS) {
				// tapping the left or right edge scrolls up or down by about a screen
				if (x1 < MainView.mTapBoxWidth) {
					yoff -= windowHeight - MainView.mTapBoxWidth;
					if (yoff < 0)
						yoff = 0;

				} else if (x1 > windowWidth - MainView.mTapBoxWidth) {
					yoff += windowHeight - MainView.mTapBoxWidth;
					if (yoff > getScrollMaxY())
						yoff = getScrollMaxY();
				}
				if (yoff != getScrollY1())
					scrollTo1(xoff, yoff);
				else
					showToolbar();
			} else {
				if (x1 < MainView.mTapBoxWidth) {
					prevPage();
				} else if (x1 > windowWidth - MainView.mTapBoxWidth) {
					nextPage();
				} else {
					showToolbar();
				}
			}
		}

		/**
		 * Reselects the text between the moving point, converted to page units, and the fixed end;
		 * a result with Found 0 leaves the selection cleared.
		 */
		private void selectText(int page, int x, int y, PageBox box) {
			int x1 = NoteObject.DPtoPoint(x, getScaleF(page));
			int y1 = NoteObject.DPtoPoint(y, getScaleF(page));
			Log.d(TAG, "x1=" + x1 + ",y1=" + y1 + ",x2=" + selectTextX2
					+ ",y2=" + selectTextY2);

			clearTextSelect();
			
			_readerexLock.lock();
			SelectTextObject textObj = ReaderExLib.SelectTextEx(FileHandle,
					page, x1, y1, selectTextX2, selectTextY2, 5);
			_readerexLock.unlock();
			if (textObj != null) {
				if (textObj.Found > 0) {
					Log.d(TAG, textObj.FoundText);
					SelectedTextObject obj = new SelectedTextObject();
					obj.page = page;
					obj.rects = textObj.Rects;
					obj.desc = textObj.FoundText;

					clearTextSelect();
					selectedTextObject = obj;
					refreshNote(selectedTextObject);
				}
			}
		}

		private boolean isTextSelected() {
			return selectedTextObject != null;
		}

		/**
		 * Applies a finger movement, converted from pixels to page units, to the handle in
		 * resizeBoxHit. The old and new bounds are sorted, since a drag can flip a rect's edges,
		 * and repainted as one union, so both areas are redrawn.
		 */
		private void moveOrResizeObject(int dx, int dy) {
			if (dx != 0 || dy != 0) {
				Rect oldBounds = curSelectedObject.bounds();
				oldBounds.sort();
				curSelectedObject.moveOrResize(resizeBoxHit,
						NoteObject.DPtoPoint(dx, getScaleF(curSelectedObject.page)),
						NoteObject.DPtoPoint(dy, getScaleF(curSelectedObject.page)));
				Rect newBounds = curSelectedObject.bounds();
				newBounds.sort();
				
				newBounds.union(oldBounds);
				refreshRect(curSelectedObject.page, NoteObject.PointtoDP(newBounds, getScaleF(curSelectedObject.page)));
				setNoteModify();
				selectedObjectIsModified = true;
			}
		}

		/**
		 * A left swipe goes forward and a right swipe goes back, within the document and only when
		 * canSwipe allows.
		 */
		public void swipeLeft() {
			if (canSwipe(0) && mCurPage != mPageCount)
				TurnToPage(mCurPage + 1, -1, -1);
		}

		public void swipeRight() {
			if (canSwipe(1) && mCurPage > 1)
				TurnToPage(mCurPage - 1, -1, -1);
		}

		/**
		 * Allowed only in single-page mode, and not during a text selection or a resize drag.
		 * direction 1 (previous page) needs the page scrolled fully left, and direction 0 (next
		 * page) needs its right edge in view. Otherwise the swipe would turn the page while a
		 * zoomed page can still scroll that way.
		 */
		public boolean canSwipe(int direction) {
			boolean ret = false;
			if (layoutMode == PLM_SINGLE && inTextSelectProcess == false
					&& (curSelectedObject == null || resizeBoxHit == -1)) {
				int xoff = getScrollX1();
				if ((xoff != 0 && direction == 1)
						|| (direction == 0 && windowWidth + xoff < oldWidthSize))
					;
				else {
					ret = true;
				}
			}
			return ret;
		}

		/**
		 * selectedObjectIsModified makes ACTION_UP call sort on a shape that was dragged;
		 * cancelClick makes the next confirmed single tap do nothing after a press that selected,
		 * deselected or hit a handle.
		 */
		private boolean selectedObjectIsModified = false;
		private boolean cancelClick = false;
		
		/**
		 * Returns true when it uses the event. Coordinates become content pixels by adding the
		 * scroll offsets, then page pixels by subtracting the hit page's content origin; a press
		 * outside every page is ignored.
		 */
		public boolean touchEvent(MotionEvent event) {
			int xoff = getScrollX1();
			int yoff = getScrollY1();
			int x = (int) (event.getX() + xoff);
			int y = (int) (event.getY() + yoff);

			Log.d(TAG, "touchEvent " + (event.getAction() & MotionEvent.ACTION_MASK) + ", x="
					+ event.getX() + ",y=" + event.getY());

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: { 
				Log.d(TAG, "ACTION_DOWN ");
				mLastTouchX = event.getX();
				mLastTouchY = event.getY();
				curHitPage = pageHitTest(x,y);
				if (curHitPage==0) return false;
				
				PageBox box = pageRects.get(curHitPage-1);
				int x1 = x - box.contentLeft();
				int y1 = y - box.contentTop();

				// With a selection shown, a press on one of its ends starts dragging that end, and
				// any other press drops the selection. Without one, an armed select-text starts a
				// new selection, a selected shape is tested for a handle, and otherwise a note
				// under the finger is selected.
				if (!inTextSelectProcess) {
					if (isTextSelected()) {
						closeNoteToolbar();
						if (curHitPage!=0) {
							Log.d(TAG, "ACTION_DOWN page=" + curHitPage);
							if (hitInSelectedTextAnchor(curHitPage, x1, y1, box)) {
								inTextSelectProcess = true;
	
								// Pressing end 0 fixes the bottom-right point and pressing end 1
								// fixes the top-left, so the finger moves the other end.
								if (inSelectedAnchor == 0) {
									Point point = selectedTextObject.getBottomRightPoint();
									selectTextX2 = point.x;
									selectTextY2 = point.y;
								} else if (inSelectedAnchor == 1) {
									Point point = selectedTextObject.getTopLeftPoint();
									selectTextX2 = point.x;
									selectTextY2 = point.y;
								}
								return true;
							} else {
								clearTextSelect();
								cancelClick = true;
								return false;
							}
						}
					} else {
	
						if (beginTextSelect) {
							inTextSelectProcess = true;
							beginTextSelect = false;
							selectTextX2 = NoteObject.DPtoPoint(x1,
									getScaleF(curHitPage));
							selectTextY2 = NoteObject.DPtoPoint(y1,
									getScaleF(curHitPage));
							return true;

						}
	
						if (curSelectedObject != null) {
							resizeBoxHit = curSelectedObject.resizeBoxHitTest(
									x1, y1, getScaleF(curSelectedObject.page));
							
							if (resizeBoxHit == -1) {
								cancelSelectedNote();
							}
							cancelClick = true;
							return false;
						} else {
							NoteObject obj = noteHitTest(curHitPage, x1, y1);
							if (obj != null && !obj.isSelected()) {
								selectNote(obj);
								cancelClick = true;
								return false;
							}
						}
					}
				}
				return false;
			}
				
			case MotionEvent.ACTION_UP:
				Log.d(TAG, "ACTION_UP " + inTextSelectProcess);
				// Ending a selection drag shows the selection toolbar again and clears the drag
				// state.
				if (inTextSelectProcess) {

					if (selectedTextObject != null) {
						PageBox box = pageRects.get(curHitPage - 1);
						showTextNoteToolbar(box);
					}
					inSelectedAnchor = -1;
					inTextSelectProcess = false;
					return true;
	
				} else {
					if (curSelectedObject != null && selectedObjectIsModified) {
						selectedObjectIsModified = false;
						curSelectedObject.sort();
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				Log.d(TAG, "ACTION_MOVE inTextSelectProcess="
						+ inTextSelectProcess);
				if (inTextSelectProcess) {
					PageBox box = pageRects.get(curHitPage - 1);
					int x1 = x - box.contentLeft();
					int y1 = y - box.contentTop();
					selectText(curHitPage, x1, y1, box);
					return true;
				}
	
				else if (curSelectedObject != null && resizeBoxHit != -1) {
					// Moves by the change since the last event, then stores the new position, so
					// the same distance is not applied twice.
					float x2 = event.getX();
					float y2 = event.getY();
					moveOrResizeObject((int) (x2 - mLastTouchX),
							(int) (y2 - mLastTouchY));
					mLastTouchX = x2;
					mLastTouchY = y2;

					return true;
				}
				break;
			}
			return false;
		}

		/**
		 * Cycles between FITWIDTH and FITWIDTH2; from NUMBER it goes to FITWIDTH.
		 */
		public void doubleTap() {
			Log.d(TAG, "onDoubleTap");
			if (ScaleMode == SCALE_MODE.FITWIDTH2) {
				ScaleMode = SCALE_MODE.FITWIDTH;
			} else if (ScaleMode == SCALE_MODE.NUMBER) {
				ScaleMode = SCALE_MODE.FITWIDTH;
			} else {
				ScaleMode = SCALE_MODE.FITWIDTH2;
			}
			recalcLayout();
		}

		private boolean beginTextSelect = false;

		GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
			@Override
			public boolean onDoubleTap(MotionEvent arg0) {
				doubleTap();
				return true;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent arg0) {
				return true;
			}

			// Fires only after the double-tap timeout, so a double tap does not also toggle the
			// toolbar; a press that touchEvent used is skipped once through cancelClick.
			@Override
			public boolean onSingleTapConfirmed(MotionEvent arg0) {
				if (!cancelClick) {
					onClick(arg0.getX(), arg0.getY());
				} else {
					cancelClick = false;
				}
				return true;
			}
		};

		/**
		 * Claims every event so the detector sees whole gestures.
		 */
		public boolean onTouchEvent(MotionEvent ev) {
			gestureScanner.onTouchEvent(ev);
			return true;
		};

		/**
		 * Multiplies the zoom by the pinch factor and clamps it to 0.2..1.5: 1.2 × 1.5 = 1.8
		 * becomes 1.5.
		 */
		public void onScale(float scale) {

			float s = mScale * scale;
			Log.d(TAG, "onScale " + s);
			setScale(Math.max(0.2f, Math.min(s, 1.5f)));
			ScaleMode = SCALE_MODE.NUMBER;
			recalcLayout();
		}

		public boolean onDown(MotionEvent e) {
			return false;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			Log.e(TAG, "onFling");
			return true;
		}

		/**
		 * Uses the event position as content pixels to find the page, then makes it relative to
		 * that page for pageLongPress.
		 */
		public void onLongPress(MotionEvent e) {
			Log.d(TAG, "onLongPress x=" + e.getX() + " y=" + e.getY());
			int x = (int) e.getX();
			int y = (int) e.getY();
			int page = pageHitTest(x,y);
			if ( page != 0 ) {
				PageBox box = pageRects.get(page - 1);
				int x1 = x - box.contentLeft();
				int y1 = y - box.contentTop();
				pageLongPress(page, x1, y1, box);
			}
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) { 
			Log.e(TAG, "onScroll");
			return false;
		}

		public void onShowPress(MotionEvent e) {
			Log.d(TAG, "onShowPress");
		}

		public boolean onSingleTapUp(MotionEvent e) {
			Log.d(TAG, "onSingleTapUp");
			return false;
		}

	}

	
	public Rect getBounds() {
		return new Rect(0,0,windowWidth,windowHeight);
	}
	
	public void setContentSize(int width,int height) {
		myview.recalcLayout();
	}
	
	public Point contentOffset() {
		return new Point(getScrollX1(), getScrollY1());
	}
	
	/**
	 * Scrolls so that the rect's top-left reaches the view origin.
	 */
	public void scrollRectToVisible(Rect rect) {
		scrollTo1(rect.left,rect.top);
	}
	
	public void setContentOffset(int x,int y) {
		scrollTo1(x, y);
	}
	
	/**
	 * Top of the content area, which is added to page positions when popups are anchored to them;
	 * before API 11 the top of render_parent is used instead.
	 */
	public int getWindowTop() {
		int top = 0;
		if (Build.VERSION.SDK_INT < 11) {
			top = findViewById(R.id.render_parent).getTop();
		} else {
			top = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
		}
		Log.d(TAG, "Window top=" + top);
		return top;
	}

	/**
	 * Toggles the toolbars. When hidden, it builds the top and bottom popups at the window width,
	 * wires their buttons and fills the page counter and title. When shown, it dismisses them and
	 * drops page_num and doc_title.
	 */
	public void showToolbar() {
		if (!toolbar_is_visible) {
			Context ctx = getApplicationContext();
			LayoutInflater factory = LayoutInflater.from(ctx);
			View v = null;
			
			v = factory.inflate(R.layout.top_toolbar, null);
			
			int toolbarHeight = (int) ctx.getResources().getDimension(R.dimen.class_popuptoolbar_height);
			topToolbarPopupWindow = new PopupWindow(v, windowWidth, toolbarHeight);

			topToolbarPopupWindow.setAnimationStyle(R.drawable.fade_out);
			topToolbarPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			topToolbarPopupWindow.showAtLocation(
					(View) findViewById(R.id.render_parent), Gravity.TOP, 0,
					getWindowTop());

			v = factory.inflate(R.layout.bottom_toolbar, null);
			bottomToolbarPopupWindow = new PopupWindow(v, windowWidth, toolbarHeight);
			bottomToolbarPopupWindow.setAnimationStyle(R.drawable.fade_out);
			bottomToolbarPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			bottomToolbarPopupWindow.showAtLocation(
					(View) findViewById(R.id.render_parent), Gravity.BOTTOM, 0, 0);

			toolbar_is_visible = true;

			ImageButton v1 = (ImageButton) topToolbarPopupWindow
					.getContentView().findViewById(R.id.btn_back);
			v1.setOnClickListener(btn_back_ocl);

			v1 = (ImageButton) topToolbarPopupWindow.getContentView()
					.findViewById(R.id.btn_page_mode1);
			v1.setOnClickListener(btn_page_mode1_ocl);
			if (layoutMode == PLM_SINGLE) {

				v1.setImageResource(R.drawable.single_page);

			} else {
				v1.setImageResource(R.drawable.con_page);

			}

			v1 = (ImageButton) topToolbarPopupWindow.getContentView()
					.findViewById(R.id.btn_bookmark);
			v1.setOnClickListener(btn_bookmark_ocl);
			doc_title = (TextView)topToolbarPopupWindow.getContentView().findViewById(R.id.doc_title);

			v1 = (ImageButton) bottomToolbarPopupWindow.getContentView()
					.findViewById(R.id.btn_first_page);
			v1.setOnClickListener(btn_first_page_ocl);
			v1 = (ImageButton) bottomToolbarPopupWindow.getContentView()
					.findViewById(R.id.btn_prev_page);
			v1.setOnClickListener(btn_prev_page_ocl);
			v1 = (ImageButton) bottomToolbarPopupWindow.getContentView()
					.findViewById(R.id.btn_next_page);
			v1.setOnClickListener(btn_next_page_ocl);
			v1 = (ImageButton) bottomToolbarPopupWindow.getContentView()
					.findViewById(R.id.btn_last_page);
			v1.setOnClickListener(btn_last_page_ocl);
			v1 = (ImageButton) bottomToolbarPopupWindow.getContentView()
					.findViewById(R.id.btn_catalog);
			v1.setOnClickListener(btn_catalog_ocl);

			page_num = (TextView) bottomToolbarPopupWindow
			.getContentView()
			.findViewById(R.id.page_no);
			page_num.setClickable(true);
			page_num.setOnClickListener(page_num_ocl);
			showPageNum();
			showDocTitle();
		} else {
			topToolbarPopupWindow.setAnimationStyle(R.drawable.fade_in);
			topToolbarPopupWindow.update();
			bottomToolbarPopupWindow.setAnimationStyle(R.drawable.fade_in);
			bottomToolbarPopupWindow.update();
			topToolbarPopupWindow.dismiss();
			bottomToolbarPopupWindow.dismiss();

			toolbar_is_visible = false;
			page_num = null;
			doc_title = null;
		}
	}

	/**
	 * Hides the toolbars if they are shown; unlike showToolbar, it never shows them.
	 */
	public void closeToolbar() {
		if (toolbar_is_visible) {
			topToolbarPopupWindow.update();
			bottomToolbarPopupWindow.update();
			topToolbarPopupWindow.dismiss();
			bottomToolbarPopupWindow.dismiss();
			toolbar_is_visible = false;
			page_num = null;
			doc_title = null;
		}
	}

	public boolean pageInView(int page) {
		return page >= mTopPage && page <= mLastPage;
	}

	private int mOldBrightness_Mode = -1;

	/**
	 * Saves the system brightness mode for startAutoBrightness and switches the mode to manual.
	 * Callers do this only while mOldBrightness_Mode is -1, so the first saved mode is the one
	 * restored.
	 */
	public void stopAutoBrightness(Activity activity) {
		try {
			mOldBrightness_Mode = Settings.System.getInt(
					activity.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		Settings.System.putInt(activity.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}

	public void startAutoBrightness(Activity activity) {
		Settings.System.putInt(activity.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE, mOldBrightness_Mode);
	}

	/**
	 * Window brightness on a 0..8 scale. A window without an override has screenBrightness -1,
	 * which gives -8.
	 */
	public static int getScreenBrightness(Activity activity) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		return (int) (lp.screenBrightness * 8);
	}

	/*
	 * 设置亮度
	 * 
	 * @param activity
	 * 
	 * @param brightness
	 */
	public static void setBrightness(Activity activity, int brightness) {
		// Levels 1..8 map to 0.125..1.0.
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = Float.valueOf(brightness) * (1f / 8f);
		activity.getWindow().setAttributes(lp);
	}

	/**
	 * Steps up one level within 1..8; from the no-override value -8 the result is clamped to 1.
	 */
	public void incBrightness() {
		int n = getScreenBrightness(this);
		n++;
		if (n > 8)
			n = 8;
		if (n < 1)
			n = 1;
		Log.d(TAG, "incBrightness " + n);
		setBrightness(this, n);
	}

	public void decBrightness() {
		int n = getScreenBrightness(this);
		n--;
		if (n < 1)
			n = 1;
		Log.d(TAG, "decBrightness " + n);
		setBrightness(this, n);
	}

	/**
	 * The first menu press is consumed, and repeats go to the system. Back stores the result, then
	 * falls through to super for the normal back handling. Volume keys change window brightness
	 * and are consumed, so the volume does not change; all other keys go to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		Log.d(TAG, "onKeyDown" + keyCode);
		switch (keyCode) {

		case KeyEvent.KEYCODE_MENU:
			if (event.getRepeatCount() == 0) {
				return result;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		case KeyEvent.KEYCODE_BACK:
			setResultData();
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (mOldBrightness_Mode == -1) {
				stopAutoBrightness(this);
			}
			decBrightness();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (mOldBrightness_Mode == -1) {
				stopAutoBrightness(this);
			}
			incBrightness();
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Forwards swipes from the outer layout to MyView, which checks canSwipe.
	 */
	private class SwipeCallback implements SwipeGesture.OnSwipeGestureListener {

		public void swipeLeft() {
			myview.swipeLeft();
		}

		public void swipeRight() {
			myview.swipeRight();
		}
	}

}
