package pdfmodel;

import android.graphics.Bitmap;

/**
 * One rendered page: a small thumbnail or the page at the view's width.
 */
public class RenderedPart {
	public int page;
	public boolean thumbnail;
	public Bitmap bitmap;

	public RenderedPart(int page, boolean thumbnail, Bitmap bitmap) {
		this.page = page;
		this.thumbnail = thumbnail;
		this.bitmap = bitmap;
	}

	// Parts are equal when they show the same page at the same kind, whatever their bitmaps.
	@Override
	public boolean equals(Object o) {
		return o instanceof RenderedPart && ((RenderedPart) o).page == page && ((RenderedPart) o).thumbnail == thumbnail;
	}

	@Override
	public int hashCode() {
		return page * 2 + (thumbnail ? 1 : 0);
	}
}
