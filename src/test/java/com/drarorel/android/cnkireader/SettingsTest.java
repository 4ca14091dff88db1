/*
 * Drives the shelf, settings, bookstore, login, help and update screens under Robolectric against
 * a local HttpServer whose address setUp writes into the static URL fields of MainView and
 * CnkiLoginActivity. Each test clicks a button, takes the intent it started and builds that
 * activity from it, so extras pass on as they would on a device. The server answers on its own
 * threads, so await keeps polling the main looper while those threads progress. tearDown releases
 * any download still held, stops the server and clears MainView's statics with forget, so every
 * test starts as a new process would.
 */
package com.drarorel.android.cnkireader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Settings, bookstore, login, help, from the shelf on, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Bound to a free loopback port anew for each test.
	 */
	private HttpServer server;
	/**
	 * Bodies of the /login requests, added on a server thread; the test reads them with a timeout.
	 */
	private final BlockingQueue<String> logins = new LinkedBlockingQueue<String>();
	/**
	 * The /download handler waits on this after sending the first half; counting it down lets the
	 * rest through.
	 */
	private final CountDownLatch halfway = new CountDownLatch(1);
	/**
	 * Volatile because the test thread sets it and a server thread reads it.
	 */
	private volatile int loginCode = 200;
	/**
	 * XML body for /update; while null that path answers 404.
	 */
	private volatile String update;
	private byte[] pdf;
	/**
	 * setupIntent and pickIntent are kept so that the results given back later match the request
	 * that started each screen.
	 */
	private Intent started, setupIntent, pickIntent;

	@Before public void setUp() throws IOException {
		// A one-page PDF without outline, served as the download's body and compared byte for byte
		// afterwards.
		pdf = Files.readAllBytes(TestDocs.pdf(new File(app().getCacheDir(), "served.pdf"), 1, false).toPath());
		// Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				byte[] body = ex.getRequestBody().readAllBytes();
				if (path.equals("/login")) {
					logins.add(new String(body, "UTF-8"));
					// A length of -1 sends headers with no body.
					ex.sendResponseHeaders(loginCode, -1);
				} else if (path.equals("/update") && update != null) {
					// The length is the String's char count, which equals the UTF-8 byte count
					// because version() builds ASCII only.
					ex.sendResponseHeaders(200, update.length());
					ex.getResponseBody().write(update.getBytes("UTF-8"));
				} else if (path.equals("/download") && ex.getRequestURI().getQuery().equals("fn=ABC")) {
					ex.sendResponseHeaders(200, pdf.length);
					OutputStream out = ex.getResponseBody();
					// Only the first half, flushed so the app can show its progress; with integer
					// division an odd length puts the extra byte in the second write, e.g. 1001
					// bytes go as 500 then 501.
					out.write(pdf, 0, pdf.length / 2);
					out.flush();
					try {
						halfway.await(20, TimeUnit.SECONDS); // the test sees the shelf at 50%
					} catch (InterruptedException e) {
					}
					out.write(pdf, pdf.length / 2, pdf.length - pdf.length / 2);
				} else {
					// /upload gets an empty 200; every other request, including /update while
					// update is null and a download of any name but ABC, gets 404.
					ex.sendResponseHeaders(path.equals("/upload") ? 200 : 404, -1);
				}
				ex.close();
			}
		});
		server.start();
		// The port is only known once the server is bound, so the app's URLs are set here rather
		// than as constants.
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		MainView.mUploadUrl = base + "/upload";
		MainView.mUpdateUrl = base + "/update";
		// Ends with "fn=" so the app appends the document's name, as the online-open test checks.
		MainView.mDownloadUrl = base + "/download?fn=";
		CnkiLoginActivity.mLoginUrl = base + "/login";
	}

	@After public void tearDown() {
		// Frees a handler still waiting on the latch, so it does not sit out its 20-second wait.
		halfway.countDown();
		server.stop(0);
		// These statics outlive the activities in the shared JVM and would leak into the next
		// test.
		MainView.mUploadUrl = MainView.mUpdateUrl = MainView.mDownloadUrl = null;
		CnkiLoginActivity.mLoginUrl = null;
		// Dropped so the next test's bookstore builds a fresh page instead of reusing the one kept
		// between visits.
		WebViewActivity.mView = null;
		forget();
	}

	/** The settings MainView loads, as a new process has them. */
	private static void forget() {
		MainView.mRootDir = MainView.mZh_cn_font = MainView.mZh_tw_font = MainView.mKo_kr_font = MainView.mJa_jp_font = null;
		MainView.mDocumentPaths.clear();
		MainView.mBlockIntoStandby = MainView.mSaveViewStatus = false;
		MainView.mPageLayout = 0;
	}

	/** The app started again: only what MainView saved comes back. */
	private static MainView restart() {
		forget();
		return start();
	}

	/**
	 * Builds an update document; compared with the manifest's versionCode of 1, code 2 counts as
	 * newer and code 1 as the same.
	 */
	private static String version(int code) {
		return "<update><version-name>9.9</version-name><version-code>" + code
				+ "</version-code><url>http://127.0.0.1/new.apk</url><info>fixes</info></update>";
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void idle() {
		// Runs only what is due now, without moving the looper's clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper run (delayed messages too) until c holds. */
	private static void await(BooleanSupplier c) throws InterruptedException {
		// Up to 500 rounds of 20 ms real sleep, so server and worker threads can advance, then 100
		// ms of looper time for delayed messages: about 10 s real and 50 s simulated before the
		// final assert fails the test.
		for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(c.getAsBoolean());
	}

	private static MainView start() {
		// setup() runs create, start and resume; idle then lets posted work such as the shelf's
		// loading finish.
		MainView m = Robolectric.buildActivity(MainView.class).setup().get();
		idle();
		return m;
	}

	/** Clicks that button and builds the screen it starts, from the started intent. */
	private <T extends Activity> T open(Activity from, int button, Class<T> cls) {
		from.findViewById(button).performClick();
		started = shadowOf(from).getNextStartedActivity();
		// Fails at once if the button started a different screen than the caller expects.
		assertEquals(cls.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started).setup().get();
	}

	private SetupActivity settings(MainView m) {
		SetupActivity s = open(m, R.id.btn_setup, SetupActivity.class);
		setupIntent = started;
		return s;
	}

	/** Back from the settings to the shelf (which saves them). */
	private void leave(MainView m) {
		// receiveResult finds the pending request by its intent, so this must be the intent that
		// opened the settings; idle lets the shelf reload afterwards.
		shadowOf(m).receiveResult(setupIntent, Activity.RESULT_CANCELED, null);
		idle();
	}

	/** The picker that button starts; it opens at the file system's root, so it is pointed at dir. */
	private MyFileManager pick(SetupActivity s, int button, File dir) {
		s.findViewById(button).performClick();
		// The picker is started for a result; the path is added to its intent before the activity
		// is built, so it opens there.
		pickIntent = shadowOf(s).getNextStartedActivityForResult().intent;
		pickIntent.putExtra("LatestPath", dir.getPath());
		return Robolectric.buildActivity(MyFileManager.class, pickIntent).setup().get();
	}

	private void ok(SetupActivity s, MyFileManager fm) {
		fm.findViewById(R.id.btn_ok).performClick();
		// The result is only handed back once the picker has finished itself.
		assertTrue(fm.isFinishing());
		// Gives SetupActivity the picker's own result intent, with result code 1.
		shadowOf(s).receiveResult(pickIntent, 1, shadowOf(fm).getResultIntent());
	}

	private static View row(ListActivity fm, String name) {
		idle();
		ListView list = fm.getListView();
		// Only rows the ListView has laid out are searched, so the name must be on screen; the
		// AssertionError carries the missing name.
		for (int i = 0; i < list.getChildCount(); i++)
			if (name.equals(text(list.getChildAt(i), R.id.filename)))
				return list.getChildAt(i);
		throw new AssertionError(name);
	}

	private static CheckBox check(ListActivity fm, String name) {
		return (CheckBox) row(fm, name).findViewById(R.id.check);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static List<String> texts(ViewGroup g, int from, int step) {
		idle();
		List<String> l = new ArrayList<String>();
		// Takes every step-th child from index from, so a step of 2 skips the separators between
		// entries.
		for (int i = from; i < g.getChildCount(); i += step)
			l.add(((TextView) g.getChildAt(i)).getText().toString());
		return l;
	}

	private static List<String> shelf(MainView m) {
		idle();
		GridView g = (GridView) m.findViewById(R.id.recent_file_list);
		List<String> l = new ArrayList<String>();
		// Reads the titles of the grid's laid-out cells, in shelf order.
		for (int i = 0; i < g.getChildCount(); i++)
			l.add(text(g.getChildAt(i), R.id.book_title));
		return l;
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static String message(Dialog d) {
		return shadowOf((AlertDialog) d).getMessage().toString();
	}

	private static WebView page(WebViewActivity w) {
		return (WebView) w.findViewById(R.id.webView1);
	}

	private static boolean link(WebViewActivity w, String url) {
		WebViewClient c = shadowOf(page(w)).getWebViewClient();
		// Calls the page's own WebViewClient as a tap on that link would; true means the app
		// handled the URL itself.
		return c.shouldOverrideUrlLoading(page(w), url);
	}

	@Test public void bookstoreToolbarDownloadLinkToTheShelfAndOpenLinkOnline() throws Exception {
		MainView m = start();
		WebViewActivity w = open(m, R.id.button_online_bookstore, WebViewActivity.class);
		WebView wv = page(w);
		String home = shadowOf(wv).getLastLoadedUrl();
		assertNotNull(home);
		shadowOf(wv).pushEntryToHistory(home); // the page went on to another
		shadowOf(wv).pushEntryToHistory("http://127.0.0.1/other");
		w.findViewById(R.id.button_goback).performClick();
		w.findViewById(R.id.button_forward).performClick();
		w.findViewById(R.id.button_refresh).performClick();
		// The shadow only counts these calls; it does not load anything.
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		assertEquals(1, shadowOf(wv).getGoForwardInvocations());
		assertEquals(1, shadowOf(wv).getReloadInvocations());
		w.findViewById(R.id.button_home).performClick();
		assertEquals(home, shadowOf(wv).getLastLoadedUrl());
		// Only checks that the login button starts CnkiLoginActivity; the login itself is tested
		// separately.
		open(w, R.id.btn_cnki_login, CnkiLoginActivity.class);

		// Asks the app to fetch ABC from mDownloadUrl; a progress dialog shows until the transfer
		// begins.
		assertTrue(link(w, "cnki://doc?op=download&fn=ABC"));
		final Dialog progress = dialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		await(() -> !progress.isShowing()); // the download started
		final GridView grid = (GridView) m.findViewById(R.id.recent_file_list);
		// The server holds the second half back, so the shelf stays at 50% until the latch is
		// released, which makes this state certain rather than a race.
		await(() -> grid.getChildCount() == 1 && "50%".equals(text(grid.getChildAt(0), R.id.download_percent)));
		assertEquals(Arrays.asList("ABC.pdf"), shelf(m));
		halfway.countDown();
		final File f = new File(MainView.mRootDir, "Documents/ABC.pdf");
		// The finished download lands in Documents under the root folder MainView uses.
		await(() -> f.exists());
		idle();
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.download_percent).getVisibility());
		assertArrayEquals(pdf, Files.readAllBytes(f.toPath()));

		// Opening the same name online closes the bookstore and starts PageRender asynchronously,
		// hence the wait.
		assertTrue(link(w, "cnki://doc?op=open&fn=ABC"));
		assertTrue(w.isFinishing());
		await(() -> shadowOf(m).peekNextStartedActivity() != null);
		Intent reader = shadowOf(m).getNextStartedActivity();
		assertEquals(PageRender.class.getName(), reader.getComponent().getClassName());
		assertTrue(reader.getBooleanExtra("IsOnline", false));
		assertEquals(MainView.mDownloadUrl + "ABC", reader.getStringExtra("Path"));
		CAJObject caj = (CAJObject) reader.getSerializableExtra("FileHandle");
		// The handle passed to the reader opens to the one-page served PDF.
		assertEquals(1, ReaderExLib.GetPageCount(caj.getFileHandle()));
	}

	@Test public void loginRefusesAnEmptyFieldThenSendsBothAndCloses() throws Exception {
		MainView m = start();
		WebViewActivity w = open(m, R.id.button_online_bookstore, WebViewActivity.class);
		CnkiLoginActivity l = open(w, R.id.btn_cnki_login, CnkiLoginActivity.class);
		((EditText) l.findViewById(R.id.edit_user_name)).setText("reader");
		// With the password still empty, a toast is shown and nothing is sent.
		l.findViewById(R.id.btn_ok).performClick();
		assertEquals(l.getString(R.string.text_login_empty), ShadowToast.getTextOfLatestToast());
		((EditText) l.findViewById(R.id.edit_password)).setText("p&ss");
		l.findViewById(R.id.btn_ok).performClick();
		// The body is form-encoded, so the "&" in the password arrives as %26.
		assertEquals("username=reader&password=p%26ss", logins.poll(10, TimeUnit.SECONDS));
		await(() -> l.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
		w.findViewById(R.id.btn_back).performClick();
		assertTrue(w.isFinishing());
		String home = shadowOf(page(w)).getLastLoadedUrl();
		w.onDestroy(); // the page is kept for the next visit, whose home button still goes home
		WebViewActivity again = open(m, R.id.button_online_bookstore, WebViewActivity.class);
		again.findViewById(R.id.button_home).performClick();
		assertEquals(home, shadowOf(page(again)).getLastLoadedUrl());
	}

	@Test public void documentFolderPickedJoinsTheShelfAndALongPressRemovesIt() {
		File more = new File(app().getFilesDir(), "more");
		TestDocs.pdf(new File(more, "m.pdf"), 1, false);
		MainView m = start();
		SetupActivity s = settings(m);
		// The picker lists the files dir, which holds the "more" folder to be checked.
		MyFileManager fm = pick(s, R.id.btn_add_dir, more.getParentFile());
		check(fm, "more").performClick();
		ok(s, fm);
		LinearLayout dirs = (LinearLayout) s.findViewById(R.id.dirs);
		String docs = MainView.mRootDir + "/Documents";
		// The root's Documents folder stays first; the added folder follows.
		assertEquals(Arrays.asList(docs, more.getPath()), texts(dirs, 0, 1));
		leave(m);
		assertEquals(Arrays.asList("m.pdf"), shelf(m));

		m = restart();
		s = settings(m);
		dirs = (LinearLayout) s.findViewById(R.id.dirs);
		// A long press on the added folder asks for confirmation, and the positive button removes
		// it.
		dirs.getChildAt(1).performLongClick();
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Arrays.asList(docs), texts(dirs, 0, 1));
		leave(m);
		// After another restart the removal has stayed, so it was saved and not only shown.
		assertEquals(Arrays.asList(docs), texts((LinearLayout) settings(restart()).findViewById(R.id.dirs), 0, 1));
	}

	@Test public void standbyViewStatusAndPageModeAreKeptAndTheReaderFollowsThem() {
		// A book in Documents under the external files dir, so that the shelf has something to
		// open later.
		TestDocs.pdf(new File(app().getExternalFilesDir(null), "Documents/a.pdf"), 2, false);
		MainView m = start();
		SetupActivity s = settings(m);
		assertFalse(((ToggleButton) s.findViewById(R.id.tb_block_into_standby)).isChecked());
		s.findViewById(R.id.tb_block_into_standby).performClick();
		s.findViewById(R.id.tb_save_view_status).performClick();
		MySpinner mode = (MySpinner) s.findViewById(R.id.sp_default_pagemode);
		// Continuous page is the default; item 0 is single page, as the check after the restart
		// shows.
		assertEquals(s.getString(R.string.text_conti_page), mode.getSelectedItem().toString());
		mode.setSelection(0);
		idle();
		leave(m);

		m = restart();
		s = settings(m);
		assertTrue(((ToggleButton) s.findViewById(R.id.tb_block_into_standby)).isChecked());
		assertTrue(((ToggleButton) s.findViewById(R.id.tb_save_view_status)).isChecked());
		mode = (MySpinner) s.findViewById(R.id.sp_default_pagemode);
		assertEquals(s.getString(R.string.text_single_page), text(mode.getSelectedView(), android.R.id.text1));
		GridView grid = (GridView) m.findViewById(R.id.recent_file_list);
		// Opening the first book starts the reader with the settings just saved.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent i = shadowOf(m).getNextStartedActivity();
		ActivityController<PageRender> reader = Robolectric.buildActivity(PageRender.class, i).setup();
		assertEquals(PageRender.PLM_SINGLE, reader.get().layoutMode);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// Blocking standby makes the reader hold a wake lock while it runs; destroying the reader
		// releases it.
		assertTrue(lock != null && lock.isHeld());
		reader.pause().stop().destroy();
		assertFalse(lock.isHeld());
	}

	@Test public void fontPerLanguageFromTheEnginesListIsShownAndKept() {
		MainView m = start();
		SetupActivity s = settings(m);
		int[] rows = {R.id.rl_zh_cn, R.id.rl_zh_tw, R.id.rl_ko_kr, R.id.rl_ja_jp};
		int[] shown = {R.id.tv_zh_cn, R.id.tv_zh_tw, R.id.tv_ko_kr, R.id.tv_ja_jp};
		List<String> chosen = new ArrayList<String>();
		for (int i = 0; i < 4; i++) {
			TextView tv = (TextView) s.findViewById(shown[i]);
			// Red means no font has been chosen for that language.
			assertEquals(Color.RED, tv.getCurrentTextColor()); // none chosen yet
			s.findViewById(rows[i]).performClick();
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			ViewGroup menu = (ViewGroup) popup.getContentView();
			// The popup's children alternate face and separator, so a face at list index j is
			// child 2 * j.
			List<String> faces = texts(menu, 0, 2); // separators between
			assertTrue(faces.toString(), faces.contains("WenQuanYi Micro Hei"));
			// i modulo the count gives each language a different face where there are enough, e.g.
			// with 3 faces the fourth row takes face 0.
			String face = faces.get(i % faces.size());
			menu.getChildAt(2 * faces.indexOf(face)).performClick();
			assertFalse(popup.isShowing());
			assertEquals(face, tv.getText().toString());
			assertEquals(Color.BLACK, tv.getCurrentTextColor());
			chosen.add(face);
		}
		leave(m);
		m = restart();
		assertEquals(chosen, Arrays.asList(MainView.mZh_cn_font, MainView.mZh_tw_font, MainView.mKo_kr_font,
				MainView.mJa_jp_font));
		s = settings(m);
		for (int i = 0; i < 4; i++) {
			assertEquals(chosen.get(i), text(s, shown[i]));
			assertNotEquals(Color.RED, ((TextView) s.findViewById(shown[i])).getCurrentTextColor());
		}
	}

	@Test public void aboutShowsTheVersionDeviceInfoIsCopiedAndFeedbackOpensTheBrowser() throws Exception {
		SetupActivity s = settings(start());
		s.findViewById(R.id.tv_about).performClick();
		String about = ((TextView) dialog().findViewById(R.id.textView1)).getText().toString();
		assertTrue(about, about.endsWith(" (1.0)")); // the manifest's versionName
		dialog().dismiss();
		s.findViewById(R.id.tv_device_info).performClick();
		AlertDialog info = (AlertDialog) dialog();
		String shown = ((TextView) info.findViewById(R.id.text1)).getText().toString();
		// The info comes from MainView.mdm, the display metrics MainView keeps.
		assertTrue(shown, shown.contains("densityDpi=" + MainView.mdm.densityDpi));
		// The negative button copies the shown text to the clipboard.
		info.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		ClipboardManager clip = (ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(shown, clip.getPrimaryClip().getItemAt(0).getText().toString());
		// With activity checking on, startActivity throws unless something resolves the intent, so
		// a browser with an http VIEW filter is registered.
		shadowOf(s.getApplication()).checkActivities(true); // the one browser is another app's
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, web);
		s.findViewById(R.id.tv_comment).performClick();
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertTrue(i.getDataString(), i.getDataString().startsWith("http://feedback."));
	}

	@Test public void updateCheckWithANewerVersionOffersIt() throws Exception {
		update = version(2);
		SetupActivity s = settings(start());
		s.findViewById(R.id.tv_check_update).performClick();
		// A progress dialog shows while the update document is fetched, and is then replaced by
		// the answer.
		assertEquals(s.getString(R.string.text_check_update_msg),
				shadowOf((ProgressDialog) dialog()).getMessage().toString());
		await(() -> !(dialog() instanceof ProgressDialog));
		AlertDialog d = (AlertDialog) dialog();
		// The message is the new-version text, the versionName, CRLF, then the info element.
		assertEquals(s.getString(R.string.text_new_version) + "9.9\r\nfixes", message(d));
		assertEquals(s.getString(R.string.text_later), d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertEquals(s.getString(R.string.text_goto_update), d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// The positive button opens the url element of the update document.
		assertEquals("http://127.0.0.1/new.apk", i.getDataString());
	}

	/**
	 * Native graphics mode makes drawing produce real pixels, which redDot reads.
	 */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test public void helpPagesMoveTheRedDotAndTheLastPageButtonCloses() {
		HelpActivity h = open(settings(start()), R.id.tv_help, HelpActivity.class);
		ViewPager pager = (ViewPager) h.findViewById(R.id.help_pager);
		View dots = h.findViewById(R.id.helpNavView1);
		// Eight pages give eight dots, with the first page's dot red.
		assertEquals(Arrays.asList(0, 8), redDot(dots));
		pager.setCurrentItem(3);
		idle();
		assertEquals(Arrays.asList(3, 8), redDot(dots));
		pager.setCurrentItem(7);
		idle();
		assertEquals(Arrays.asList(7, 8), redDot(dots));
		// On the last page this button closes the help.
		h.findViewById(R.id.btn_start).performClick();
		assertTrue(h.isFinishing());
	}

	/** The drawn dots' row: {index of the red dot, count of dots}. */
	private static List<Integer> redDot(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing the view into a bitmap gives pixels to inspect.
		v.draw(new Canvas(b));
		int dots = 0, red = -1, last = 0;
		for (int x = 0; x < b.getWidth(); x++) {
			int p = b.getPixel(x, v.getHeight() / 18);
			// A dot is counted where a run of red or gray pixels starts; e.g. gray, gray, white,
			// red, red, white gives dots 2 and red 1.
			if (p != last && (p == Color.RED || p == Color.GRAY)) {
				if (p == Color.RED)
					red = dots;
				dots++;
			}
			last = p;
		}
		return Arrays.asList(red, dots);
	}

	@Test public void bookClassListViewShowsItsList() {
		BookClassListView b = Robolectric.buildActivity(BookClassListView.class).setup().get();
		assertTrue(b.getListView().isShown());
		// A null action bar shows the screen has no title bar.
		assertNull(b.getActionBar()); // no title
	}

	@Test public void rootFolderPickerKeepsOneChoiceAndTheShelfMovesToTheNewRoot() {
		File a = new File(app().getFilesDir(), "a"), b = new File(app().getFilesDir(), "b");
		a.mkdirs();
		TestDocs.pdf(new File(b, "Documents/inb.pdf"), 1, false);
		MainView m = start();
		SetupActivity s = settings(m);
		MyFileManager fm = pick(s, R.id.btn_select_dir, a.getParentFile());
		// The first two rows lead to the root and to the parent, and the first has no checkbox.
		assertEquals(Arrays.asList(fm.getString(R.string.text_return_to_root), fm.getString(R.string.text_return_to_up)),
				Arrays.asList(text(fm.getListView().getChildAt(0), R.id.filename),
						text(fm.getListView().getChildAt(1), R.id.filename)));
		assertEquals(View.GONE, fm.getListView().getChildAt(0).findViewById(R.id.check).getVisibility());
		check(fm, "a").performClick();
		// Checking b unchecks a: this picker keeps only one choice.
		check(fm, "b").performClick();
		assertFalse(check(fm, "a").isChecked());
		assertTrue(check(fm, "b").isChecked());
		ok(s, fm);
		assertEquals(b.getPath(), text(s, R.id.tv_root_dir));
		leave(m);
		// After a restart the shelf lists the book from b's Documents.
		assertEquals(Arrays.asList("inb.pdf"), shelf(restart()));
	}

	@Test public void refusedDownloadAndSignInAreToldAndChangeNothing() throws Exception {
		MainView m = start();
		WebViewActivity w = open(m, R.id.button_online_bookstore, WebViewActivity.class);
		// The server answers 404 for any name but ABC, so this download fails.
		assertTrue(link(w, "cnki://doc?op=download&fn=MISSING"));
		final Dialog progress = dialog();
		await(() -> !progress.isShowing());
		assertEquals(w.getString(R.string.text_addto_download_failed), ShadowToast.getTextOfLatestToast());
		// The failed download leaves the shelf empty and writes no file.
		assertEquals(Arrays.asList(), shelf(m));
		assertFalse(new File(MainView.mRootDir, "Documents/MISSING.pdf").exists());

		// A refused login shows the failure toast and keeps the login screen open.
		loginCode = 403;
		CnkiLoginActivity l = open(w, R.id.btn_cnki_login, CnkiLoginActivity.class);
		((EditText) l.findViewById(R.id.edit_user_name)).setText("reader");
		((EditText) l.findViewById(R.id.edit_password)).setText("wrong");
		l.findViewById(R.id.btn_ok).performClick();
		final String failed = l.getString(R.string.text_login_failed);
		await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(l.isFinishing());
	}

	@Test public void sameVersionOrNoUpdateDocumentMeansNoNewVersion() throws Exception {
		update = version(1); // the manifest's versionCode
		SetupActivity s = settings(start());
		// The first round gets version 1 from the server, the second a 404; both must end with no
		// new version.
		for (int i = 0; i < 2; i++) {
			s.findViewById(R.id.tv_check_update).performClick();
			assertTrue(dialog() instanceof ProgressDialog);
			await(() -> !(dialog() instanceof ProgressDialog));
			assertEquals(s.getString(R.string.text_no_new_version), message(dialog()));
			update = null; // the server answers 404
		}
	}
}
