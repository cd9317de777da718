// Stand-in for the native PDF engine: the document is held by Apache PDFBox.
package com.shockwave.pdfium;

import org.apache.pdfbox.pdmodel.PDDocument;

import java.util.ArrayList;
import java.util.List;

public class PdfDocument {
	PDDocument document;

	public static class Bookmark {
		public String title;
		public long pageIdx;
		public List<Bookmark> children = new ArrayList<>();
	}
}
