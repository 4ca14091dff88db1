/*
 * Robolectric tests that drive the document shelf through its own views, list rows, dialogs and
 * activity results. Each test writes files into the app's Documents folder and then starts
 * MainView. A local HTTP server, whose address replaces MainView's upload, update and download
 * URLs, records every posted body in a queue. The helper methods run the main looper until idle
 * after each action, so rows and results are read only once the posted work is done; some checks
 * restart the activity to prove that state was kept.
 */
package com.drarorel.android.cnkireader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.drarorel.android.userdata.UserData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The shelf driven as a user drives it, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class MainViewTest {
	/**
	 * Started on a free port before every test and stopped after it.
	 */
	private HttpServer server;
	/**
	 * Bodies of the requests that reach the server, already URL-decoded, in arrival order.
	 */
	private final BlockingQueue<String> posts = new LinkedBlockingQueue<String>();
	private File root;
	private File docs;

	@Before public void setUp() throws IOException {
		// Port 0 lets the system pick any free port on the loopback address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				posts.add(URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8"));
				// A 200 answer with -1 as its length, meaning the response has no body.
				ex.sendResponseHeaders(200, -1);
				ex.close();
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Static fields: tearDown sets them back to null so one test's server never leaks into the
		// next.
		MainView.mUploadUrl = base + "/upload";
		MainView.mUpdateUrl = base + "/update";
		MainView.mDownloadUrl = base + "/download?fn=";
		root = app().getExternalFilesDir(null);
		// The folder the shelf scans, as the first test shows; added folders come from the
		// DocumentPaths setting.
		docs = new File(root, "Documents");
	}

	@After public void tearDown() {
		server.stop(0);
		MainView.mUploadUrl = MainView.mUpdateUrl = MainView.mDownloadUrl = MainView.mLatestPath = null;
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		return app().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	private File pdf(File dir, String name) {
		// A one-page document written by TestDocs.
		return TestDocs.pdf(new File(dir, name), 1, false);
	}

	private static MainView start() {
		// setup runs create, start and resume; idle then runs whatever those posted.
		MainView m = Robolectric.buildActivity(MainView.class).setup().get();
		idle();
		return m;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.recent_file_list);
	}

	private static ListView classes(Activity a) {
		return (ListView) a.findViewById(R.id.listView1);
	}

	/** The text of that view in each row shown. */
	private static List<String> rows(AdapterView<?> list, int id) {
		// Only the rows laid out as children are read, so a list longer than the screen gives just
		// its visible part.
		idle();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		return texts;
	}

	private static View row(AdapterView<?> list, int position) {
		idle();
		// Children are indexed from the first visible position, so this works only for a visible
		// row.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void tap(AdapterView<?> list, int position) {
		// Goes through the list's item click listener just as a real tap would.
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		idle();
	}

	private static int resId(Drawable d) {
		// The resource id Robolectric recorded when the drawable was made, or 0 if none was
		// recorded.
		return shadowOf(d).getCreatedFromResId();
	}

	private static List<String> allClasses(Activity a) {
		// The four fixed classes in their shelf order: All, Unclassified, Theses, Leisure.
		return new ArrayList<String>(Arrays.asList(a.getString(R.string.text_all_class),
				a.getString(R.string.text_unclassified), a.getString(R.string.text_thesis),
				a.getString(R.string.text_leisure)));
	}

	/** Edit mode on, the books at those positions selected. */
	private static void select(MainView m, int... positions) {
		m.findViewById(R.id.button_edit).performClick();
		for (int p : positions)
			tap(grid(m), p);
	}

	/** The class list's edit mode, then the delete button of that row. */
	private static void deleteClass(MainView m, int position) {
		m.findViewById(R.id.edit_book_class_btn).performClick();
		row(classes(m), position).findViewById(R.id.btn_delete).performClick();
		idle();
	}

	/** Move the selected books to the class at that row of the move list. */
	private static void moveTo(MainView m, int item) {
		m.findViewById(R.id.move_book).performClick();
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// No row view is passed; only the position and the id reach the listener.
		list.performItemClick(null, item, list.getItemIdAtPosition(item));
		idle();
	}

	/** Pulls the grid dy pixels past its end in a fling that comes to rest. */
	private static void pull(ThumbnailListView tv, int dy) {
		// A touch pull reports scrollY plus dy to the listener; then a fling that stops, which is
		// when the shelf decides whether to rescan.
		tv.overScrollBy(0, dy, 0, 0, 0, 0, 0, 0, true);
		tv.mListener.onScrollStateChanged(tv, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		tv.mListener.onScrollStateChanged(tv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idle();
	}

	@Test public void shelfListsDocumentsOfTheRootAndAddedFoldersWithIconTimeAndClasses() throws IOException {
		pdf(docs, "beta.pdf");
		pdf(docs, "alpha.pdf");
		// Not a document, so it must not appear on the shelf.
		new File(docs, "notes.txt").createNewFile();
		File more = new File(app().getFilesDir(), "more");
		pdf(more, "gamma.pdf");
		prefs().edit().putString("DocumentPaths", more.getPath()).commit();
		MainView m = start();
		// Sorted by name across both folders; gamma.pdf comes from the added folder.
		assertEquals(Arrays.asList("alpha.pdf", "beta.pdf", "gamma.pdf"), rows(grid(m), R.id.book_title));
		// Never opened, so no read time is shown.
		assertEquals(Arrays.asList("", "", ""), rows(grid(m), R.id.date_time));
		ImageView icon = (ImageView) row(grid(m), 2).findViewById(R.id.icon);
		assertEquals(R.drawable.ic_pdf, shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId());
		// Every class row is visible, in order.
		assertEquals(allClasses(m), rows(classes(m), R.id.class_title));
	}

	@Test public void thumbnailViewShowsPageOneOnceOpenedACoverElseAndAPullRescans() throws Exception {
		pdf(docs, "a.pdf");
		pdf(docs, "b.pdf");
		MainView m = start();
		// Opening a book is what gets it a page-1 thumbnail.
		tap(grid(m), 0); // a.pdf opened once
		m.findViewById(R.id.segment_book_list_show_type).performClick();
		ThumbnailListView tv = (ThumbnailListView) ((FrameLayout) m.findViewById(R.id.bookview)).getChildAt(1);
		assertEquals(View.VISIBLE, tv.getVisibility());
		assertEquals(View.GONE, grid(m).getVisibility());
		// b.pdf was never opened, so it keeps the stock cover.
		assertEquals(R.drawable.bookcover, resId(((ImageView) row(tv, 1).findViewById(R.id.iv_thumbnail)).getDrawable()));
		Drawable page1 = null;
		// The page-1 image is rendered in the background; the loop waits up to 200 * 50 ms = 10 s
		// for it.
		for (int i = 0; i < 200 && page1 == null; i++) {
			Thread.sleep(50);
			Drawable d = ((ImageView) row(tv, 0).findViewById(R.id.iv_thumbnail)).getDrawable();
			if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null)
				page1 = d;
		}
		assertNotNull("a.pdf's page-1 thumbnail", page1);
		assertNotEquals(R.drawable.bookcover, resId(page1));

		new File(docs, "b.pdf").delete();
		pdf(docs, "c.pdf");
		pull(tv, -60); // too short a pull: no rescan
		// The files changed on disk, but the list stays as it was until a long enough pull.
		assertEquals(Arrays.asList("a.pdf", "b.pdf"), rows(tv, R.id.book_title));
		pull(tv, -150);
		// The rescan drops the deleted b.pdf and adds the new c.pdf.
		assertEquals(Arrays.asList("a.pdf", "c.pdf"), rows(tv, R.id.book_title));
	}

	@Test public void searchFiltersTheShelfByName() {
		pdf(docs, "Alpha.pdf");
		pdf(docs, "beta.pdf");
		MainView m = start();
		EditText search = (EditText) m.findViewById(R.id.edit_search);
		search.setText("alp");
		// The match ignores case: "alp" finds "Alpha.pdf".
		assertEquals(Arrays.asList("Alpha.pdf"), rows(grid(m), R.id.book_title));
		search.setText("");
		// An empty search shows every book again.
		assertEquals(Arrays.asList("Alpha.pdf", "beta.pdf"), rows(grid(m), R.id.book_title));
	}

	@Test public void classAddedFilteredDeletedAndKeptAcrossRestarts() {
		pdf(docs, "a.pdf");
		MainView m = start();
		// The first press opens a row to type the name into; the second press adds the class.
		m.findViewById(R.id.new_book_class_btn).performClick();
		idle();
		((EditText) classes(m).findViewById(R.id.edit_class_title)).setText("Work");
		m.findViewById(R.id.new_book_class_btn).performClick();
		List<String> names = allClasses(m);
		names.add("Work");
		assertEquals(names, rows(classes(m), R.id.class_title));
		// Row 4 is the new class, after All and the three built-in classes.
		tap(classes(m), 4);
		assertTrue(((CheckedTextView) row(classes(m), 4).findViewById(R.id.class_title)).isChecked());
		// No book is in the new class yet.
		assertEquals(Arrays.asList(), rows(grid(m), R.id.book_title));
		tap(classes(m), 1); // unclassified
		assertEquals(Arrays.asList("a.pdf"), rows(grid(m), R.id.book_title));

		MainView again = start();
		// A new activity finds the class the earlier one saved.
		assertEquals(names, rows(classes(again), R.id.class_title));
		deleteClass(again, 4);
		assertEquals(allClasses(m), rows(classes(again), R.id.class_title));
		// The deletion is also saved: a third start shows only the fixed classes.
		assertEquals(allClasses(m), rows(classes(start()), R.id.class_title));
	}

	@Test public void editModeSelectsThenDeletesAndMovesBooks() {
		File a = pdf(docs, "a.pdf");
		pdf(docs, "b.pdf");
		pdf(docs, "c.pdf");
		MainView m = start();
		select(m, 0, 1, 1); // b tapped twice: not selected
		// Edit mode shows the bottom bar, and taps select books without opening any.
		assertEquals(View.VISIBLE, m.findViewById(R.id.navbar_bottom).getVisibility());
		assertNull(shadowOf(m).getNextStartedActivity());
		ImageView check = (ImageView) row(grid(m), 0).findViewById(R.id.item_check);
		assertEquals(R.drawable.checkbox_on, resId(check.getDrawable()));
		check = (ImageView) row(grid(m), 1).findViewById(R.id.item_check);
		assertEquals(R.drawable.checkbox_off, resId(check.getDrawable()));
		m.findViewById(R.id.delete_book).performClick();
		// The confirm button of the dialog deletes the file from disk.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(a.exists());
		assertEquals(Arrays.asList("b.pdf", "c.pdf"), rows(grid(m), R.id.book_title));

		// After the deletion, position 1 is c.pdf.
		tap(grid(m), 1);
		moveTo(m, 1); // Unclassified, Theses, Leisure
		// Row 2 of the class list is Theses, which now holds only c.pdf.
		tap(classes(m), 2);
		assertEquals(Arrays.asList("c.pdf"), rows(grid(m), R.id.book_title));
		MainView again = start(); // the default class keeps its uid
		tap(classes(again), 2);
		assertEquals(Arrays.asList("c.pdf"), rows(grid(again), R.id.book_title));
	}

	@Test public void openedBookGetsItsThumbnailAndTheReturnShowsAndKeepsTheReadTime() {
		File f = TestDocs.pdf(new File(docs, "a.pdf"), 3, false);
		MainView m = start();
		tap(grid(m), 0);
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(PageRender.class.getName(), i.getComponent().getClassName());
		CAJObject caj = (CAJObject) i.getSerializableExtra("FileHandle");
		// The intent carries an open engine handle that already knows the page count.
		assertEquals(3, ReaderExLib.GetPageCount(caj.getFileHandle()));
		String md5 = UserData.MD5(f.getPath());
		assertEquals(md5, i.getStringExtra("FileMD5"));
		assertEquals("a.pdf", i.getStringExtra("Name"));
		assertEquals(f.getPath(), i.getStringExtra("Path"));
		// The defaults of 9 differ from every real value, so 0 and -1 are what the shelf put in.
		assertEquals(0, i.getIntExtra("LastReadPage", 9));
		assertEquals(-1, i.getIntExtra("LastPageMode", 9));
		assertFalse(i.getBooleanExtra("IsOnline", true));
		// The thumbnail is written under the book's MD5 as soon as the book is opened.
		assertTrue(new File(root, "Library/BookProfile/" + md5 + "/thumbnail.png").length() > 0);

		// the reader hands its intent back with the place reached
		i.putExtra("LastReadPage", 2).putExtra("LastPageMode", 0).putExtra("ReadDuration", 5);
		// The reader's return is delivered to the shelf with the same intent, as the request and
		// as the data.
		shadowOf(m).receiveResult(i, Activity.RESULT_FIRST_USER, i);
		String time = rows(grid(m), R.id.date_time).get(0);
		// The read time begins with today's date.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), time.substring(0, 10));

		// With this setting on, the page and the mode come back on the next open.
		prefs().edit().putBoolean("SaveViewStatus", true).commit();
		MainView again = start();
		assertEquals(Arrays.asList(time), rows(grid(again), R.id.date_time));
		tap(grid(again), 0);
		i = shadowOf(again).getNextStartedActivity();
		assertEquals(2, i.getIntExtra("LastReadPage", 9));
		assertEquals(0, i.getIntExtra("LastPageMode", 9));
	}

	@Test public void fileFromThePickerJoinsTheShelfAndOpens() {
		File f = pdf(new File(app().getFilesDir(), "elsewhere"), "x.pdf");
		// A last path that no longer exists must not stop the picker from opening.
		MainView.mLatestPath = new File(app().getFilesDir(), "gone").getPath(); // deleted since
		MainView m = start();
		m.findViewById(R.id.open).performClick();
		Intent pick = shadowOf(m).getNextStartedActivity();
		assertEquals(MyFileManager.class.getName(), pick.getComponent().getClassName());
		assertTrue(pick.getBooleanExtra("SelectFile", false));
		ListView list = Robolectric.buildActivity(MyFileManager.class, pick).setup().get().getListView();
		assertEquals(2, list.getCount()); // the root and parent rows
		pick.putExtra("PathName", f.getPath()); // the picker returns its intent with result 1
		// Result code 1 with PathName is how the picker hands back a file.
		shadowOf(m).receiveResult(pick, 1, pick);
		assertEquals(Arrays.asList("x.pdf"), rows(grid(m), R.id.book_title));
		// The picked file is opened at once, not only added to the shelf.
		Intent open = shadowOf(m).getNextStartedActivity();
		assertEquals(PageRender.class.getName(), open.getComponent().getClassName());
		assertEquals(f.getPath(), open.getStringExtra("Path"));
		// A later start still lists the picked file, so it was saved.
		assertEquals(Arrays.asList("x.pdf"), rows(grid(start()), R.id.book_title));
	}

	@Test public void usageUploadIsPostedAtStartOncePerWeek() throws Exception {
		pdf(docs, "a.pdf");
		start();
		// The first start posts within ten seconds.
		String post = posts.poll(10, TimeUnit.SECONDS);
		assertNotNull(post);
		// the first 32 bytes of the file as hex: "%PDF-" first
		assertTrue(post, post.startsWith("name=<U><D>" + UserData.MD5(MainView.mClientId) + "</D><I><S>255044462d"));
		assertTrue(post, post.endsWith("</S></I></U>"));
		File config = new File(root, "Library/profile/userdata.plist");
		// Waits up to ten seconds for the time of the upload to be written to the profile.
		for (int i = 0; i < 200 && !(config.exists() && read(config).contains("<LatestUpdateTime>2")); i++)
			Thread.sleep(50);
		Thread.sleep(1100); // the stamp has whole seconds: one in the same second counts as none

		start();
		// A second start in the same week posts nothing.
		assertNull(posts.poll(1500, TimeUnit.MILLISECONDS));

		// Eight days back, in the format the profile uses for the stamp.
		String weekAgo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - 8 * 86400000L));
		Files.write(config.toPath(), read(config).replaceAll("<LatestUpdateTime>.*</LatestUpdateTime>",
				"<LatestUpdateTime>" + weekAgo + "</LatestUpdateTime>").getBytes("UTF-8"));
		start();
		// Once the stored stamp is more than a week old, the next start posts again.
		assertNotNull("posted again after eight days", posts.poll(10, TimeUnit.SECONDS));
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test public void fileTheEngineCannotOpenShowsFailureAndOpensNoReader() throws IOException {
		docs.mkdirs();
		// The .caj name shows the book on the shelf, but its bytes cannot be opened.
		Files.write(new File(docs, "x.caj").toPath(), "not a document".getBytes());
		MainView m = start();
		ImageView icon = (ImageView) row(grid(m), 0).findViewById(R.id.icon);
		assertEquals(R.drawable.ic_caj, shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId());
		tap(grid(m), 0);
		assertEquals(m.getString(R.string.text_open_file_failed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(m).getNextStartedActivity());
		// A failed open creates no book profile folder.
		assertFalse(new File(root, "Library/BookProfile").exists());
	}

	@Test public void deletingAClassLeavesItsBooksUnclassifiedAcrossRestarts() {
		pdf(docs, "a.pdf");
		pdf(docs, "b.pdf");
		MainView m = start();
		select(m, 0);
		// Item 1 of the move list is Theses; the list has no All entry.
		moveTo(m, 1); // Theses
		tap(classes(m), 2);
		assertEquals(Arrays.asList("a.pdf"), rows(grid(m), R.id.book_title));
		deleteClass(m, 2); // the checked class: All is checked again
		assertTrue(((CheckedTextView) row(classes(m), 0).findViewById(R.id.class_title)).isChecked());
		// With All checked, both books show again.
		assertEquals(Arrays.asList("a.pdf", "b.pdf"), rows(grid(m), R.id.book_title));
		MainView again = start();
		tap(classes(again), 1);
		// After a restart, a.pdf is found among the unclassified books.
		assertEquals(Arrays.asList("a.pdf", "b.pdf"), rows(grid(again), R.id.book_title));
	}

	@Config(qualifiers = "land")
	@Test public void landscapePadsAnOddShelfWithAnEmptyCellThatOpensNothing() {
		pdf(docs, "a.pdf");
		pdf(docs, "b.pdf");
		pdf(docs, "c.pdf");
		MainView m = start();
		// In landscape, three books get a fourth, empty cell.
		assertEquals(Arrays.asList("a.pdf", "b.pdf", "c.pdf", ""), rows(grid(m), R.id.book_title));
		tap(grid(m), 3);
		// Tapping the empty cell starts no activity.
		assertNull(shadowOf(m).getNextStartedActivity());
		((EditText) m.findViewById(R.id.edit_search)).setText("a"); // b.pdf's cell pads now
		assertEquals(Arrays.asList("a.pdf", ""), rows(grid(m), R.id.book_title));
	}
}
