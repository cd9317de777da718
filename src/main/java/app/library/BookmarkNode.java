/*
 * One row of the flattened bookmark list: the bookmark, its nesting depth and whether its children
 * are shown.
 */
package app.library;

import com.shockwave.pdfium.PdfDocument;

public class BookmarkNode {
	public boolean expanded;
	public byte level;
	public PdfDocument.Bookmark bookmark;
	
	public BookmarkNode(PdfDocument.Bookmark bookmark, byte level) {
		this.level = level;
		this.bookmark = bookmark;
	}
}
