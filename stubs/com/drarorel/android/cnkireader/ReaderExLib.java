/*
 * Stand-in for the native document engine the reader was written for, which cannot be had: the
 * same static calls, with the work handed to PDFBox. It opens PDF files only; any other file
 * (and a missing or broken one) fails with an error code.
 *
 * Handles are ints, 0 = none. Pages are 1-based. Page units are 1/7200 inch (PDF points x 100),
 * x from the page's left edge, y from its top edge.
 * Error codes (GetErrorCode): 0 none, 1 missing or unreadable file, 2 not a PDF, 3 damaged PDF,
 * 4 download failed, 5 PDF needs a password.
 * Messages (SetReaderMessageObj): 8 once OpenEx has downloaded and opened an http(s) address.
 * A document is whole when it opens, so message 5 (a page size learnt later) is never sent and
 * PreparePage gives 3 for every page.
 *
 * GetCatalogXML gives the outline as UTF-8 XML, the form CatalogItem.fromXML reads:
 *   <?xml version="1.0" encoding="UTF-8"?><Catalog><Item Title="..." Page="3" X="0" Y="12300"><Item .../></Item><Item .../></Catalog>
 * Page is 1-based (0 when the item targets no page of the document); X, Y are page units from
 * the page's top-left, taken from the outline destination when it gives a position, else 0,0.
 * Children nest inside their parent Item; siblings follow in order.
 */
package com.drarorel.android.cnkireader;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

public class ReaderExLib {

	/** One open document. Every use of it is synchronized on it. */
	static class Doc {
		PDDocument pdf;
		PDFRenderer renderer;
		File temp; // the downloaded copy of an online document
		int textPage; // the page whose lines are kept in lines
		List<Line> lines;
	}

	/** One text line of a page, in page units; left and width per char. */
	static class Line {
		StringBuilder text = new StringBuilder();
		List<Integer> left = new ArrayList<Integer>();
		List<Integer> width = new ArrayList<Integer>();
		int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;

		void add(char c, float x, float w) {
			text.append(c);
			left.add(Math.round(x * 100));
			width.add(Math.round(w * 100));
		}

		int right(int i) {
			return left.get(i) + width.get(i);
		}
	}

	private static final Map<Integer, Doc> docs = new ConcurrentHashMap<Integer, Doc>();
	private static final Map<Integer, Integer> errors = new ConcurrentHashMap<Integer, Integer>();
	private static final Map<Integer, String> baseFonts = new ConcurrentHashMap<Integer, String>();
	private static final AtomicInteger nextHandle = new AtomicInteger(1);
	private static volatile ReaderMessageObj messageObj;

	public static int CreateErrorObject() {
		int h = nextHandle.getAndIncrement();
		errors.put(h, 0);
		return h;
	}

	public static int GetErrorCode(int error) {
		Integer code = errors.get(error);
		return code == null ? 0 : code;
	}

	public static void ReleaseErrorObject(int error) {
		errors.remove(error);
	}

	public static void SetReaderMessageObj(ReaderMessageObj obj) {
		messageObj = obj;
	}

	/**
	 * Opens a PDF file, or an http(s) address that is first downloaded whole (the call blocks).
	 * Returns the file handle, or 0 with the reason in the error object.
	 */
	public static int OpenEx(String pathOrAddress, int error) {
		boolean online = pathOrAddress != null && pathOrAddress.matches("(?i)https?://.*");
		File file = null;
		int code = online ? 4 : 1; // the step under way gives the reason if it fails
		PDDocument pdf = null;
		try {
			file = online ? download(pathOrAddress) : new File(String.valueOf(pathOrAddress));
			if (file != null && file.isFile() && file.canRead()) {
				code = 1;
				if (!isPdf(file)) {
					code = 2;
				} else {
					code = 3;
					pdf = Loader.loadPDF(file);
					if (pdf.getNumberOfPages() == 0) {
						pdf.close();
						pdf = null;
					} else {
						code = 0;
					}
				}
			}
		} catch (InvalidPasswordException e) {
			code = 5;
		} catch (IOException e) {
			// code tells the step
		} catch (RuntimeException e) {
			// code tells the step
		}
		if (errors.containsKey(error)) {
			errors.put(error, code);
		}
		if (pdf == null) {
			if (online && file != null) {
				file.delete();
			}
			return 0;
		}
		Doc d = new Doc();
		d.pdf = pdf;
		d.renderer = new PDFRenderer(pdf);
		d.temp = online ? file : null;
		int h = nextHandle.getAndIncrement();
		docs.put(h, d);
		ReaderMessageObj obj = messageObj;
		if (online && obj != null) {
			obj.ReaderMessage(8, 0, 0);
		}
		return h;
	}

	private static File download(String address) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
		try {
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			File f = File.createTempFile("online", ".pdf");
			InputStream in = c.getInputStream();
			OutputStream out = new FileOutputStream(f);
			try {
				byte[] buf = new byte[16384];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
			} catch (IOException e) {
				f.delete();
				return null;
			} finally {
				in.close();
				out.close();
			}
			return f;
		} finally {
			c.disconnect();
		}
	}

	/** A PDF has "%PDF-" within its first 1024 bytes. */
	private static boolean isPdf(File file) throws IOException {
		byte[] head = new byte[1024];
		InputStream in = new FileInputStream(file);
		int n = 0;
		try {
			for (int r; n < head.length && (r = in.read(head, n, head.length - n)) > 0;) {
				n += r;
			}
		} finally {
			in.close();
		}
		return new String(head, 0, n, StandardCharsets.ISO_8859_1).contains("%PDF-");
	}

	public static void CloseEx(int file, int flag) {
		Doc d = docs.remove(file);
		if (d != null) {
			synchronized (d) {
				try {
					d.pdf.close();
				} catch (IOException e) {
					// nothing left to free
				}
				if (d.temp != null) {
					d.temp.delete();
				}
			}
		}
	}

	/** The open document holding that page, or null. */
	private static Doc doc(int file, int page) {
		Doc d = docs.get(file);
		return d != null && page >= 1 && page <= d.pdf.getNumberOfPages() ? d : null;
	}

	public static int GetPageCount(int file) {
		Doc d = docs.get(file);
		return d == null ? 0 : d.pdf.getNumberOfPages();
	}

	/** {width, height} in page units as the page is shown (rotation applied); {0, 0} if none. */
	public static int[] GetPageSize(int file, int page) {
		Doc d = doc(file, page);
		if (d == null) {
			return new int[] { 0, 0 };
		}
		synchronized (d) {
			PDPage p = d.pdf.getPage(page - 1);
			PDRectangle box = p.getCropBox();
			int w = Math.round(box.getWidth() * 100), h = Math.round(box.getHeight() * 100);
			return p.getRotation() % 180 == 0 ? new int[] { w, h } : new int[] { h, w };
		}
	}

	public static int PreparePage(int file, int page, boolean bound) {
		return doc(file, page) != null ? 3 : 0;
	}

	/** Renders the whole page into width x height pixels (ARGB ints) through PixmapObject. */
	public static PixmapObject DrawPageSlice(int file, int page, int x, int y, int zoom,
			int a, int b, int width, int height, int c, int e, int dpi) {
		Doc d = doc(file, page);
		if (d == null || width <= 0 || height <= 0) {
			return null;
		}
		int[] size = GetPageSize(file, page);
		int[] pixels;
		synchronized (d) {
			BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setBackground(Color.WHITE);
			g.clearRect(0, 0, width, height);
			try {
				d.renderer.renderPageToGraphics(page - 1, g, width * 100f / size[0],
						height * 100f / size[1]);
			} catch (IOException ex) {
				return null;
			} finally {
				g.dispose();
			}
			pixels = img.getRGB(0, 0, width, height, null, 0, width);
		}
		PixmapObject pixmap = new PixmapObject();
		pixmap.SetPixmap(width, height, 4, width * 4, pixels);
		return pixmap;
	}

	public static byte[] GetCatalogXML(int file) {
		Doc d = docs.get(file);
		if (d == null) {
			return null;
		}
		synchronized (d) {
			PDOutlineNode outline = d.pdf.getDocumentCatalog().getDocumentOutline();
			if (outline == null || !outline.hasChildren()) {
				return null;
			}
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Catalog>");
			try {
				addItems(d.pdf, outline, sb);
			} catch (IOException e) {
				return null;
			}
			return sb.append("</Catalog>").toString().getBytes(StandardCharsets.UTF_8);
		}
	}

	private static void addItems(PDDocument pdf, PDOutlineNode node, StringBuilder sb)
			throws IOException {
		for (PDOutlineItem item : node.children()) {
			int page = 0, x = 0, y = 0;
			PDPage p = item.findDestinationPage(pdf);
			if (p != null) {
				page = pdf.getPages().indexOf(p) + 1;
			}
			PDDestination dest = item.getDestination();
			PDAction action = item.getAction();
			if (dest == null && action instanceof PDActionGoTo) {
				dest = ((PDActionGoTo) action).getDestination();
			}
			if (dest instanceof PDNamedDestination) {
				dest = pdf.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
			}
			if (page > 0) {
				PDRectangle box = p.getCropBox();
				int left = -1, top = -1;
				if (dest instanceof PDPageXYZDestination) {
					left = ((PDPageXYZDestination) dest).getLeft();
					top = ((PDPageXYZDestination) dest).getTop();
				} else if (dest instanceof PDPageFitWidthDestination) {
					top = ((PDPageFitWidthDestination) dest).getTop();
				}
				if (left != -1) {
					x = Math.max(0, Math.round((left - box.getLowerLeftX()) * 100));
				}
				if (top != -1) {
					y = Math.max(0, Math.round((box.getUpperRightY() - top) * 100));
				}
			}
			sb.append("<Item Title=\"").append(escape(item.getTitle())).append("\" Page=\"")
					.append(page).append("\" X=\"").append(x).append("\" Y=\"").append(y)
					.append("\">");
			addItems(pdf, item, sb);
			sb.append("</Item>");
		}
	}

	/** Attribute text: markup escaped, line breaks as references, other controls dropped. */
	private static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : (s == null ? "" : s).toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\t': case '\n': case '\r': sb.append("&#").append((int) c).append(';'); break;
			default:
				if (c >= 0x20 && c != 0xFFFE && c != 0xFFFF) {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/** The page's text lines in reading order (kept for the last page asked). */
	private static List<Line> lines(Doc d, int page) throws IOException {
		if (d.lines != null && d.textPage == page) {
			return d.lines;
		}
		final List<Line> lines = new ArrayList<Line>();
		PDFTextStripper stripper = new PDFTextStripper() {
			Line cur;

			@Override
			protected void writeString(String text, List<TextPosition> positions) {
				for (TextPosition tp : positions) {
					String u = tp.getUnicode();
					if (u == null || u.isEmpty()) {
						continue;
					}
					if (cur == null) {
						cur = new Line();
						lines.add(cur);
					}
					// the line box: 0.85 of the font size above the baseline, 0.2 below
					float w = tp.getWidthDirAdj() / u.length();
					float size = Math.max(Math.abs(tp.getYScale()), tp.getHeightDir());
					for (int i = 0; i < u.length(); i++) {
						cur.add(u.charAt(i), tp.getXDirAdj() + i * w, w);
					}
					cur.top = Math.min(cur.top, Math.round((tp.getYDirAdj() - size * 0.85f) * 100));
					cur.bottom = Math.max(cur.bottom, Math.round((tp.getYDirAdj() + size * 0.2f) * 100));
				}
			}

			@Override
			protected void writeWordSeparator() {
				int n = cur == null ? 0 : cur.text.length();
				if (n > 0 && cur.text.charAt(n - 1) != ' ') {
					cur.add(' ', cur.right(n - 1) / 100f, 0);
				}
			}

			@Override
			protected void writeLineSeparator() {
				cur = null;
			}
		};
		stripper.setSortByPosition(true);
		stripper.setStartPage(page);
		stripper.setEndPage(page);
		stripper.getText(d.pdf);
		d.textPage = page;
		d.lines = lines;
		return lines;
	}

	/**
	 * The page's text lines: one metrics-only AddLine per line (yMax its top, ySize its height,
	 * xSize its last char's width), then one call with every char's left x and all the text.
	 */
	public static PageTextObject GetTexInfo(int file, int page) {
		Doc d = doc(file, page);
		if (d == null) {
			return null;
		}
		PageTextObject text = new PageTextObject(page);
		synchronized (d) {
			List<Line> lines;
			try {
				lines = lines(d, page);
			} catch (IOException e) {
				return null;
			}
			StringBuilder all = new StringBuilder();
			List<Integer> xs = new ArrayList<Integer>();
			for (Line l : lines) {
				int n = l.text.length();
				text.AddLine(n, l.bottom - l.top, l.top, null, l.width.get(n - 1), null);
				all.append(l.text);
				xs.addAll(l.left);
			}
			if (!lines.isEmpty()) {
				int[] xLeft = new int[xs.size()];
				for (int i = 0; i < xLeft.length; i++) {
					xLeft[i] = xs.get(i);
				}
				text.AddLine(0, 0, 0, xLeft, 0, all.toString());
			}
		}
		return text;
	}

	/**
	 * {line, boundary} nearest to a page point: the line by its middle, then the char boundary
	 * (k = before char k, k = length after the last) nearest to x. A rect's top-left and
	 * bottom-right corners thus give back the boundaries the rect was made from.
	 */
	private static int[] locate(List<Line> lines, int x, int y) {
		int best = 0;
		for (int i = 1; i < lines.size(); i++) {
			Line l = lines.get(i), b = lines.get(best);
			if (Math.abs(y - (l.top + l.bottom) / 2) < Math.abs(y - (b.top + b.bottom) / 2)) {
				best = i;
			}
		}
		Line l = lines.get(best);
		int n = l.text.length(), k = 0;
		for (int i = 1; i <= n; i++) {
			int xi = i < n ? l.left.get(i) : l.right(n - 1);
			int xk = k < n ? l.left.get(k) : l.right(n - 1);
			if (Math.abs(x - xi) < Math.abs(x - xk)) {
				k = i;
			}
		}
		return new int[] { best, k };
	}

	/**
	 * The chars between two page points in reading order (either point may come first): Found
	 * the count, FoundText the text with a line break between lines, one rect per line in page
	 * units (left of its first char, line top, right of its last char, line bottom).
	 */
	public static SelectTextObject SelectTextEx(int file, int page, int x1, int y1, int x2,
			int y2, int flag) {
		Doc d = doc(file, page);
		if (d == null) {
			return null;
		}
		SelectTextObject sel = new SelectTextObject();
		sel.Page = page;
		synchronized (d) {
			List<Line> lines;
			try {
				lines = lines(d, page);
			} catch (IOException e) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			if (!lines.isEmpty()) {
				int[] a = locate(lines, x1, y1), b = locate(lines, x2, y2);
				if (a[0] > b[0] || (a[0] == b[0] && a[1] > b[1])) {
					int[] t = a;
					a = b;
					b = t;
				}
				for (int i = a[0]; i <= b[0]; i++) {
					Line l = lines.get(i);
					int from = i == a[0] ? a[1] : 0, to = i == b[0] ? b[1] : l.text.length();
					if (to > from) {
						sb.append(sb.length() > 0 ? "\n" : "").append(l.text, from, to);
						sel.Found += to - from;
						sel.AddRect(l.left.get(from), l.top, l.right(to - 1), l.bottom);
					}
				}
			}
			sel.FoundText = sb.toString();
		}
		return sel;
	}

	/**
	 * The machine's font families, each with every charset it can show (134 simplified
	 * Chinese, 136 traditional Chinese, 129 Korean, 128 Japanese), langid 1033.
	 */
	public static FontList GetFontList() {
		FontList list = new FontList();
		int[] charsets = { 134, 136, 129, 128 };
		String samples = "\u6c49\u6f22\ud55c\u3042";
		for (String family : GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getAvailableFontFamilyNames()) {
			Font font = new Font(family, Font.PLAIN, 12);
			for (int i = 0; i < charsets.length; i++) {
				if (font.canDisplay(samples.charAt(i))) {
					list.AddFont(family, charsets[i], 1033);
				}
			}
		}
		int n = list.fontList.size(), len = 1;
		for (FontList.FontInfo info : list.fontList) {
			len = Math.max(len, info.face.length());
		}
		int[] lengths = new int[n];
		char[] faces = new char[n * len];
		for (int i = 0; i < n; i++) {
			String face = list.fontList.get(i).face;
			lengths[i] = face.length();
			face.getChars(0, face.length(), faces, i * len);
		}
		list.End(lengths, faces, len);
		return list;
	}

	/** Keeps the face chosen for a charset. */
	public static void SetBaseFontEx(String face, int charset) {
		if (face != null) {
			baseFonts.put(charset, face);
		}
	}
}
