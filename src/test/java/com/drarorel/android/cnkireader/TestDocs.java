/*
 * Builds small PDFs with PDFBox for the tests: pdf makes the parent folders, lets write fill a new
 * document page by page, saves it and closes it, and wraps any IOException as UncheckedIOException
 * so callers need no throws clause.
 */
package com.drarorel.android.cnkireader;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

/** Test PDFs made with PDFBox. */
public class TestDocs {

	/**
	 * Writes a Letter-size PDF (612 x 792 pt: 61200 x 79200 page units) of the given pages. Page
	 * N holds "Page N line K", K = 1..5, in 14 pt Helvetica at x 72 pt, baselines 720, 680, 640,
	 * 600, 560 pt from the bottom (line K's baseline is 72 + 40 (K - 1) pt from the top). With
	 * outline: "Chapter N" per page pointing at its top (X 0, Y 0), and under Chapter 1 one child
	 * "Section 1.1" pointing at page 1, x 72 pt, top 660 pt (X 7200, Y 13200).
	 */
	public static File pdf(File file, int pages, boolean outline) {
		// The absolute file always has a parent, even for a bare relative name.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (PDDocument doc = new PDDocument()) {
			write(doc, pages, outline).save(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return file;
	}

	private static PDDocument write(PDDocument doc, int pages, boolean outline) throws IOException {
		PDDocumentOutline root = new PDDocumentOutline();
		PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
		for (int n = 1; n <= pages; n++) {
			PDPage page = new PDPage(PDRectangle.LETTER);
			doc.addPage(page);
			PDPageContentStream cs = new PDPageContentStream(doc, page);
			for (int k = 1; k <= 5; k++) {
				cs.beginText();
				cs.setFont(font, 14);
				// 760 - 40k gives baselines 720, 680, 640, 600 and 560 pt for k = 1 to 5.
				cs.newLineAtOffset(72, 760 - 40 * k);
				cs.showText("Page " + n + " line " + k);
				cs.endText();
			}
			cs.close();
			if (outline) {
				// A top of 792 pt is the page's height, so the chapter points at the page's top
				// edge.
				PDOutlineItem chapter = item("Chapter " + n, page, 0, 792);
				root.addLast(chapter);
				if (n == 1) {
					// Only chapter 1 gets a child entry.
					chapter.addLast(item("Section 1.1", page, 72, 660));
				}
			}
		}
		// Without an outline the root built above is never attached.
		if (outline) {
			doc.getDocumentCatalog().setDocumentOutline(root);
		}
		return doc;
	}

	private static PDOutlineItem item(String title, PDPage page, int left, int top) {
		PDPageXYZDestination dest = new PDPageXYZDestination();
		dest.setPage(page);
		dest.setLeft(left);
		dest.setTop(top);
		PDOutlineItem item = new PDOutlineItem();
		item.setTitle(title);
		item.setDestination(dest);
		return item;
	}
}
