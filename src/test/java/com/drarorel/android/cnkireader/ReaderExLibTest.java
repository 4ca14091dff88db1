package com.drarorel.android.cnkireader;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ReaderExLibTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private CAJObject open(String path) {
		int error = ReaderExLib.CreateErrorObject();
		return new CAJObject(ReaderExLib.OpenEx(path, error), error);
	}

	private CAJObject openPdf(boolean outline) throws Exception {
		return open(TestDocs.pdf(tmp.newFile("d.pdf"), 2, outline).getPath());
	}

	@Test public void hitTestFindsTheLineUnderAPoint() throws Exception {
		CAJObject doc = openPdf(false);
		PageTextObject text = ReaderExLib.GetTexInfo(doc.getFileHandle(), 2);
		// line 3's baseline is 152 pt from the top; 148 pt is inside its letters
		assertEquals("Page 2 line 3", text.hitTest(10000, 14800).text);
		assertNull(text.hitTest(10000, 13000)); // between lines 2 and 3
		doc.close();
	}

	@Test public void selectTextRunsBetweenTwoPointsInReadingOrder() throws Exception {
		CAJObject doc = openPdf(false);
		int h = doc.getFileHandle();
		// from the start of line 2 to just after "Page 1 " of line 3, either point first
		SelectTextObject sel = ReaderExLib.SelectTextEx(h, 1, 12000, 14800, 7200, 10800, 5);
		assertEquals("Page 1 line 2\nPage 1 ", sel.FoundText);
		assertEquals(20, sel.Found);
		assertEquals(2, sel.Rects.size());
		assertEquals(7200, sel.Rects.get(0).left);
		// the last rect's bottom-right corner gives the same selection back (anchor drag)
		sel = ReaderExLib.SelectTextEx(h, 1, sel.Rects.get(1).right, sel.Rects.get(1).bottom,
				7200, 10800, 5);
		assertEquals("Page 1 line 2\nPage 1 ", sel.FoundText);
		doc.close();
	}

	@Test public void catalogTreeFromOutline() throws Exception {
		CAJObject doc = openPdf(true);
		CatalogItem first = CatalogItem.fromXML(ReaderExLib.GetCatalogXML(doc.getFileHandle()));
		assertEquals("Chapter 1", first.Title);
		assertEquals(1, first.Child.Page);
		assertEquals("Section 1.1", first.Child.Title);
		assertEquals(7200, first.Child.x);
		assertEquals(13200, first.Child.y);
		assertEquals("Chapter 2", first.Sibling.Title);
		assertEquals(2, first.Sibling.Page);
		assertEquals(0, first.Sibling.y);
		assertNull(first.Sibling.Sibling);
		doc.close();
		doc = open(TestDocs.pdf(tmp.newFile("plain.pdf"), 1, false).getPath());
		assertNull(ReaderExLib.GetCatalogXML(doc.getFileHandle()));
		doc.close();
	}

	@Test public void failedOpenGivesTheReason() throws Exception {
		File caj = tmp.newFile("book.caj");
		Files.write(caj.toPath(), "not a pdf".getBytes());
		CAJObject doc = open(caj.getPath());
		assertFalse(doc.isOpened());
		assertEquals(2, doc.getErrorCode());
		doc.close();
		doc = open(new File(tmp.getRoot(), "missing.pdf").getPath());
		assertFalse(doc.isOpened());
		assertEquals(1, doc.getErrorCode());
		doc.close();
	}

	@Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pageRenderedAtTheAskedSize() throws Exception {
		CAJObject doc = openPdf(false);
		Bitmap bmp = ReaderExLib.DrawPageSlice(doc.getFileHandle(), 1, 0, 0, 100, 0, 0, 306,
				396, 0, 0, 160).getBitmap();
		assertEquals(306, bmp.getWidth());
		assertEquals(396, bmp.getHeight());
		assertEquals(0xFFFFFFFF, bmp.getPixel(300, 390));
		int ink = 0; // line 1 is at 36..100 x 30..38 px
		for (int x = 36; x < 100; x++)
			for (int y = 28; y < 40; y++)
				if ((bmp.getPixel(x, y) & 0xFFFFFF) != 0xFFFFFF) ink++;
		assertTrue(ink > 20);
		doc.close();
	}

	@Test public void onlineOpenDownloadsThenReportsComplete() throws Exception {
		final byte[] pdf = Files.readAllBytes(TestDocs.pdf(tmp.newFile("d.pdf"), 2, false).toPath());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/doc", ex -> {
			ex.sendResponseHeaders(200, pdf.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(pdf); }
		});
		server.start();
		final List<Integer> messages = new ArrayList<Integer>();
		ReaderExLib.SetReaderMessageObj(new ReaderMessageObj((m, w, l) -> messages.add(m)));
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			CAJObject doc = open(base + "/doc");
			assertEquals(2, ReaderExLib.GetPageCount(doc.getFileHandle()));
			assertEquals(3, ReaderExLib.PreparePage(doc.getFileHandle(), 2, false));
			assertEquals(List.of(8), messages);
			doc.close();
			doc = open(base + "/gone");
			assertFalse(doc.isOpened());
			assertEquals(4, doc.getErrorCode());
			doc.close();
		} finally {
			ReaderExLib.SetReaderMessageObj(null);
			server.stop(0);
		}
	}
}
