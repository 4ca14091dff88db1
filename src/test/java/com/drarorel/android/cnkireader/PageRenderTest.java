/*
 * Robolectric tests that drive the PDF reader as a user would: setUp writes a six-page test PDF
 * onto the shelf, and open() taps it in MainView and builds the PageRender that tap starts. Each
 * gesture helper dispatches MotionEvents to the render_parent view and then advances the main
 * looper's clock, so queued callbacks, long-press timers and smooth scrolls run as if time had
 * passed. Assertions read the activity's fields (layoutMode, pageRects, mCurPage, the note lists)
 * and the views in every window the window manager holds, popups included. Expected numbers follow
 * the page geometry in the class comment.
 */
package com.drarorel.android.cnkireader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The reader driven as a user: a test PDF on the shelf, opened by a tap in MainView. Screen 320 x
 * 470 px, 160 dpi: in continuous mode page N's box is x 20..299, y 20 + 382 (N - 1), 362 px high
 * (scaleF 32.9: 7200 units = 32.9 px); page 1's line K spans x 52..90 and y 47 + 18.5 (K - 1), 7 px.
 */
@RunWith(RobolectricTestRunner.class)
public class PageRenderTest {
	/**
	 * Controller of the reader currently open; open() replaces it each time, so only the latest
	 * session is torn down automatically.
	 */
	private ActivityController<PageRender> rc;
	private PageRender r;
	/**
	 * Root view that receives every synthetic touch; its coordinates are screen pixels.
	 */
	private View parent;
	/**
	 * Down time shared by the events of one gesture, so a MOVE or UP carries the same downTime as
	 * the DOWN that began it.
	 */
	private long downAt;

	@After public void tearDown() {
		// Tests that destroy the reader themselves must not destroy it a second time here.
		if (rc != null && !r.isDestroyed())
			rc.pause().stop().destroy();
	}

	@Before public void setUp() {
		// A static field, so it is set before any activity reads it.
		MainView.mUploadUrl = "http://127.0.0.1:9/";
		Context app = RuntimeEnvironment.getApplication();
		// Six pages, which is the 6 in "1/6" and in the page list's count.
		TestDocs.pdf(new File(app.getExternalFilesDir(null), "Documents/book.pdf"), 6, true);
	}

	/** MainView's shelf, a tap on the book, and the reader it starts. */
	private PageRender open() {
		// setup() runs the shelf through create, start and resume, so its grid is populated before
		// the item click.
		MainView main = Robolectric.buildActivity(MainView.class).setup().get();
		((GridView) main.findViewById(R.id.recent_file_list)).performItemClick(null, 0, 0);
		// The tap only records an intent on the shadow; the reader is built from that intent so it
		// opens the same file.
		rc = Robolectric.buildActivity(PageRender.class, shadowOf(main).getNextStartedActivity()).setup();
		r = rc.get();
		parent = r.findViewById(R.id.render_parent);
		// Lets the first layout pass and any work posted during startup run before a test inspects
		// pageRects.
		idle(100);
		return r;
	}

	/** Lets time pass; smooth scrolls move on as they would frame by frame. */
	private void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		if (r != null) {
			// Scroller-driven views advance only when computeScroll runs, which drawing normally
			// triggers each frame; calling it after each step of time moves the scroll on.
			r.scrollView.computeScroll();
			r.horiScrollView.computeScroll();
		}
	}

	/** Lets a smooth scroll land. */
	private int settle() {
		// 400 ms is enough for the smooth scrolls these tests start to finish, so the returned
		// scroll position is final.
		idle(400);
		return r.scrollView.getScrollY();
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			downAt = now;
		MotionEvent e = MotionEvent.obtain(downAt, now, action, x, y, 0);
		parent.dispatchTouchEvent(e);
		// Event objects come from a pool; dispatching is synchronous, so recycling right after is
		// allowed.
		e.recycle();
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		idle(50);
		touch(MotionEvent.ACTION_UP, x, y);
		// The wait after the UP lets delayed single-tap handling and the scroll it starts run to
		// completion.
		idle(400);
	}

	private void longPress(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// 700 ms held is longer than Android's default long-press timeout, so the press counts as
		// long, not as a tap.
		idle(700);
		touch(MotionEvent.ACTION_UP, x, y);
		idle(50);
	}

	private void drag(float x1, float y1, float x2, float y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		idle(20);
		// A single MOVE covering the whole distance within 20 ms gives a high velocity, so the UP
		// can start a fling.
		touch(MotionEvent.ACTION_MOVE, x2, y2);
		idle(20);
		touch(MotionEvent.ACTION_UP, x2, y2);
		idle(400);
	}

	/** A fling across the page; the scroller's fling then runs out. */
	private void swipe(int dx) {
		// The finger runs from x 150 - dx/2 to 150 + dx/2: swipe(-200) goes from 250 to 50, right
		// to left.
		drag(150 - dx / 2, 200, 150 + dx / 2, 200);
		idle(3000);
	}

	/** The view of that id in the window shown last that holds one (popups included). */
	private View find(int id) {
		View found = null;
		// Windows are walked in the order they were added and later matches overwrite earlier
		// ones, so a popup wins over the activity window; the result is null when no window holds
		// the id.
		for (View w : ((ShadowWindowManagerImpl) Shadow.extract(r.getWindowManager())).getViews())
			if (w.findViewById(id) != null)
				found = w.findViewById(id);
		return found;
	}

	private void click(int id) {
		find(id).performClick();
		idle(10);
	}

	private List<NoteObject> notes(int page) {
		return r.getPageObjects(page, true).objects;
	}

	private String pageNo() {
		View v = find(R.id.page_no);
		// Null while the toolbars are hidden, so tests use it to check whether they are showing.
		return v == null || !v.isShown() ? null : ((TextView) v).getText().toString();
	}

	private CharSequence clip() {
		return ((ClipboardManager) r.getSystemService(Context.CLIPBOARD_SERVICE)).getText();
	}

	/** Picks hue 240 (blue) in the colour picker and presses OK. */
	private void pickBlue() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) ((ViewGroup) d.findViewById(R.id.ambilwarna_viewContainer)).getChildAt(0)).setProgress(240);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(10);
	}

	private int px(int units) {
		// Converts page units to pixels at zoom 1: with scaleF 32.9, 7200 units give 32.9 px,
		// rounding to 33.
		return Math.round(units * r.getScaleF(1) / 7200);
	}

	private void doubleTap() {
		for (int i = 0; i < 2; i++) {
			touch(MotionEvent.ACTION_DOWN, 160, 200);
			idle(50);
			touch(MotionEvent.ACTION_UP, 160, 200);
			// The 80 ms gap keeps the second DOWN within the double-tap window; the final 400 ms
			// lets the zoom that follows finish.
			idle(80);
		}
		idle(400);
	}

	/** Two fingers on a horizontal line through (160, 235), spread from one span to another. */
	private void pinch(int... spans) {
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
		long t0 = SystemClock.uptimeMillis();
		for (int k = 0; k < spans.length; k++) {
			for (int i = 0; i < 2; i++) {
				pp[i] = new MotionEvent.PointerProperties();
				pp[i].id = i;
				pc[i] = new MotionEvent.PointerCoords();
				// The two pointers sit symmetrically about x 160, so span 200 places them at 60
				// and 260.
				pc[i].x = 160 + (i == 0 ? -1 : 1) * spans[k] / 2f;
				pc[i].y = 235;
			}
			// Pointer index 1 is encoded in the action's upper bits: its DOWN comes on the first
			// span and its UP on the last, with MOVEs between.
			int action = k == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: k == spans.length - 1 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: MotionEvent.ACTION_MOVE;
			if (k == 0)
				parent.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
			parent.dispatchTouchEvent(MotionEvent.obtain(t0, SystemClock.uptimeMillis(), action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
			idle(20);
		}
		// Only pointer 0 remains after the POINTER_UP, so the closing UP has a pointer count of 1.
		parent.dispatchTouchEvent(MotionEvent.obtain(t0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		idle(100);
	}

	private int pageWidth() {
		// Width of page 1 in view pixels: 299 - 20 = 279 at fit-page scale.
		return r.pageRects.get(0).right - r.pageRects.get(0).left;
	}

	private void back() {
		r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(10);
	}

	private void key(int code) {
		r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	@Test public void pagesShowInBothModesAndACentreTapTogglesTheToolbars() throws Exception {
		open();
		assertEquals(PageRender.PLM_CONTINUOUS, r.layoutMode);
		// 402 = 20 + 382 × (2 - 1), page 2's top.
		assertEquals(402, r.pageRects.get(1).top);
		TiledView tile = (TiledView) r.myview.getChildAt(1);
		assertEquals(2, tile.getTopPage());
		assertEquals(397, tile.getTop());
		// Pages are drawn off the main looper, so this waits real time, up to 100 × 50 ms, for
		// page 2's bitmap to reach the cache.
		for (int i = 0; i < 100 && r.myview.imageCache.objectForPage(2) == null; i++) {
			Thread.sleep(50);
			idle(10);
		}
		// The cached bitmap is as wide as the page box, 279 px.
		assertEquals(279, r.myview.imageCache.objectForPage(2).Image.getWidth());
		assertNull(pageNo());
		tap(160, 235);
		assertEquals("1/6", pageNo());
		assertEquals("book.pdf", ((TextView) find(R.id.doc_title)).getText().toString());
		click(R.id.btn_page_mode1);
		idle(100);
		assertEquals(PageRender.PLM_SINGLE, r.layoutMode);
		assertEquals(470, r.myview.getHeight());
		// In single mode the 362 px page is centred in the 470 px view: (470 - 362) / 2 = 54.
		assertEquals(54, r.pageRects.get(0).top);
		tap(160, 235);
		assertNull(pageNo());
	}

	@Test public void toolbarButtonsAndThePageListTurnPages() {
		open();
		tap(160, 235);
		click(R.id.btn_next_page);
		// Scrolling to 382 brings page 2's top to y 20, the same margin page 1 has at scroll 0.
		assertEquals(382, settle());
		assertEquals("2/6", pageNo());
		click(R.id.btn_last_page);
		// The last page cannot reach the top: content ends at 20 + 5 × 382 + 362 + 20 = 2312, and
		// 2312 - 470 = 1842 is the maximum scroll.
		assertEquals(1842, settle());
		assertEquals("6/6", pageNo());
		click(R.id.btn_prev_page);
		// Page 5's top: 382 × 4 = 1528.
		assertEquals(1528, settle());
		click(R.id.btn_first_page);
		assertEquals(0, settle());
		assertEquals("1/6", pageNo());
		click(R.id.page_no);
		ListView list = (ListView) ((ViewGroup) find(R.id.popup_in_view)).getChildAt(0);
		assertEquals(6, list.getCount());
		// Position 3 is page 4, at 382 × 3 = 1146.
		list.performItemClick(null, 3, 3);
		assertEquals(1146, settle());
		assertEquals("4/6", pageNo());
	}

	@Test public void continuousEdgeTapsScrollByAScreenAndAtTheTopShowTheToolbars() {
		open();
		tap(300, 235);
		// Each right-edge tap scrolls a screen less 60 px of overlap, 410; a second tap reaches
		// 820.
		assertEquals(470 - 60, settle());
		tap(300, 235);
		assertEquals(820, settle());
		tap(10, 235);
		assertEquals(410, settle());
		tap(10, 235);
		assertEquals(0, settle());
		assertNull(pageNo());
		tap(10, 235); // nothing above: the toolbars instead
		assertEquals("1/6", pageNo());
	}

	@Test public void singlePageModeFromSettingsTurnsByEdgeTapsAndSwipes() {
		// PageLayout 0 in the saved settings makes the reader open in single-page mode.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
				.putInt("PageLayout", 0).commit();
		open();
		assertEquals(PageRender.PLM_SINGLE, r.layoutMode);
		tap(300, 235);
		assertEquals(2, r.mCurPage);
		tap(10, 235);
		assertEquals(1, r.mCurPage);
		swipe(-200);
		assertEquals(2, r.mCurPage);
		swipe(200);
		assertEquals(1, r.mCurPage);
		swipe(-200);
		tap(160, 235);
		click(R.id.btn_page_mode1); // back to continuous, still on page 2
		idle(100);
		assertEquals(382, settle());
		// In continuous mode a horizontal fling only scrolls sideways, so mCurPage stays 2.
		swipe(-200); // no page turn by swipe here
		assertEquals(2, r.mCurPage);
	}

	@Test public void doubleTapTogglesTwiceFitWidthAndAPinchZooms() {
		open();
		assertEquals(279, pageWidth());
		doubleTap();
		// Fit width gives a 640 px view, twice the screen width, and a page about 640 - 2 × 20 =
		// 600 px wide.
		assertEquals(600, pageWidth(), 1);
		assertEquals(640, r.myview.getWidth());
		doubleTap();
		assertEquals(279, pageWidth());
		pinch(200, 300, 450, 450);
		assertEquals(PageRender.SCALE_MODE.NUMBER, r.ScaleMode);
		// The assertion expects the page to grow 1.5 times, the ratio of the final span to the
		// second (450 / 300), and the scale mode becomes a numeric one.
		assertEquals(279 * 1.5, pageWidth(), 2);
	}

	@Test public void catalogTabListsTheOutlineAndATapJumpsThere() {
		open();
		tap(160, 235);
		click(R.id.btn_catalog);
		ListView list = (ListView) find(R.id.catalog);
		assertEquals(7, list.getCount());
		TextView chapter = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title);
		TextView section = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title);
		assertEquals("Section 1.1", section.getText().toString());
		// A section is indented further than its chapter.
		assertTrue(section.getPaddingLeft() > chapter.getPaddingLeft());
		list.performItemClick(null, 3, 3); // Chapter 3
		// Chapter 3 begins at page 3's top: 382 × 2 = 764.
		assertEquals(764, settle());
		assertEquals("3/6", pageNo());
		list.performItemClick(null, 1, 1); // Section 1.1: 13200 units (60 px) down page 1
		assertEquals(60, settle());
		assertEquals(1, r.mCurPage);
	}

	@Test public void notesTabListsNotesByPageAndATapJumpsThere() {
		open();
		tap(160, 235);
		click(R.id.btn_next_page);
		settle();
		click(R.id.btn_next_page);
		settle();
		click(R.id.btn_bookmark); // page 3
		click(R.id.btn_first_page);
		settle();
		click(R.id.btn_bookmark); // page 1
		click(R.id.btn_catalog);
		TabHost tabs = (TabHost) find(R.id.tabhost);
		// Tab 1 is the notes list; tab 0 holds the outline.
		tabs.setCurrentTab(1); // Robolectric's TabHost has no tab views to click
		ListView list = (ListView) find(R.id.note_list);
		assertEquals(2, list.getCount());
		View row = list.getAdapter().getView(1, null, list);
		// Row 1 is page 3 although that bookmark was made first, so rows are ordered by page, not
		// by creation.
		assertEquals("3", ((TextView) row.findViewById(R.id.page)).getText().toString());
		assertEquals("Bookmark", ((TextView) row.findViewById(R.id.note_desc)).getText().toString());
		list.performItemClick(null, 1, 1);
		assertEquals(764, settle());
		assertEquals(3, r.mCurPage);
	}

	@Test public void bookmarkButtonTogglesABookmarkOnTheCurrentPage() {
		open();
		tap(160, 235);
		click(R.id.btn_next_page);
		settle();
		click(R.id.btn_bookmark);
		assertEquals(1, notes(2).size());
		// Type 0 is what a bookmark is stored as.
		assertEquals(0, notes(2).get(0).type);
		assertEquals(0, notes(1).size());
		click(R.id.btn_bookmark);
		assertEquals(0, notes(2).size());
	}

	@Test public void longPressSelectsALineAnAnchorDragExtendsItAndHighlightKeepsIt() {
		open();
		longPress(70, 50);
		assertEquals("Page 1 line 1", r.selectedTextObject.desc);
		assertNotNull(find(R.id.btn_highlight));
		// its toolbar below the line's box grown 20 px (27..74): no room above
		assertEquals(74, ((WindowManager.LayoutParams) find(R.id.btn_highlight).getRootView().getLayoutParams()).y);
		drag(95, 60, 90, 87); // the end anchor, below right of line 1, to the end of line 3
		assertEquals("Page 1 line 1\nPage 1 line 2\nPage 1 line 3", r.selectedTextObject.desc);
		click(R.id.btn_highlight);
		assertNull(r.selectedTextObject);
		NoteObject n = notes(1).get(0);
		assertTrue(n instanceof HighlightObject);
		// One rectangle per selected line.
		assertEquals(3, n.rects.size());
		assertEquals("Page 1 line 1\nPage 1 line 2\nPage 1 line 3", n.desc);
	}

	@Test public void textToolbarCopiesUnderlinesAndStrikesThrough() {
		open();
		longPress(70, 68);
		click(R.id.btn_copy);
		assertEquals("Page 1 line 2", clip().toString());
		longPress(70, 68);
		click(R.id.btn_underline);
		longPress(70, 87);
		click(R.id.btn_strikethrough);
		// Notes keep creation order: the underline (type 3) first, then the strike-through (type
		// 2).
		assertEquals(3, notes(1).get(0).type);
		assertEquals("Page 1 line 2", notes(1).get(0).desc);
		assertEquals(2, notes(1).get(1).type);
		assertEquals("Page 1 line 3", notes(1).get(1).desc);
	}

	@Test public void longPressAwayFromTextAddsARectangleThatMovesAndResizes() {
		open();
		// Screen minus the 20 px page margin gives page pixels.
		longPress(160, 300); // page px 140, 280
		click(R.id.btn_add_rectangle);
		NoteObject n = r.curSelectedObject;
		assertTrue(n instanceof RectangleObject);
		Rect a = new Rect(n.rects.get(0));
		assertEquals(140, px(a.centerX()), 1);
		assertEquals(280, px(a.centerY()), 1);
		// The bottom-right corner sits at 20 + px(right), 20 + px(bottom) on screen; dragging it
		// by (20, 15) resizes only, so left stays fixed.
		drag(20 + px(a.right), 20 + px(a.bottom), 40 + px(a.right), 35 + px(a.bottom));
		Rect b = n.rects.get(0);
		assertEquals(a.left, b.left);
		assertEquals(px(a.right) + 20, px(b.right), 1);
		assertEquals(px(a.bottom) + 15, px(b.bottom), 1);
		// A drag of (-10, -10) inside the rectangle moves it: left goes 10 px left and bottom,
		// already 15 px lower, ends 5 px lower.
		drag(150, 290, 140, 280); // inside: moves it
		assertEquals(px(a.left) - 10, px(n.rects.get(0).left), 1);
		assertEquals(px(a.bottom) + 5, px(n.rects.get(0).bottom), 1);
	}

	@Test public void addToolbarMakesLinesEllipsesAndAnnotationsWithAnEditor() {
		open();
		longPress(160, 300);
		click(R.id.btn_add_line);
		longPress(160, 360);
		click(R.id.btn_add_ellipse);
		longPress(100, 200);
		// The annotation editor appears only once the annotation has been added.
		assertNull(find(R.id.editText1));
		click(R.id.btn_add_annotation);
		assertEquals("Annotation", ((EditText) find(R.id.editText1)).getText().toString());
		List<NoteObject> all = notes(1);
		assertEquals(3, all.size());
		assertTrue(all.get(0) instanceof LineObject);
		// Each shape is centred where its press landed: y 300 becomes page px 280 and y 360
		// becomes 340.
		assertEquals(280, px(all.get(0).bounds().centerY()), 1);
		assertTrue(all.get(1) instanceof EllipseObject);
		assertEquals(340, px(all.get(1).bounds().centerY()), 1);
		assertTrue(all.get(2) instanceof AnnotationObject);
	}

	@Test public void noteToolbarEditsANotesTextAndColour() {
		open();
		longPress(70, 50);
		click(R.id.btn_highlight);
		// A long press on an existing note opens that note's toolbar and leaves no text selected.
		longPress(70, 50); // on the highlight: its toolbar, not a new selection
		assertNull(r.selectedTextObject);
		click(R.id.btn_edit);
		((EditText) find(R.id.editText1)).setText("mine");
		click(R.id.btn_set_color);
		pickBlue();
		click(R.id.btn_done);
		NoteObject n = notes(1).get(0);
		assertEquals("mine", n.desc);
		assertEquals(0xFF0000FF, n.color);
	}

	@Test public void noteToolbarRecoloursCopiesAndDeletes() {
		open();
		tap(160, 235);
		click(R.id.btn_bookmark); // a bookmark at page 1's top left corner
		// (25, 25) is page px (5, 5), where the bookmark sits.
		longPress(25, 25);
		click(R.id.btn_copytext);
		assertEquals("Bookmark", clip().toString());
		longPress(25, 25);
		click(R.id.btn_color);
		pickBlue();
		assertEquals(0xFF0000FF, notes(1).get(0).color);
		longPress(25, 25);
		click(R.id.btn_delete);
		assertEquals(0, notes(1).size());
	}

	@Test public void notesAreSavedOnCloseAndBackWhenTheBookReopens() {
		open();
		longPress(70, 50);
		click(R.id.btn_highlight);
		longPress(160, 300);
		click(R.id.btn_add_rectangle);
		Rect high = notes(1).get(0).rects.get(0), rect = notes(1).get(1).rects.get(0);
		String md5 = rc.getIntent().getStringExtra("FileMD5");
		back();
		assertTrue(r.isFinishing());
		// Closing by Back returns RESULT_FIRST_USER with the last page read.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(r).getResultCode());
		assertEquals(1, shadowOf(r).getResultIntent().getIntExtra("LastReadPage", 0));
		rc.pause().stop().destroy();
		idle(10);
		// Notes are saved when the reader is destroyed, under a folder named after the file's MD5.
		assertTrue(new File(MainView.mRootDir + "/Library/BookProfile/" + md5 + "/note.xml").exists());
		open();
		List<NoteObject> all = notes(1);
		assertEquals(2, all.size());
		assertEquals(1, all.get(0).type);
		assertEquals("Page 1 line 1", all.get(0).desc);
		// The stored rectangles read back equal to the originals, in page units.
		assertEquals(high, all.get(0).rects.get(0));
		// Type 9 is what a rectangle is stored as, type 1 a highlight.
		assertEquals(9, all.get(1).type);
		assertEquals(rect, all.get(1).rects.get(0));
	}

	@Test public void anEmptiedNoteFileGivesWayToItsBackup() throws Exception {
		open();
		tap(160, 235);
		click(R.id.btn_bookmark);
		String md5 = rc.getIntent().getStringExtra("FileMD5");
		rc.pause().stop().destroy();
		open();
		tap(160, 235);
		click(R.id.btn_next_page);
		settle();
		click(R.id.btn_bookmark);
		rc.pause().stop().destroy(); // the first save becomes note.bak.xml
		// Truncates note.xml to zero bytes; on reopening only the backup's page-1 bookmark is
		// loaded.
		new java.io.FileOutputStream(MainView.mRootDir + "/Library/BookProfile/" + md5 + "/note.xml").close();
		open();
		assertEquals(1, notes(1).size());
		assertEquals(0, notes(2).size());
	}

	@Test public void volumeKeysStepTheBrightnessInEighthsFromOneToEight() {
		android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// Mode 1 is automatic brightness; the reader switches to manual (0) while it adjusts
		// brightness.
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
		open();
		key(KeyEvent.KEYCODE_VOLUME_UP); // from the window's default (-1) straight to the dimmest
		assertEquals(0.125f, r.getWindow().getAttributes().screenBrightness, 0.001);
		assertEquals(0, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		// One eighth is the floor, so stepping down from it changes nothing.
		assertEquals(0.125f, r.getWindow().getAttributes().screenBrightness, 0.001);
		for (int i = 0; i < 10; i++)
			key(KeyEvent.KEYCODE_VOLUME_UP);
		// Ten steps up from 0.125 stop at 1, the ceiling.
		assertEquals(1f, r.getWindow().getAttributes().screenBrightness, 0.001);
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(0.875f, r.getWindow().getAttributes().screenBrightness, 0.001);
		rc.pause().stop().destroy(); // the system's automatic mode comes back
		assertEquals(1, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
	}
}
