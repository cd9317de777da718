// Stand-in for the native PDF engine: it hands the work on to Apache PDFBox.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PdfiumCore {

	public PdfiumCore(Context context) {
	}

	public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
		PdfDocument doc = new PdfDocument();
		try {
			doc.document = PDDocument.load(new FileInputStream(fd.getFileDescriptor()), password == null ? "" : password);
		} finally {
			fd.close();
		}
		return doc;
	}

	public int getPageCount(PdfDocument doc) {
		synchronized (doc) {
			return doc.document.getNumberOfPages();
		}
	}

	public long openPage(PdfDocument doc, int pageIndex) {
		// openPage in this stub loads nothing and just returns the index, unlike Pdfium's
		// PdfiumCore, which opens the page in the native engine and returns a handle to it.
		return pageIndex;
	}

	public int getPageWidthPoint(PdfDocument doc, int index) {
		synchronized (doc) {
			PDPage page = doc.document.getPage(index);
			PDRectangle box = page.getCropBox();
			return (int) (page.getRotation() % 180 == 0 ? box.getWidth() : box.getHeight());
		}
	}

	public int getPageHeightPoint(PdfDocument doc, int index) {
		synchronized (doc) {
			PDPage page = doc.document.getPage(index);
			PDRectangle box = page.getCropBox();
			return (int) (page.getRotation() % 180 == 0 ? box.getHeight() : box.getWidth());
		}
	}

	public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX, int drawSizeY) {
		BufferedImage image = new BufferedImage(drawSizeX, drawSizeY, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		// PDFBox clears the page with the background colour before drawing
		g.setBackground(Color.WHITE);
		synchronized (doc) {
			try {
				new PDFRenderer(doc.document).renderPageToGraphics(pageIndex, g,
						(float) drawSizeX / getPageWidthPoint(doc, pageIndex), (float) drawSizeY / getPageHeightPoint(doc, pageIndex));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		g.dispose();
		// Copy only the part of the page that falls inside the bitmap
		int x0 = Math.max(startX, 0), y0 = Math.max(startY, 0);
		int x1 = Math.min(startX + drawSizeX, bitmap.getWidth()), y1 = Math.min(startY + drawSizeY, bitmap.getHeight());
		if (x1 <= x0 || y1 <= y0)
			return;
		int w = x1 - x0, h = y1 - y0;
		int[] pixels = image.getRGB(x0 - startX, y0 - startY, w, h, null, 0, w);
		bitmap.setPixels(pixels, 0, w, x0, y0, w, h);
	}

	public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
		synchronized (doc) {
			List<PdfDocument.Bookmark> list = new ArrayList<>();
			PDDocumentOutline outline = doc.document.getDocumentCatalog().getDocumentOutline();
			if (outline != null)
				addBookmarks(doc, outline, list);
			return list;
		}
	}

	private void addBookmarks(PdfDocument doc, PDOutlineNode node, List<PdfDocument.Bookmark> list) {
		for (PDOutlineItem item : node.children()) {
			PdfDocument.Bookmark bm = new PdfDocument.Bookmark();
			bm.title = item.getTitle();
			try {
				// Resolves a page destination, a named one or a GoTo action
				PDPage page = item.findDestinationPage(doc.document);
				bm.pageIdx = page == null ? 0 : doc.document.getPages().indexOf(page);
			} catch (IOException e) {
			}
			addBookmarks(doc, item, bm.children);
			list.add(bm);
		}
	}

	public void closeDocument(PdfDocument doc) {
		synchronized (doc) {
			try {
				doc.document.close();
			} catch (IOException e) {
			}
		}
	}
}
